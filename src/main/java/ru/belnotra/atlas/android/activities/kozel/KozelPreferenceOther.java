/*
 * Extends the shared "other" settings screen with this game's preference resource. It also makes
 * the scrolled-pager checkbox switch paging on the game screen as soon as it is toggled.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class KozelPreferenceOther extends PreferenceOther {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        PreferenceManager pm = getPreferenceManager();
        CheckBoxPreference pager = 
        		(CheckBoxPreference) pm.findPreference(getResources().getString(R.string.config_key_scrolled_pager));
		pager.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A CheckBoxPreference supplies a Boolean, so the cast holds. Returning true lets
				// the new state be stored.
				gameScreenController.setPagingGameScreen((Boolean)newValue);
				return true;
			}
		});

	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.kozel_preference_other;
	}
	
}
