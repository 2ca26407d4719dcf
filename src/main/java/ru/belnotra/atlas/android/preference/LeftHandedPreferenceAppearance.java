/*
 * Keeps all of PreferenceAppearance's setup and only swaps the preference XML it inflates.
 */
package ru.belnotra.atlas.android.preference;

import ru.belnotra.atlas.android.R;

public class LeftHandedPreferenceAppearance extends PreferenceAppearance {

	@Override
	protected int getPreferencesResource() {
		return R.xml.lefthanded_preference_appearence;
	}

}
