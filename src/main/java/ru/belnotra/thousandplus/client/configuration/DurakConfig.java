/*
 * Reads the Durak game's settings from a private preferences file named after the app package, so
 * a package a.b gives a.b_preferences_durak. The constructor first writes the resource default of
 * each of the four boolean options whose key is not yet stored. After that, each getter looks up
 * its key through a resource string and falls back to a resource default. The numeric settings are
 * stored as strings and parsed on every call, so a stored value that is not a number makes
 * Integer.parseInt throw NumberFormatException.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class DurakConfig extends AndroidGameConfig {
	public static final String TAG = "DurakConfig";
	private SharedPreferences preferences;
	private Resources res;
	/**
	 * Maps each boolean preference key to its resource default; it is filled only in the
	 * constructor and used only to seed the file.
	 */
	private HashMap<String, Boolean> defBoolList = new HashMap<>();

	public DurakConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_durak", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		res = context.getResources();

		defBoolList.put(res.getString(R.string.config_key_durak_translated), res.getBoolean(R.bool.def_value_durak_translated));
		defBoolList.put(res.getString(R.string.config_key_durak_learn), res.getBoolean(R.bool.def_value_durak_learn));
		defBoolList.put(res.getString(R.string.config_key_durak_first_5_cards), res.getBoolean(R.bool.def_value_durak_first_5_cards));
		defBoolList.put(res.getString(R.string.config_key_durak_single_move), res.getBoolean(R.bool.def_value_durak_single_move));
		// Only keys that are absent are written, so values the user already chose are kept;
		// apply() saves in the background without blocking the constructor.
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : defBoolList.keySet()) {
			if (!preferences.contains(key))
				editor.putBoolean(key, defBoolList.get(key));
		}
		editor.apply();
	}

	@Override
	public int getDifficultyLevel() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_difficulty_level), res.getString(R.string.def_value_thousand_difficulty_level));
		return Integer.parseInt(valueStr);
	}

	@Override
	public int getPlayersSize() {
		// The player count is a string preference, so a stored "4" gives 4; a missing key falls
		// back to the Durak default resource.
		String valueStr = preferences.getString(res.getString(R.string.config_key_player_size), res.getString(R.string.def_value_durak_player_size));
		return Integer.parseInt(valueStr);
	}

	@Override
	public int getOrderSortedCards() {
		// The sort order is parsed the same way, and any integer the string holds is returned
		// unchecked.
		String order = preferences.getString(res.getString(R.string.config_key_sorted_cards), res.getString(R.string.def_value_durak_sorted_cards));
		return Integer.parseInt(order);
	}

	public boolean isTranslated() {
		return preferences.getBoolean(res.getString(R.string.config_key_durak_translated), res.getBoolean(R.bool.def_value_durak_translated));
	}

	public boolean isDurakLearn() {
		return preferences.getBoolean(res.getString(R.string.config_key_durak_learn), res.getBoolean(R.bool.def_value_durak_learn));
	}

	public boolean isFirst5Cards() {
		return preferences.getBoolean(res.getString(R.string.config_key_durak_first_5_cards), res.getBoolean(R.bool.def_value_durak_first_5_cards));
	}

	public boolean isSingleMove() {
		return preferences.getBoolean(res.getString(R.string.config_key_durak_single_move), res.getBoolean(R.bool.def_value_durak_single_move));
	}
}
