/*
 * Base settings screen for the selected game. On creation it binds the preference manager to that
 * game's own shared-preferences file and keeps a snapshot of the stored values.
 * PreferenceChangeListener compares each change with that snapshot. The first real change is held
 * in mTmpPreferences and a confirmation dialog is shown; Yes feeds the value back through the same
 * listener, which now applies it because a pending key exists. When the fragment pauses with a
 * pending key, the game is restarted through the game screen controller.
 */
package ru.belnotra.atlas.android.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.atlas_market.AtlasMarketResult;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public abstract class PreferenceBaseFragment extends PreferenceFragment implements DialogOnClickListener {
  /**
   * Gates the debug logging in setAcquiredContents.
   */
  private static final boolean DEBUG = App.i().DEBUG;

  public static final String TAG = "PreferenceBaseFragment";
  
  static final int REQUEST_CODE_ATLAS_MARKET_BACKGROUNDS = 1;
  static final int REQUEST_CODE_ATLAS_MARKET_DECKS = 2; 

  /**
   * Shared app configuration, set by initControllers before anything else in onCreate reads it.
   */
  protected Configuration configuration;
  
  protected IActivityController gameScreenController;
  
  /**
   * Stored values as read once in onCreate. Later saves do not refresh it, so every change is
   * judged against the state the screen opened with.
   */
  private Map<String, ?> mAllSharedPreferences;
  
  /**
   * Keys of changes that are awaiting or have passed the restart confirmation, mapped to their new
   * values. While it is non-empty, the game restarts on pause.
   */
  private HashMap<String, Object> mTmpPreferences = new HashMap<String, Object>();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come first, because configuration and the game's preferences below depend on it.
    initControllers();
    configuration.merge();

    super.onCreate(savedInstanceState);

    PreferenceManager manager = getPreferenceManager();
    GamePreferences gamePreferences = getGamePreferences();

    // Mode and name are set before any subclass adds preferences, so the screen reads and writes
    // the selected game's file rather than the default one.
    manager.setSharedPreferencesMode(gamePreferences.getPreferencesMode());
    manager.setSharedPreferencesName(gamePreferences.getPreferencesName());

    SharedPreferences sp = manager.getSharedPreferences();
    mAllSharedPreferences = sp.getAll();
    
    setHasOptionsMenu(true);
  }

  protected GamePreferences getGamePreferences() {
    int selGameId = configuration.getSelectedGame();
    // The result is cast, so the selected game's config must be a GamePreferences or this throws
    // ClassCastException.
    GamePreferences gamePreferences = (GamePreferences) configuration.getGameConfig(selGameId);
    return gamePreferences;
  }
  
  /**
   * Rewrites every stored key that has no Preference on this screen with its own current value. It
   * uses the editor of the first stored key that does have one; if no key matches, ed stays null
   * and nothing is written.
   */
  public void initPreferences()
  {
    SharedPreferences.Editor ed = null;
    
    PreferenceManager manager = getPreferenceManager();
    Map<String, ?> allPreferences = manager.getSharedPreferences().getAll();

    for (String key: allPreferences.keySet()) {
      Preference preference = manager.findPreference(key);

      if (preference != null) {
        ed = preference.getEditor();
        break;
      }
    }

    for (String key: allPreferences.keySet()) {
      Preference preference = manager.findPreference(key);
      Object value = allPreferences.get(key);

      if (preference == null && ed != null) {

        // Only Boolean, Integer and String values are staged; for other types commit runs with
        // nothing new staged.
        if (value instanceof Boolean)
          ed.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
          ed.putInt(key, (Integer) value);
        else if (value instanceof String)
          ed.putString(key, (String) value);
        ed.commit();
      }
    }
  }

  /**
   * Returns the live map, which the change listener adds to directly.
   */
  public Map<String, Object> getmTmpPreferences() {
    return mTmpPreferences;
  }

  public Map<String, ?> getAllSharedPreferences() {
    return mAllSharedPreferences;
  }

  private void initControllers()
  {
    Controller controller = App.i().getAppInitializer().getController();
    configuration = controller.getConfiguration();
    
    int selGame = configuration.getSelectedGame();

    gameScreenController = controller.getGameScreenController(selGame);
    // A missing controller is only logged, and creation continues.
    if (gameScreenController == null) {
      Log.e(TAG, "gameScreenController is null selGame=" + selGame);
    }
  }
  
  /**
   * Change listener that routes edits needing a game restart through the confirmation dialog.
   */
  public static class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    private PreferenceBaseFragment settingsFragment;

    public PreferenceChangeListener(PreferenceBaseFragment settingsFragment)
    {
      this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      if (preference == null || newValue == null)
        return true;

      // Once any key is pending, further changes skip the check and are applied at once. This is
      // also how the second call from the Yes button gets through.
      boolean isConditionRestartingGame = settingsFragment.isConditionRestartingGame();
      if (!isConditionRestartingGame) {
        Map<String, ?> allSharedPreferences = settingsFragment.getAllSharedPreferences();

        // Example: the snapshot holds "1" for a list key and the user picks "2". The values
        // differ, so the key goes into the pending map, the dialog opens, and false is returned so
        // nothing is stored yet. Picking the stored value again is applied without a dialog.
        if (!equals(allSharedPreferences, preference, newValue)) {
          Map<String, Object> tmpPreferences = settingsFragment.getmTmpPreferences();
          tmpPreferences.put(preference.getKey(), newValue);
          settingsFragment.showDialogAfterChangeOptions(this, preference, newValue);
          return false;
        }
      }

      // The widget is set here because on the Yes path the call comes from the dialog, not the
      // framework, so nothing else would store the value.
      if (preference instanceof CheckBoxPreference){

        ((CheckBoxPreference) preference).setChecked((boolean) newValue);
      } else if (preference instanceof ListPreference) {

        ListPreference listPreference = (ListPreference) preference;

        // The summary shows the display entry at the same index as the chosen value.
        int ixValue = listPreference.findIndexOfValue((String) newValue);
        CharSequence str = listPreference.getEntries()[ixValue];

        listPreference.setValueIndex(ixValue);
        listPreference.setSummary(str);
      } else if (preference instanceof CheckAndNumberPreference) {
        ((CheckAndNumberPreference) preference).setValue((CheckAndNumberPreference.Item) newValue);
      }

      return true;
    }

    /**
     * True when newValue matches the snapshot.
     */
    protected boolean equals(Map<String, ?> allSharedPreferences, Preference preference, Object newValue)
    {
      boolean result = true;

      if (preference instanceof CheckAndNumberPreference) {
        CheckAndNumberPreference checkAndNumberPreference = (CheckAndNumberPreference) preference;
        CheckAndNumberPreference.Item item = (CheckAndNumberPreference.Item) newValue;

        // Both the check key and the number key must be present in the snapshot; a missing one
        // unboxes null and throws NullPointerException.
        boolean check = (boolean) allSharedPreferences.get(checkAndNumberPreference.getKey());
        int number = (int) allSharedPreferences.get(checkAndNumberPreference.getKeyNumber());

        if (!(check == item.checked && number == item.number)) {
          result = false;
        }

      } else {

        // Plain types compare with equals, so a String value must match a stored String and a
        // Boolean a stored Boolean.
        if (!newValue.equals(allSharedPreferences.get(preference.getKey()))) {
          result = false;
        }
      }

      return result;
    }
  }

  /**
   * Confirms a change that restarts the game. Yes applies it through listener; No drops the
   * pending key, as does closing the dialog without pressing a button.
   */
  public void showDialogAfterChangeOptions(final Preference.OnPreferenceChangeListener listener, 
                                           final Preference preference, final Object newValue) {

    DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Re-enters the listener. The key is already pending, so the listener skips the dialog and
        // applies the value.
        listener.onPreferenceChange(preference, newValue);

        if (newValue instanceof String)
          preference.getEditor().putString(preference.getKey(), (String) newValue);
      }
    };

    DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Dropping the key can bring the pending map back to empty, which cancels the restart on
        // pause.
        mTmpPreferences.remove(preference.getKey());
      }
    };

    DialogFragment dialogFragment =
        new DialogFragment() {
          @Override
          public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_dialog_confirm_restart)
                .setPositiveButton(R.string.dialog_yes, yesAction)
                .setNegativeButton(R.string.dialog_no, noAction)
                .create();
          }

          @Override
          public void onCancel(DialogInterface dialog) {
            noAction.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
          }
        };

    final String dialogTag = "dialog_confirm_restar";
    FragmentManager fm = getFragmentManager();
    dialogFragment.show(fm, dialogTag);
  }

  @Override
  public void onResume() {
    super.onResume();
    
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    if (preferenceScreen != null) {
      // The activity title follows the shown screen; without a screen the old title stays.
      getActivity().setTitle(preferenceScreen.getTitle());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pending keys stay until pause, so several confirmed changes lead to a single restart.
    if (isConditionRestartingGame())
      gameScreenController.startGame(2);
  }

  /*
   * Условия перезагрузки игры
   */
  public boolean isConditionRestartingGame()
  {
    return mTmpPreferences.size() > 0;
  }

  public void invalidate() {
  }
  
  protected int getPreferencesResource() {
    return 0;
  }

  @Override
  public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
  }

  @Override
  public void onCancel(DialogInterface dialog, int id, Bundle data) {
  }
  
  /**
   * Yes runs yesAction. No has a null listener and only closes the dialog, and cancelling does
   * nothing.
   */
  void showDialogApplyForAllGame(final DialogInterface.OnClickListener yesAction) {
    DialogFragment dialogFragment =
        new DialogFragment() {
          @Override
          public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.settings_dialog_confirm_apply_all_game)
                .setPositiveButton(R.string.dialog_yes, yesAction)
                .setNegativeButton(R.string.dialog_no, null)
                .create();
          }
        };

    final String dialogTag = "dialog_confirm_apply_all_game";
    FragmentManager fm = getFragmentManager();
    dialogFragment.show(fm, dialogTag);
  }
  
  void setAcquiredContents(AtlasMarketResult result) {
    // Here the configuration is reached through the game screen controller, not through the
    // configuration field.
    Configuration configuration = 
            gameScreenController.getController().getConfiguration();
    
    // Every acquired content id is marked before the credits are charged.
    for(String contentId : result.outAcquiredContents) {
      configuration.setAcquiredContent(contentId, true);
      if(DEBUG)
        Log.d(TAG, "contentId=" + contentId);
    }
    
    if(DEBUG)
      Log.d(TAG, "outCredits=" + result.outCredits);
    
    // Credits are charged by adding their negative; for example, outCredits 30 gives
    // addCredits(-30).
    configuration.addCredits(result.outCredits * -1);
  }
}
