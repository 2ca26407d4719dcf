/*
 * Supplies Thousand's settings from a private preferences file named after the package plus
 * "_preferences_thousand". Difficulty and animation are parsed from stored strings with resource
 * fallbacks, so a value that is not a number throws NumberFormatException. The player count and
 * hidden-menu flag are fixed and read no preferences.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class ThousandConfig extends AndroidGameConfig {
	public static final String TAG = "ThousandConfig";
	private SharedPreferences preferences;
	private Resources res;

	public ThousandConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_thousand", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		this.res = context.getResources();
	}

	@Override
	public int getDifficultyLevel() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_difficulty_level), res.getString(R.string.def_value_thousand_difficulty_level));
		return Integer.parseInt(valueStr);
	}

	@Override
	public int getPlayersSize() {
		// Always three players, whatever is stored.
		return 3;
	}

	@Override
	public int getAnimationMove() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_anim_move), res.getString(R.string.def_value_thousand_anim_move));
		return Integer.parseInt(valueStr);
	}

	@Override
	public boolean isHiddenScreenMenu() {
		// Returns false unconditionally for this game.
		return false;
	}

	public boolean isSortingScoresheet() {
		// Neither boolean here is seeded in the constructor, so the resource default applies until
		// the key is written.
		return preferences.getBoolean(res.getString(R.string.config_key_thousand_scoresheet_sorting), res.getBoolean(R.bool.def_value_scoresheet_sorting));
	}

	public boolean isPagingGameScreen() {
		return preferences.getBoolean(res.getString(R.string.config_key_scrolled_pager), res.getBoolean(R.bool.def_value_scrolled_pager));
	}
}
