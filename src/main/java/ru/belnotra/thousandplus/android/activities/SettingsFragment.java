/*
 * Base for the preference screens of the selected game. onCreate points the PreferenceManager at
 * that game's preferences name and mode and keeps a snapshot of all stored values.
 * PreferenceChangeListener compares each change with that snapshot. The first real change is held
 * in tmpPreferences and answered with a dialog asking to confirm a restart. onPause then calls
 * startGame(2) on the game manager whenever a pending change remains. Dialogs come from
 * AndroidDisplayManager, and their dismissal is reported back to it.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.controller.AndroidController;

public abstract class SettingsFragment extends PreferenceActivity implements Screen {

	private static final String TAG = "SettingsFragment";

	/**
	 * Values as stored when the screen opened; changes are judged against this, not against later
	 * writes.
	 */
	private Map<String, ?> allSharedPreferences;
	private GameScreenController gameScreenController;

	/**
	 * Changes awaiting the user's answer; being non-empty both suppresses further confirm dialogs
	 * and triggers the restart in onPause.
	 */
	private HashMap<String, Object> tmpPreferences = new HashMap<String, Object>();

	private AndroidDisplayManager dm;

	private Resources res;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();

		res = getResources();

		int selGameId = configuration.getSelectedGame();
		GameConfig gameConfig = configuration.getGameConfig(selGameId);

		gameScreenController = controller.getGameScreenController(selGameId);

		if (gameScreenController == null) {
			finish();
		} else {

			dm = (AndroidDisplayManager) controller.getDisplayManager();

			PreferenceManager manager = getPreferenceManager();

			manager.setSharedPreferencesMode(gameConfig.getPreferencesMode());
			manager.setSharedPreferencesName(gameConfig.getPreferencesName());

			allSharedPreferences = manager.getSharedPreferences().getAll();
		}
	}

	public void initPreferences() {

		// Borrows the editor of the first shown preference found; if no stored key has a
		// preference on screen, nothing is written.
		SharedPreferences.Editor editorPreference = null;

		PreferenceManager manager = getPreferenceManager();
		Map<String, ?> sharedPreferences = manager.getSharedPreferences()
				.getAll();

		Iterator<String> keys = sharedPreferences.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Preference preference = manager.findPreference(key);
			if (preference != null) {
				editorPreference = preference.getEditor();
				break;
			}
		}

		keys = sharedPreferences.keySet().iterator();

		// Stored values whose keys have no preference on this screen are written back with their
		// current value. Only Boolean, Integer and String values are handled, and each key is
		// committed on its own.
		while (keys.hasNext()) {
			String key = keys.next();
			Preference preference = manager.findPreference(key);
			Object value = sharedPreferences.get(key);
			if ((preference == null) && (editorPreference != null)) {
				if (value instanceof Boolean) {
					editorPreference.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editorPreference.putInt(key, (Integer) value);
				} else if (value instanceof String) {
					editorPreference.putString(key, (String) value);
				}
				editorPreference.commit();
			}
		}
	}

	public Map<String, Object> getTmpPreferences() {
		return tmpPreferences;
	}

	public Map<String, ?> getAllSharedPreferences() {
		return allSharedPreferences;
	}

	public GameScreenController getGameScreenController() {
		return gameScreenController;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// The display manager gets the first chance to build the dialog; only its dialogs get the
		// dismiss listener, and the rest fall back to the default.
		if (dm != null)
			result = dm.createDialog(id, this);
		if (result != null) {
			result.setOnDismissListener(new DismissDialogListener(id));
		} else {
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public int getScreenId() {
		return 0;
	}

	private final class DismissDialogListener implements
			DialogInterface.OnDismissListener {

		int id;

		public DismissDialogListener(int id) {
			this.id = id;
		}

		public void onDismiss(DialogInterface dialog) {
			Log.v(TAG, "onDismiss dialog");
			try {
				// removeDialog drops the cached instance, so the next showDialog with this id
				// builds it again through onCreateDialog.
				removeDialog(id);
				dm.onDismissDialog(id);
			} catch (Throwable e) {
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}
	}

	@Override
	public Object getScreen() {
		return this;
	}

	public void showDialogAfteChangeOtions(
			final Preference.OnPreferenceChangeListener listener,
			final Preference preference, final Object newValue) {

		// On Yes the listener runs again with the same value. Since tmpPreferences is no longer
		// empty, it skips the dialog and applies the value to the widget. A String value is also
		// put into the preference's editor.
		Runnable positiveAction = new Runnable() {
			public void run() {
				listener.onPreferenceChange(preference, newValue);
				if (newValue instanceof String) {
					preference.getEditor().putString(preference.getKey(),
							(String) newValue);
				}
			}
		};
		Runnable negativeAction = new Runnable() {
			public void run() {
				// On No the pending key is dropped, so onPause will not restart the game.
				tmpPreferences.remove(preference.getKey());
			}
		};

		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setMessage(res
				.getText(R.string.settings_dialog_confirm_restart));
		creator.setPositiveButton(res.getText(R.string.dialog_yes),
				positiveAction);
		creator.setNegativeButton(res.getText(R.string.dialog_no),
				negativeAction);
		creator.setCancelable(true);

		dm.showDialog(this, creator);
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();

		// Any confirmed change left in tmpPreferences restarts the game when the screen is left.
		if (tmpPreferences.size() > 0)
			gameScreenController.getGameManager().startGame(2);
	}

	public static class PreferenceChangeListener implements
			Preference.OnPreferenceChangeListener {

		private SettingsFragment settingsFragment;

		public PreferenceChangeListener(SettingsFragment settingsFragment) {
			this.settingsFragment = settingsFragment;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = true;

			Log.v(TAG, "onPreferenceChange");

			// A value equal to the snapshot is simply applied. A first differing value is
			// recorded, the dialog is shown, and false is returned so the framework does not store
			// it yet. A differing value while another change is pending is applied directly.
			if ((preference != null) && (newValue != null)) {

				Map<String, ?> allSharedPreferences = settingsFragment
						.getAllSharedPreferences();
				if (!newValue.equals(allSharedPreferences.get(preference
						.getKey()))) {

					Map<String, Object> tmpPreferences = settingsFragment
							.getTmpPreferences();
					if (tmpPreferences.size() == 0) {
						tmpPreferences.put(preference.getKey(), newValue);
						settingsFragment.showDialogAfteChangeOtions(this,
								preference, newValue);
						return false;
					}
				}

				if (preference instanceof CheckBoxPreference) {
					((CheckBoxPreference) preference).setChecked((Boolean) newValue);
				} else if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;
					// The value is mapped to its index and the summary shows that entry's label:
					// for values "a","b" and new value "b", the index is 1 and the summary becomes
					// entries[1].
					int ixValue = listPreference
							.findIndexOfValue((String) newValue);
					CharSequence str = (listPreference.getEntries())[ixValue];
					listPreference.setValueIndex(ixValue);
					listPreference.setSummary(str);
				}
			}
			// Returning true lets the framework persist the new value.
			return result;
		}
	}
}
