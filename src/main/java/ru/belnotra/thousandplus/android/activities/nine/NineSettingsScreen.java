/*
 * Backs the settings screen for game configuration 0. It points the preference manager at that
 * game's preferences file, inflates the preference layout and gives a change listener to each of
 * five preferences. The orientation and animation lists only refresh their summaries. The player
 * name is saved into profile 1 and passed to the game screen controller, and the full-screen flag
 * goes straight to that controller. A credit change that differs from the value stored when the
 * screen opened is held in tmpPreferences until a yes/no dialog confirms it, and finish() calls
 * startGame(2) if any such change is still held.
 */
package ru.belnotra.thousandplus.android.activities.nine;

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
import android.widget.EditText;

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
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.client.configuration.NineConfig;

public class NineSettingsScreen extends PreferenceActivity implements Screen {
    private final static String TAG = NineSettingsScreen.class.getSimpleName();
	private AndroidDisplayManager dm;
	private NineGameScreenController gameScreenController;
    /**
     * Keys of credit changes awaiting or given confirmation. While it is non-empty, later credit
     * changes skip the dialog and finish() restarts the game.
     */
    private HashMap<String, Object> tmpPreferences = new HashMap<String, Object>();

    private Resources res;
    private Localization l10n;
    /**
     * Snapshot taken once in onCreate, so credit changes are compared with the value the screen
     * opened with, not the latest saved one.
     */
    private Map<String, ?> allSharedPreferences;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Controller controller = AndroidController.getInstance();
		Configuration configuration = controller.getConfiguration();
		this.res = getResources();
		
		///TODO Нужно как-то убрать конкретную ссылку на настройки игры 9
		final int selGameId = 0;
		
		// Game id 0 is assumed to hold a NineConfig and a NineGameScreenController; any other type
		// would fail these casts.
		NineConfig nineConfig = (NineConfig) configuration.getGameConfig(selGameId);
		gameScreenController = (NineGameScreenController) controller.getGameScreenController(selGameId);
		dm = (AndroidDisplayManager) controller.getDisplayManager();
		
		l10n = controller.getLocalization();

		PreferenceManager pm = this.getPreferenceManager();
		// Mode and name are set before inflating so the inflated preferences read and write this
		// game's preferences file rather than the default one.
		pm.setSharedPreferencesMode(nineConfig.getPreferencesMode());
		pm.setSharedPreferencesName(nineConfig.getPreferencesName());
		addPreferencesFromResource(R.xml.nine_settings);
		
		allSharedPreferences = pm.getSharedPreferences().getAll();
		
		final ListPreference orientation = (ListPreference) pm.findPreference(res.getString(R.string.config_key_orientation));
		CharSequence str = orientation.getEntry();
		// Each list shows its current entry label, not its stored value, as its summary; the
		// listeners keep that label in step after a change.
		orientation.setSummary(str);
		orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int ix = orientation.findIndexOfValue((String) newValue);
				
				CharSequence str = orientation.getEntries()[ix];

				orientation.setSummary(str);
				
