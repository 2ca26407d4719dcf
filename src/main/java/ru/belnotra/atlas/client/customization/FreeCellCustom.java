/*
 * Describes the FreeCell solitaire game to the shared framework: its name, icon, help page, screen
 * id, activity class, achievement ids and a single leaderboard with a fixed score cap. Values
 * backed by resources are read either through the inherited res field or through the Context saved
 * in the constructor.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class FreeCellCustom extends AndroidGameCustom {

    /**
     * Upper bound reported by maxLeaderBoard; the same 1000 applies whatever difficulty level is
     * passed.
     */
    private static final int MAX_LEADER_BOARD = 1000;

    /**
     * Saved so that leaderboard and achievement ids can be read with Context.getString.
     */
    private Context mContext;
    
    public FreeCellCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_15_soliter_01;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.freecell_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_freecell.html";
    }

    @Override
    public int getMainScreenId() {
        return 1014;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return FreeCellActivity.class;
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.freecell_achievement_score_time_game_net);
    }

    @Override
    public String getLeaderBoardId(int difficultyLevel) {
        return mContext.getString(R.string.leaderboard_freecell);
    }

    @Override
	public int maxLeaderBoard(int difficultyLevel) {
		return MAX_LEADER_BOARD;
	}

	@Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_freecell_100_wins);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_freecell_all_week);
    }
}
