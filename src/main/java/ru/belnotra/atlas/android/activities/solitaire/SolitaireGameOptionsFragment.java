/*
 * Builds the solitaire game-options preference screen from its XML and attaches change listeners.
 * The draw and scoring lists show their current entry as the summary. The save-score checkbox is
 * enabled only when the scoring list's selected index is 2. That state is set at creation and
 * recomputed by PreferenceChangeScoring whenever scoring changes.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class SolitaireGameOptionsFragment extends PreferenceGameOptions {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager pm = getPreferenceManager();
        addPreferencesFromResource(R.xml.solitaire_preference_game_options);
        initPreferences();
        Resources r = getResources();

        PreferenceChangeListener preferenceChange = new PreferenceChangeListener(this);
        ListPreference draw = (ListPreference) pm.findPreference(r.getString(R.string.config_key_draw));
        draw.setSummary(draw.getEntry());
        draw.setOnPreferenceChangeListener(preferenceChange);


        ListPreference scoring = (ListPreference) pm.findPreference(r.getString(R.string.config_key_scoring));
        scoring.setSummary(scoring.getEntry());
        scoring.setOnPreferenceChangeListener(new PreferenceChangeScoring(this));
        // findIndexOfValue returns -1 when the stored value matches no entry, which leaves
        // save-score disabled.
        int currentValueIndex = scoring.findIndexOfValue(scoring.getValue());

        CheckBoxPreference saveScoring = (CheckBoxPreference) pm.findPreference(r.getString(R.string.config_key_savescore));
        saveScoring.setOnPreferenceChangeListener(preferenceChange);
        saveScoring.setEnabled(currentValueIndex == 2);

        CheckBoxPreference timed = (CheckBoxPreference) pm.findPreference(r.getString(R.string.config_key_solitaire_timed));
        timed.setOnPreferenceChangeListener(preferenceChange);
    }

    /**
     * Runs the shared listener first and, only if it accepts the change, recomputes whether
     * save-score is enabled from the index that the scoring list reports at that point.
     */
    public final class PreferenceChangeScoring extends PreferenceChangeListener {
        public PreferenceChangeScoring(PreferenceBaseFragment settingsFragment) {
            super(settingsFragment);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean ret;
            if (ret = super.onPreferenceChange(preference, newValue)) {
                if (preference != null) {
                    ListPreference lp = (ListPreference) preference;
                    int currentValueIndex = lp.findIndexOfValue(((ListPreference) preference).getValue());
                    Resources r = SolitaireGameOptionsFragment.this.getResources();
                    CheckBoxPreference saveScoring = (CheckBoxPreference) preference.getPreferenceManager().findPreference(r.getString(R.string.config_key_savescore));

                    saveScoring.setEnabled(currentValueIndex == 2);
                }
            }
            return ret;
        }
    }
}
