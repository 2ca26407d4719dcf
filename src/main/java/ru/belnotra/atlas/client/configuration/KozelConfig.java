/*
 * Kozel game settings in a private preferences file named after the app package with
 * "_preferences_kozel" appended. Most getters read a key and fall back to a resource default.
 * getDifficultyLevel also checks that the stored level lies within 1..3 and repairs it when it
 * does not. The player count and the hidden-menu flag are fixed values rather than stored
 * settings.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class KozelConfig extends AndroidGameConfig {
    public static final String TAG = "KozelConfig";

    /**
     * These three values bound the accepted difficulty range in getDifficultyLevel.
     */
    public static final int BEGINNER_DIFFICULTY = 1;
    public static final int INTERMEDIATE_DIFFICULTY = 2;
    public static final int ADVANCED_DIFFICULTY = 3;

    private SharedPreferences mPreferences;
    private Resources mRes;

    public KozelConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_kozel", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();
    }

    @Override
    public int getDifficultyLevel() {
        String defaultDifficultyString = mRes.getString(R.string.defValKozelDifficulty);
        String valueStr = mPreferences.getString("configKeyDifficulty", defaultDifficultyString);
        int level = Integer.parseInt(valueStr);

        // A stored level outside 1..3 is replaced by the resource default: a stored "7" returns
        // the default and saves it back. The default itself is not range-checked, and a value that
        // is not a number still throws before this check runs.
        if (level < BEGINNER_DIFFICULTY || level > ADVANCED_DIFFICULTY) {
            level = Integer.parseInt(defaultDifficultyString);
            // apply saves asynchronously, so the repaired value is in memory at once but may reach
            // disk later.
            mPreferences.edit().putString("configKeyDifficulty", defaultDifficultyString).apply();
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
        // Always four players; no stored setting can change this.
        return 4;
    }

    @Override
    public boolean isHiddenScreenMenu() {
        return false;
    }

    public boolean isDialogTrickFinish() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_dialog_trick_finish), mRes.getBoolean(R.bool.def_value_dialog_trick_finish));
    }

    @Override
    public boolean isVibrate() {
        return mPreferences.getBoolean("vibrate", mRes.getBoolean(R.bool.def_value_vibrate));
    }

    /**
     * The literal key is the same one other configs use, but with a Kozel-specific default.
     */
    @Override
    public boolean isIlluminationMoves() {
        return mPreferences.getBoolean("configKeyIlluminationMoves", mRes.getBoolean(R.bool.defValueKozelIlluminationMoves));
    }
}
