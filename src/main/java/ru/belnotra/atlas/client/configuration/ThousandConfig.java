/*
 * Thousand game settings in a private preferences file named after the app package with
 * "_preferences_thousand" appended. getDifficultyLevel accepts only levels 1..3; any other stored
 * level is replaced by the resource default and written back. Sound, card sound, vibration and
 * illumination use literal keys with Thousand-specific defaults. The player count and the
 * hidden-menu flag are fixed values.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class ThousandConfig extends AndroidGameConfig {
    public static final String TAG = "ThousandConfig";

    public static final String KEY_STATISTICS_MODE = "keyStatisticsMode";

    /**
     * The deprecated levels 4..6 lie outside the 1..3 range checked in getDifficultyLevel.
     */
    @Deprecated
    public static final int BEGINNER_DIFFICULTY_BETA = 4;
    @Deprecated
    public static final int INTERMEDIATE_DIFFICULTY_BETA = 5;
    @Deprecated
    public static final int ADVANCED_DIFFICULTY_BETA = 6;


    public static final int BEGINNER_DIFFICULTY = 1;
    public static final int INTERMEDIATE_DIFFICULTY = 2;
    public static final int ADVANCED_DIFFICULTY = 3;

    private SharedPreferences mPreferences;
    private Resources mRes;

    public ThousandConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_thousand", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();
    }

    @Override
    public int getDifficultyLevel() {
        String defaultDifficultyString = mRes.getString(R.string.def_value_thousand_difficulty_level);
        String valueStr = mPreferences.getString(mRes.getString(R.string.configKeyDifficulty), defaultDifficultyString);
        int level = Integer.parseInt(valueStr);

        // A stored level from the old range, such as "5", fails this check, so the resource
        // default is returned and saved in its place.
        if (level < BEGINNER_DIFFICULTY || level > ADVANCED_DIFFICULTY) {
            level = Integer.parseInt(defaultDifficultyString);
            // apply updates memory at once and writes to disk asynchronously, so the next call
            // already sees the repaired value.
            mPreferences.edit().putString(mRes.getString(R.string.configKeyDifficulty), defaultDifficultyString).apply();
        }

        return level;
    }

    @Override
    public boolean isPagingGameScreen() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_scrolled_pager), mRes.getBoolean(R.bool.def_value_scrolled_pager));
    }

    @Override
    public int getAnimationMove() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_move), mRes.getString(R.string.def_value_anim_move));
        return Integer.parseInt(valueStr);
    }

    @Override
    public int getPlayersSize() {
        // Always three players.
        return 3;
    }

    @Override
    public boolean isHiddenScreenMenu() {
        return false;
    }

    public boolean isDialogTrickFinish() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_dialog_trick_finish), mRes.getBoolean(R.bool.def_value_dialog_trick_finish));
    }

    @Override
    public boolean isSound() {
        // The literal key "config_key_sound" is used directly, not looked up from resources.
        return mPreferences.getBoolean("config_key_sound", mRes.getBoolean(R.bool.def_value_sound_thousand));
    }

    @Override
    public boolean isCardSound() {
        return mPreferences.getBoolean("keyCardSound", mRes.getBoolean(R.bool.def_value_card_sound_thousand));
    }

    @Override
    public boolean isVibrate() {
        return mPreferences.getBoolean("vibrate", mRes.getBoolean(R.bool.def_value_thousand_vibrate));
    }

    @Override
    public boolean isIlluminationMoves() {
        return mPreferences.getBoolean("configKeyIlluminationMoves", mRes.getBoolean(R.bool.defValueThousandIlluminationMoves));
    }
}
