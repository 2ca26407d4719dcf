/*
 * Durak game settings, kept in a private preferences file named after the app package with
 * "_preferences_durak" appended. The constructor writes the resource default of six boolean
 * settings into the file, but only for keys the file does not hold yet, so values the player
 * already chose are kept. Each getter reads its key and falls back to a resource default. Integer
 * settings are stored as text and turned into numbers with Integer.parseInt, so stored text that
 * is not a whole number makes the getter throw NumberFormatException.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class DurakConfig extends AndroidGameConfig {
    public static final String	TAG = "DurakConfig";

    public static final String KEY_CONFIG_TRANSLATED2 = "translated2";
    public static final String KEY_CONFIG_DEAL_EQUALLY = "dealEqually";

    private SharedPreferences mPreferences;
    private Resources mRes;

    public DurakConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_durak", Context.MODE_PRIVATE);
        mPreferences = getSharedPreferences();
        mRes = context.getResources();

        // Maps each key to its default. ArrayMap keys are unique, so if two resource strings
        // resolve to the same key, the later put replaces the earlier default.
        ArrayMap<String, Boolean> defBoolList = new ArrayMap<>();
        defBoolList.put(mRes.getString(R.string.config_key_durak_translated), mRes.getBoolean(R.bool.def_value_durak_translated));
        defBoolList.put(mRes.getString(R.string.config_key_durak_learn), mRes.getBoolean(R.bool.def_value_durak_learn));
        defBoolList.put(mRes.getString(R.string.config_key_durak_first_5_cards), mRes.getBoolean(R.bool.def_value_durak_first_5_cards));
        defBoolList.put(mRes.getString(R.string.config_key_durak_single_move), mRes.getBoolean(R.bool.def_value_durak_single_move));
        defBoolList.put(KEY_CONFIG_TRANSLATED2, mRes.getBoolean(R.bool.defValDurakTranslated2));
        defBoolList.put(KEY_CONFIG_DEAL_EQUALLY, mRes.getBoolean(R.bool.defValueDurakDealEqually));

        SharedPreferences.Editor editor = mPreferences.edit();

        for (String key: defBoolList.keySet()) {
            // contains checks only whether the key exists, whatever its stored type, so an
            // existing value is never overwritten by its default.
            if (!mPreferences.contains(key)) editor.putBoolean(key, defBoolList.get(key));
        }

        // commit writes synchronously and its boolean result is ignored; it runs even when every
        // key was already present and nothing was queued.
        editor.commit();
    }

    @Override
    public int getDifficultyLevel() {
        // The value is stored as text, so a stored "2" becomes 2.
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_difficulty_level), mRes.getString(R.string.def_value_thousand_difficulty_level));
        return Integer.parseInt(valueStr);
    }

    @Override
    public int getPlayersSize() {
        String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_player_size), mRes.getString(R.string.def_value_durak_player_size));
        return Integer.parseInt(valueStr);
    }

    @Override
    public int getOrderSortedCards() {
        // The key is a literal string rather than a resource, so it must match the key the
        // settings screen writes.
        String order = mPreferences.getString("configKeySortedCards", mRes.getString(R.string.def_value_durak_sorted_cards));
        return Integer.parseInt(order);
    }

    public boolean isTranslated() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_translated), mRes.getBoolean(R.bool.def_value_durak_translated));
    }

    public boolean isDurakLearn() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_learn), mRes.getBoolean(R.bool.def_value_durak_learn));
    }

    public boolean isFirst5Cards() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_first_5_cards), mRes.getBoolean(R.bool.def_value_durak_first_5_cards));
    }

    /**
     * Uses the public constant key that the constructor seeded.
     */
    public boolean translated2() {
        return mPreferences.getBoolean(KEY_CONFIG_TRANSLATED2, mRes.getBoolean(R.bool.defValDurakTranslated2));
    }

    public boolean isSingleMove() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_single_move), mRes.getBoolean(R.bool.def_value_durak_single_move));
    }

    public boolean isDealEqually() {
        return mPreferences.getBoolean(KEY_CONFIG_DEAL_EQUALLY, mRes.getBoolean(R.bool.defValueDurakDealEqually));
    }
}
