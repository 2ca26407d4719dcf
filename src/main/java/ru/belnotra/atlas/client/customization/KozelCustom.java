/*
 * Describes the Kozel card game to the shared framework and adds getTimeLeadScan, which maps a
 * difficulty level id to a delay value. The overrides return its name, icon, help page, screen id,
 * activity, player limit and achievement ids. Most of these are read from resources; the rest are
 * constants in code.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.kozel.KozelActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class KozelCustom extends AndroidGameCustom {

    private Context mContext;
    
    public KozelCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    /**
     * Starts from 500 and overrides it only for ids 2 and 3; any other id, including 1, 0 or a
     * negative number, keeps 500. For example, getTimeLeadScan(3) returns 3000 and
     * getTimeLeadScan(7) returns 500.
     */
    public int getTimeLeadScan(int difficultyLevelId) {
        int time = 500;
        switch (difficultyLevelId) {
        case 2:
            time = 1500;
            break;
        case 3:
            time = 3000;
            break;
        }
        return time;
    }
    
    @Override
    public int getGameIcon() {
        return R.drawable.icon_kozel;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.kozel_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_kozel.html";
    }

    @Override
    public int getMainScreenId() {
        return 1017;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return KozelActivity.class;
    }

    @Override
    public int getMaxPlayers() {
        // Parsed from a string resource; Integer.parseInt throws NumberFormatException if the
        // value is not a plain integer.
        String value = res.getString(R.string.kozel_max_player_size);
        return Integer.parseInt(value);
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.kozel_achievement_score_time_game_net);
    }

    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_kozel_100_games);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_kozel_all_week);
    }
}
