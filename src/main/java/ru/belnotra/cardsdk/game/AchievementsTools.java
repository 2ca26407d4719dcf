/*
 * Computes achievement credits from the share of playing time that was net time.
 */
package ru.belnotra.cardsdk.game;

public class AchievementsTools
{
	private static final int ACHIEVEMENT_PERCENT_TIME_GAME_NET = 70;

    public static int calculateCreditsByTime( int achievementScoreTimeGameNet, long totalTime, long totalNetTime )
    {
        int credits = 0;
        // With a total of 1000, a net of 700 gives 70 and awards the score, while 699 gives 69 by
        // integer division and awards 0. A total of zero or less awards 0 and never divides.
        if( totalTime > 0 && ( 100 * totalNetTime / totalTime ) >= ACHIEVEMENT_PERCENT_TIME_GAME_NET )
            credits = achievementScoreTimeGameNet;
        return credits;
    }

}
