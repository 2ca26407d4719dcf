/*
 * Describes the Thousand card game to the shared framework and adds two delay lookups keyed by
 * difficulty level id. Level ids come in pairs (1 and 4, 2 and 5, 3 and 6), and each switch here
 * treats both ids of a pair alike. A pair gets the same delay and the same beginner, intermediate
 * or advanced leaderboard. The other members return its name, icon, help page, screen id,
 * activity, player limit and achievement ids.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class ThousandCustom extends AndroidGameCustom {

    private Context mContext;
            
    public ThousandCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    /**
     * Ids 2 and 5 give 1000, ids 3 and 6 give 2000, and any other id, including 1 and 4, keeps the
     * starting 500.
     */
    public int getTimeLeadScan(int difficultyLevelId) {
        int time = 500; 
        switch (difficultyLevelId) {
        case 2:
        case 5:
            time = 1000;
            break;
        case 3:
        case 6:
            time = 2000;
            break;
        }
        return time;
    }

    /**
     * Uses the same mapping as getTimeLeadScan, so id 6 gives 2000 and id 4 gives 500. The two
     * tables are written separately, so editing one leaves the other unchanged.
     */
    public int getTimeDownCardsScan(int difficultyLevelId) {
        int time = 500;
        switch (difficultyLevelId) {
        case 2:
        case 5:
            time = 1000;
            break;
        case 3:
        case 6:
            time = 2000;
            break;
        }
        return time;
    }

    public int getShowPassPeriod() {
        // Reads the nine_show_pass_period resource, the same one NineCustom.getShowPassPeriod
        // reads, so changing that resource affects both games.
        return res.getInteger(R.integer.nine_show_pass_period);
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_09_1000plus_01;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.t_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_thousand.html";
    }

    @Override
    public int getMainScreenId() {
        return 1004;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return ThousandActivity.class;
    }

    @Override
    public int getMaxPlayers() {
        // Parsed from a string resource; a value that is not an integer throws
        // NumberFormatException.
        String value = res.getString(R.string.thousand_max_player_size);
        return Integer.parseInt(value);
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.thousand_achievement_score_time_game_net);
    }
    

    @Override
    public String getLeaderBoardId(int difficultyLevelId) {
        // An id outside 1 to 6 matches no case and returns null.
        String stringId = null;
        
        switch (difficultyLevelId) {
        case 1:
        case 4:
            stringId = mContext.getString(R.string.leaderboard_thousand_beginner);
            break;
        case 2:
        case 5:
            stringId = mContext.getString(R.string.leaderboard_thousand_intermediate);
            break;
        case 3:
        case 6:
            stringId = mContext.getString(R.string.leaderboard_thousand_advanced);
            break;
        }
        
        return stringId;
    }

    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_thousand_100_games);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_thousand_all_week);
    }
}
