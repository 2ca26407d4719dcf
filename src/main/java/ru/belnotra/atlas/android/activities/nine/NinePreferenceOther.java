package ru.belnotra.atlas.android.activities.nine;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

/**
 * Same screen as the base, with Nine's own preference XML.
 */
public class NinePreferenceOther extends PreferenceOther
{
	@Override
	protected int getPreferencesResource()
	{
		return R.xml.nine_preference_other;
	}
}
