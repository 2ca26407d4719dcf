/*
 * Builds the game options screen from the thousand_preference_game_options XML and sets up its
 * difficulty list. The list shows its selected entry as its summary and reports changes through
 * the shared PreferenceBaseFragment listener. It is disabled when
 * gameScreenController.isMPClient() returns true.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class ThousandGameOptionsFargment
	extends PreferenceGameOptions {
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager preferenceManager = getPreferenceManager();
		addPreferencesFromResource(R.xml.thousand_preference_game_options);
		
		// Runs after addPreferencesFromResource, so the preferences from the XML already exist
		// when this call and the lookup below run.
		initPreferences();
		
		Resources res = getResources();
		boolean enabled = !gameScreenController.isMPClient();
		
		// The cast requires the configKeyDifficulty key to name a ListPreference in the XML; a
		// missing key would make the next line throw.
		ListPreference diffLevel = (ListPreference) preferenceManager.findPreference(res.getString(R.string.configKeyDifficulty)); 
		diffLevel.setSummary(diffLevel.getEntry());
		diffLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));
		diffLevel.setEnabled(enabled);
	}
}
