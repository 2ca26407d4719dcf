/*
 * Preference screen for FreeCell game options that loads the FreeCell options XML after
 * super.onCreate and then calls initPreferences once those preferences are in place.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.os.Bundle;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class FCGameOptionsFragment extends PreferenceGameOptions {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.freecell_preference_game_options);
		initPreferences();
	}
}
