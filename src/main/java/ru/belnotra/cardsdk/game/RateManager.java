/*
 * Keeps one rating record per player id for a single game, seeds them, saves them to a local
 * SQLite table and streams them in a binary form. The constructor fills the map with zeroed
 * records for consecutive ids through reset. load then overlays the stored rows for the current
 * gameId, and save writes each record back, updating the matching row or inserting one when none
 * matched. Both database paths open a fresh adapter, whose helper creates or migrates the table.
 * Sorted views are rebuilt on each call with the comparator, which puts the highest total score
 * first.
 */
package ru.belnotra.cardsdk.game;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class RateManager implements Serializable, Streaming {

    public static final long serialVersionUID = 1;


    /**
     * Keyed by Rate.id, so putRate replaces any earlier record for the same player.
     */
    private Map<Integer, Rate> rateMap = new HashMap<Integer, Rate>();
    /**
     * First of playerSize consecutive ids seeded by reset; firstSmartId 1 with playerSize 3 seeds
     * ids 1, 2 and 3.
     */
    private int firstSmartId;

    private int playerSize;

    /**
     * Scopes every database read and write; being transient, neither Java serialization nor read
     * restores it, so load and save use whatever value is currently set.
     */
    protected transient int gameId;

    private static final String TAG = "RATE_MANAGER";

    protected transient Context context;

    public RateManager() {
    }

    /**
     * reset runs last because it reads firstSmartId and playerSize.
     */
    public RateManager(Context con, int gameId, int firstSmartId, int playerSize) {
        this.context = con;
        this.gameId = gameId;
        this.firstSmartId = firstSmartId;
        this.playerSize = playerSize;
        reset();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public byte getClassId() {
        return 7;
    }

    @Override
    public byte getClassVersion() {
        return 1;
    }

    /**
     * Synchronized with save so a load and a save on the same manager never interleave. Any
     * failure is logged and swallowed, and rows merged before the failure stay in the map.
     */
    public synchronized void load() {
        try {

            RatesDbAdapter dbHelper = new RatesDbAdapter(context);
            dbHelper.open();
            Cursor cursor = dbHelper.fetchAllRates(gameId);
            if (cursor == null) {
                dbHelper.close();
                return;
            }


            // An empty result leaves the seeded records untouched.
            if (!cursor.moveToFirst()) {
                cursor.close();
                dbHelper.close();
                return;
            }
            // getColumnIndex gives -1 for a column missing from the cursor; only the three later
            // columns are guarded against that below.
            int idxPlayerId = cursor.getColumnIndex(Rates.PLAYER_ID);
            int idxTotalScore = cursor.getColumnIndex(Rates.TOTAL_SCORE);
            int idxTotalGame = cursor.getColumnIndex(Rates.TOTAL_GAME);
            int idxTotalGameAlt = cursor.getColumnIndex(Rates.TOTAL_GAME_ALT);
            int idxWinning = cursor.getColumnIndex(Rates.WINNING);

            int idxTotalBolts = cursor.getColumnIndex(Rates.TOTAL_BOLTS);
            int idxScore = cursor.getColumnIndex(Rates.SCORE);
            int idxRating = cursor.getColumnIndex(Rates.RATING);
            do {
                String playerId = cursor.getString(idxPlayerId);
                // Player ids are stored as text; a value that is not an integer throws, the outer
                // handler catches it, and loading stops at that row.
                Rate rate = new Rate(Integer.parseInt(playerId));
                rate.totalScore = cursor.getInt(idxTotalScore);
                rate.totalGame = cursor.getInt(idxTotalGame);
                rate.totalGameAlt = cursor.getInt(idxTotalGameAlt);
                rate.winning = cursor.getInt(idxWinning);

                rate.totalBolts = idxTotalBolts == -1 ? 0 : cursor.getInt(idxTotalBolts);
                rate.score = idxScore == -1 ? 0 : cursor.getInt(idxScore);
                rate.rating = idxRating == -1 ? 0 : cursor.getInt(idxRating);
                // Replaces the seeded record with the same id; ids outside the seeded range are
                // added as new entries.
                putRate(rate);
            } while (cursor.moveToNext());

            cursor.close();
            dbHelper.close();
        } catch(Throwable th) {
            Log.e(TAG, "Load error ", th);
        }
    }

    /**
     * Works as an upsert keyed by player id and game id. Every record in the map is written,
     * including seeded ones still at zero.
     */
    public synchronized void save() {
        try {
            RatesDbAdapter dbHelper = new RatesDbAdapter(context);
            dbHelper.open();
            SortedSet<Rate> rates = getRatesAll();
            for (Rate r : rates) {
                // True only when at least one existing row changed, so an insert happens only for
                // players with no row yet for this game.
                boolean b = dbHelper.updateRate(gameId, r);
                if (!b) dbHelper.createRate(gameId, r);
            }
            dbHelper.close();
        } catch(Throwable th) {
            Log.e(TAG, "Save error ", th);
        }
    }

    public int getPlayerSize() {
        return playerSize;
    }

    public int getFirstSmartId() {
        return firstSmartId;
    }

    /**
     * Drops every record, loaded ones included, then adds zeroed records from createRate for ids
     * firstSmartId through firstSmartId + playerSize - 1.
     */
    public void reset() {
        rateMap.clear();
        int id = this.firstSmartId;
        for (int n = 0; n < this.playerSize; ++n) {
            rateMap.put(id, createRate(id));
            ++id;
        }
    }

    public void putRate(Rate rate) {
        rateMap.put(rate.id, rate);
    }

   /**
    * Returns defValue when no record exists for that id.
    */
   public Rate getRate(final int smartId, Rate defValue) {
        Rate rate = rateMap.get(smartId);
        return rate == null ? defValue : rate;
    }

    /**
     * Builds a new set on each call, so adding to or removing from it leaves the map alone. The
     * Rate objects are the same ones held in the map, though, so editing them changes the stored
     * state.
     */
    public SortedSet<Rate> getRatesAll() {
        Comparator<Rate> comparator = createRateComparator();
        SortedSet<Rate> set = new TreeSet<Rate>(comparator);
        set.addAll(rateMap.values());
        return set;
    }

    /**
     * The result follows the comparator's order, not the order of ids.
     */
    public SortedSet<Rate> getRates(Collection<Integer> ids) {
        SortedSet<Rate> rateSet = new TreeSet<Rate>(createRateComparator());
        for (int smartId : ids) rateSet.add(rateMap.get(smartId));
        return rateSet;
    }

    /**
     * Hook that sets the order used by both getRatesAll and getRates.
     */
    protected Comparator<Rate> createRateComparator() {
        return new RateComparator();
    }

    /**
     * Hook that reset uses to build each seeded record.
     */
    protected Rate createRate(int smartId) {
        return new Rate(smartId, 0, 0);
    }

    /**
     * The field order here must match read. firstSmartId is written as a single byte.
     */
    @Override
    public void write(ArgsOutputStream os) throws IOException {
        os.writeStreamingMap(rateMap);
        os.writeInt(playerSize);
        os.writeByte(firstSmartId);
    }

    @Override
    public void read(ArgsInputStream is) throws IOException {
        // Replaces the whole map with the streamed one; the cast expects the stream to yield a
        // HashMap.
        rateMap = (HashMap<Integer, Rate>)is.readStreamingMap();
        playerSize = is.readInt();
        firstSmartId = is.readByte();
    }

    /**
     * Column names shared by the schema, the queries and the ContentValues; TOTAL_BOLTS is stored
     * in the column named leaderboard_score.
     */
    public static final class Rates implements BaseColumns {
        public static final String GAME_ID = "game_id";
        public static final String PLAYER_ID = "player_id";
        public static final String TOTAL_SCORE = "total_score";
        public static final String TOTAL_BOLTS = "leaderboard_score";
        public static final String TOTAL_GAME = "total_game";
        public static final String TOTAL_GAME_ALT = "total_game_alt";
        public static final String WINNING = "winning";

        public static final String SCORE = "score";
        public static final String RATING = "rating";

        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belnotra.thousandplus.rate";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belnotra.thousandplus.rate";

        private Rates() {}
    }

    /**
     * Inner class, so an instance needs an enclosing RateManager; version 4 is the current schema
     * with all ten columns.
     */
    public class RatesDBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "thousand_plus.db";

        private static final int DATABASE_VERSION = 4;

        public static final String TABLE_NAME = "rates";

        public RatesDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the full current schema, so a fresh install needs no upgrade step.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
                            + Rates.GAME_ID + " INTEGER,"
                            + Rates.PLAYER_ID + " TEXT not null,"
                            + Rates.TOTAL_SCORE + " INTEGER,"
                            + Rates.TOTAL_BOLTS + " INTEGER,"
                            + Rates.TOTAL_GAME + " INTEGER,"
                            + Rates.TOTAL_GAME_ALT + " INTEGER,"
                            + Rates.WINNING + " INTEGER,"
                            + Rates.SCORE + " INTEGER,"
                            + Rates.RATING + " INTEGER"
                            + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Called when the stored version is below DATABASE_VERSION.
            Log.w(TAG, "Upgrading database fromPackField version " + oldVersion + " toName " + newVersion);

            // Version 2 falls through to also apply the version 3 changes
            switch (oldVersion) {
                case 2: database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Rates.TOTAL_BOLTS + " INTEGER");
                case 3:
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Rates.SCORE + " INTEGER");
                    database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Rates.RATING + " INTEGER");
                    break;
                // Any other old version, such as 1, drops the table and recreates it, so every
                // stored rate is lost.
                default:
                    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                    onCreate(database);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * open must run before any query method, because database is set only there; close releases
     * the helper.
     */
    public class RatesDbAdapter {


        private Context context;
        private SQLiteDatabase database;
        private RatesDBHelper dbHelper;


        public RatesDbAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returns this so callers can chain open onto the constructor.
         */
        public RatesDbAdapter open() throws SQLException {
            dbHelper = new RatesDBHelper(context);
            database = dbHelper.getWritableDatabase();
            return this;
        }

        public void close() {
            dbHelper.close();
        }

        public long createRate(final int gameId, final Rate rate) {
            ContentValues initialValues = createContentValues(gameId, rate);
            return database.insert(RatesDBHelper.TABLE_NAME, null, initialValues);
        }

        public boolean updateRate(final int gameId, final Rate rate) {
            ContentValues updateValues = createContentValues(gameId, rate);
            // Matches the player id as text, the same way createContentValues stores it, together
            // with the numeric game id.
            String where = Rates.PLAYER_ID + "='" + String.valueOf(rate.id) + "' AND "
                            + Rates.GAME_ID + "=" + gameId;
            return database.update(RatesDBHelper.TABLE_NAME, updateValues, where, null) > 0;
        }

        public boolean deleteRate(int gameId, final String playerId) {
            String where = Rates.PLAYER_ID + "=? AND "
                            + Rates.GAME_ID + "=?";
            return database.delete(RatesDBHelper.TABLE_NAME, where,
                    new String[]{playerId, String.valueOf(gameId)}) > 0;
        }

        /**
         * Covers every game but returns only the seven original columns.
         */
        public Cursor fetchAllRates() {

            return database.query(RatesDBHelper.TABLE_NAME, new String[]{
                            Rates._ID,
                            Rates.GAME_ID,
                            Rates.PLAYER_ID,
                            Rates.TOTAL_SCORE,
                            Rates.TOTAL_GAME,
                            Rates.TOTAL_GAME_ALT,
                            Rates.WINNING,
                    },
                    null, null, null, null, null);
        }

        /**
         * Returns all ten columns filtered by game; load relies on the three later columns being
         * present here.
         */
        public Cursor fetchAllRates(int gameId) {

            return database.query(RatesDBHelper.TABLE_NAME, new String[]{
                            Rates._ID,
                            Rates.GAME_ID,
                            Rates.PLAYER_ID,
                            Rates.TOTAL_SCORE,
                            Rates.TOTAL_GAME,
                            Rates.TOTAL_GAME_ALT,
                            Rates.WINNING,
                            Rates.TOTAL_BOLTS,
                            Rates.SCORE,
                            Rates.RATING
                    }, Rates.GAME_ID + "=?", new String[]{String.valueOf(gameId)},
                    null, null, null);
        }


        /**
         * Runs a distinct query by row id and positions on the first row; the caller must check
         * the cursor count, because an absent row still gives a non-null cursor.
         */
        public Cursor fetchRate(long rowId) throws SQLException {

            Cursor mCursor =

                    database.query(true, RatesDBHelper.TABLE_NAME, new String[]{
                                    Rates._ID,
                                    Rates.GAME_ID,
                                    Rates.PLAYER_ID,
                                    Rates.TOTAL_SCORE,
                                    Rates.TOTAL_GAME,
                                    Rates.TOTAL_GAME_ALT,
                                    Rates.WINNING,
                            },
                            Rates._ID + "=" + rowId, null, null, null, null, null);

            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;

        }

        /**
         * Fills all nine data columns, so an update overwrites every stored value for the row.
         */
        private ContentValues createContentValues(final int gameId, final Rate rate) {
            ContentValues values = new ContentValues();
            values.put(Rates.GAME_ID, gameId);
            values.put(Rates.PLAYER_ID, String.valueOf(rate.id));
            values.put(Rates.TOTAL_SCORE, rate.totalScore);
            values.put(Rates.TOTAL_GAME, rate.totalGame);
            values.put(Rates.TOTAL_GAME_ALT, rate.totalGameAlt);
            values.put(Rates.WINNING, rate.winning);
            values.put(Rates.TOTAL_BOLTS, rate.totalBolts);
            values.put(Rates.SCORE, rate.score);
            values.put(Rates.RATING, rate.rating);
            return values;
        }
    }

    /**
     * Records with equal ids compare as equal, so a TreeSet keeps one record per id. Otherwise the
     * higher totalScore comes first, and ties fall back to ascending id. For example, ids 1 (score
     * 50), 2 (score 80) and 3 (score 50) sort as 2, 1, 3.
     */
    public static class RateComparator implements Comparator<Rate>, Serializable {
        private static final long serialVersionUID = 3046863444086141004L;
        @Override
        public int compare(Rate r1, Rate r2) {
            if (r1.id == r2.id) return 0;
            if (r1.totalScore != r2.totalScore) return r1.totalScore < r2.totalScore ? 1 : -1;
            return r1.id < r2.id ? -1 : 1;
        }
    }

    /**
     * Plain counters for one player, kept in the manager's map and streamed as eight ints.
     */
    public static class Rate implements Serializable, Streaming {
        public static final long serialVersionUID = 1L;

        public int id;
        public int totalScore;
        public int totalGame;
        public int totalGameAlt;
        public int winning;

        public int totalBolts;
        public int score;
        public int rating;

        @Override
        public byte getClassId() {
            return 8;
        }

        @Override
        public byte getClassVersion() {
            return 1;
        }

        public Rate() {}

        public Rate(int id) {
            this.id = id;
        }

        /**
         * Sets only id, totalScore and score; all other counters start at zero.
         */
        public Rate(int smartId, int totalScore, int score) {
            this.id = smartId;
            this.totalScore = totalScore;
            this.score = score;
        }

        /**
         * Writes eight ints in a fixed order that read repeats exactly; reordering either side
         * corrupts streamed data.
         */
        @Override
        public void write(ArgsOutputStream os) throws IOException {
            os.writeInt(score);
            os.writeInt(rating);
            os.writeInt(id);
            os.writeInt(totalScore);
            os.writeInt(totalBolts);
            os.writeInt(totalGame);
            os.writeInt(totalGameAlt);
            os.writeInt(winning);
        }

        @Override
        public void read(ArgsInputStream is) throws IOException {
            score = is.readInt();
            rating = is.readInt();
            id = is.readInt();
            totalScore = is.readInt();
            totalBolts = is.readInt();
            totalGame = is.readInt();
            totalGameAlt = is.readInt();
            winning = is.readInt();
        }
    }
}