				return true;
			}
		});
		
		
		
		final ListPreference credit = (ListPreference) pm.findPreference(res.getString(R.string.config_key_credit));
		credit.setSummary(credit.getEntry());
		
		credit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean changeState = true;
				
				// Example: opened with credit "A" and the user picks "B". Since "B" differs and
				// nothing is pending, "B" is recorded, false is returned so the list keeps "A",
				// and the dialog opens. Picking "A" again matches the snapshot and is accepted at
				// once.
				if(!newValue.equals(allSharedPreferences.get(preference.getKey()))) {
					if(tmpPreferences.size() == 0) {
						changeState = false;
						tmpPreferences.put(preference.getKey(), newValue);
						// The listener itself is handed over so the yes action can re-enter it. By
						// then tmpPreferences is non-empty, so the change is applied instead of
						// asking again.
						showDialogAfteChangeOtions(this, preference, newValue);
					}
				}
				
				if(changeState) {
					int ix = credit.findIndexOfValue((String) newValue);
	
					CharSequence str = credit.getEntries()[ix];
					
					// Sets the value by index so the list shows it even when the change comes from
					// the dialog's yes action, whose return value the framework never sees.
					credit.setValueIndex(ix);
					credit.setSummary(str);
				}
				
				return changeState;
			}
		});
		
		final ListPreference animMove = (ListPreference) pm.findPreference(res.getString(R.string.config_key_anim_move));
		
		str = animMove.getEntry();
		animMove.setSummary(str);
		
		animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int ix = animMove.findIndexOfValue((String) newValue);
				
				CharSequence str = animMove.getEntries()[ix];

				animMove.setSummary(str);
				
				return true;
			}
		});

		
		final EditTextPreference name = (EditTextPreference) pm.findPreference(res.getString(R.string.config_key_player_name));
		
		// Field 0 of profile 1 holds the player name shown in this preference.
		final Profile profile = (Profile) gameScreenController.getGameConfig().loadProfile(1);
		name.setText((String) profile.fields.get(0));
		EditText edit = name.getEditText();

		// Caps typing in the name dialog at the length set in resources.
		edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(res.getInteger(R.integer.name_smart_edit_length)) });
		name.setSummary(name.getText());

		name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				name.setSummary((CharSequence) newValue);
				
				///TODO Нужно как-то неявно как-то связать с менеджером конфигурации видовой параметр, что бы сейвить и грузить
				profile.fields.put(0, newValue);
				gameScreenController.getGameConfig().saveProfile(1, profile);
				gameScreenController.setManualPlayerName((String) newValue);
				
				return true;
			}
		});
		
		CheckBoxPreference fullScreenCheck = (CheckBoxPreference) pm.findPreference(res.getString(R.string.config_key_full_screen));
		fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				gameScreenController.setFullScreen((Boolean) newValue);
				return true;
			}
		});
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// dm is set in onCreate; the null check covers dialogs requested before that. Ids the
		// display manager doesn't create fall back to the platform default.
		if(dm != null) {
			dialog = dm.createDialog(id, this);
		}
		
		if(dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	///TODO После переноса способа управления настройками самой игры в контроллер надо от этого избавиться
	@Override
	public Object getScreen() {
		return this;
	}

	///TODO После переноса способа управления настройками самой игры в контроллер надо от этого избавиться
	@Override
	public int getScreenId() {
		return 0;
	}
	
    public void showDialogAfteChangeOtions(final Preference.OnPreferenceChangeListener listener, final Preference preference, final Object newValue) {
		Runnable yesAction = new Runnable() {
			@Override
			public void run() {
				// Re-running the listener applies the held value to the list and its summary; the
				// key stays in tmpPreferences so finish() still restarts.
				listener.onPreferenceChange(preference, newValue);

				if(newValue instanceof String) {
					preference.getEditor().putString(preference.getKey(), (String) newValue);
				}
			}
		};

		Runnable noAction = new Runnable() {
			@Override
			public void run() {
                // Dropping the key makes the next credit change ask again and stops finish() from
                // restarting the game.
                tmpPreferences.remove(preference.getKey());
			}
		};
		
		AlertDialogCreator alertDialog = new AlertDialogCreator();
		alertDialog.setMessage(l10n.getText(R.string.settings_dialog_confirm_restart));
		alertDialog.setPositiveButton(l10n.getText(R.string.dialog_yes), yesAction);
		alertDialog.setNegativeButton(l10n.getText(R.string.dialog_no), noAction);
		alertDialog.setCancelable(true);
		
		dm.showDialog(this, alertDialog);
	}

    @Override
    public void finish() {
        Log.v(TAG, "finish");

        super.finish();

        // Checked after super.finish(), so the restart is requested as the screen closes, and only
        // when a confirmed credit change is still recorded.
        if(tmpPreferences.size() > 0) {
            gameScreenController.getGameManager().startGame(2);
        }
    }

}
