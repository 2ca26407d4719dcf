/*
 * Supplies Klondike solitaire settings from a private preferences file named after the package
 * plus "_preferences_solitaire". The constructor seeds the save-score and timed booleans with
 * resource defaults when they are absent. Each getter then reads its key with a resource fallback.
 * The animation, scoring and draw settings are stored as strings and parsed on each call, so a
 * value that is not a number throws NumberFormatException.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class SolitaireConfig extends AndroidGameConfig {
	/**
	 * These are the values getScoring is expected to return when the stored string parses to 0, 1
	 * or 2; nothing here checks the range.
	 */
	public static final int SCORING_NO = 0;
	public static final int SCORING_STANDART = 1;
	public static final int SCORING_VEGAS = 2;

	private SharedPreferences preferences;
	private Resources res;
	private HashMap<String, Boolean> defBoolList = new HashMap<>();

	public SolitaireConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_solitaire", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		res = context.getResources();

		defBoolList.put(res.getString(R.string.config_key_savescore), res.getBoolean(R.bool.def_value_solitaire_savescore));
		defBoolList.put(res.getString(R.string.config_key_solitaire_timed), res.getBoolean(R.bool.def_value_solitaire_timed));
		// Writes only the keys that are missing, so existing user choices are kept; apply()
		// persists asynchronously.
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : defBoolList.keySet()) {
			if (!preferences.contains(key))
				editor.putBoolean(key, defBoolList.get(key));
		}
		editor.apply();
	}

	@Override
	public int getDifficultyLevel() {
		// Difficulty is fixed at 0 and does not read any stored value.
		return 0;
	}

	@Override
	public int getAnimationMove() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_anim_move), res.getString(R.string.def_value_solitaire_anim_move));
		return Integer.parseInt(valueStr);
	}

	public int getScoring() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_scoring), res.getString(R.string.def_value_solitaire_scoring));
		return Integer.parseInt(valueStr);
	}

	public int getTakeCard() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_draw), res.getString(R.string.def_value_solitaire_draw));
		return Integer.parseInt(valueStr);
	}

	public boolean isCountTime() {
		return preferences.getBoolean(res.getString(R.string.config_key_solitaire_timed), res.getBoolean(R.bool.def_value_solitaire_timed));
	}

	public boolean isScoreSaved() {
		return preferences.getBoolean(res.getString(R.string.config_key_savescore), res.getBoolean(R.bool.def_value_solitaire_savescore));
	}

	/**
	 * Unlike the other two booleans, the jedi key is not seeded in the constructor, so its value
	 * comes from the resource default here until something writes it.
	 */
	public boolean isSensor() {
		return preferences.getBoolean(res.getString(R.string.config_key_jedi), res.getBoolean(R.bool.def_value_solitaire_jedi));
	}
}
