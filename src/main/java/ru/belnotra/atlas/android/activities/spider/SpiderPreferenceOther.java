package ru.belnotra.atlas.android.activities.spider;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

/**
 * Spider's "other" preferences screen. It only supplies its XML resource.
 */
public class SpiderPreferenceOther extends PreferenceOther
{

	@Override
	protected int getPreferencesResource() {
		return R.xml.spider_preference_other;
	}

}
