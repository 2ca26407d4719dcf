/*
 * FreeCell game settings, read from a private preferences file named after the app package with
 * "_preferences_freecell" appended. Each getter falls back to a resource default when the key is
 * absent.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class FreeCellConfig extends AndroidGameConfig {
    private SharedPreferences mPreferences;
    private Resources mRes;

    public FreeCellConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_freecell", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();
    }

    @Override
    public int getAnimationMove() {
        // Stored as text; Integer.parseInt throws if the stored text is not a whole number.
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_move), mRes.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }

    @Override
    public boolean isIlluminationMoves() {
        // Literal key, shared by name with the other game configs but stored in this game's own
        // file.
        return mPreferences.getBoolean("configKeyIlluminationMoves", mRes.getBoolean(R.bool.defValueFreeCellIlluminationMoves));
    }
}
