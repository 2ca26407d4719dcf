/*
 * Keeps per-player game statistics for a user and game in a local SQLite table and mirrors them to
 * Google Play Games saved-game snapshots, one per game and variant. update() fills a caller's
 * player map from the database, or from the sCash copy while a background task stamped within the
 * last minute runs, and starts a cloud download that rewrites local rows. updateAndCommit folds a
 * finished game into the caches, then in the background stores single-game values locally and in
 * the cloud and accumulates totals through a local delta cleared once the cloud accepts them.
 * Column names pick the merge rule and value type.
 */
package ru.belnotra.atlas.android.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.SnapshotTools;
import ru.belnotra.cardsdk.util.Utilites;

public class TDBTools
{
    private static final String TAG = "TDBTools";
    
    /**
     * Read once when the class loads, so App.i() must already return an instance at the first use
     * of TDBTools.
     */
    private static final boolean DEBUG = App.i().DEBUG;
    
    /**
     * Window in milliseconds (60 000, one minute) during which reads of a variant are served from
     * sCash after a background task stamped it.
     */
    private static final int TIME_FOR_CASH = 60 * 1000;
    
    /**
     * Rows with this variant hold total-stat increments saved locally but not yet accepted by the
     * cloud; no snapshot is ever written for it.
     */
    private static final int VARIANT_TOTAL_DELTA = 0;
    public static final int VARIANT_TOTAL_STATS = 1;
    public static final int VARIANT_SINGLE_STATS = 2;
    
    /**
     * Equals 2, the number of cached variants, and is used only as the initial sparse-array
     * capacity.
     */
    private static final int CASH_CAPACITY = VARIANT_SINGLE_STATS;
    
    private static final String SNAPSHOT_NAME = "Atlas-Statistics-";
    static final String DATABASE_NAME = "statistics.db";
    
    static final String TABLE_NAME = "multi_player_statistics";
    
    static final int DATABASE_VERSION = 1;
    
    private static final Object OBJECT = new Object();
    
    /**
     * Per-variant in-memory copy of player maps keyed by player id; only the total and single
     * variants have entries, so sCash.get for any other variant returns null.
     */
    private static final SparseArray<Map<Integer, ContentValues>> sCash = new SparseArray<>(CASH_CAPACITY);
    static
    {
        sCash.put(VARIANT_TOTAL_STATS, new ArrayMap<Integer, ContentValues>(3));
        sCash.put(VARIANT_SINGLE_STATS, new ArrayMap<Integer, ContentValues>(3));
    }
    /**
     * Per-variant start time of a running background task, or 0 once it finishes; a missing key
     * also reads as 0.
     */
    private static SparseArray<Long> updateFromCash = new SparseArray<>(CASH_CAPACITY);
    /**
     * Substituted for a null or empty user id so rows are still stored under one fixed key.
     */
    private static final String DEFAULT_USER_ID = "0";
    
    /**
     * Any variant other than the total and single ones, including the delta variant, is ignored
     * and players is left as it was.
     */
    public static void update(@NonNull final Context context, @Nullable final String stringUserId, final int gameId, final int variantId, @NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players)
    {
        switch(variantId)
        {
            case TDBTools.VARIANT_TOTAL_STATS:
                updateTotalStats(context, stringUserId, gameId, variantId, columns, players);
                break;
            case TDBTools.VARIANT_SINGLE_STATS:
                updateSingleStats(context, stringUserId, gameId, variantId, columns, players);
                break;
        }
    }
    
