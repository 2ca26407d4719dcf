package ru.belnotra.atlas.android.activities.pyramid;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

/**
 * Settings activity opened by showSettingScreen. Its headers come from the Pyramid header XML.
 */
public class PyramidPreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.pyramid_preference_headers, target);
	}

}
