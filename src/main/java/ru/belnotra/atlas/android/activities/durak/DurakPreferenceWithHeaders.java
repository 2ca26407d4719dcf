package ru.belnotra.atlas.android.activities.durak;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

/**
 * Settings activity opened by showSettingScreen. Its headers come from the Durak header XML.
 */
public class DurakPreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.durak_preference_headers, target);
	}

}
