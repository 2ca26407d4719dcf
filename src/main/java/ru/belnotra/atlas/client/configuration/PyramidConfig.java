/*
 * Pyramid solitaire settings in a private preferences file named after the app package with
 * "_preferences_pyramid" appended. The constructor seeds only the timed-game flag, and only if it
 * is absent. The getters read animation, scoring, timing and sensor settings, each with a resource
 * default.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class PyramidConfig extends AndroidGameConfig {
    /**
     * Named values for the scoring setting: 1 for standard, 0 for none.
     */
    public static final int SCORING_STANDART = 1;
    public static final int SCORING_NO = 0;

    private SharedPreferences mPreferences;
    private Resources mRes;

    public PyramidConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_pyramid", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();

        // Only the timed-game key is seeded; the other settings rely on the fallbacks in their
        // getters.
        ArrayMap<String, Boolean> defBoolList = new ArrayMap<>();
        defBoolList.put(mRes.getString(R.string.config_key_solitaire_timed), mRes.getBoolean(R.bool.def_value_solitaire_timed));

        SharedPreferences.Editor editor = mPreferences.edit();

        for (String key: defBoolList.keySet()) {
            if (!mPreferences.contains(key)) editor.putBoolean(key, defBoolList.get(key));
        }

        // Synchronous write, done before the constructor returns.
        editor.commit();
    }

    @Override
    public int getAnimationMove() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_move), mRes.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }

    public int getScoring() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_pyramid_scoring), mRes.getString(R.string.def_value_pyramid_scoring));
        // Parsed from text, so a stored "0" gives SCORING_NO.
        return Integer.parseInt(valueStr);
    }

    public boolean isCountTime() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_solitaire_timed), mRes.getBoolean(R.bool.def_value_solitaire_timed));
    }

    /**
     * Reads the key named config_key_jedi with the solitaire jedi default; the same key is read in
     * SolitaireConfig, but from that class's own file.
     */
    public boolean isSensor() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_jedi), mRes.getBoolean(R.bool.def_value_solitaire_jedi));
    }
}
