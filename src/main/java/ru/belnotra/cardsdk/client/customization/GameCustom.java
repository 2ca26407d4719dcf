/*
 * Describes one game's presentation and services: name, icon, main activity and screen, background
 * order, help file and net-time achievement score are abstract, while the rest default to one
 * player, null leaderboard and achievement ids, no leaderboard limit and an interstitial skip
 * count of 1.
 */
package ru.belnotra.cardsdk.client.customization;

public abstract class GameCustom
{

    /**
     * The Customization argument is not kept.
     */
    public GameCustom(Customization customization)
    {
    }

	public abstract String getGameName();
	
	public abstract int getGameIcon();
	
	public abstract Class<?> getMainActivityClass();
	
	public abstract int getMainScreenId();
	
    public abstract String[] getContentBgGameOrder();

    public abstract String getHelpFileName();

    public abstract int getAchievementScoreTimeGameNet();

    public int getMaxPlayers()
    {
        return 1;
    }

    public String getLeaderBoardId(int strategy)
    {
        return null;
    }

    public int maxLeaderBoard(int strategy)
    {
        return Integer.MAX_VALUE;
    }

    public String getAchievement100gamesId()
    {
        return null;
    }

    public String getAchievementSevenDaysAWeekId()
    {
        return null;
    }

    public int interstitialAdSkipCount()
    {
        return 1;
    }
}
