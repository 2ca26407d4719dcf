/*
 * Builds the Durak options screen from its XML resource and wires each option. The rule options
 * share one change listener and are disabled on a multiplayer client. The sort-order list keeps
 * its own summary up to date. The single-move option is also disabled on a multiplayer server,
 * while the round-finish pause is disabled only on a client.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class DurakPreferenceGameOptions extends PreferenceGameOptions
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final PreferenceManager manager = getPreferenceManager();
		addPreferencesFromResource(R.xml.durak_preference_game_options);
		initPreferences();
		Resources res = getResources();
		
		PreferenceBaseFragment.PreferenceChangeListener preferenceChange = new PreferenceBaseFragment.PreferenceChangeListener(this);
		
		final ListPreference sortedCards = 
			(ListPreference)manager.findPreference("configKeySortedCards");
		// The summary starts as the label of the stored value.
		sortedCards.setSummary(sortedCards.getEntry());
		sortedCards.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Maps the new value back to its index so the summary shows the matching label.
				// Returning true also lets the preference save the value.
				int ixValue = sortedCards.findIndexOfValue((String)newValue);
				CharSequence entry = sortedCards.getEntries()[ixValue];
				sortedCards.setSummary(entry);
				sortedCards.setValueIndex(ixValue);
				return true;
			}
		});
		
		boolean clientFlag = gameScreenController.isMPClient();
		// True unless this device is a multiplayer client.
		boolean enabled = clientFlag == false ? true : false;
		
		ListPreference playerSize = (ListPreference)manager.findPreference(res.getString(R.string.config_key_player_size));
		playerSize.setSummary(playerSize.getEntry());
		playerSize.setOnPreferenceChangeListener(preferenceChange);
		playerSize.setEnabled(enabled);
		
		CheckBoxPreference translated = (CheckBoxPreference)manager.findPreference(res.getString(R.string.config_key_durak_translated));
		translated.setOnPreferenceChangeListener(preferenceChange);
		translated.setEnabled(enabled);
		
		CheckBoxPreference translated2 = (CheckBoxPreference)manager.findPreference("translated2");
		translated2.setOnPreferenceChangeListener(preferenceChange);
		translated2.setEnabled(enabled);
		
		CheckBoxPreference learn = (CheckBoxPreference)manager.findPreference(res.getString(R.string.config_key_durak_learn));
		learn.setOnPreferenceChangeListener(preferenceChange);
		learn.setEnabled(enabled);
		
		CheckBoxPreference first5Cards = (CheckBoxPreference)manager.findPreference(res.getString(R.string.config_key_durak_first_5_cards));
		first5Cards.setOnPreferenceChangeListener(preferenceChange);
		first5Cards.setEnabled(enabled);
		
		CheckBoxPreference dealEqually = (CheckBoxPreference)manager.findPreference("dealEqually");
		// The only preference checked for null; the others are cast and used directly.
		if (dealEqually != null)
		{
			dealEqually.setOnPreferenceChangeListener(preferenceChange);
			dealEqually.setEnabled(enabled);
		}
		
		CheckBoxPreference singleMoveCheck = (CheckBoxPreference)manager.findPreference(res.getString(R.string.config_key_durak_single_move));
		// Off on a multiplayer server, otherwise it follows the client rule. Unlike the rule
		// options above, it gets no change listener.
		singleMoveCheck.setEnabled(gameScreenController.isMPServer() == true ? false : enabled);
		
		CheckBoxPreference pause = (CheckBoxPreference)manager.findPreference(res.getString(R.string.configKeyPauseRoundFinish));
		// Depends only on the client flag, not on the server flag.
		pause.setEnabled(gameScreenController.isMPClient() == true ? false : true);
	}
}
