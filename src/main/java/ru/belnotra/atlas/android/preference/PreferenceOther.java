/*
 * Settings screen for the remaining options of the selected game, built on the base fragment's
 * per-game preference file. After the base onCreate has bound that file, the preferences are
 * inflated and each known one gets its own listener. List options keep their summary on the chosen
 * entry, and several switches push the new value straight to the game screen controller or the
 * configuration. For sound, keep-screen-on and move-by-click-only, an apply-to-all-games dialog is
 * offered when more than one game exists. None of these listeners go through the base restart
 * confirmation.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;

public class PreferenceOther extends PreferenceBaseFragment {
  private static final String TAG = "PreferenceOther";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs first, so the preference manager already points at the game's file when the XML is
    // added.
    super.onCreate(savedInstanceState);

    final Resources res = getResources();

    PreferenceManager manager = getPreferenceManager();
    addPreferencesFromResource(getPreferencesResource());

    // Number of games in the games_name array; the all-games dialog is offered only when it is
    // greater than 1.
    final int gameSize = res.getStringArray(R.array.games_name).length;
    if (manager != null) {
      final ListPreference orientation;
      Preference preference = null;

      // Each option is optional, and a key absent from the inflated XML is simply skipped.
      preference = manager.findPreference(res.getString(R.string.config_key_orientation));
      if (preference != null) {

        orientation = (ListPreference) preference;

        // The summary starts on the entry for the stored value, before any change.
        CharSequence entry = orientation.getEntry();
        orientation.setSummary(entry);

        orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            String newValueString = (String) newValue;

            // Takes the display entry at the index of the new value for the summary, so value
            // index 2 shows entry 2. Returning true lets the value be stored.
            int ixValue = orientation.findIndexOfValue(newValueString);
            CharSequence str = orientation.getEntries()[ixValue];

            orientation.setSummary(str);

            return true;
          }
        });
      }

      final ListPreference animMove;
      preference = manager.findPreference(res.getString(R.string.config_key_anim_move));
      if (preference != null) {

        animMove = (ListPreference) preference;

        CharSequence entry = animMove.getEntry();
        animMove.setSummary(entry);

        animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            String newValueString = (String) newValue;

            int ixValue = animMove.findIndexOfValue(newValueString);
            CharSequence str = animMove.getEntries()[ixValue];

            animMove.setSummary(str);

            return true;
          }
        });
      }
      
      final ListPreference animDealing;
      preference = manager.findPreference(res.getString(R.string.config_key_anim_dealing));
      if (preference != null) {

        animDealing = (ListPreference) preference;

        CharSequence entry = animDealing.getEntry();
        animDealing.setSummary(entry);

        animDealing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            String newValueString = (String) newValue;

            int ixValue = animDealing.findIndexOfValue(newValueString);
            CharSequence str = animDealing.getEntries()[ixValue];

            animDealing.setSummary(str);

            return true;
          }
        });
      }

      final CheckBoxPreference moveClickOnlyCheck;
      preference = manager.findPreference(res.getString(R.string.config_key_move_by_click_only));
      if (preference != null) {

        moveClickOnlyCheck = (CheckBoxPreference) preference;

        moveClickOnlyCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            
            final boolean newValueBool = (boolean) newValue;
            // Drag mode is the inverse: moving only by click (true) turns drag activation off.
            gameScreenController.setActivationDragMode(!newValueBool);
            if (gameSize > 1) {
              DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  configuration.setMoveByClickOnlyAllGame(newValueBool);
                }
              };

              // The dialog is asynchronous and true is returned at once. This game's value is
              // therefore stored whether or not Yes is pressed, and Yes only extends it to all
              // games.
              showDialogApplyForAllGame(yesAction);
            }

            return true;
          }
        });
      }

      final CheckBoxPreference sound;
      // Found by a literal key rather than a string resource.
      preference = manager.findPreference("config_key_sound");
      if (preference != null) {

        sound = (CheckBoxPreference) preference;

        sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            final boolean newValueBool = (boolean) newValue;
            if (gameSize > 1) {
              DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  configuration.setSoundOnAllGame(newValueBool);
                }
              };
              showDialogApplyForAllGame(yesAction);
            }

            return true;
          }
        });
      }

      final CheckBoxPreference fullScreenCheck;
      preference = manager.findPreference(res.getString(R.string.config_key_full_screen));
      if (preference != null) {

        fullScreenCheck = (CheckBoxPreference) preference;

        fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            
            boolean newValueBool = (boolean) newValue;
            // Applied to the controller for this game only, with no all-games dialog.
            gameScreenController.setFullScreen(newValueBool);

            return true;
          }
        });
      }

      final CheckBoxPreference keepScreenOn;
      preference = manager.findPreference(res.getString(R.string.config_key_keep_screen_on));
      if (preference != null) {

        keepScreenOn = (CheckBoxPreference) preference;

        keepScreenOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            final boolean newValueBool = (boolean) newValue;
            // Nothing is pushed to the controller here; only the stored value and the optional
            // all-games copy change.
            if (gameSize > 1) {
              DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  configuration.setKeepScreenOnAllGame(newValueBool);
                }
              };
              showDialogApplyForAllGame(yesAction);
            }

            return true;
          }
        });
      }

      final CheckBoxPreference eco;
      preference = manager.findPreference("configKeyECOMode");
      if (preference != null) {

        eco = (CheckBoxPreference) preference;
        // The checked state comes from the configuration, overriding what the preference file
        // holds, and changes are written back to the configuration.
        eco.setChecked(configuration.isECOMode());
        eco.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            final boolean newValueBool = (boolean) newValue;
            configuration.setECOMode(newValueBool);

            return true;
          }
        });
      }

    }

  }

  @Override
  public void onResume() {
    super.onResume();
    Activity activity = getActivity();
    if (activity != null) {
      ActionBar actionBar = activity.getActionBar();
      if (actionBar != null)
        actionBar.setIcon(R.drawable.icon_28_raznoye);
    }
  }
}
