package ru.belnotra.atlas.android.activities.nine;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

/**
 * Settings activity opened by showSettingScreen. Its headers come from the Nine header XML.
 */
public class NinePreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.nine_preference_headers, target);
	}

}
