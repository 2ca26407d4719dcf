/*
 * Supplies FreeCell's animation-move setting from a private preferences file named after the
 * package plus "_preferences_freecell". The value is stored as a string and parsed on each call,
 * with a resource string as the fallback; a value that is not a number throws
 * NumberFormatException.
 */
package ru.belnotra.thousandplus.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.thousandplus.android.AndroidGameConfig;

public class FreeCellConfig extends AndroidGameConfig {
	private SharedPreferences preferences;
	private Resources res;

	public FreeCellConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_freecell", Context.MODE_PRIVATE);
		preferences = getSharedPreferences();
		res = context.getResources();
	}

	@Override
	public int getAnimationMove() {
		String valueStr = preferences.getString(res.getString(R.string.config_key_anim_move), res.getString(R.string.def_value_solitaire_anim_move));
		return Integer.parseInt(valueStr);
	}
}
