package ru.belnotra.cardsdk.client.configuration;

/**
 * Statistics one game keeps across games: the run of days in a row with a finished game (for the
 * "seven days a week" achievement) and the time of the last finished game. Storage is up to the
 * implementation.
 */
public interface AccumulatedStatistics
{
	int getSevenDaysWeekCount();

	void setSevenDaysWeekCount(int count);

	/** Milliseconds as from System.currentTimeMillis; 0 before the first game. */
	long getLastGameDate();

	void setLastGameDate(long date);
}
