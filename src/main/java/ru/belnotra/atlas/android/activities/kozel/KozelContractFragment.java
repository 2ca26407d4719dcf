/*
 * Shows the contract (agreement) settings screen, built from an XML preference resource and tied
 * to the configuration that the activity controller returns from getAgreement(). The "general2"
 * list picks a variant. Picking any value other than "custom" first opens a confirmation dialog. A
 * positive answer sets a restart flag and replays the stored choice, which loads that variant's
 * defaults into the on-screen preferences through setVariant. Clicking another list item while the
 * variant is not "custom" switches it to "custom". Each preference's default value is filled in
 * from the configuration's per-key default getters during onCreate.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.kozel.KozelContractConfiguration;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.util.Utilites;

public class KozelContractFragment extends PreferenceBaseFragment {

	/**
	 * Used as the confirmation dialog's id, as its fragment tag, and as the case in onClick that
	 * recognises the dialog's answer.
	 */
	static final int DIALOG_AGREEMENT_CONFIRM_DEFAULT = 100;


	/**
	 * Listener on "general2". It remembers the last requested value so that a confirmed dialog can
	 * replay it.
	 */
	private AgreementOnPreferenceChangeListener mAgreementChangeListener;
	private ListPreference mGeneral2;
	/**
	 * Set only when the user confirms the variant reset. From then on, non-custom choices apply
	 * without asking, and isConditionRestartingGame reports true.
	 */
	private boolean mRequestSetAllDefault;
	
	private KozelContractConfiguration mKozelContractConfiguration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before initPreferences and the findPreference calls below
		// can find them.
		addPreferencesFromResource(R.xml.kozel_contract);
		initPreferences();

		mKozelContractConfiguration = 
				((KozelActivityController)gameScreenController).getAgreement();

		PreferenceManager pm = getPreferenceManager();
		// updatePreferenceDefault reads mKozelContractConfiguration, so it must come after that
		// field is assigned.
		updatePreferenceDefault();
		mGeneral2 = (ListPreference) pm.findPreference("general2");
		mAgreementChangeListener = new AgreementOnPreferenceChangeListener();
		// This replaces the shared listener that initPreferences attached to "general2".
		mGeneral2.setOnPreferenceChangeListener(mAgreementChangeListener);

		ListPreference general3 = (ListPreference) pm.findPreference("general3");
		// The summary shows the readable label of the stored value rather than the raw value.
		general3.setSummary(general3.getEntry());

		ListPreference general4 = (ListPreference) pm.findPreference("general4");
		general4.setSummary(general4.getEntry());

		CheckAndNumberPreference reshuffles5 = (CheckAndNumberPreference) pm.findPreference("reshuffle1");
		// The numeric part of this preference gets a number input type.
		reshuffles5.setInputType(false, InputType.TYPE_CLASS_NUMBER);

		ListPreference trump1 = (ListPreference) pm.findPreference("trump1");
		trump1.setSummary(trump1.getEntry());

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applies the stored variant on each resume so that the summary and the enabled state
		// of dependent preferences match it.
		mAgreementChangeListener.notifyChangeValue(mGeneral2, mGeneral2.getValue());
		
	    ActionBar actionBar = getActivity().getActionBar();
	    if (actionBar != null)
	    	actionBar.setIcon(R.drawable.icon_16_assignments_0001);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		View v = getView();
		if (v != null) {
			ListView listView = (ListView)v.findViewById(android.R.id.list);
			if (listView != null) {
				final AdapterView.OnItemClickListener originalItemClickListener = listView.getOnItemClickListener();
				if (originalItemClickListener != null) {
					// Any manual change of an agreement item switches the variant to "custom"
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							originalItemClickListener.onItemClick(parent, view, position, id);
							// Clicking the variant list itself opens its dialog through the
							// original listener, so getDialog() is non-null and the variant is
							// left alone. Any other item click turns a non-custom variant into
							// "custom".
							if (mGeneral2.getDialog() == null && !"custom".equals(mGeneral2.getValue())) {
								mGeneral2.setValue("custom");
								// setValue does not call the change listener, so the summary and
								// the dependents are updated here explicitly.
								mAgreementChangeListener.notifyChangeValue(mGeneral2, "custom");
							}
						}						
					});	
				}
			}
		}
	}
	
	@Override
	protected GamePreferences getGamePreferences() {
		// The base class works on the controller's agreement configuration, the same source that
		// onCreate reads.
		return ((KozelActivityController)gameScreenController).getAgreement();
	}

	@Override
	public boolean isConditionRestartingGame() {
		// A restart is requested if the base class asks for one or if a variant reset was
		// confirmed.
		boolean superCondition = super.isConditionRestartingGame();
		return superCondition || mRequestSetAllDefault;
	}
	
	@Override
	public void initPreferences() {
		super.initPreferences();

		final PreferenceManager pm = getPreferenceManager();
		// Only keys already stored in shared preferences that also have a preference on this
		// screen get the shared listener; other keys are skipped.
		final Set<String> keys = getAllSharedPreferences().keySet();
		PreferenceChangeListener preferenceChange = new PreferenceChangeListener(this);
		for (String key : keys) {
			final Preference preference = pm.findPreference(key);
			if (preference != null)
				preference.setOnPreferenceChangeListener(preferenceChange);	
		}
	}

	@Override
	public void onClick(android.content.DialogInterface dialog, int which,
			int id, Bundle data) {
		switch (id) {
		case DIALOG_AGREEMENT_CONFIRM_DEFAULT:
			// The flag is set before replaying so the replay takes the apply path instead of
			// asking again. A negative answer leaves the old variant, because the original change
			// returned false.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mRequestSetAllDefault = true;
				mAgreementChangeListener.onPreferenceChange();
			} 
			break;
		default:
			super.onClick(dialog, which, id, data);
			break;
		}
	}
	
	/**
	 * For each stored key with a preference on screen, sets the default by widget type: a boolean
	 * for checkboxes, an Item for check-and-number (its number read under the key from
	 * getKeyNumber), and a string for lists. "general2" is skipped.
	 */
	private void updatePreferenceDefault() {
		final PreferenceManager pm = getPreferenceManager();
		final Set<String> keys = getAllSharedPreferences().keySet();
		for (String key : keys) {
			final Preference preference = pm.findPreference(key);
			if (preference == null || "general2".equals(key))
				continue;
			
			if (preference instanceof CheckBoxPreference) {
				final boolean defaultValue = 
						mKozelContractConfiguration.getDefaultBool(key);
				preference.setDefaultValue(defaultValue);
			} else if (preference instanceof CheckAndNumberPreference) {
				CheckAndNumberPreference.Item defaultValue = new CheckAndNumberPreference.Item();
				defaultValue.checked = mKozelContractConfiguration.getDefaultBool(key);
				defaultValue.number = 
						mKozelContractConfiguration.getDefaultInt(CheckAndNumberPreference.getKeyNumber(key));
				preference.setDefaultValue(defaultValue);
			} else if (preference instanceof ListPreference) {
				String defaultValue = mKozelContractConfiguration.getDefaultString(key);
				preference.setDefaultValue(defaultValue);
			}
		}
	}

	/**
	 * Loads the variant into the configuration, then gives each value to the preference's change
	 * listener when it has one, so it is handled like a user edit. Otherwise it sets the widget
	 * directly.
	 */
	private void setVariant(String variant) {
		mKozelContractConfiguration.loadFromDefaults(getActivity(), variant);
		
		final PreferenceManager pm = getPreferenceManager();
		final Set<String> keys = getAllSharedPreferences().keySet();
		for (String key : keys) {
			final Preference preference = pm.findPreference(key);
			if (preference == null)
				continue;
			final Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
			if (preference instanceof CheckBoxPreference) {
				final boolean defaultValue = 
						mKozelContractConfiguration.getDefaultBool(key);
				if (listener != null)
					listener.onPreferenceChange(preference, defaultValue);
				else
					((CheckBoxPreference)preference).setChecked(defaultValue);
			} else if (preference instanceof CheckAndNumberPreference) {
				CheckAndNumberPreference cnp = ((CheckAndNumberPreference)preference);
				CheckAndNumberPreference.Item defaultValue = new CheckAndNumberPreference.Item();
				defaultValue.checked = mKozelContractConfiguration.getDefaultBool(key);
				defaultValue.number = 
						mKozelContractConfiguration.getDefaultInt(CheckAndNumberPreference.getKeyNumber(key));

				if (listener != null)
					listener.onPreferenceChange(preference, defaultValue);
				else
					cnp.setValue(defaultValue);
			} else if (preference instanceof ListPreference) {
				String defaultValue = mKozelContractConfiguration.getDefaultString(key);
				// Empty or null list defaults are skipped, so the current value stays.
				if (Utilites.isEmptyOrNull(defaultValue))
					continue;
				if (listener != null)
					listener.onPreferenceChange(preference, defaultValue);
				else {
					ListPreference lp = (ListPreference)preference;	
					lp.setValue(defaultValue);
					int ixValue = lp.findIndexOfValue(defaultValue);
					// findIndexOfValue returns -1 for a value not among the entries, and the
					// summary is then left unchanged.
					if (ixValue != -1) {
						CharSequence str = lp.getEntries()[ixValue];
						lp.setSummary(str);		
					}
				}
			}
		}
	}

	/**
	 * Handles changes to "general2". It keeps the last preference and value it saw so that onClick
	 * can replay them after confirmation.
	 */
	public class AgreementOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
		String mNewValue;
		ListPreference mPreference;

		/**
		 * Must follow at least one call to the two-argument overload; until then mPreference and
		 * mNewValue are null.
		 */
		void onPreferenceChange() {
			onPreferenceChange(mPreference, mNewValue);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = true;
			mPreference = (ListPreference)preference;
			mNewValue = (String)newValue;
			// "custom" is always applied at once. Other values apply only after a confirmed reset;
			// otherwise they open the dialog.
			if (!"custom".equals(mNewValue)) {
				if (mRequestSetAllDefault) {
					setVariant(mNewValue);
					notifyChangeValue(mPreference, mNewValue);
				} else {
					// Ask for confirmation before overwriting all settings with the variant defaults
					AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
																		.setId(DIALOG_AGREEMENT_CONFIRM_DEFAULT)
																		.setMessage(R.string.t_contract_dialog_confirm_default)
																		.setPositiveButton(R.string.dialog_yes)
																		.setNegativeButton(R.string.dialog_no)
																		.create();
					FragmentManager fm = getFragmentManager();
					dialogFragment.show(fm, String.valueOf(DIALOG_AGREEMENT_CONFIRM_DEFAULT));
					
					// Returning false keeps the old value stored; the new one is applied later
					// through the onClick replay.
					result = false;
				}
			} else
				notifyChangeValue(mPreference, mNewValue);

	        return result;
		}
		
		/**
		 * Selects the entry for value and shows its label; an unknown value leaves both unchanged.
		 * Example: "custom" calls notifyDependencyChange(false), which enables preferences that
		 * depend on "general2", and any other value disables them.
		 */
		private void notifyChangeValue(ListPreference listPreference, String value) {
			int ixValue = listPreference.findIndexOfValue(value);
			if (ixValue == -1)
				;			
			else {
				CharSequence str = listPreference.getEntries()[ixValue];
				listPreference.setValueIndex(ixValue);
				listPreference.setSummary(str);	
			}
			
			if ("custom".equals(value))
				listPreference.notifyDependencyChange(false);
			else				
				listPreference.notifyDependencyChange(true);
		}
	}

	/**
	 * A base change listener that also toggles a list of dependent preferences after the base
	 * accepts a boolean change.
	 */
	private final static class DependencyPreferenceChangeListener
				extends PreferenceBaseFragment.PreferenceChangeListener {
		
		ArrayList<Preference> mDependents = new ArrayList<Preference>();
		/**
		 * When true (the default), checking the box disables the dependents; when false, checking
		 * enables them.
		 */
		boolean mDisableDependentsState = true;
		
		public DependencyPreferenceChangeListener(PreferenceBaseFragment settingsFragment) {
			super(settingsFragment);
		}

		public DependencyPreferenceChangeListener(PreferenceBaseFragment settingsFragment,
															boolean disableDependents) {
			super(settingsFragment);
			mDisableDependentsState = disableDependents;
		}
		
		public void addDependency(Preference dependency) {
			mDependents.add(dependency);
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final boolean result = super.onPreferenceChange(preference, newValue);
			if (result) {
				// Example: with mDisableDependentsState true and newValue true, enabled is false.
				// newValue must be a Boolean, or the cast throws.
				final boolean value = (Boolean) newValue;
				final boolean enabled = 
						mDisableDependentsState != value;

				for (Preference Dependency : mDependents)
					Dependency.setEnabled(enabled);
			}

			return result;
		}
	}
	
	/**
	 * A base change listener that, after base handling, enables distribution1 only while
	 * distribution2's current value differs, ignoring case, from the resource string
	 * thousand_agreement_distribution2_0.
	 */
	private final class DistributionChange extends PreferenceBaseFragment.PreferenceChangeListener {

		CheckBoxPreference distribution1;
		ListPreference distribution2;
		Resources res;
		
		public DistributionChange(PreferenceBaseFragment settingsFragment, 
											CheckBoxPreference distribution1, 
											ListPreference distribution2, 
											Resources res) {
			super(settingsFragment);
			this.distribution1 = distribution1;
			this.distribution2 = distribution2;
			this.res = res;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final boolean result = super.onPreferenceChange(preference, newValue);
			distribution1.setEnabled(
					!distribution2.getValue().equalsIgnoreCase(
							res.getString(R.string.thousand_agreement_distribution2_0)));
			return result;
		}
		
	}


}
