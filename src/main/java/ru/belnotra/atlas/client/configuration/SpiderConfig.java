/*
 * Spider solitaire settings in a private preferences file named after the app package with
 * "_preferences_sdider" appended. The constructor seeds a string default for difficulty and a
 * boolean default for the new-game-arena flag, each only if absent, then commits. Getters read
 * those keys plus the unrestricted-deal and animation settings.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class SpiderConfig extends AndroidGameConfig {
    public static final String NEW_GAME_ARENA_KEY = "newGameArena";

    /**
     * Used both as the seeded value and as the fallback in isNewGameArena, so the two cannot
     * disagree.
     */
    public static final boolean NEW_GAME_ARENA_DEF = false;

    private SharedPreferences preferences;
    private Resources res;

    public SpiderConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_sdider", Context.MODE_PRIVATE);
        preferences = getSharedPreferences();
        res = context.getResources();

        String def = res.getString(R.string.def_value_spider_difficulty_level);

        // Separate maps are needed because string and boolean values go through different editor
        // methods, putString and putBoolean.
        ArrayMap<String, String> defStringList = new ArrayMap<>();
        defStringList.put(res.getString(R.string.config_key_difficulty_level), def);

        ArrayMap<String, Boolean> defBoolean = new ArrayMap<>();
        defBoolean.put(NEW_GAME_ARENA_KEY, NEW_GAME_ARENA_DEF);

        SharedPreferences.Editor editor = preferences.edit();

        for (String key: defStringList.keySet()) {
            if (!preferences.contains(key)) editor.putString(key, defStringList.get(key));
        }

        for (String key: defBoolean.keySet()) {
            if (!preferences.contains(key)) editor.putBoolean(key, defBoolean.get(key));
        }

        // A single commit writes both seeded entries at once, synchronously.
        editor.commit();
    }

    public boolean unrestrictedDeal() {
        return preferences.getBoolean(res.getString(R.string.configKeySpiderUnrestrictedDeal), res.getBoolean(R.bool.defValSpiderUnrestrictedDeal));
    }

    public boolean isNewGameArena() {
        return preferences.getBoolean(NEW_GAME_ARENA_KEY, NEW_GAME_ARENA_DEF);
    }
    
    @Override
    public int getAnimationMove() {
        String valueStr = preferences.getString(res.getString(R.string.config_key_anim_move), res.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }
    
    @Override
    public int getDifficultyLevel() {
        // The fallback here is the same default the constructor seeds, so it only matters if the
        // key is removed after construction.
        String valueStr = preferences.getString(res.getString(R.string.config_key_difficulty_level), res.getString(R.string.def_value_spider_difficulty_level));
        return Integer.parseInt(valueStr);
    }
}
