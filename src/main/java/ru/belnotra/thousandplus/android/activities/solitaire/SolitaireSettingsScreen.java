/*
 * Builds the solitaire settings screen from an XML preference resource, stored in the
 * shared-preferences file that the solitaire game config names, and wires change listeners to it.
 * onCreate looks up the config and game screen controller for game id 2, points the preference
 * manager at the game's file, then sets list summaries to their current entries and gates
 * dependent options. Listeners refresh summaries, toggle the save-score option, or apply full
 * screen at once. finish reapplies the sensor setting to the game once the screen closes.
 */
package ru.belnotra.thousandplus.android.activities.solitaire;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SettingsFragment;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.SolitaireGameScreenController;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;

public class SolitaireSettingsScreen extends SettingsFragment {
	private static final String TAG = SolitaireSettingsScreen.class.getSimpleName();
	
	private SolitaireConfig config;
	private SolitaireGameScreenController gameScreenController;
	/**
	 * Read only by finish, where any entry triggers a restart of game 2.
	 */
	private HashMap<String, Object> tmpPreferences = new HashMap<String, Object>();
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();
		res = getResources();
        // game id of the solitaire
        final int selGameId = 2;
        config = (SolitaireConfig) configuration.getGameConfig(selGameId);
        gameScreenController = (SolitaireGameScreenController) controller.getGameScreenController(selGameId);
		
		PreferenceManager manager = getPreferenceManager();
		// The mode and name must be set before addPreferencesFromResource, so that the inflated
		// preferences read and write the solitaire game's own file instead of the default one.
		manager.setSharedPreferencesMode(config.getPreferencesMode());
        manager.setSharedPreferencesName(config.getPreferencesName());
        addPreferencesFromResource(R.xml.solitaire_settings);
        initPreferences();

        PreferenceChangeListener preferenceChange = new PreferenceChangeListener(this);
		
        ListPreference draw = (ListPreference) manager.findPreference(res.getString(R.string.config_key_draw));
        draw.setSummary(draw.getEntry());
        draw.setOnPreferenceChangeListener(preferenceChange);
        
        CheckBoxPreference jedi = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_jedi));
		SensorController sc = gameScreenController.getSensorController(); 
        // The jedi option is enabled only when a sensor controller exists and it reports proximity
        // support; with no controller it is disabled.
        if (sc != null) jedi.setEnabled(sc.isSupportProximity());
		else jedi.setEnabled(false);
		
        ListPreference scoring = (ListPreference) manager.findPreference(res.getString(R.string.config_key_scoring));
        scoring.setSummary(scoring.getEntry());
        scoring.setOnPreferenceChangeListener(new PreferenceChangeScoring(this));
        // Index of the stored scoring value in the list's values array, used just below to gate
        // save-score.
        int currentValueIndex = scoring.findIndexOfValue(scoring.getValue());
        
        CheckBoxPreference saveScoring = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_savescore));
        saveScoring.setOnPreferenceChangeListener(preferenceChange);
        // Saving the score can be changed only while the scoring list is on its third value, index
        // 2; for example, index 0 or 1 leaves the checkbox greyed out.
        saveScoring.setEnabled(currentValueIndex == 2);
        
        CheckBoxPreference timed = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_solitaire_timed));
        timed.setOnPreferenceChangeListener(preferenceChange);

        final ListPreference animMove = (ListPreference) manager.findPreference(res.getString(R.string.config_key_anim_move));
        final CharSequence animMoveEntry = (String) animMove.getEntry();
        animMove.setSummary(animMoveEntry);
        // The listener receives the new value before it is stored, so the summary is looked up
        // from newValue rather than from the preference's current entry. ListPreference values are
        // strings, which makes the cast hold. Returning true lets the new value be saved.
        animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int ixValue = animMove.findIndexOfValue((String) newValue);
				final CharSequence str = animMove.getEntries()[ixValue];
				animMove.setSummary(str);
				return true;
			}
		});
        
        final ListPreference animDealing = (ListPreference) manager.findPreference(res.getString(R.string.config_key_anim_dealing));
        final CharSequence animDealingEntry = (String) animDealing.getEntry();
        animDealing.setSummary(animDealingEntry);
        animDealing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int ixValue = animDealing.findIndexOfValue((String) newValue);
				final CharSequence str = animDealing.getEntries()[ixValue];
				animDealing.setSummary(str);
				return true;
			}
		});

        final ListPreference orientation = (ListPreference) manager.findPreference(res.getString(R.string.config_key_orientation));
        final CharSequence orientationEntry = (String) orientation.getEntry();
        orientation.setSummary(orientationEntry);
        orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final int ixValue = orientation.findIndexOfValue((String) newValue);
				final CharSequence str = orientation.getEntries()[ixValue];
				orientation.setSummary(str);
				return true;
			}
		});
        
        final CheckBoxPreference fullScreenCheck = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_full_screen));
        // Full screen is applied through the game screen controller as soon as the box is toggled,
        // not when the screen closes; returning true keeps the new value.
        fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				getGameScreenController().setFullScreen((Boolean) newValue);
				return true;
			}
		});
     }
		
	@Override
	public void finish() {
		Log.v(TAG, "finish");
		super.finish();
		
		// A restart of game 2 happens only when tmpPreferences holds at least one entry; with an
		// empty map the current game continues.
		if (tmpPreferences.size() > 0) {
			gameScreenController.getGameManager().startGame(2);
		}
	
        // The sensor setting is pushed to the sensor controller whether or not the game restarted;
        // devices without a sensor controller skip this step.
        SensorController sc = gameScreenController.getSensorController(); 
        if (sc != null) sc.setEnable(config.isSensor());
	}
	
	/**
	 * Scoring listener that keeps the base change handling and then refreshes whether save-score
	 * is enabled.
	 */
	private final class PreferenceChangeScoring extends PreferenceChangeListener {
		public PreferenceChangeScoring(SettingsFragment f) {
			super(f);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean b = super.onPreferenceChange(preference, newValue);
			// The save-score toggle is touched only if the base listener accepted the change; its
			// result is returned unchanged, so a rejected value stays rejected.
			if (b) {
				if (preference != null) {
					ListPreference lp = (ListPreference) preference;
					int ix = lp.findIndexOfValue(lp.getValue());
				
					CheckBoxPreference saveScoring = (CheckBoxPreference) preference.getPreferenceManager().findPreference(res.getString(R.string.config_key_savescore));
					// Same rule as at startup: save-score is enabled only when the scoring value's
					// index is 2.
					saveScoring.setEnabled(ix == 2);
				}
			}
			return b;
		}
	}	
	
}
