/*
 * Describes the Spider solitaire to the shared framework: name, icon, help page, screen id,
 * activity, achievement ids and a fixed score cap. getLeaderBoardId does not hard-code level
 * numbers. Instead it compares the incoming level with the numbers stored in the three
 * difficulty-level settings strings and returns the matching beginner, intermediate or advanced
 * leaderboard id.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.spider.SpiderActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class SpiderCustom extends AndroidGameCustom {

    /**
     * Cap that maxLeaderBoard returns for every difficulty level.
     */
    private static final int MAX_LEADER_BOARD = 1300;

    private Context mContext;
    
    public SpiderCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_14_spider_0001;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.spider_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_spider.html";
    }

    @Override
    public int getMainScreenId() {
        return 1012;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return SpiderActivity.class;
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.spider_achievement_score_time_game_net);
    }

    @Override
    public String getLeaderBoardId(int difficultyLevel) {
        // Stays null when the level matches none of the three settings values.
        String stringId = null;

        // Each settings string is parsed on every call, and a non-numeric one throws
        // NumberFormatException. The branches are checked in order and the first match wins, so if
        // two settings held the same number, the earlier leaderboard would be returned.
        if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_0)) == difficultyLevel)
            stringId = mContext.getString(R.string.leaderboard_spider_beginner);
        else if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_1)) == difficultyLevel)
            stringId = mContext.getString(R.string.leaderboard_spider_intermediate);
        else if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_2)) == difficultyLevel)
            stringId = mContext.getString(R.string.leaderboard_spider_advanced);

        return stringId;
    }

    @Override
    public int maxLeaderBoard(int difficultyLevel) {
        return MAX_LEADER_BOARD;
    }

    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_spider_100_wins);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_spider_all_week);
    }
}
