/*
 * Describes a solitaire game to the shared framework: name, icon, help page, screen id, activity
 * and achievement ids. The leaderboard id and the score cap both depend on the difficulty level.
 * getLeaderBoardId and maxLeaderBoard both treat level 1 specially: it has its own leaderboard and
 * a cap of 750, while level 0 has a timed leaderboard and no real cap.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class SolitaireCustom extends AndroidGameCustom {

    /**
     * Cap that maxLeaderBoard reports for difficulty level 1 only.
     */
    private static final int MAX_STAT_SCORE_LEADER_BOARD = 750;

    private Context mContext;
    
    public SolitaireCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_13_klondyke_kosinka;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.solit_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_solitaire.html";
    }

    @Override
    public int getMainScreenId() {
        return 1007;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return SolitaireActivity.class;
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.solitaire_achievement_score_time_game_net);
    }

    @Override
    public String getLeaderBoardId(int difficultyLevel) {
        // Level 1 maps to leaderboard_solitaire, level 0 to leaderboard_solitaire_standard_timed,
        // and any other level to null.
        return 1 == difficultyLevel ? mContext.getString(R.string.leaderboard_solitaire) :
                0 == difficultyLevel ? mContext.getString(R.string.leaderboard_solitaire_standard_timed) : null; 
    }

    @Override
    public int maxLeaderBoard(int difficultyLevel) {
        // Every level except 1 keeps Integer.MAX_VALUE, the largest int, so no score can exceed
        // it. For example, maxLeaderBoard(1) returns 750, while maxLeaderBoard(0) returns
        // 2147483647.
        int max = Integer.MAX_VALUE;
        
        switch (difficultyLevel) {
        case 1:
            max = MAX_STAT_SCORE_LEADER_BOARD;
            break;
        }
        
        return max;
    }
    
    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_solitaire_100_wins);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_solitaire_all_week);
    }
}
