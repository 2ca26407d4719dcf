/*
 * Shows the pyramid game-option preferences from their XML resource and attaches one change
 * listener to the timed checkbox and the scoring list.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class PyramidGameOptionsFargment extends PreferenceGameOptions {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager manager = getPreferenceManager();
		
		// The resource must be added before initPreferences and the findPreference lookups below,
		// which would otherwise get null and fail.
		addPreferencesFromResource(R.xml.pyramid_preference_game_options);
		
		initPreferences();
		
		Resources res = getResources();
		
		// A single listener instance serves both preferences.
		PreferenceBaseFragment.PreferenceChangeListener preferenceChange = new PreferenceBaseFragment.PreferenceChangeListener(this);
		
		CheckBoxPreference timed = (CheckBoxPreference)manager.findPreference(res.getString(R.string.config_key_solitaire_timed));		
		timed.setOnPreferenceChangeListener(preferenceChange);
		
		ListPreference scoring = (ListPreference)manager.findPreference(res.getString(R.string.config_key_pyramid_scoring));		
		// Seeds the summary with the text of the currently selected entry when the screen opens.
		scoring.setSummary(scoring.getEntry());
		scoring.setOnPreferenceChangeListener(preferenceChange);
	}

}
