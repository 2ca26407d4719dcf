/*
 * Supplies Spider's difficulty and animation settings from a private preferences file whose name
 * is the package plus the suffix passed below. The constructor seeds the difficulty key with its
 * resource default when it is absent. Both getters then parse the stored string on every call,
 * falling back to resource strings, so a value that is not a number throws NumberFormatException.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class SpiderConfig extends AndroidGameConfig {
	private SharedPreferences preferences;
	private Resources res;
	/**
	 * Holds string defaults for seeding; only the difficulty key is ever added.
	 */
	private HashMap<String, String> defStringList = new HashMap<>();

	public SpiderConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_sdider", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		res = context.getResources();

		String def = res.getString(R.string.def_value_spider_difficulty_level);
		defStringList.put(res.getString(R.string.config_key_difficulty_level), def);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : defStringList.keySet()) {
			if (!preferences.contains(key))
				editor.putString(key, defStringList.get(key));
		}
		// commit() writes synchronously before the constructor returns, and its boolean result is
		// discarded.
		editor.commit();
	}

	@Override
	public int getDifficultyLevel() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_difficulty_level), res.getString(R.string.def_value_spider_difficulty_level));
		return Integer.parseInt(valueStr);
	}

	@Override
	public int getAnimationMove() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_anim_move), res.getString(R.string.def_value_solitaire_anim_move));
		return Integer.parseInt(valueStr);
	}
}
