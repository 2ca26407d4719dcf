/*
 * Persists one game's seven-days-week count and last game date in a private preferences file
 * shared by every game, telling games apart by appending the game id to each key. Reads return 0
 * for a key never written, and setters use apply(), which writes in the background.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.SharedPreferences;

import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;

/**
 * AccumulatedStatistics of one game, kept in the private preferences file
 * &lt;package&gt;_preferences_game_as under keys ending in the game id.
 */
public class AndroidAccumulatedStatistics implements AccumulatedStatistics {

	private final SharedPreferences mSettings;
	private final int mGameId;

	/**
	 * Example: gameId 3 stores its values under sevenDaysWeekCount3 and lastGameDate3.
	 */
	public AndroidAccumulatedStatistics(Context context, int gameId) {
		mSettings = context.getSharedPreferences(
				context.getPackageName() + AndroidConfiguration.PREFERENCES_SUFFIX_GAME_AS,
				Context.MODE_PRIVATE);
		mGameId = gameId;
	}

	@Override
	public int getSevenDaysWeekCount() {
		return mSettings.getInt("sevenDaysWeekCount" + mGameId, 0);
	}

	@Override
	public void setSevenDaysWeekCount(int count) {
		mSettings.edit().putInt("sevenDaysWeekCount" + mGameId, count).apply();
	}

	@Override
	public long getLastGameDate() {
		return mSettings.getLong("lastGameDate" + mGameId, 0);
	}

	@Override
	public void setLastGameDate(long date) {
		mSettings.edit().putLong("lastGameDate" + mGameId, date).apply();
	}
}
