/*
 * Collects per-player game statistics as ContentValues keyed by player index and serializes them.
 * onPrepare fills each player's row with default columns, the static update and set helpers write
 * into a row only after isPreparePlayer confirms it exists, and doGameOver records end-of-game
 * values. isPreparePlayer caches its answer per player in mPrepares, which only onPrepare clears.
 * In the write/read stream format, each value's type comes from its key name rather than from
 * stored type information.
 */
package ru.belnotra.atlas.android.statistics;

import android.content.ContentValues;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class TStatistics implements Streaming {
	public static final byte serialVersionUID = 1;

	private ArrayMap<Integer, ContentValues> mPlayers;
	private ArrayMap<Integer, Boolean> mPrepares;

	public TStatistics() {
		mPlayers = new ArrayMap<>(3);
		mPrepares = new ArrayMap<>(3);
	}

	@Override
	public byte getClassId() {
		return 78;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	/**
	 * Maps trump indexes 0 to 3 to their sum column. Any other value gives null, which update and
	 * set then ignore because they skip null keys.
	 */
	public static String totalTrumpsColumn(int trump) {
		String column = null;
		switch (trump) {
			case 0:
				column = "sum_clubs_trumps";
				break;
			case 1:
				column = "sum_diamonds_trumps";
				break;
			case 2:
				column = "sum_hearts_trumps";
				break;
			case 3:
				column = "sum_spades_trumps";
				break;
		}
		return column;
	}

	/**
	 * Does nothing when the key is null, when the game space has no statistics, or when the player
	 * has no prepared row.
	 */
	public static void update(@NonNull GameSpace gs, int player, @Nullable String key, Object value) {
		if (key != null) {
			if (gs.statistics != null && gs.statistics.isPreparePlayer(player))
				TDBTools.update(key, value, gs.statistics.get(player));
		}
	}

	public static void set(@NonNull GameSpace gs, int player, @Nullable String key, Object value) {
		if (key != null) {
			if (gs.statistics != null && gs.statistics.isPreparePlayer(player))
				TDBTools.set(key, value, gs.statistics.get(player));
		}
	}

	/**
	 * Replaces the players map and clears the readiness cache, so each player's readiness is
	 * recomputed against the new rows. Each column is first passed through TDBTools.update with a
	 * null value, then sum_game is set to 1. Only player 0 carries the common session fields:
	 * start time, app version, database and statistics versions, and device name.
	 */
	public void onPrepare(int playerSize) {
		mPrepares.clear();
		mPlayers = new ArrayMap<>(playerSize);
		ContentValues values;
		int len = TColumns.COLUMNS.length;
		for (int p = 0; p < playerSize; p++) {
			values = new ContentValues(len);
			mPlayers.put(p, values);
			for (String s : TColumns.COLUMNS) TDBTools.update(s, null, values);
			values.put("sum_game", 1);
			if (p == 0) {
				values.put("long_time_common_start_game", System.currentTimeMillis());
				values.put("common_app_version", App.i().getVersionCode());
				values.put("common_database_version", 1);
				values.put("common_statistics_version", 1);
				values.put("string_common_device_name", Build.MANUFACTURER + " " + Build.MODEL);
			}
		}
	}

	/**
	 * The stopwatch time read at index 0 is stored for every player. playerAccuracyOfOrders must
	 * hold at least playerSize entries.
	 */
	public static void doGameOver(GameSpace gs, int playerSize) {
		TStatistics.set(gs, 0, "long_time_common_game_over", System.currentTimeMillis());
		for (int player = 0; player < playerSize; player++) {
			if (gs.stopwatch != null) {
				TStatistics.set(gs, player, "long_sum_stopwatch", gs.stopwatch.getTime(0));
			}
			TStatistics.set(gs, player, "max_rating", gs.playerAccuracyOfOrders[player]);
		}
	}

	/**
	 * Returns true when playerSize is zero or negative, and stops at the first player without a
	 * row.
	 */
	public boolean isPrepare(int playerSize) {
		boolean prepared = true;
		for (int p = 0; p < playerSize; p++) {
			if (!isPreparePlayer(p)) {
				prepared = false;
				break;
			}
		}
		return prepared;
	}

	/**
	 * A player counts as prepared when the players map has a row for it. The first answer is
	 * cached in mPrepares and reused until the next onPrepare, even if rows are added later by
	 * read.
	 */
	private boolean isPreparePlayer(int player) {
		boolean prepared = false;
		if (mPrepares.containsKey(player)) {
			prepared = mPrepares.get(player);
		} else if (mPlayers == null) {
			mPrepares.put(player, false);
		} else {
			ContentValues values = mPlayers.get(player);
			if (values == null) {
				mPrepares.put(player, false);
			} else {
				mPrepares.put(player, true);
				prepared = true;
			}
		}
		return prepared;
	}

	public Map<Integer, ContentValues> getPlayers() {
		return mPlayers;
	}

	public ContentValues get(int player) {
		return mPlayers.get(player);
	}

	/**
	 * Stream layout: a byte with the player count, then for each player a byte index and an int
	 * entry count, with -1 for a null row. The key/value pairs follow. The value type is picked by
	 * key substring in the same order read uses. "long_time_common_start_game" is written as a
	 * long, "string_common_device_name" as UTF, and "sum_game" as an int. A key containing both
	 * "long" and "string" is treated as a long.
	 */
	public static void write(ArgsOutputStream os, Map<Integer, ContentValues> mPlayers) throws IOException {
		os.writeByte(mPlayers.size());
		for (Integer player : mPlayers.keySet()) {
			os.writeByte(player);
			final ContentValues val = mPlayers.get(player);
			if (val == null) {
				os.writeInt(-1);
				continue;
			}
			os.writeInt(val.size());
			final Set<String> keySet = val.keySet();
			Integer integer;
			Long l;
			String s;
			for (String key : keySet) {
				os.writeUTF(key);
				if (key.contains("long")) {
					l = val.getAsLong(key);
					os.writeLong(l);
				} else if (key.contains("string")) {
					s = val.getAsString(key);
					os.writeUTF(s);
				} else {
					integer = val.getAsInteger(key);
					os.writeInt(integer);
				}
			}
		}
	}

	/**
	 * Merges into the given map, replacing rows with the same index. A player written with -1 gets
	 * no row, so isPreparePlayer later reports it as unprepared.
	 */
	public static void read(ArgsInputStream is, Map<Integer, ContentValues> players) throws IOException {
		final int playerSize = is.readByte();
		for (int i = 0; i < playerSize; i++) {
			int player = is.readByte();
			final int size = is.readInt();
			if (size == -1)
				continue;
			final ContentValues val = new ContentValues(size);
			players.put(player, val);
			String key;
			Long l;
			String s;
			Integer integer;
			for (int j = 0; j < size; j++) {
				key = is.readUTF();
				if (key.contains("long")) {
					l = is.readLong();
					val.put(key, l);
				} else if (key.contains("string")) {
					s = is.readUTF();
					val.put(key, s);
				} else {
					integer = is.readInt();
					val.put(key, integer);
				}
			}
		}
	}

	/**
	 * Delegates to the static writer using this instance's players map.
	 */
	@Override
	public void write(ArgsOutputStream os) throws IOException
	{
		write(os, mPlayers);
	}

	/**
	 * Reads into the current players map rather than a fresh one.
	 */
	@Override
	public void read(ArgsInputStream is) throws IOException
	{
		read(is, mPlayers);
	}
}
