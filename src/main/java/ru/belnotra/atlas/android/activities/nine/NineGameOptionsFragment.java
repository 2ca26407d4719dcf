/*
 * Shows the nine game's option preferences. It loads them from XML, then gives the difficulty and
 * credit lists a summary equal to their selected entry and a change listener from the base
 * fragment.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class NineGameOptionsFragment extends PreferenceGameOptions {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager manager = getPreferenceManager();
		// Must come before the findPreference calls below, because the keyed lookups depend on the
		// preferences being loaded.
		addPreferencesFromResource(R.xml.nine_preference_game_options);

		initPreferences();

		Resources res = getResources();

		ListPreference difficultyLevel = (ListPreference) manager.findPreference(res.getString(R.string.config_key_difficulty_level));
		// The summary starts as the label of the currently selected entry.
		difficultyLevel.setSummary(difficultyLevel.getEntry());
		difficultyLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));

		ListPreference credit = (ListPreference) manager.findPreference(res.getString(R.string.config_key_credit));
		credit.setSummary(credit.getEntry());
		credit.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));
	}
}
