/*
 * Settings screen for the game. It loads its preferences from an XML resource and shows each
 * list's chosen entry label as its summary. Difficulty uses the shared SettingsFragment change
 * listener, while the orientation and animation lists refresh their own summaries. The full-screen
 * checkbox applies its new value to the game screen controller right away.
 */
package ru.belnotra.thousandplus.android.activities.spider;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SettingsFragment;

public class SpiderGeneralSettingsFragment extends SettingsFragment {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		PreferenceManager preferenceManager = getPreferenceManager();
		// Must come before the findPreference calls below, or they find nothing.
		addPreferencesFromResource(R.xml.spider_general_settings);

		ListPreference countShownCards = (ListPreference) preferenceManager
				.findPreference(res
						.getString(R.string.config_key_difficulty_level));
		// getEntry gives the label shown to the user, not the stored value.
		countShownCards.setSummary(countShownCards.getEntry());
		countShownCards.setOnPreferenceChangeListener(new SettingsFragment.PreferenceChangeListener(this));

		final ListPreference orientation = (ListPreference) preferenceManager
				.findPreference(res.getString(R.string.config_key_orientation));
		String selectedValue = (String) orientation.getEntry();
		orientation.setSummary(selectedValue);
		orientation
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// The new value is mapped to its index among the entry values, and the
						// label at that index becomes the summary. For example, a value at index 1
						// shows getEntries()[1]. Returning true lets the preference save the
						// value.
						int ixValue = orientation
								.findIndexOfValue((String) newValue);
						CharSequence str = orientation.getEntries()[ixValue];
						orientation.setSummary(str);

						return true;
					}
				});

		final ListPreference animMove = (ListPreference) preferenceManager
				.findPreference(res.getString(R.string.config_key_anim_move));
		selectedValue = (String) animMove.getEntry();
		animMove.setSummary(selectedValue);
		animMove
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// Same value-to-label lookup as for orientation.
						int ixValue = animMove
								.findIndexOfValue((String) newValue);
						CharSequence str = animMove.getEntries()[ixValue];
						animMove.setSummary(str);

						return true;
					}
				});

		CheckBoxPreference fullScreenChBox = (CheckBoxPreference) preferenceManager
				.findPreference(res.getString(R.string.config_key_full_screen));
		fullScreenChBox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is applied to the controller at once and is not deferred
						// until the game screen reopens.
						getGameScreenController().setFullScreen(
								(Boolean) newValue);
						return true;
					}
				});
	}

}
