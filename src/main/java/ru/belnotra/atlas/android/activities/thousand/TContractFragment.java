/*
 * Builds the rules-agreement settings screen for a card game from an XML preference resource,
 * backed by the controller's agreement configuration. On creation, every stored key gets a shared
 * change listener, the configuration's defaults are pushed into the matching preferences, and
 * check boxes are wired to enable or disable their dependent preferences. The "general2" list
 * picks a preset variant: the first non-"custom" choice is rejected and a confirmation dialog is
 * shown, and a positive answer in onClick sets mRequestSetAllDefault and replays that choice,
 * which loads the variant's defaults into every preference. A click on any other row of the list
 * switches "general2" back to "custom", and once a preset has been applied
 * isConditionRestartingGame reports true.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TContractConfiguration;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.util.Utilites;

public class TContractFragment extends PreferenceBaseFragment
{
	@SuppressWarnings("hiding")
	public static final String TAG = TContractFragment.class.getSimpleName();

	/**
	 * Used both as the dialog's id in the builder and as its fragment tag, and onClick dispatches
	 * on it.
	 */
	static final int DIALOG_AGREEMENT_CONFIRM_DEFAULT = 100;

	private ListPreference mGeneral2;
	private AgreementOnPreferenceChangeListener mAgreementChangeListener;
	/**
	 * Only ever set to true in this class, so after one confirmed preset later preset choices skip
	 * the dialog and the restart condition stays true.
	 */
	private boolean mRequestSetAllDefault;
	private TContractConfiguration mTContractConfiguration;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initPreferences looks preferences up by key, so the resource must be inflated first.
		addPreferencesFromResource(R.xml.thousand_agreement);
		initPreferences();

		// Must be assigned before updatePreferenceDefault below, which reads every default from
		// this configuration.
		mTContractConfiguration = ((ThousandActivityController) gameScreenController).getAgreement();

		PreferenceManager manager = getPreferenceManager();
		Resources res = getResources();

		updatePreferenceDefault();

		/** AGREEMENT */
		mGeneral2 = (ListPreference) manager.findPreference("general2");
		mAgreementChangeListener = new AgreementOnPreferenceChangeListener();
		// Replaces the shared listener that initPreferences may have attached to this key.
		mGeneral2.setOnPreferenceChangeListener(mAgreementChangeListener);

		/** GENERAL */
		ListPreference distribution2 = (ListPreference) manager.findPreference(
				res.getString(R.string.config_key_thousand_distribution2));
		distribution2.setSummary(distribution2.getEntry());

		CheckAndNumberPreference fines1 = (CheckAndNumberPreference)manager.findPreference(
				res.getString(R.string.config_key_thousand_fines1));
		fines1.setInputType(true, 3);

		CheckAndNumberPreference fines2 = (CheckAndNumberPreference)manager.findPreference(
				res.getString(R.string.config_key_thousand_fines2));
		fines2.setInputType(true, 3);

		CheckAndNumberPreference fines9 = (CheckAndNumberPreference)manager.findPreference(
				res.getString(R.string.config_key_thousand_fines9));
		fines9.setInputType(true, 3);

		/** DARK GAME */
		CheckBoxPreference dark1 = (CheckBoxPreference) manager.findPreference(
				res.getString(R.string.config_key_thousand_dark1));
		// With false, dependents follow the box: checking dark1 gives value true, so false != true
		// enables painting6 and dark2.
		DependencyPreferenceChangeListener listenerDark1 = new DependencyPreferenceChangeListener(this, false);
		dark1.setOnPreferenceChangeListener(listenerDark1);
		Preference painting6 = manager.findPreference(res.getString(R.string.config_key_thousand_painting6));
		// The listener reacts only to changes, so the starting enabled state is copied from the
		// box here and for each dependent below.
		painting6.setEnabled(dark1.isChecked());
		listenerDark1.addDependency(painting6);
		Preference dark2 = manager.findPreference(res.getString(R.string.config_key_thousand_dark2));
		dark2.setEnabled(dark1.isChecked());
		listenerDark1.addDependency(dark2);

		CheckBoxPreference dark4 = (CheckBoxPreference) manager.findPreference("dark4");
		DependencyPreferenceChangeListener listenerDark4 = new DependencyPreferenceChangeListener(this, false);
		dark4.setOnPreferenceChangeListener(listenerDark4);
		Preference dark5 = manager.findPreference("dark5");
		// dark5 may be missing from the resource, so it is the only dependent that is
		// null-checked.
		if (dark5 != null)
		{
			dark5.setEnabled(dark4.isChecked());
			listenerDark4.addDependency(dark5);
		}
		CheckAndNumberPreference dark6 = (CheckAndNumberPreference)manager.findPreference("dark6");
		dark6.setInputType(true, 3);
		dark6.setEnabled(dark4.isChecked());
		listenerDark4.addDependency(dark6);
		Preference dark7 = manager.findPreference("dark7");
		dark7.setEnabled(dark4.isChecked());
		listenerDark4.addDependency(dark7);
		Preference painting7 = manager.findPreference(res.getString(R.string.config_key_thousand_painting7));
		painting7.setEnabled(dark4.isChecked());
		listenerDark4.addDependency(painting7);

		/** REDEAL */
		CheckAndNumberPreference retake1 = (CheckAndNumberPreference) manager.findPreference("reshuffle1");
		retake1.setInputType(false, 2);
		CheckAndNumberPreference retake2 = (CheckAndNumberPreference) manager.findPreference("reshuffle2");
		retake2.setInputType(false, 2);
		CheckBoxPreference retake4 = (CheckBoxPreference) manager.findPreference("reshuffle4");
		CheckBoxPreference retake6 = (CheckBoxPreference) manager.findPreference("reshuffle6");
		// The one-argument constructor keeps the disable state true, so this pairing is inverted:
		// checking reshuffle6 gives true != true, which disables reshuffle4.
		DependencyPreferenceChangeListener listenerRetake6 = new DependencyPreferenceChangeListener(this);
		listenerRetake6.addDependency(retake4);
		retake6.setOnPreferenceChangeListener(listenerRetake6);
		retake4.setEnabled(!retake6.isChecked());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-applies the stored preset so the summary and the enabled state of general2's
		// dependents are correct each time the screen returns.
		mAgreementChangeListener.notifyChangeValue(mGeneral2, mGeneral2.getValue());
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
		{
			actionBar.setIcon(R.drawable.icon_16_assignments_0001);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		if (view != null)
		{
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			if (listView != null)
			{
				// Wraps the list's existing click handling so the normal preference behaviour
				// still runs first.
				final AdapterView.OnItemClickListener originalItemClickListener = listView.getOnItemClickListener();
				if (originalItemClickListener != null)
				{
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							originalItemClickListener.onItemClick(parent, view, position, id);
							// A click on general2 itself leaves its dialog open, so a null dialog
							// means another rule was touched, which turns the preset into
							// "custom".
							if (mGeneral2.getDialog() == null &&
									!"custom".equals(mGeneral2.getValue()))
							{
								mGeneral2.setValue("custom");
								mAgreementChangeListener.notifyChangeValue(mGeneral2, "custom");
							}
						}
					});
				}
			}
		}
	}

	@Override
	protected GamePreferences getGamePreferences()
	{
		return ((ThousandActivityController)gameScreenController).getAgreement();
	}

	@Override
	public boolean isConditionRestartingGame()
	{
		boolean superCondition = super.isConditionRestartingGame();
		// A restart is also requested once a preset variant has been loaded.
		return superCondition || mRequestSetAllDefault;
	}

	/**
	 * Enables or disables a group of preferences whenever the boolean preference it listens to
	 * changes.
	 */
	private static final class DependencyPreferenceChangeListener extends PreferenceChangeListener
	{
		ArrayList<Preference> mDependents = new ArrayList<Preference>();
		/**
		 * When true, dependents are disabled while the controlling value is true; when false, they
		 * are enabled while it is true.
		 */
		boolean mDisableDependentsState = true;

		DependencyPreferenceChangeListener(PreferenceBaseFragment settingsFragment)
		{
			super(settingsFragment);
		}

		DependencyPreferenceChangeListener(PreferenceBaseFragment settingsFragment, boolean disableDependents)
		{
			super(settingsFragment);
			mDisableDependentsState = disableDependents;
		}

		void addDependency(Preference dependency)
		{
			mDependents.add(dependency);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Dependents are only toggled when the base listener accepts the change.
			boolean result = super.onPreferenceChange(preference, newValue);

			if (result)
			{
				// Assumes a Boolean value; in this class it is attached only to check boxes.
				boolean value = (Boolean) newValue;
				boolean z = mDisableDependentsState != value;
				for (Preference dependency : mDependents)
				{
					dependency.setEnabled(z);
				}
			}
			return result;
		}
	}

	public class AgreementOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		/**
		 * The last preference and value are kept so the no-argument overload can replay the choice
		 * after the dialog is confirmed.
		 */
		ListPreference mPreference;
		String mNewValue;

		void onPreferenceChange()
		{
			onPreferenceChange(mPreference, mNewValue);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			mPreference = (ListPreference) preference;
			mNewValue = (String) newValue;

			// Any preset choice other than "custom" is applied directly only after confirmation;
			// "custom" only refreshes the summary and dependents.
			if (!"custom".equals(mNewValue))
			{
				if (mRequestSetAllDefault)
				{
					// setVariant runs first, and notifying afterwards sets general2 to the chosen
					// preset and disables its dependents.
					setVariant(mNewValue);
					notifyChangeValue(mPreference, mNewValue);
				}
				else
				{
					// Rejecting the change keeps the old list value; the confirmed replay later
					// stores it through setValueIndex.
					result = false;
					AlertDialogFragment dialogFragment =
							new AlertDialogFragment.Builder().setId(DIALOG_AGREEMENT_CONFIRM_DEFAULT)
							.setMessage(R.string.t_contract_dialog_confirm_default)
							.setPositiveButton(R.string.dialog_yes)
							.setNegativeButton(R.string.dialog_no).create();
					FragmentManager fm = getFragmentManager();
					dialogFragment.show(fm, String.valueOf(DIALOG_AGREEMENT_CONFIRM_DEFAULT));
				}
			}
			else
			{
				notifyChangeValue(mPreference, mNewValue);
			}

			return result;
		}

		private void notifyChangeValue(ListPreference listPreference, String newValue)
		{
			// An unknown value gives -1, which leaves value and summary untouched while dependents
			// are still updated.
			int ixValue = listPreference.findIndexOfValue(newValue);
			if (ixValue != -1)
			{
				CharSequence str = listPreference.getEntries()[ixValue];
				listPreference.setValueIndex(ixValue);
				listPreference.setSummary(str);
			}
			// Dependents of general2 are editable only for "custom"; any preset disables them.
			if ("custom".equals(newValue))
			{
				listPreference.notifyDependencyChange(false);
			}
			else
			{
				listPreference.notifyDependencyChange(true);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data)
	{
		switch (id)
		{
			case DIALOG_AGREEMENT_CONFIRM_DEFAULT:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Must be set before the replay so the replayed choice is applied instead of
					// showing the dialog again.
					mRequestSetAllDefault = true;
					mAgreementChangeListener.onPreferenceChange();
				}
				break;
			default:
				// Other dialog ids are handled by the base fragment.
				super.onClick(dialog, which, id, data);
				break;
		}
	}

	/**
	 * One shared listener is attached to each preference whose key is present in the stored
	 * preferences; onCreate later replaces it on general2, dark1, dark4 and reshuffle6.
	 */
	@Override
	public void initPreferences()
	{
		super.initPreferences();
		PreferenceManager manager = getPreferenceManager();
		PreferenceChangeListener preferenceChange = new PreferenceChangeListener(this);

		Set<String> keySet = getAllSharedPreferences().keySet();
		Preference preference;
		for (String key : keySet)
		{
			preference = manager.findPreference(key);
			if (preference != null)
			{
				preference.setOnPreferenceChangeListener(preferenceChange);
			}
		}
	}

	/**
	 * general2 is skipped so the preset selector gets no default; other types not listed below are
	 * left unchanged.
	 */
	private void updatePreferenceDefault()
	{
		PreferenceManager manager = getPreferenceManager();
		Preference preference;

		Set<String> keySet = getAllSharedPreferences().keySet();
		for (String key : keySet)
		{
			preference = manager.findPreference(key);
			if (preference != null && !"general2".equals(key))
			{
				if (preference instanceof CheckBoxPreference)
				{
					boolean defaultValue = mTContractConfiguration.getDefaultBool(key);
					preference.setDefaultValue(defaultValue);
				}
				else if (preference instanceof CheckAndNumberPreference)
				{
					CheckAndNumberPreference.Item defaultValue = new CheckAndNumberPreference.Item();
					defaultValue.checked = mTContractConfiguration.getDefaultBool(key);
					// The check state and the number come from two keys: the key itself and the
					// number key derived from it by getKeyNumber.
					defaultValue.number = mTContractConfiguration.getDefaultInt(CheckAndNumberPreference.getKeyNumber(key));
					preference.setDefaultValue(defaultValue);
				}
				else if (preference instanceof ListPreference)
				{
					String defaultValue = mTContractConfiguration.getDefaultString(key);
					preference.setDefaultValue(defaultValue);
				}
			}
		}
	}

	/**
	 * Loads the variant's defaults, then pushes each one through the preference's listener when
	 * there is one, so dependency toggling and base handling run, or sets it directly otherwise.
	 */
	private void setVariant(String code)
	{
		mTContractConfiguration.loadFromDefaults(getActivity(), code);

		PreferenceManager manager = getPreferenceManager();
		Preference preference;

		Set<String> keySet = getAllSharedPreferences().keySet();
		for (String key : keySet)
		{
			preference = manager.findPreference(key);
			if (preference != null)
			{
				Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();

				if (preference instanceof CheckBoxPreference)
				{
					boolean defaultValue = mTContractConfiguration.getDefaultBool(key);
					if (listener != null)
					{
						listener.onPreferenceChange(preference, defaultValue);
					}
					else
					{
						((CheckBoxPreference) preference).setChecked(defaultValue);
					}
				}
				else if (preference instanceof CheckAndNumberPreference)
				{
					CheckAndNumberPreference checkAndNumberPreference = (CheckAndNumberPreference) preference;
					CheckAndNumberPreference.Item defaultValue = new CheckAndNumberPreference.Item();
					defaultValue.checked = mTContractConfiguration.getDefaultBool(key);
					defaultValue.number = mTContractConfiguration.getDefaultInt(CheckAndNumberPreference.getKeyNumber(key));
					if (listener != null)
					{
						listener.onPreferenceChange(preference, defaultValue);
					}
					else
					{
						checkAndNumberPreference.setValue(defaultValue);
					}
				}
				else if (preference instanceof ListPreference)
				{
					String defaultValue = mTContractConfiguration.getDefaultString(key);
					// An empty or null default leaves the list's current value in place.
					if (!Utilites.isEmptyOrNull(defaultValue))
					{
						if (listener != null)
						{
							listener.onPreferenceChange(preference, defaultValue);
						}
						else
						{
							ListPreference listPreference = (ListPreference) preference;
							listPreference.setValue(defaultValue);
							int ixValue = listPreference.findIndexOfValue(defaultValue);
							if (ixValue != -1)
							{
								CharSequence str = listPreference.getEntries()[ixValue];
								// Done by hand on this path because no listener is there to
								// refresh the summary.
								listPreference.setSummary(str);
							}
						}
					}
				}
			}
		}
	}
}
