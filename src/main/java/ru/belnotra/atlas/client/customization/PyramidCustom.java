/*
 * Describes the Pyramid solitaire to the shared framework: name, icon, help page, screen id,
 * activity, achievement ids and leaderboard ids. Its one piece of logic is getLeaderBoardId, which
 * picks between two leaderboards by difficulty level.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class PyramidCustom extends AndroidGameCustom {

    /**
     * Saved so that achievement and leaderboard ids can be read with Context.getString.
     */
    private Context mContext;
    
    public PyramidCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_pyramid;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.pyramid_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_pyramid.html";
    }

    @Override
    public int getMainScreenId() {
        return 1016;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return PyramidActivity.class;
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.pyramid_achievement_score_time_game_net);
    }

    @Override
    public String getLeaderBoardId(int difficultyLevel) {
        // Level 1 selects leaderboard_pyramid and level 0 selects
        // leaderboard_pyramid_standard_timed; any other value, such as 2 or -1, returns null.
        return 1 == difficultyLevel ? mContext.getString(R.string.leaderboard_pyramid) :
                0 == difficultyLevel ? mContext.getString(R.string.leaderboard_pyramid_standard_timed) : null;
    }

    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_pyramid_100_wins);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_pyramid_all_week);
    }
}
