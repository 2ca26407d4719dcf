/*
 * Shows the game's settings as an Android preference screen and keeps them in the preference file
 * named by the game config. Most changes take effect at once: animation and orientation only
 * refresh their summaries, while the player name and full-screen setting also go to the profile or
 * the game screen controller. A new difficulty first opens a confirm-restart dialog and is only
 * stored if the user answers yes. It is held in tmpPreferences, and finish() then starts a new
 * game if anything is still held there.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.Profile;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;

public class ThousandSettingsScreen extends PreferenceActivity implements Screen {

	private final static String TAG = ThousandSettingsScreen.class.getSimpleName();

	private ThousandGameScreenController gameScreenController;
	private Resources res;
	private ThousandConfig thousandConfig;
	private AndroidDisplayManager dm;
	private Localization l10n;
	/**
	 * Snapshot of the stored values taken when the screen opens; changes made later on this screen
	 * do not update it.
	 */
	private Map<String, ?> allSharedPreferences;
	/**
	 * Holds a difficulty change that is waiting for or has passed confirmation; it stays filled
	 * after a yes, which is what finish() checks.
	 */
	private HashMap<String, Object> tmpPreferences = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();

		res = getResources();
		thousandConfig = (ThousandConfig) configuration.getGameConfig(1);
		gameScreenController = (ThousandGameScreenController) controller
				.getGameScreenController(1);
		dm = (AndroidDisplayManager) controller.getDisplayManager();
		l10n = controller.getLocalization();

		// Mode and name must be set before addPreferencesFromResource so the XML preferences read
		// and write the game's own preference file, not the default one.
		final PreferenceManager preferenceManager = getPreferenceManager();
		preferenceManager.setSharedPreferencesMode(thousandConfig.getPreferencesMode());
		preferenceManager.setSharedPreferencesName(thousandConfig.getPreferencesName());

		addPreferencesFromResource(R.xml.thousand_settings);

		allSharedPreferences = preferenceManager.getSharedPreferences().getAll();

		final ListPreference diffLevel = (ListPreference) preferenceManager.findPreference(res
				.getString(R.string.config_key_difficulty_level));
		diffLevel.setSummary(diffLevel.getEntry());
		diffLevel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result;

				// A changed difficulty is applied only after the user confirms the restart
				if (!newValue.equals(allSharedPreferences.get(preference.getKey())) && tmpPreferences.size() == 0) {
					tmpPreferences.put(preference.getKey(), newValue);
					showDialogAfteChangeOtions(this, preference, newValue);

					result = false;
				} else {
					// Also reached when the value equals the opening snapshot, or when a change is
					// already pending; then no dialog is shown.
					int ixValue = diffLevel.findIndexOfValue((String) newValue);
					CharSequence str = diffLevel.getEntries()[ixValue];
					diffLevel.setValueIndex(ixValue);
					diffLevel.setSummary(str);

					result = true;
				}

				return result;
			}
		});

		final ListPreference animMove = (ListPreference) preferenceManager.findPreference(res
				.getString(R.string.config_key_anim_move));
		CharSequence animMoveEntry = animMove.getEntry();
		animMove.setSummary(animMoveEntry);
		animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int ixValue = animMove.findIndexOfValue((String) newValue);
				CharSequence str = animMove.getEntries()[ixValue];
				animMove.setSummary(str);
				return true;
			}
		});

		final ListPreference orientation = (ListPreference) preferenceManager.findPreference(res
				.getString(R.string.config_key_orientation));
		CharSequence orientationEntry = orientation.getEntry();
		orientation.setSummary(orientationEntry);
		orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int ixValue = orientation.findIndexOfValue((String) newValue);
				CharSequence str = orientation.getEntries()[ixValue];
				orientation.setSummary(str);
				return true;
			}
		});

		final EditTextPreference name = (EditTextPreference) preferenceManager.findPreference(res
				.getString(R.string.config_key_player_name));
		// The player name comes from field 0 of profile 1, not from the shared preferences, and
		// every change saves that profile again.
		final Profile profile = (Profile) thousandConfig.loadProfile(1);
		name.setText((String) profile.fields.get(0));
		// Limits typing to the length in the name_smart_edit_length resource.
		name.getEditText().setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(res.getInteger(R.integer.name_smart_edit_length)) });
		name.setSummary(name.getText());
		name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				name.setSummary((CharSequence) newValue);
				profile.fields.put(0, newValue);
				thousandConfig.saveProfile(1, profile);
				// Passes the new name to the game right away, without waiting for finish().
				gameScreenController.setManualPlayerName((String) newValue);
				return true;
			}
		});

		CheckBoxPreference fullScreenCheck = (CheckBoxPreference) preferenceManager.findPreference(res
				.getString(R.string.config_key_full_screen));
		fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Full-screen is applied at once, and true lets the preference store the new
				// state.
				gameScreenController.setFullScreen((Boolean) newValue);
				return true;
			}
		});
	}

	@Override
	public int getScreenId() {
		return 0;
	}

	@Override
	public Object getScreen() {
		return this;
	}

	/**
	 * Asks the display manager for the dialog first and falls back to the platform default when it
	 * has none or returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		if (dm != null) {
			result = dm.createDialog(id, this);
		}

		if (result == null) {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * The yes action runs the given listener again with the same value, this time applying it, and
	 * puts a String value into the preference editor. The no action drops the pending key so the
	 * next change asks again.
	 */
	public void showDialogAfteChangeOtions(final Preference.OnPreferenceChangeListener listener,
			final Preference preference, final Object newValue) {

		Runnable yesAction = new Runnable() {
			@Override
			public void run() {
				listener.onPreferenceChange(preference, newValue);
				if (newValue instanceof String) {
					preference.getEditor().putString(preference.getKey(), (String) newValue);
				}
			}
		};
		Runnable noAction = new Runnable() {
			@Override
			public void run() {
				tmpPreferences.remove(preference.getKey());
			}
		};

		AlertDialogCreator adc = new AlertDialogCreator();
		adc.setMessage(l10n.getText(R.string.settings_dialog_confirm_restart));
		adc.setPositiveButton(l10n.getText(R.string.dialog_yes), yesAction);
		adc.setNegativeButton(l10n.getText(R.string.dialog_no), noAction);
		// Not cancelable, so the user must press yes or no and one of the two actions always runs.
		adc.setCancelable(false);
		dm.showDialog(this, adc);
	}

	@Override
	public void finish() {
		Log.v(TAG, "finish");
		super.finish();

		// Passes the paging setting from the game config to the game screen controller when the
		// screen closes.
		gameScreenController.setPagingGameScreen(thousandConfig.isPagingGameScreen());

		// A non-empty map means a difficulty change was confirmed, so a new game is started with
		// the value 2.
		if (tmpPreferences.size() > 0) {
			gameScreenController.getGameManager().startGame(2);
		}
	}
}
