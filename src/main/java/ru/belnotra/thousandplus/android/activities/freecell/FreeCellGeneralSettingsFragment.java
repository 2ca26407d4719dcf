/*
 * Builds the FreeCell general settings screen from its XML resource. The orientation,
 * move-animation and dealing-animation list preferences each show their selected entry's label as
 * the summary and refresh it whenever the value changes. The full-screen checkbox passes the new
 * value straight to the game screen controller. Every listener returns true, so each change is
 * accepted and saved by the preference framework.
 */
package ru.belnotra.thousandplus.android.activities.freecell;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SettingsFragment;

public class FreeCellGeneralSettingsFragment extends SettingsFragment {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Resources res = getResources();
    final PreferenceManager manager = getPreferenceManager();

    addPreferencesFromResource(R.xml.freecell_general_settings);

    final ListPreference orientation = (ListPreference) manager.findPreference(res
        .getString(R.string.config_key_orientation));
    // getEntry gives the label for the stored value, so the summary shows the current choice
    // before any change is made.
    String s = (String) orientation.getEntry();
    orientation.setSummary(s);
    orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference p, Object newValue) {
        // The new value is looked up in the value list, and that index selects the label: a value
        // in the second position shows the second entry's text.
        int index = orientation.findIndexOfValue((String) newValue);
        CharSequence s = orientation.getEntries()[index];
        orientation.setSummary(s);
        return true;
      }
    });

    final ListPreference animMove = (ListPreference) manager.findPreference(res
        .getString(R.string.config_key_anim_move));
    s = (String) animMove.getEntry();
    animMove.setSummary(s);
    animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference p, Object newValue) {
        int index = animMove.findIndexOfValue((String) newValue);
        CharSequence s = animMove.getEntries()[index];
        animMove.setSummary(s);
        return true;
      }
    });

    final ListPreference animDealing = (ListPreference) manager.findPreference(res
        .getString(R.string.config_key_anim_dealing));
    s = (String) animDealing.getEntry();
    animDealing.setSummary(s);
    animDealing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference p, Object newValue) {
        int index = animDealing.findIndexOfValue((String) newValue);
        CharSequence s = animDealing.getEntries()[index];
        animDealing.setSummary(s);
        return true;
      }
    });

    final CheckBoxPreference fullScreenCheck = (CheckBoxPreference) manager.findPreference(res
        .getString(R.string.config_key_full_screen));
    fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new full-screen state is applied to the game screen at once, before the preference
        // itself is stored.
        getGameScreenController().setFullScreen(((Boolean) newValue));

        return true;
      }
    });
  }

}
