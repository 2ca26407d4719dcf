/*
 * Builds the spider game options screen from its preference XML. It then shows the chosen
 * difficulty level entry as that preference's summary and passes later changes of that preference
 * to the shared base change listener.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class SpiderGameOptionsFragment extends PreferenceGameOptions {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager pm = getPreferenceManager();
		addPreferencesFromResource(R.xml.spider_preference_game_options);
		initPreferences();

		ListPreference prefDifLevel = (ListPreference) pm.findPreference(getResources().getString(
				R.string.config_key_difficulty_level));
		// The summary is filled once here from the entry stored at creation.
		prefDifLevel.setSummary(prefDifLevel.getEntry());
		prefDifLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));
	}
	
}
