/*
 * Supplies the Durak card game's settings to the shared game framework by overriding hooks of
 * AndroidGameCustom: display name, icon, help page, screen id, launched activity, player limit,
 * background order, leaderboard and achievement ids, and ad pacing. Values come from Android
 * resources or are constants in code. Resources are read either through the inherited res field or
 * through the Context kept by the constructor.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.durak.DurakActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class DurakCustom extends AndroidGameCustom {

    /**
     * Returned by maxLeaderBoard for every difficulty level, so all Durak levels share one cap of
     * 500.
     */
    private static final int MAX_LEADER_BOARD = 500;

    /**
     * Kept from the constructor so that leaderboard and achievement ids can be resolved with
     * Context.getString.
     */
    private Context mContext;
    
    public DurakCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    public int getShowToastPeriod() {
        return res.getInteger(R.integer.durak_show_toast_period);
    }

    @Override
    public int getMaxPlayers() {
        // The player limit is stored as a string resource and parsed here; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        String value = res.getString(R.string.durak_max_player_size);
        return Integer.parseInt(value);
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_durak;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.durak_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_durak.html";
    }

    @Override
    public int getMainScreenId() {
        return 1009;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return DurakActivity.class;
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.durak_achievement_score_time_game_net);
    }
    
    @Override
    public String[] getContentBgGameOrder() {
        return res.getStringArray(R.array.content_bg_game_order_durak);
    }

    @Override
    public String getLeaderBoardId(int difficultyLevel) {
        return mContext.getString(R.string.leaderboard_durak);
    }

    @Override
	public int maxLeaderBoard(int difficultyLevel) {
		return MAX_LEADER_BOARD;
	}

	@Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_durak_100_games);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_durak_all_week);
    }

    @Override
    public int interstitialAdSkipCount() {
        return 4;
    }
}
