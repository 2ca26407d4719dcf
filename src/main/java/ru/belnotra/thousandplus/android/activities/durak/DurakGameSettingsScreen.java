/*
 * Builds the Durak game settings screen from an XML preference resource and attaches change
 * handlers that pass some choices straight to the game screen controller. Sorting and player-name
 * changes take effect at once. Player size and the translated, learn and first-five-cards
 * checkboxes go through the shared SettingsFragment listener. Options that a multiplayer client
 * may not change are disabled.
 */
package ru.belnotra.thousandplus.android.activities.durak;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputFilter;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.Profile;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SettingsFragment;

public class DurakGameSettingsScreen extends SettingsFragment {
	private GameScreenController gameScreenController;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before the listeners below are created, since they use this field.
		gameScreenController = getGameScreenController();

		final PreferenceManager pm = getPreferenceManager();
		addPreferencesFromResource(R.xml.durag_game_settings);

		initPreferences();

		final Resources res = getResources();

		final SettingsFragment.PreferenceChangeListener preferenceChange =
				new SettingsFragment.PreferenceChangeListener(this);

		final ListPreference sortedCards =
				(ListPreference) pm.findPreference(res.getString(R.string.config_key_sorted_cards));
		// The summary shows the label of the chosen entry, and the listener refreshes it whenever
		// the value changes.
		sortedCards.setSummary(sortedCards.getEntry());
		sortedCards.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// Maps the new stored value back to its position to find the matching label. For
				// example, if the new value is the second one in the values array, index 1 selects
				// the second entry text.
				final int ixValue = sortedCards.findIndexOfValue((String) newValue);
				final CharSequence str = sortedCards.getEntries()[ixValue];
				sortedCards.setSummary(str);
				sortedCards.setValueIndex(ixValue);

				// Resorting is handed to the game thread after the new value index is stored.
				gameScreenController.doSortedCardsOnGameThread();

				// Returning true lets the preference keep the new value.
				return true;
			}
		});

		final ListPreference playerSize =
				(ListPreference) pm.findPreference(res.getString(R.string.config_key_player_size));

		playerSize.setSummary(playerSize.getEntry());
		playerSize.setOnPreferenceChangeListener(preferenceChange);

		// Player count, and below it the round-finish dialog option, can be changed only when this
		// device is not a multiplayer client.
		playerSize.setEnabled(!gameScreenController.isMPClient());

		final EditTextPreference name =
				(EditTextPreference) pm.findPreference(res.getString(R.string.config_key_player_name));
		final Profile profile =
				(Profile) gameScreenController.getGameConfig().loadProfile(1);

		// field 0 of the profile holds the player name
		name.setText((String) profile.fields.get(0));
		// Limits typing in the name dialog to the length set in resources.
		name.getEditText().setFilters(
				new InputFilter[] {
						new InputFilter.LengthFilter(res.getInteger(R.integer.name_smart_edit_length))
				});
		name.setSummary(name.getText());
		name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				name.setSummary((CharSequence) newValue);
				// The new name is written into the loaded profile. The profile is then passed back
				// under the same index 1 it was loaded from and also applied as the manual player
				// name.
				profile.fields.put(0, newValue);

				gameScreenController.setProfile(1, profile);
				gameScreenController.setManualPlayerName((String) newValue);

				return true;
			}
		});

		final CheckBoxPreference dialogRoundFinish =
				(CheckBoxPreference) pm.findPreference(res
						.getString(R.string.config_key_dialog_round_finish));

		dialogRoundFinish.setEnabled(!gameScreenController.isMPClient());

		final CheckBoxPreference translatedCheck =
				(CheckBoxPreference) pm.findPreference(res.getString(R.string.config_key_durak_translated));
		translatedCheck.setOnPreferenceChangeListener(preferenceChange);

		final CheckBoxPreference durakLearnCheck =
				(CheckBoxPreference) pm.findPreference(res.getString(R.string.config_key_durak_learn));
		durakLearnCheck.setOnPreferenceChangeListener(preferenceChange);

		final CheckBoxPreference first5CardsCheck =
				(CheckBoxPreference) pm.findPreference(res
						.getString(R.string.config_key_durak_first_5_cards));
		first5CardsCheck.setOnPreferenceChangeListener(preferenceChange);
	}

	@Override
	public void finish() {
		super.finish();
	}
}
