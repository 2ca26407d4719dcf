/*
 * Supplies the Durak XML resource for the shared screen of other preferences.
 */
package ru.belnotra.atlas.android.activities.durak;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class DurakPreferenceOther extends PreferenceOther
{
	@Override
	protected int getPreferencesResource()
	{
		return R.xml.durak_preference_other;
	}
}
