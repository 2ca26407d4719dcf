/*
 * Supplies the preference XML resource that the shared PreferenceOther base loads for FreeCell's
 * other settings.
 */
package ru.belnotra.atlas.android.activities.freecell;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class FreeCellPreferenceOther extends PreferenceOther
{

	@Override
	protected int getPreferencesResource() {
		return R.xml.freecel_preference_other;
	}

}
