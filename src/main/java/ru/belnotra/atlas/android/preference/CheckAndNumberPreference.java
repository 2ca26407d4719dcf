/*
 * A dialog preference that stores a checkbox state and a number together: the boolean under the
 * preference key and the int under that key with an i appended. The row widget shows both values
 * and the dialog edits them. The number is shown enabled only while the box is checked and
 * dependents are not disabled. The widget views exist only after onBindView, which the bindView
 * flag tracks.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.util.Utilites;

public class CheckAndNumberPreference extends DialogPreference {
	private static final String TAG = "CheckNNumberPreference";

	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * With these defaults, three digits plus a minus sign fit the limit.
	 */
	private boolean mSigned = true;
	private int mMaxLength = 4;

	private boolean mDisableDependents;
	private CompoundButton mCheckBox;
	private TextView mNumberTextView;
	private EditText mEditText;
	private CheckBox mDialogCheckBox;

	private Item mDefaultValue;
	private boolean bindView;

	public CheckAndNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_widget_check_edittext);
		setPositiveButtonText(R.string.dialog_ok);
		setNegativeButtonText(R.string.dialog_cancel);
		setWidgetLayoutResource(R.layout.preference_widget_check_number);
		mDefaultValue = new Item();
	}
	
	/**
	 * Adds one character for a minus sign when signed: setInputType(true, 3) gives a limit of 4,
	 * enough for -999. Takes effect the next time the dialog is bound.
	 */
	public void setInputType(boolean signed, int maxNumbers) {
		mSigned = signed;
		mMaxLength = maxNumbers;
		if(mSigned) {
			mMaxLength += 1;		
		}
	}
	
	@Override
	public void notifyDependencyChange(boolean disableDependents) {
		if(DEBUG) Log.d(TAG, "notifyDependencyChange="+disableDependents);
		super.notifyDependencyChange(disableDependents);
		mDisableDependents = disableDependents;
		// Before onBindView only the flag is stored; onBindView applies it when the views appear.
		if (bindView)		
			mNumberTextView.setEnabled(!disableDependents&&mCheckBox.isChecked());
	}
	
	@Override
	protected void onBindDialogView(@NonNull View view) {
		super.onBindDialogView(view);
		TextView textView = (TextView) view.findViewById(R.id.text);
		mEditText = (EditText) view.findViewById(R.id.edittext);
		mDialogCheckBox = (CheckBox) view.findViewById(android.R.id.checkbox);
		// Both values fall back to mDefaultValue when nothing is stored yet; the default number is
		// also shown as the hint.
		boolean checked = getPersistedBoolean(mDefaultValue.checked);
		String number = String.valueOf(getSharedPreferences().getInt(
				getKeyNumber(), mDefaultValue.number));
		String numberDefault = String.valueOf(mDefaultValue.number);
		textView.setText(getSummary());
		mEditText.setText(number);
		mEditText.setHint(numberDefault);
		
		int inputType = InputType.TYPE_CLASS_NUMBER;
		if (mSigned) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
		mEditText.setInputType(inputType);
		
		mDialogCheckBox.setChecked(checked);
		// The number field is editable only while the dialog checkbox is ticked, both at first and
		// whenever it is toggled.
		mEditText.setEnabled(checked);
		mDialogCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mEditText.setEnabled(isChecked);
					}
				});
	}

	@Override
	protected void onBindView(@NonNull View view) {
		if(DEBUG) Log.d(TAG, "onBindView");
		super.onBindView(view);
		mCheckBox = (CompoundButton) view.findViewById(android.R.id.checkbox);
		mNumberTextView = (TextView) view.findViewById(R.id.number);
		boolean checked = getPersistedBoolean(mDefaultValue.checked);
		mCheckBox.setChecked(checked);
		String number = String.valueOf(getSharedPreferences().getInt(
				getKeyNumber(), mDefaultValue.number));
		mNumberTextView.setText(number);
		mNumberTextView.setEnabled(!mDisableDependents && checked);
		
		bindView = true;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String newNumberText = mEditText.getText().toString();
			Integer newNumber;
			// An empty field or text that does not parse, such as a lone minus sign, becomes the
			// default number; 42 stays 42.
			if (Utilites.isEmptyOrNull(newNumberText))
				newNumber = mDefaultValue.number;
			else {
				try {
					newNumber = Integer.parseInt(newNumberText);
				} catch (NumberFormatException nfe) {
					newNumber = mDefaultValue.number;
					Log.e(TAG, "onDialogClosed newNumber error ", nfe);
				}

			}
			Item newValue = new Item();
			newValue.checked = mDialogCheckBox.isChecked();
			newValue.number = newNumber;
			Preference.OnPreferenceChangeListener preferenceChangeListener = getOnPreferenceChangeListener();
			// Without a listener the value is stored directly. With one, the Item is only handed
			// to it, its return value is ignored, and this code stores nothing.
			if (preferenceChangeListener == null) {
				setValue(newValue);
			} else {
				preferenceChangeListener.onPreferenceChange(this, newValue);
			}
		}

	}

	/**
	 * Writes both values in one editor with a synchronous commit, then refreshes the row if its
	 * views are bound.
	 */
	public void setValue(Item value) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(getKey(), value.checked);
		editor.putInt(getKeyNumber(), value.number);
		String number = String.valueOf(value.number);
		editor.commit();
		if(bindView) {
			mCheckBox.setChecked(value.checked);
			mNumberTextView.setText(number);		
			mNumberTextView.setEnabled(!mDisableDependents&&value.checked);
		}
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		// The value must be an Item; any other type makes this cast throw ClassCastException.
		mDefaultValue = (Item) defaultValue;
	}

	public Item getDefaultValue() {
		return mDefaultValue;
	}

	public String getKeyNumber() {
		return getKeyNumber(getKey());
	}

	/**
	 * Key sound gives soundi; isKeyNumber accepts any key ending in i.
	 */
	public static String getKeyNumber(String key) {
		return key + "i";
	}

	public static boolean isKeyNumber(String key) {
		return key.endsWith("i");
	}

	/**
	 * Plain holder for the pair; a new one is unchecked with number 0, the default used until
	 * setDefaultValue supplies another.
	 */
	public static final class Item {
		public boolean checked;
		public int number;
	}

}
