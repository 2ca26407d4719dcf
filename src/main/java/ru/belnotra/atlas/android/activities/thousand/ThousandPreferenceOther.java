/*
 * Adds the thousand-specific XML to the shared "other" preferences screen and ties its
 * scrolled-pager checkbox to the game screen. Each toggle passes the new boolean directly to
 * gameScreenController.setPagingGameScreen.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class ThousandPreferenceOther
	extends PreferenceOther {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager pm = getPreferenceManager();
		
		CheckBoxPreference cp = (CheckBoxPreference) pm.findPreference(getResources().getString(R.string.config_key_scrolled_pager));
		cp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the checkbox keep the new value; the paging setting has
				// already been pushed to the controller by then.
				gameScreenController.setPagingGameScreen((Boolean) newValue);
				return true;
			}
		});
	}

	/**
	 * Overrides the base hook with the thousand XML, which must define the scrolled-pager key
	 * looked up in onCreate.
	 */
	protected int getPreferencesResource() {
		return R.xml.thousand_preference_other;
	}
}
