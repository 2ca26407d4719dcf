/*
 * Keeps chat messages for each game id in two places: a queue of ContentValues rows in memory, and
 * one SQLite table per game inside atlas_chat.db. addMessage adds a row to the game's queue. save
 * inserts every queued row, trims the table and empties the queue. getMessages takes the newest
 * queued rows and fills any shortfall from the table, so callers see saved and unsaved messages as
 * one sequence. Each database call opens a fresh MessageDbAdapter and closes it before returning.
 */
package ru.belnotra.cardsdk.android.socialnetwork;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MessageManager
{
    private static final String TAG = "MessageManager";
    /**
     * Column names shared by the table schema, createContentValues and the cursor reads;
     * BaseColumns adds _ID, which matches the _id primary key column.
     */
    public class Item implements BaseColumns
    {
        public static final String FROM = "from_text";

        public static final String TEXT = "text";

        public static final String INCOMING = "incoming";

        public static final String LEVEL = "level";

        public static final String DATE = "data";
    }

    /**
     * Limit handed to trimTable on each save, applied to each game's table on its own.
     */
    private int mMaxItems = 1000;

    private Context mContext;

    private final int[] mGamesId;

    /**
     * Unsaved rows keyed by game id, each list in the order the messages were added;
     * getMessagesFromList creates lists on first use.
     */
    private SparseArray<List<ContentValues>> mMessagesList;

    public MessageManager(Context context, int[] gamesId)
    {
        mContext = context;
        mGamesId = gamesId;
        mMessagesList = new SparseArray<List<ContentValues>>(gamesId.length);
    }

    public void setMaxItems(int maxItems)
    {
        mMaxItems = maxItems;
    }

    /**
     * Touches memory only; nothing reaches the database until save is called for the same gameId.
     */
    public void addMessage(int level, String from, String text, boolean incoming, long data, int gameId)
    {
        List<ContentValues> list = getMessagesFromList(gameId);
        ContentValues cv = createContentValues(level, from, text, incoming,data);
        list.add(cv);
    }

    /**
     * Steps run in order: insert each queued row, trim, then clear the queue. If any step throws,
     * the exception is logged and the queue is left as it is, so its rows are inserted again on
     * the next save.
     */
    public synchronized void save(int gameId)
    {
        try
        {
            MessageDbAdapter adapter = new MessageDbAdapter(mContext, mGamesId);
            adapter.open();

            List<ContentValues> list = getMessagesFromList(gameId);
            for (int i = 0; i < list.size(); i++)
            {
                ContentValues cv = list.get(i);
                adapter.createItem(cv, gameId);
            }
            adapter.trimTable(mMaxItems, gameId);

            list.clear();

            adapter.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "save error ", e);
        }
    }

    /**
     * Returns up to count messages, oldest first. The newest matches come from the queue, and any
     * shortfall is filled with stored rows placed in front of them. A level of 0 matches every
     * message. Example: count 5 with 2 matching queued rows puts those 2 at the end and asks
     * getMessagesFromBase for 3 rows to go before them.
     */
    public synchronized List<ContentValues> getMessages(int level, int count, int gameId)
    {
        Log.d(TAG, "getMessagesFromList count " + count);

        ArrayList<ContentValues> result = new ArrayList<ContentValues>();
        int startCount = count;

        List<ContentValues> list = getMessagesFromList(gameId);
        // Walks the queue backwards so the newest rows are taken first; inserting each at index 0
        // keeps the result in queue order.
        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (count <= 0)
                break;

            ContentValues cv = list.get(i);
            if (level != 0 && cv.getAsInteger(Item.LEVEL) != level)
                continue;

            result.add(0, cv);
            count--;
        }

        // Stored rows were saved before anything still queued, so they go in front; a null from
        // getMessagesFromBase leaves only the queued rows.
        if (count > 0)
        {
            List<ContentValues> l = getMessagesFromBase(level, count, gameId);
            if (l != null && l.size() > 0)
                result.addAll(0, l);
        }

        return result;
    }

    /**
     * Never returns null; a missing list is created and stored, so later calls share the same
     * object.
     */
    private List<ContentValues> getMessagesFromList(int gameId)
    {
        List<ContentValues> result = mMessagesList.get(gameId);
        if (result == null)
        {
            result = new ArrayList<ContentValues>();
            mMessagesList.put(gameId, result);
        }
        return result;
    }

    /**
     * Reads the last count rows of the game's table in cursor order, filtered by level unless it
     * is 0. Example: 10 matching rows and count 3 give k = 7 and i = 3, so positions 7, 8 and 9
     * are read. Returns null when the cursor is null, no row matches (moveToPosition(0) fails), or
     * anything throws.
     */
    private List<ContentValues> getMessagesFromBase(int level, int count, int gameId)
    {
        ArrayList<ContentValues> result = null;

        Log.d(TAG, "getMessagesFromBase count " + count);

        try
        {
            MessageDbAdapter adapter = new MessageDbAdapter(mContext, mGamesId);
            adapter.open();

            Cursor cursor = adapter.fetchItem(level, gameId);
            if (cursor == null)
            {
                adapter.close();
                return null;
            }

            int k = 0;
            int i = cursor.getCount();
            if (i > count)
            {
                k = i - count;
                i = count;
            }

            if (!cursor.moveToPosition(k))
            {
                cursor.close();
                adapter.close();
                return null;
            }

            int indexFrom = cursor.getColumnIndex(Item.FROM);
            int indexText = cursor.getColumnIndex(Item.TEXT);
            int indexLevel = cursor.getColumnIndex(Item.LEVEL);
            int indexIncoming = cursor.getColumnIndex(Item.INCOMING);
            int indexDate = cursor.getColumnIndex(Item.DATE);

            // i only sizes the list; the loop runs from position k to the cursor's end, which is
            // exactly i rows.
            result = new ArrayList<ContentValues>(i);
            do
            {
                ContentValues cv = createContentValues(cursor.getInt(indexLevel), cursor.getString(indexFrom),
                        cursor.getString(indexText), cursor.getInt(indexIncoming) != 0, cursor.getLong(indexDate));
                result.add(cv);
            }
            while (cursor.moveToNext());

            cursor.close();
            adapter.close();
        }
        catch (Exception e)
        {
            result = null;
            Log.e(TAG, "getMessagesFromBase error ", e);
        }

        return result;
    }

    /**
     * No catch here: a database error reaches the caller before the queue is cleared.
     */
    public void deleteAllMessage(int gameId)
    {
        MessageDbAdapter adapter = new MessageDbAdapter(mContext, mGamesId);
        adapter.open();
        adapter.deleteAllItem(gameId);
        adapter.close();

        List<ContentValues> list = getMessagesFromList(gameId);
        list.clear();
    }

    static private ContentValues createContentValues(int level, String from, String text, boolean incoming, long date)
    {
        ContentValues values = new ContentValues();
        values.put(Item.FROM, from);
        values.put(Item.TEXT, text);
        values.put(Item.INCOMING, incoming ? 1 : 0);
        values.put(Item.LEVEL, level);
        values.put(Item.DATE, date);
        return values;
    }

    /**
     * Opens atlas_chat.db at version 1. Tables are made only in onCreate or onUpgrade, so a game's
     * table exists only if its id was in the array when one of those ran.
     */
    public static class MessageDBHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "atlas_chat.db";
        private static final int DATABASE_VERSION = 1;
        public static final String TABLE_NAME = "message_items";

        private final int[] mGamesId;

        public MessageDBHelper(Context context, int[] gamesId)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mGamesId = gamesId;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            for (int gameId : mGamesId)
            {
                db.execSQL("CREATE TABLE " + createTableName(gameId)
                        + " (_id INTEGER PRIMARY KEY," + Item.FROM + " TEXT," + Item.TEXT + " TEXT,"
                        + Item.INCOMING + " INTEGER," + Item.LEVEL + " INTEGER," + Item.DATE + " INTEGER);");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database fromPackField version " + oldVersion + " toName "
                    + newVersion + ", which will destroy all old data");

            // Drops every game table, losing all stored messages, then recreates the tables from
            // the current game ids.
            for (int gameId : mGamesId)
            {
                String sql = "DROP TABLE IF EXISTS " + createTableName(gameId);
                db.execSQL(sql);
            }

            onCreate(db);
        }

        public static String createTableName(int gameId)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(TABLE_NAME).append("_").append(gameId);
            return sb.toString();
        }

    }

    /**
     * Inner class, so it needs a MessageManager instance. open must be called before any other
     * method and close after the last one; each open builds a new helper.
     */
    public class MessageDbAdapter
    {
        private Context mContext;
        private MessageDBHelper dbHelper;
        private SQLiteDatabase database;

        private final int[] mGamesId;

        public MessageDbAdapter(Context context, int[] gamesId)
        {
            mContext = context;
            mGamesId = gamesId;
        }

        public MessageDbAdapter open() throws SQLException
        {
            dbHelper = new MessageDBHelper(mContext, mGamesId);
            database = dbHelper.getWritableDatabase();
            return this;
        }

        public void close()
        {
            dbHelper.close();
        }

        public long createItem(ContentValues contentValues, int gameId)
        {
            return database.insert(MessageDBHelper.createTableName(gameId), null, contentValues);
        }

        public boolean deleteAllItem(int gameId)
        {
            return database.delete(MessageDBHelper.createTableName(gameId), null, null) > 0;
        }

        /**
         * Counts distinct DATE values, not rows. When that count exceeds maxCount, it collects the
         * first surplus dates in cursor order and deletes every row that has one of them. Example:
         * maxCount 1000 and 1003 distinct dates delete all rows carrying the first 3 dates.
         * Returns true only when deletes were issued; errors are logged and give false.
         */
        public boolean trimTable(int maxCount, int gameId)
        {
            try
            {
                Cursor c = database.query(true, MessageDBHelper.createTableName(gameId),
                        new String[] { Item.DATE }, null, null, null, null, null, null);
                if (c == null)
                    return false;

                if (!c.moveToFirst())
                {
                    c.close();
                    return false;
                }

                int count = c.getCount();
                if (count <= maxCount)
                {
                    c.close();
                    return false;
                }

                count -= maxCount;
                ArrayList<String> selections = new ArrayList<String>(count);
                int dateIndex = c.getColumnIndex(Item.DATE);
                for (int i = 0; i < count; i++)
                {
                    long date = c.getLong(dateIndex);
                    String where = Item.DATE + "=" + date;
                    selections.add(where);

                    if (!c.moveToNext())
                        break;
                }

                c.close();

                for (String where : selections)
                {
                    database.delete(MessageDBHelper.createTableName(gameId), where, null);
                }
                return true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Trim table error. gameId=" + gameId, e);
            }
            return false;
        }

        /**
         * Returns a cursor over all columns of the game's table, limited to one level unless level
         * is 0; a SQLiteException is logged and yields null.
         */
        public Cursor fetchItem(int level, int gameId) throws SQLException
        {
            Cursor cursor = null;
            try
            {
                String selection = null;
                if (level != 0)
                    selection = Item.LEVEL + "=" + level;

                cursor = database.query(true, MessageDBHelper.createTableName(gameId), null, selection,
                        null, null, null, null, null);
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "fetchProfile ", e);
            }
            return cursor;
        }
    }
}
