/*
 * Nine game settings in a private preferences file named after the app package with
 * "_preferences_nine" appended. Credit, difficulty and player count are stored as text and parsed
 * to integers, so a stored value that is not a number throws NumberFormatException. Each getter
 * falls back to a default when its key is missing.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class NineConfig extends AndroidGameConfig {
    public static final String TAG = "NineConfig";

    private SharedPreferences mPreferences;
    private Resources mRes;

    public NineConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_nine", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();
    }

    public int getCredit() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_credit), mRes.getString(R.string.def_value_nine_credit));
        return Integer.parseInt(valueStr);
    }

    @Override
    public int getDifficultyLevel() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_difficulty_level), mRes.getString(R.string.def_value_nine_difficulty_level));
        return Integer.parseInt(valueStr);
    }

    @Override
    public int getPlayersSize() {
        // The fallback is the literal "3", not a resource, so with nothing stored this returns 3.
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_player_size), "3");
        return Integer.parseInt(valueStr);
    }

    @Override
    public boolean isIlluminationMoves() {
        // The literal key is shared by name with the other configs; the default is Nine-specific.
        return mPreferences.getBoolean("configKeyIlluminationMoves", mRes.getBoolean(R.bool.defValueNineIlluminationMoves));
    }
}
