/*
 * Supplies Nine's difficulty and credit settings from a private preferences file named after the
 * package plus "_preferences_nine". Both values are stored as strings with resource-string
 * fallbacks and are parsed on every call, so a value that is not a number throws
 * NumberFormatException.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class NineConfig extends AndroidGameConfig {
	public static final String TAG = "NineConfig";
	private SharedPreferences preferences;
	private Resources res;

	public NineConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_nine", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		res = context.getResources();
	}

	@Override
	public int getDifficultyLevel() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_difficulty_level), res.getString(R.string.def_value_nine_difficulty_level));
		return Integer.parseInt(valueStr);
	}

	/**
	 * A stored "100" gives 100, and an absent key uses the Nine credit default.
	 */
	public int getCredit() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_credit), res.getString(R.string.def_value_nine_credit));
		return Integer.parseInt(valueStr);
	}
}
