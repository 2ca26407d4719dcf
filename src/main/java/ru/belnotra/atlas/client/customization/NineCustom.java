/*
 * Describes the Nine card game to the shared framework and exposes two extra settings backed by
 * resources: a default rate and a pass-display period. The overrides give its name, icon, help
 * page, screen id, activity, player limit, background order, achievement ids and ad skip count.
 * Each value is fixed in code or read from resources. The only state kept is the Context saved by
 * the constructor.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.nine.NineActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class NineCustom extends AndroidGameCustom {

    private Context mContext;
    
    public NineCustom(Context context, Customization customization) {
        super(context, customization);
        mContext = context;
    }

    /**
     * Read from the integer resource on each call; nothing is cached.
     */
    public int getRateDefault() {
        return res.getInteger(R.integer.nine_rate);
    }

    public int getShowPassPeriod() {
        return res.getInteger(R.integer.nine_show_pass_period);
    }

    @Override
    public int getGameIcon() {
        return R.drawable.icon_17_9nine_01;
    }

    @Override
    public String getGameName() {
        return res.getString(R.string.nine_game_name);
    }

    @Override
    public String getHelpFileName() {
        return "help_nine.html";
    }

    @Override
    public int getMainScreenId() {
        return 1000;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return NineActivity.class;
    }

    @Override
    public int getMaxPlayers() {
        String value = res.getString(R.string.nine_max_player_size);
        // The limit is kept as a string resource and parsed here; a value that is not an integer
        // throws NumberFormatException.
        return Integer.parseInt(value);
    }

    @Override
    public int getAchievementScoreTimeGameNet() {
        return res.getInteger(R.integer.nine_achievement_score_time_game_net);
    }

    @Override
    public String[] getContentBgGameOrder() {
        return res.getStringArray(R.array.content_bg_game_order_nine);
    }

    @Override
    public String getAchievement100gamesId() {
        return mContext.getString(R.string.achievement_nine_100_wins);
    }

    @Override
    public String getAchievementSevenDaysAWeekId() {
        return mContext.getString(R.string.achievement_nine_all_week);
    }

    @Override
    public int interstitialAdSkipCount() {
        return 1;
    }
}
