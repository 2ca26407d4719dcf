/*
 * Shows the game options screen from its XML resource and ties the difficulty list to the shared
 * base change listener. The list's summary shows the current entry, and the list is disabled when
 * the controller reports isMPClient.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class KozelGameOptionsFargment extends PreferenceGameOptions {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager pm = getPreferenceManager();
		addPreferencesFromResource(R.xml.kozel_preference_game_options);
		initPreferences();
		
		Resources res = getResources();
		// When isMPClient is true the difficulty is shown but cannot be changed.
		final boolean enabled = !gameScreenController.isMPClient();
		ListPreference diffLevel = (ListPreference) pm.findPreference(res.getString(R.string.configKeyDifficulty));
		diffLevel.setSummary(diffLevel.getEntry());
		diffLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));
		diffLevel.setEnabled(enabled);
	}

}
