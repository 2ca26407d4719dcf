/*
 * Wraps one SQLite table of statistics rows keyed by user id, game id, variant id and player id.
 * open() must run before any read or write, since it builds the helper and the writable database
 * they use, and close() releases them. The nested helper builds the table from the shared column
 * list, letting each column name decide its SQL type.
 */
package ru.belnotra.atlas.android.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class TDBAdapter
{
    private static final String TAG = "TDBAdapter";
    private Context context;
    private SQLiteDatabase database;
    private TDBHelper dbHelper;
    
    TDBAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Each call makes a new helper and handle; getWritableDatabase runs onCreate on first use and
     * can throw SQLException, which the callers in TDBTools catch with everything else.
     */
    public TDBAdapter open() throws SQLException
    {
        dbHelper = new TDBHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Requires a prior open(), since dbHelper is only set there.
     */
    void close()
    {
        dbHelper.close();
    }

    /**
     * The four key columns are put into the caller's ContentValues before the insert, so that
     * object carries them afterwards; the result is the new row id, or -1 when SQLite reports a
     * failure.
     */
    public long create(final ContentValues values, final String userId, final int gameId, final int variantId, final int playerId)
    {
        values.put("string_user_id", userId);
        values.put("game_id", gameId);
        values.put("variant_id", variantId);
        values.put("player_id", playerId);
        return database.insert(TDBTools.TABLE_NAME, null, values);
    }

    /**
     * Also writes the key columns into values, then updates every row matching all four keys;
     * false means no row matched, which commitToDB uses to fall back to create().
     */
    boolean update(final ContentValues values, final String userId, final int gameId, final int variantId, final int playerId)
    {
        values.put("string_user_id", userId);
        values.put("game_id", gameId);
        values.put("variant_id", variantId);
        values.put("player_id", playerId);
        String where = where(gameId, variantId, playerId);
        int updCount = database.update(TDBTools.TABLE_NAME, values, where, new String[]{String.valueOf(userId)});
        return updCount > 0;
    }

    /**
     * Returns every player's row for one user, game and variant with all columns; the caller must
     * close the cursor.
     */
    Cursor fetchAll(final String userId, final int gameId, final int variantId)
    {
        String where = where(gameId, variantId);
        return database.query(TDBTools.TABLE_NAME, null, where, new String[]{String.valueOf(userId)}, null, null, null);
    }
    
    // The user id is bound as the single selection argument
    private static String where(final int gameId, final int variantId, final int playerId)
    {
        // For game 3, variant 1 and player 2 this gives string_user_id=? AND game_id=3 AND
        // variant_id=1 AND player_id=2.
        return "string_user_id=? AND game_id=" + gameId + " AND variant_id=" + variantId + " AND player_id=" + playerId;
    }

    private static String where(final int gameId, final int variantId)
    {
        return "string_user_id=? AND game_id=" + gameId + " AND variant_id=" + variantId;
    }
    
    private static class TDBHelper extends SQLiteOpenHelper
    {
        private static final String TAG = "TDBHelper";
        
        TDBHelper(Context context)
        {
            super(context, TDBTools.DATABASE_NAME, null, TDBTools.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // For columns a_sum and b_string the statement becomes CREATE TABLE
            // multi_player_statistics (_id INTEGER PRIMARY KEY, a_sum INTEGER, b_string TEXT);.
            StringBuilder stringBuilder = new StringBuilder();
            
            int len = TColumns.COLUMNS.length - 1;
            for(int i = 0; i < len + 1; i++)
            {
                String column = TColumns.COLUMNS[i];
                stringBuilder.append(column);
                stringBuilder.append(" ").append(columnType(column));
                // len is the last index, so no separator follows the final column.
                if(i != len)
                    stringBuilder.append(", ");
            }
            String sqlCreate = "CREATE TABLE " + TDBTools.TABLE_NAME + " (_id INTEGER PRIMARY KEY, " + stringBuilder.toString() + ");";
            db.execSQL(sqlCreate);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            // Only logs; rows and schema stay as they are when the version rises.
            Log.w(TAG, "Upgrading database fromPackField version " + oldVersion + " toName " + newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // A downgrade drops the table with all stored statistics and rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS " + TDBTools.TABLE_NAME);
            onCreate(db);
        }
        
        static String columnType(String column)
        {
            // A name containing "string" maps to TEXT and every other name to INTEGER, matching
            // how TDBTools picks value types by name.
            return column.contains("string") ? "TEXT" : "INTEGER";
        }
    }
}
