/*
 * Klondike-style solitaire settings in a private preferences file named after the app package with
 * "_preferences_solitaire" appended. The constructor stores defaults for the save-score and timed
 * flags only when they are missing. Scoring, draw count and animation are stored as text and
 * parsed to integers, so text that is not a number makes those getters throw. Boolean getters fall
 * back to resource defaults.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class SolitaireConfig extends AndroidGameConfig {
    /**
     * Scoring modes: 0 none, 1 standard, 2 Vegas. They are meant to match the parsed values from
     * getScoring.
     */
    public static final int SCORING_STANDART = 1;
    public static final int SCORING_VEGAS = 2;
    public static final int SCORING_NO = 0;

    private SharedPreferences mPreferences;
    private Resources mRes;

    public SolitaireConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_solitaire", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();

        // Two boolean defaults are seeded; keys already present keep their stored value.
        ArrayMap<String, Boolean> defBoolList = new ArrayMap<>();
        defBoolList.put(mRes.getString(R.string.config_key_savescore), mRes.getBoolean(R.bool.def_value_solitaire_savescore));
        defBoolList.put(mRes.getString(R.string.config_key_solitaire_timed), mRes.getBoolean(R.bool.def_value_solitaire_timed));

        SharedPreferences.Editor editor = mPreferences.edit();

        for (String key: defBoolList.keySet()) {
            if (!mPreferences.contains(key)) editor.putBoolean(key, defBoolList.get(key));
        }

        // Synchronous commit; its result is not checked.
        editor.commit();
    }

    @Override
    public int getAnimationMove() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_move), mRes.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }

    public int getScoring() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_scoring), mRes.getString(R.string.def_value_solitaire_scoring));
        return Integer.parseInt(valueStr);
    }

    public int getTakeCard() {
        // The draw setting is stored as text; a stored "3" returns 3.
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_draw), mRes.getString(R.string.def_value_solitaire_draw));
        return Integer.parseInt(valueStr);
    }

    public boolean isCountTime() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_solitaire_timed), mRes.getBoolean(R.bool.def_value_solitaire_timed));
    }

    public boolean isScoreSaved() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_savescore), mRes.getBoolean(R.bool.def_value_solitaire_savescore));
    }

    /**
     * Reads the jedi key, with the solitaire default.
     */
    public boolean isSensor() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_jedi), mRes.getBoolean(R.bool.def_value_solitaire_jedi));
    }
}