    /**
     * The caches are updated at once on the calling thread, then the database and cloud writes
     * follow in an AsyncTask that receives the caller's players map and changes its values.
     */
    public static void updateAndCommit(@NonNull final Context context, @Nullable final String stringUserId, final int gameId, final @NonNull Map<Integer, ContentValues> players)
    {
        // Stamping both variants before the task starts makes reads during the next minute use
        // sCash, which the lines below bring up to date, rather than the database the task is
        // still rewriting.
        updateFromCash.put(VARIANT_SINGLE_STATS, System.currentTimeMillis());
        updateFromCash.put(VARIANT_TOTAL_STATS, System.currentTimeMillis());

        final String userId = Utilites.isEmptyOrNull(stringUserId) ? DEFAULT_USER_ID : stringUserId;
        {
            // An empty totals cache is first seeded from the database with the pending delta plus
            // the stored totals, so sum columns start from their combined value before this game
            // is added.
            if(sCash.get(VARIANT_TOTAL_STATS).isEmpty())
            {
                updateFromDB(context, userId, gameId, VARIANT_TOTAL_DELTA, TColumns.COLUMNS_TOTAL_STATS, sCash.get(VARIANT_TOTAL_STATS));
                updateFromDB(context, userId, gameId, VARIANT_TOTAL_STATS, TColumns.COLUMNS_TOTAL_STATS, sCash.get(VARIANT_TOTAL_STATS));
            }
            // The single-game cache is replaced by this game's values, whereas the totals cache
            // gets the game merged in, so its sum columns grow and its max columns keep the larger
            // value.
            sCash.get(VARIANT_SINGLE_STATS).clear();
            update(TColumns.COLUMNS_SINGLE_STATS, players, sCash.get(VARIANT_SINGLE_STATS));
            update(TColumns.COLUMNS_TOTAL_STATS, players, sCash.get(VARIANT_TOTAL_STATS));
        }
        
        if(DEBUG)
            Log.d(TAG, "updateAndCommit");
        // The work below runs off the calling thread, which the blocking await calls in the cloud
        // helpers need.
        AsyncTask<Void, Void, Integer> r = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                // Restamped when work actually begins so the one-minute cache window covers the
                // real run.
                updateFromCash.put(VARIANT_SINGLE_STATS, System.currentTimeMillis());
                updateFromCash.put(VARIANT_TOTAL_STATS, System.currentTimeMillis());
                if(DEBUG)
                    Log.d(TAG, "updateAndCommit doInBackground");
                // OBJECT makes this task and loadFromCloud tasks run their database and snapshot
                // work one at a time.
                synchronized(OBJECT)
                {
                    commitToDB(context, userId, gameId, VARIANT_SINGLE_STATS, players);
                    int statusCloud = commitToCloud(gameId, VARIANT_SINGLE_STATS, players);

                    String[] columnsTotalStats = TColumns.COLUMNS_TOTAL_STATS;
                    // Adds the stored delta into players for the total columns and saves the sum
                    // as the new delta; a stored sum of 5 plus this game's 2 leaves 7 in both
                    // players and the delta row.
                    updateFromDB(context, userId, gameId, VARIANT_TOTAL_DELTA, columnsTotalStats, players);
                    commitToDB(context, userId, gameId, VARIANT_TOTAL_DELTA, players);
                    
                    // Fall back to the local totals when the cloud ones are unavailable
                    int statusCloudFromTotalStats = updateFromCloud(gameId, VARIANT_TOTAL_STATS, columnsTotalStats, players);
                    // Whichever source answers, its totals are added on top, so a total of 40 with
                    // the delta of 7 becomes 47 in sum columns.
                    if(statusCloudFromTotalStats != 0)
                        updateFromDB(context, userId, gameId, VARIANT_TOTAL_STATS, columnsTotalStats, players);
                    
                    // Only a zero status from this commit counts as success; otherwise the delta
                    // rows keep the increments and the next call adds them again before retrying.
                    statusCloud = commitToCloud(gameId, VARIANT_TOTAL_STATS, players);
                    if(statusCloud == 0)
                    {
                        // The uploaded totals become the local totals so later reads without cloud
                        // access match the snapshot.
                        commitToDB(context, userId, gameId, VARIANT_TOTAL_STATS, players);
                        
                        // The delta has been pushed, so reset it
                        for(ContentValues current: players.values())
                        {
                            for(String column: columnsTotalStats)
                                current.put(column, 0);
                        }
                        // Writing the zeroed values over the delta rows leaves 0 in every total
                        // column for these players, so the next run does not add the same
                        // increments twice.
                        commitToDB(context, userId, gameId, VARIANT_TOTAL_DELTA, players);
                    }
                }
                if(DEBUG)
                    Log.d(TAG, "updateAndCommit return doInBackground");
                // Resetting to 0 ends the cache window at once, so the next read goes to the
                // database that now holds the committed values.
                updateFromCash.put(VARIANT_SINGLE_STATS, 0L);
                updateFromCash.put(VARIANT_TOTAL_STATS, 0L);
                return 0;
            }
        };
        r.execute();
    }
    
    /**
     * Overwrites the column with object, or with 0, 0L or an empty string when it is null; the
     * value must be a Long for names containing "long" and an Integer for other non-string names,
     * or the cast throws.
     */
    public static void set(@NonNull final String column, @Nullable final Object object, @NonNull final ContentValues out)
    {
        if(column.contains("long"))
        {
            Long value = object == null ? 0 : (Long)object;
            out.put(column, value);
        }
        else if(column.contains("string"))
        {
            String stringValue = object == null ? "" : (String)object;
            out.put(column, stringValue);
        }
        else
        {
            Integer value = object == null ? 0 : (Integer)object;
            out.put(column, value);
        }
    }

    /**
     * Adds object to the current value, each read as 0 when absent or null; current 3 plus 4
     * stores 7. String columns are only logged and left unchanged.
     */
    public static void add(@NonNull final String column, @Nullable final Object object, @NonNull final ContentValues out)
    {
        if(column.contains("long"))
        {
            Long value = object == null ? 0 : (Long)object;
            Long current = out.getAsLong(column);
            if(current == null)
                current = 0L;
            out.put(column, current + value);
        }
        else if(column.contains("string"))
        {
            Log.w(TAG, "Add type string !!!");
        }
        else
        {
            Integer value = object == null ? 0 : (Integer)object;
            Integer current = out.getAsInteger(column);
            if(current == null)
                current = 0;
            out.put(column, current + value);
        }
    }

    /**
     * Keeps the larger of current value and object, each defaulting to 0, so a value of -3 on an
     * absent column stores 0.
     */
    public static void max(@NonNull final String column, @Nullable final Object object, @NonNull final ContentValues out)
    {
        if (column.contains("long"))
        {
            Long value = object == null ? 0 : (Long) object;
            Long current = out.getAsLong(column);
            if (current == null)
                current = 0L;
            out.put(column, Math.max(current, value));
        }
        else if (column.contains("string"))
            Log.w(TAG, "Max type string !!!");
        else
        {
            Integer value = object == null ? 0 : (Integer) object;
            Integer current = out.getAsInteger(column);
            if (current == null)
                current = 0;
            out.put(column, Math.max(current, value));
        }
    }
    
    /**
     * Within the cache window values come from sCash; otherwise they are read from the database
     * and copied into sCash, and a cloud download is started whose result reaches only the
     * database, not this call's players.
     */
    private static void updateSingleStats(@NonNull final Context context, @Nullable final String stringUserId, final int gameId, final int variantId, @NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players)
    {
        if(DEBUG)
            Log.d(TAG, "update");
        String userId = Utilites.isEmptyOrNull(stringUserId) ? DEFAULT_USER_ID : stringUserId;
        // With no task running the stamp is 0, so the elapsed time is far above 60 000 and the
        // database path is taken.
        if(System.currentTimeMillis() - updateFromCash.get(variantId, 0L) < TIME_FOR_CASH)
        {
            update(columns, sCash.get(variantId), players);
            if(DEBUG)
                Log.d(TAG, "return1 update");
        }
        else
        {
            updateFromDB(context, userId, gameId, variantId, columns, players);
            sCash.get(variantId).clear();
            update(columns, players, sCash.get(variantId));
            // loadFromCloud stamps the variant, so reads in the next minute, or until its task
            // ends, return the sCash copy made just above.
            loadFromCloud(context, userId, gameId, variantId, columns);
            if(DEBUG)
                Log.d(TAG, "return2 update");
        }
    }
    
    /**
     * Same flow as the single-stats read, except the database path adds the delta rows first, so
     * sum columns show stored totals plus increments not yet uploaded.
     */
    private static void updateTotalStats(@NonNull final Context context, @Nullable final String stringUserId, final int gameId, final int variantId, @NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players)
    {
        if(DEBUG)
            Log.d(TAG, "update");
        String userId = Utilites.isEmptyOrNull(stringUserId) ? DEFAULT_USER_ID : stringUserId;
        if(System.currentTimeMillis() - updateFromCash.get(variantId, 0L) < TIME_FOR_CASH)
        {
            update(columns, sCash.get(variantId), players);
            if(DEBUG)
                Log.d(TAG, "return1 update");
        }
        else
        {
            // Delta then totals: with delta 7 and stored total 40 an empty sum column ends at 47,
            // while a column that is neither sum nor max ends with the totals row's value.
            updateFromDB(context, userId, gameId, VARIANT_TOTAL_DELTA, columns, players);
            updateFromDB(context, userId, gameId, variantId, columns, players);
            sCash.get(variantId).clear();
            update(columns, players, sCash.get(variantId));
            loadFromCloud(context, userId, gameId, variantId, columns);
            if(DEBUG)
                Log.d(TAG, "return2 update");
        }
    }
    
    /**
     * Merges every stored row of one user, game and variant into players by player id, creating
     * entries for players not yet present and applying the sum, max or overwrite rule per listed
     * column. Any exception is logged and swallowed, leaving players with the rows merged before
     * it.
     */
    private static void updateFromDB(@NonNull final Context context, final String userId, final int gameId, final int variantId, @NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players)
    {
        try
        {
            TDBAdapter dbAdapter = new TDBAdapter(context);
            dbAdapter.open();
            Cursor cursor = dbAdapter.fetchAll(userId, gameId, variantId);
            if(cursor == null)
            {
                dbAdapter.close();
                return;
            }
            if(!cursor.moveToFirst())
            {
                cursor.close();
                dbAdapter.close();
                return;
            }

            do
            {
                int columnIndex = cursor.getColumnIndex("player_id");
                // Without a player_id column each row is skipped; continue inside a do-while still
                // reaches moveToNext.
                if(columnIndex == -1)
                    continue;
                int playerId = cursor.getInt(columnIndex);

                ContentValues current = players.get(playerId);
                if(current == null)
                {
                    current = new ContentValues(columns.length);
                    players.put(playerId, current);
                }

                for(String column: columns)
                    update(column, cursor, current);
            }
            while(cursor.moveToNext());
            cursor.close();

            dbAdapter.close();
        }
        catch(Throwable t)
        {
            Log.e(TAG, "updateFromDB error ", t);
        }
    }
    
    /**
     * Upserts one row per player: an update matching user, game, variant and player, then an
     * insert when none matched. Every column present in each ContentValues is written, the key
     * columns are added to those objects, and failures are logged and not reported back.
     */
    private static void commitToDB(@NonNull final Context context, final String userId, final int gameId, final int variantId, @NonNull final Map<Integer, ContentValues> players)
    {
        try
        {
            TDBAdapter dbAdapter = new TDBAdapter(context);
            dbAdapter.open();
            Set<Integer> playerIds = players.keySet();
            for(Integer playerId: playerIds)
            {
                ContentValues current = players.get(playerId);
                boolean isUpdate = dbAdapter.update(current, userId, gameId, variantId, playerId);
                if(!isUpdate)
                    dbAdapter.create(current, userId, gameId, variantId, playerId);
            }

            dbAdapter.close();
        }
        catch(Throwable t)
        {
            Log.e(TAG, "commitToDB error ", t);
        }
    }
    
    /**
     * Merges players1 into players2 column by column with the sum, max or overwrite rules, adding
     * an entry to players2 for each missing player id; players1 is only read.
     */
    private static void update(@NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players1, @NonNull final Map<Integer, ContentValues> players2)
    {
        Set<Integer> playerIds1 = players1.keySet();
        for(Integer playerId: playerIds1)
        {
            ContentValues current1 = players1.get(playerId);
            ContentValues current2 = players2.get(playerId);
            // A null entry in players1 acts as an empty row: overwrite columns in players2 are
            // reset to their defaults, while sum columns stay unchanged.
            if(current1 == null)
                current1 = new ContentValues(columns.length);
            if(current2 == null)
            {
                current2 = new ContentValues(columns.length);
                players2.put(playerId, current2);
            }
            
            // A column absent from current1 also passes null, so an overwrite column in players2
            // becomes 0 or an empty string rather than keeping its value.
            for(String column: columns)
                update(column, current1.get(column), current2);
        }
    }
    
    /**
     * An INTEGER field becomes a Long when the column name contains "long" and an Integer
     * otherwise, a STRING field stays a String, and any other field type passes null, which the
     * merge rules read as 0 or an empty string.
     */
    private static void update(final String column, @NonNull final Cursor src, @NonNull final ContentValues out)
    {
        int columnIndex = src.getColumnIndex(column);
        if(columnIndex == -1)
            return;
        Object obj = null;
        switch(src.getType(columnIndex))
        {
            case Cursor.FIELD_TYPE_INTEGER:
                obj = column.contains("long") ? (Object) src.getLong(columnIndex) : src.getInt(columnIndex);
                break;
            case Cursor.FIELD_TYPE_STRING:
                obj = src.getString(columnIndex);
                break;
        }
        TDBTools.update(column, obj, out);
    }

    /**
     * Rules are checked in order, so a name containing both "sum" and "max" is added, not
     * maximised.
     */
    public static void update(final String column, @Nullable final Object src, @NonNull final ContentValues out)
    {
        if(column.contains("sum"))
            add(column, src, out);
        else if(column.contains("max"))
            max(column, src, out);
        else
            set(column, src, out);
    }
    
    /**
     * Downloads the variant's snapshot in the background and, on success, writes those values over
     * the local rows of this user and game; the caller's players map is not touched.
     */
    private static void loadFromCloud(@NonNull final Context context, final String userId, final int gameId, final int variantId, @NonNull final String[] columns)
    {
        // Stamped before execute so the caller's reads switch to sCash before the task is even
        // scheduled.
        updateFromCash.put(variantId, System.currentTimeMillis());
        if(DEBUG)
            Log.d(TAG, "loadFromCloud");
        AsyncTask<Void, Void, Integer> r = new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Void... params)
            {
                updateFromCash.put(variantId, System.currentTimeMillis());
                if(DEBUG)
                    Log.d(TAG, "loadFromCloud doInBackground");
                // A fresh map makes each cloud player's local row take the cloud values instead of
                // a merge with local ones; for the totals variant the delta rows stay, so pending
                // increments are still added on read.
                Map<Integer, ContentValues> players = new ArrayMap<>(3);
                synchronized(OBJECT)
                {
                    int statusCloud = updateFromCloud(gameId, variantId, columns, players);
                    if(statusCloud == 0)
                        commitToDB(context, userId, gameId, variantId, players);
                    if(DEBUG)
                        Log.d(TAG, "loadFromCloud statusCloud[" + statusCloud + "]");
                }
                if(DEBUG)
                    Log.d(TAG, "loadFromCloud return doInBackground statusCloud");
                // Clearing the stamp sends the next read of this variant to the database, which
                // now holds the downloaded values.
                updateFromCash.put(variantId, 0L);
                return 0;
            }
        };
        r.execute();
    }
    
    /**
     * Serializes players with TStatistics.write into the game and variant's snapshot and returns a
     * status code that callers treat as success when 0. The await calls block, and each caller
     * here runs this inside doInBackground.
     */
    private static int commitToCloud(final int gameId, final int variantId, @NonNull final Map<Integer, ContentValues> players)
    {
        if(DEBUG)
            Log.d(TAG, "commitToCloud");
        int statusCode;
        try
        {
            GoogleApiClient apiClient = App.i().getApiClient();
            if(apiClient == null)
            {
                // No client: sign-in required
                statusCode = 4;
            }
            else
            {
                // Passing true to open creates the snapshot when it does not exist yet.
                Snapshots.OpenSnapshotResult open = Games.Snapshots.open(apiClient, snapshotName(gameId, variantId), true).await();
                statusCode = open.getStatus().getStatusCode();
                // When no usable snapshot comes back, the open status is returned unchanged.
                Snapshot snapshot = SnapshotTools.processSnapshotOpenResult(apiClient, open, 0);
                if(snapshot == null)
                {
                    Log.e(TAG, "Error while open snapshot: " + statusCode);
                }
                else
                {
                    try
                    {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ArgsOutputStream aos = new ArgsOutputStream(os);
                        TStatistics.write(aos, players);
                        byte[] bytes = os.toByteArray();
                        snapshot.getSnapshotContents().writeBytes(bytes);
                        // EMPTY_CHANGE leaves the snapshot metadata as it is; the result is the
                        // commit's status rather than the open's.
                        Snapshots.CommitSnapshotResult result = Games.Snapshots.commitAndClose(apiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
                        statusCode = result.getStatus().getStatusCode();
                        if(DEBUG)
                            Log.i(TAG, "Success while update: " + statusCode);
                    }
                    catch(IOException e)
                    {
                        Log.w(TAG, "CommitToCloud error onPrepare data ", e);
                        // A failed serialization discards the opened snapshot so it is closed
                        // without writing anything.
                        Games.Snapshots.discardAndClose(apiClient, snapshot);
                        // Generic error
                        statusCode = 13;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, "CommitToCloud error ", t);
            // Generic error
            statusCode = 13;
        }
        return statusCode;
    }
    
    /**
     * Reads the variant's snapshot, deserializes it with TStatistics.read and merges it into
     * players for the listed columns; the result is the open status, 4002 or 13. Like
     * commitToCloud it blocks and is only called from background tasks.
     */
    private static int updateFromCloud(final int gameId, final int variantId, @NonNull final String[] columns, @NonNull final Map<Integer, ContentValues> players)
    {
        if(DEBUG)
            Log.d(TAG, "updateFromCloud");
        int statusCode;
        try
        {
            GoogleApiClient apiClient = App.i().getApiClient();
            if(apiClient == null)
            {
                // No client: sign-in required
                statusCode = 4;
            }
            else
            {
                Snapshots.OpenSnapshotResult open = Games.Snapshots.open(apiClient, snapshotName(gameId, variantId), true).await();
                statusCode = open.getStatus().getStatusCode();
                Snapshot snapshot = SnapshotTools.processSnapshotOpenResult(apiClient, open, 0);
                if(snapshot == null)
                {
                    Log.e(TAG, "Error while open snapshot: " + statusCode);
                }
                else
                {
                    Map<Integer, ContentValues> stat = new ArrayMap<>(3);
                    try
                    {
                        byte[] remoteData = snapshot.getSnapshotContents().readFully();
                        InputStream is = new ByteArrayInputStream(remoteData);
                        ArgsInputStream ais = new ArgsInputStream(is);
                        TStatistics.read(ais, stat);
                    }
                    catch(IOException e)
                    {
                        Log.w(TAG, "Snapshot empty or broken ", e);
                        // Snapshot contents unavailable
                        return 4002;
                    }
                    finally
                    {
                        // The snapshot is only read, so it is discarded instead of committed, and
                        // this also runs on the 4002 return.
                        Games.Snapshots.discardAndClose(apiClient, snapshot);
                    }
                    // Merging happens only after a complete read, so a broken snapshot leaves
                    // players untouched.
                    update(columns, stat, players);
                }
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, "UpdateFromCloud error ", t);
            // Generic error
            statusCode = 13;
        }
        return statusCode;
    }
    
    /**
     * Ids are appended as decimal text, so game 3 with the totals variant gives
     * Atlas-Statistics-31.
     */
    private static String snapshotName(final int gameId, final int variantId)
    {
        return SNAPSHOT_NAME + gameId + variantId;
    }

    /**
     * Prints one line per column of TColumns.COLUMNS with each player's value in key order, so
     * values 5 and 3 give name [5, 3]; a player lacking the column shows null.
     */
    public static String toString(@NonNull final Map<Integer, ContentValues> players)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for(String column: TColumns.COLUMNS)
        {
            stringBuilder.append(column).append(" [");
            
            Iterator<Integer> iterator = players.keySet().iterator();
            while(iterator.hasNext())
            {
                int playerId = iterator.next();
                ContentValues current = players.get(playerId);
                stringBuilder.append(current.get(column));
                if(iterator.hasNext())
                    stringBuilder.append(", ");
            }
            stringBuilder.append("]\n");
        }
        
        return stringBuilder.toString();
    }
}
