/*
 * Builds the Durak display settings screen from an XML preference resource and shows the chosen
 * orientation and move animation as summaries. The two list listeners only refresh the summary
 * label and return true, so the preference stores the value itself. The full-screen checkbox also
 * applies its new value at once through the game screen controller.
 */
package ru.belnotra.thousandplus.android.activities.durak;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.SettingsFragment;

public class DurakSettingsFragment extends SettingsFragment {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources res = getResources();
		final PreferenceManager pm = getPreferenceManager();

		addPreferencesFromResource(R.xml.durak_settings);

		final ListPreference orientation =
				(ListPreference) pm.findPreference(res.getString(R.string.config_key_orientation));

		CharSequence str = orientation.getEntry();
		orientation.setSummary(str);
		orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// The new stored value is mapped to its index to find the label shown to the user;
				// animMove below works the same way. For example, a value that is third in the
				// values array gives index 2 and the third entry text.
				final int ixValue = orientation.findIndexOfValue((String) newValue);
				final CharSequence str = orientation.getEntries()[ixValue];
				orientation.setSummary(str);
				return true;
			}
		});

		final ListPreference animMove =
				(ListPreference) pm.findPreference(res.getString(R.string.config_key_anim_move));

		str = animMove.getEntry();
		animMove.setSummary(str);
		animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final int ixValue = animMove.findIndexOfValue((String) newValue);
				final CharSequence str = animMove.getEntries()[ixValue];
				animMove.setSummary(str);
				return true;
			}
		});

		final GameScreenController gameScreenController = getGameScreenController();

		final CheckBoxPreference fullScreenCheck =
				(CheckBoxPreference) pm.findPreference(res.getString(R.string.config_key_full_screen));

		fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// A checkbox preference delivers its new value as a Boolean, which is unboxed here
				// before being passed on.
				gameScreenController.setFullScreen((boolean) (Boolean) newValue);
				return true;
			}
		});
	}
}
