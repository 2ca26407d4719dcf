package ru.belnotra.atlas.android.statistics;

/**
 * Column names of the statistics table. The name decides the handling (TDBTools.update):
 * "sum" columns are added, "max" columns keep the larger value, the rest are overwritten;
 * "long" columns hold a Long, "string" columns a String, the others an Integer.
 */
public final class TColumns {

	/** Totals kept across games: the sums and maxima of the thousand game. */
	public static final String[] COLUMNS_TOTAL_STATS = {
			"sum_game", "sum_wins", "sum_score", "sum_score_v0", "sum_trick", "sum_deals",
			"sum_reshuffles", "sum_distributions", "sum_orders", "sum_realized_orders",
			"sum_taken_orders_score", "sum_not_taken_orders_score", "sum_pass_score",
			"sum_penalties_score", "sum_555_plus", "sum_555_minus", "sum_bolts", "sum_barrel",
			"sum_hidden_cards_100", "sum_ace_marriages", "sum_clubs_trumps", "sum_diamonds_trumps",
			"sum_hearts_trumps", "sum_spades_trumps", "long_sum_stopwatch",
			"long_sum_stopwatch_lead", "max_rating" };

	/** The last game: its start and end time, then the same figures for that game alone. */
	public static final String[] COLUMNS_SINGLE_STATS = join(new String[] {
			"long_time_common_start_game", "long_time_common_game_over" }, COLUMNS_TOTAL_STATS);

	/** Every column of the table: the row key, the common fields, then the figures. */
	public static final String[] COLUMNS = join(new String[] {
			"string_user_id", "game_id", "variant_id", "player_id", "common_app_version",
			"common_database_version", "common_statistics_version", "string_common_device_name" },
			COLUMNS_SINGLE_STATS);

	private static String[] join(String[] a, String[] b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
