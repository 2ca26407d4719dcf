/*
 * Shows the Thousand agreement as a preference screen over the agreement's own preferences file
 * and asks for confirmation before a changed value is accepted. onCreate snapshots the stored
 * values and hooks a PreferenceChange listener to on-screen preferences whose keys are stored. A
 * change away from the snapshot is parked in tmpPreferences and answered by a yes/no dialog. Yes
 * re-runs the listener, which then accepts and applies string values, while No drops the pending
 * entry. If any entry is still pending when the screen finishes, the game manager starts a game.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.thousand.Agreement;

public class ThousandAgreementScreen extends PreferenceActivity implements Screen {

	private static final String TAG = ThousandAgreementScreen.class.getSimpleName();

	/**
	 * Snapshot taken once in onCreate; changes are compared against it, not against later writes.
	 */
	private Map<String, ?> allSharedPreferences;

	private AndroidDisplayManager dm;

	private Localization l10n;

	private ThousandGameScreenController gameScreenController;

	/**
	 * Changes awaiting or given confirmation, by key; finish restarts when it is non-empty.
	 */
	private HashMap<String, Object> tmpPreferences = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Controller controller = AndroidController.getInstance();
		// The game id is fixed at 1, and the cast expects a ThousandGameScreenController.
		int selGameId = 1;
		
		gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(selGameId);
		
		Agreement agreement = gameScreenController.getAgreement();
		
		dm = (AndroidDisplayManager) controller.getDisplayManager();
		l10n = controller.getLocalization();

		PreferenceManager preferenceManager = getPreferenceManager();

		// Name and mode are set before addPreferencesFromResource, so the inflated preferences use
		// the agreement's file.
		preferenceManager.setSharedPreferencesMode(agreement.getPreferencesMode());
		preferenceManager.setSharedPreferencesName(agreement.getPreferencesName());

		addPreferencesFromResource(R.xml.thousand_agreement);

		allSharedPreferences = preferenceManager.getSharedPreferences().getAll();

		if ( App.i().DEBUG ) { 
			Log.d(TAG, "allSharedPreferences size" + allSharedPreferences.size());
		}
		
		PreferenceChange preferenceChange = new PreferenceChange();

		SharedPreferences.Editor editorPreference = null;
		// Borrows the editor of the first stored key that has a preference on screen; if none
		// matches it stays null and the next loop writes nothing.
		for( Iterator<String> iterator = allSharedPreferences.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			Preference firstPreference = preferenceManager.findPreference(key);
			if (firstPreference != null) {
				editorPreference = firstPreference.getEditor();
				break;
			}
		}

		for( Iterator<String> iterator = allSharedPreferences.keySet().iterator(); iterator.hasNext(); ) {
			String key = iterator.next();
			Preference preference = preferenceManager.findPreference(key);

			Object value = allSharedPreferences.get(key);

			// Stored keys with no on-screen preference are written back through the borrowed
			// editor; only Boolean, Integer and String values are copied, yet the commit runs for
			// every such key.
			if (preference == null && editorPreference != null) {
				if (value instanceof Boolean) {
					editorPreference.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editorPreference.putInt(key, (Integer) value);
				} else if (value instanceof String) {
					editorPreference.putString(key, (String) value);
				}

				editorPreference.commit();
			}

			// Only keys already in the stored file get the listener; a preference never saved
			// before changes without confirmation.
			preference = preferenceManager.findPreference(key);
			if (preference != null) {
				preference.setOnPreferenceChangeListener(preferenceChange);
			}

		}
	}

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

	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		return 0;
	}

	/**
	 * Yes re-invokes the listener, which accepts because tmpPreferences is non-empty by then. Its
	 * return value is dropped, so string values are applied here; Boolean values reach only a
	 * CheckBoxPreference, through setChecked.
	 */
	public void showDialogAfteChangeOtions(final Preference.OnPreferenceChangeListener listener, final Preference preference,
			final Object newValue) {
		Runnable yesAction = new Runnable() {
			@Override
			public void run() {

				listener.onPreferenceChange(preference, newValue);

				if (newValue instanceof String) {
					if (preference instanceof ListPreference) {
						((ListPreference) preference).setValue((String) newValue);
					} else if (preference instanceof EditTextPreference) {
						((EditTextPreference) preference).setText((String) newValue);
					} else {
						preference.getEditor().putString(preference.getKey(), (String) newValue).commit();
					}
				}
			}
		};

		Runnable noAction = new Runnable() {
			@Override
			public void run() {
				if ( App.i().DEBUG ) { 
					Log.d(TAG, "noAction");
				}

				// With its key removed, finish skips the restart if this was the only pending
				// change.
				tmpPreferences.remove(preference.getKey());
			}
		};

		AlertDialogCreator adc = new AlertDialogCreator();
		adc.setMessage(l10n.getText(R.string.settings_dialog_confirm_restart));
		adc.setPositiveButton(l10n.getText(R.string.dialog_yes), yesAction);
		adc.setNegativeButton(l10n.getText(R.string.dialog_no), noAction);
		// Not cancelable, so the dialog closes only through Yes or No.
		adc.setCancelable(false);

		dm.showDialog(this, adc);
	}

	private final class PreferenceChange implements Preference.OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.v(TAG, "onPreferenceChange");
			boolean returnValue = true;
			if (preference != null && newValue != null) {
				// Accepted at once when the value equals the snapshot, e.g. switching back to the
				// stored value, or when another change is already pending. Otherwise the change is
				// parked, the dialog shown and false returned, so the preference keeps its old
				// value until Yes.
				if (newValue.equals(allSharedPreferences.get(preference.getKey())) || tmpPreferences.size() != 0) {
					if (preference instanceof CheckBoxPreference) {
						((CheckBoxPreference) preference).setChecked(((Boolean) newValue).booleanValue());
					}
				} else {
					tmpPreferences.put(preference.getKey(), newValue);
					showDialogAfteChangeOtions(this, preference, newValue);
					returnValue = false;
				}
			}

			return returnValue;
		}
	}

	@Override
	public void finish() {
		Log.v(TAG, "finish");
		super.finish();
		// Starts a game with argument 2 only while the controller is still initialized and at
		// least one change remains in tmpPreferences.
		if ( AndroidController.isInitialized() ) {
			if (gameScreenController != null && tmpPreferences.size() > 0) {
				gameScreenController.getGameManager().startGame(2);
			}
		}
	}
}
