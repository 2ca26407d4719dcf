package ru.belnotra.atlas.android.activities.spider;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

/**
 * Settings activity opened by showSettingScreen. Its headers come from the Spider header XML.
 */
public class SpiderPreferenceWithHeaders extends PreferenceWithHeaders
{

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.spider_preference_headers, target);
	}

}
