/*
 * Stores user profiles for each game in the SQLite database atlas.db, one table per game id, with
 * an in-memory cache keyed by each profile's USER_ID field. The cache holds one game at a time:
 * load(gameId) and each cache helper compare the requested game with mLastGameId and empty the
 * cache when it differs. Single-profile reads check the cache before the table. save writes the
 * cache first, then updates the row, or inserts one when no row matched. remove drops the cache
 * entry before deleting the row.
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
import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class ProfileManager
{
    private static final String TAG = "ProfileManager";

    /**
     * One profile as a map from column name to text value, plus a participantId that only write
     * and read carry; the table has no column for it.
     */
    public static final class Profile implements BaseColumns, Streaming
    {
        public static final byte serialVersionUID = 1;

        public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belnotra.thousandplus.profile";
        public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belnotra.thousandplus.profile";

        public final static String USER_ID = "id";

        public final static String SN_NAME = "sn_name";

        public final static String PICTURE_NORMAL_ID = "picture_normal_id";

        public final static String FIRST_NAME = "first_name";

        private final static String NAME = "name";

        private final static String MIDDLE_NAME = "middle_name";

        private final static String LAST_NAME = "last_name";

        private final static String USERNAME = "username";

        public final static String LOCATION = "location";

        public final static String EMAIL = "email";

        public final static String DEFAULT_SORT_ORDER = "modified DESC";

        /**
         * Columns queried and read back by load; keys put into fields must be column names, since
         * createContentValues copies every non-null entry into inserts and updates.
         */
        public static final String[] fieldIds = { _ID, USER_ID, NAME, FIRST_NAME, MIDDLE_NAME,
                LAST_NAME, USERNAME, PICTURE_NORMAL_ID, SN_NAME, EMAIL, LOCATION };

        public String participantId;

        public Map<String, String> fields = new ArrayMap<String, String>();

        @Override
        public byte getClassId()
        {
            return 11;
        }

        @Override
        public byte getClassVersion()
        {
            return 1;
        }

        /**
         * Writes the field map, then participantId with null sent as the text null. read reverses
         * this, so a real participantId equal to that text comes back as null.
         */
        @Override
        public void write(ArgsOutputStream os) throws IOException
        {
            os.writeStringMap(fields);
            String pid = participantId;
            if (pid == null)
                pid = "null";
            os.writeUTF(pid);
        }

        @Override
        public void read(ArgsInputStream is) throws IOException
        {
            fields = is.readStringMap();
            participantId = is.readUTF();
            if ("null".equals(participantId))
                participantId = null;
        }

    }

    private Context context;

    private final int[] mGamesId;

    /**
     * Holds profiles for the game in mLastGameId only, keyed by USER_ID; mLastGameId starts at -1.
     */
    private HashMap<String, Profile> mProfileCash = new HashMap<String, Profile>();
    private int mLastGameId = -1;

    public ProfileManager(Context context, int[] gamesId)
    {
        this.context = context;
        mGamesId = gamesId;
    }

    /**
     * Reads every row of the game's table into new Profile objects and rebuilds the cache from
     * them; only non-null columns become map entries. open and fetchAllProfile run outside the
     * try, so their exceptions reach the caller. An empty table returns an empty list and keeps
     * the cache when the game did not change.
     */
    public Collection<Profile> load(int gameId)
    {
        Log.v(TAG, "load");

        if (mLastGameId != gameId)
            mProfileCash.clear();
        mLastGameId = gameId;

        ArrayList<Profile> res = new ArrayList<Profile>();
        ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
        adapter.open();
        Cursor cursor = adapter.fetchAllProfile(gameId);
        if (cursor == null)
        {
            adapter.close();
            return res;
        }

        try
        {
            // Returning here still runs the finally block, which closes the cursor and the
            // adapter.
            if (!cursor.moveToFirst())
                return res;

            mProfileCash.clear();
            do
            {
                Profile profile = new Profile();
                Map<String, String> fields = profile.fields;
                for (String id : Profile.fieldIds)
                {
                    String d = cursor.getString(cursor.getColumnIndex(id));
                    if (d != null)
                        fields.put(id, d);
                }
                // HashMap accepts a null key, so rows with no id share one cache entry, and the
                // last one read wins.
                mProfileCash.put(fields.get(Profile.USER_ID), profile);
                res.add(profile);
            }
            while (cursor.moveToNext());
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Load error ", e);
        }
        finally
        {
            cursor.close();
            adapter.close();
        }

        return res;
    }

    /**
     * Returns the cached profile when the game matches; otherwise reads the row whose id equals
     * uid. Returns null when the cursor is null or no row matches. A SQLException while reading
     * columns returns the profile already cached, with the fields read so far. Anything else
     * thrown gives the cached profile if present, or a new empty Profile that is not cached.
     */
    public Profile load(String uid, int gameId)
    {
        Profile profile = getProfileFromCash(uid, gameId);
        if (profile != null)
            return profile;

        try
        {
            ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
            adapter.open();
            Cursor cursor = adapter.fetchProfile(uid, gameId);
            if (cursor == null)
            {
                adapter.close();
                return profile;
            }

            try
            {
                if (!cursor.moveToFirst())
                    return profile;

                profile = new Profile();
                // Cached before its fields are filled; the map is the same object, so the cache
                // sees the values added below.
                mProfileCash.put(uid, profile);
                Map<String, String> fields = profile.fields;
                for (String id : Profile.fieldIds)
                {
                    String d = cursor.getString(cursor.getColumnIndex(id));
                    if (d != null)
                        fields.put(id, d);
                }

                return profile;
            }
            catch (SQLException e)
            {
                Log.e(TAG, "Load error ", e);
            }
            finally
            {
                cursor.close();
                adapter.close();
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Save error ", t);

            profile = getProfileFromCash(uid, gameId);
            if (profile != null)
                return profile;

            return new Profile();
        }

        return profile;
    }

    /**
     * The cache is updated before the database, so it keeps the profile even when the write fails;
     * such failures are only logged. An update that matches no row is followed by an insert, so
     * each USER_ID is written as one row.
     */
    public void save(Profile profile, int gameId)
    {
        Log.v(TAG, "save");

        try
        {
            putProfileToCash(profile, profile.fields.get(Profile.USER_ID), gameId);
            ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
            adapter.open();
            try
            {
                if (!adapter.updateProfile(profile, gameId))
                    adapter.createProfile(profile, gameId);
            }
            finally
            {
                adapter.close();
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Save error ", t);
        }
    }

    /**
     * No catch here: errors from open or delete reach the caller after the cache entry is already
     * gone.
     */
    public void remove(Profile profile, int gameId)
    {
        Log.v(TAG, "remove");

        removeProfileFromCach(profile.fields.get(Profile.USER_ID), gameId);

        ProfileDbAdapter adapter = new ProfileDbAdapter(context, mGamesId);
        adapter.open();
        try
        {
            adapter.deleteProfile(profile, gameId);
        }
        finally
        {
            adapter.close();
        }
    }

    /**
     * Looks uid up only when gameId equals mLastGameId; a different game empties the cache and
     * becomes the current one, so the call returns null.
     */
    private Profile getProfileFromCash(String uid, int gameId)
    {
        Profile profile = null;

        if (mLastGameId == gameId)
            profile = mProfileCash.get(uid);
        else
            mProfileCash.clear();
        mLastGameId = gameId;

        return profile;
    }

    private void putProfileToCash(Profile profile, String uid, int gameId)
    {
        if (mLastGameId != gameId)
            mProfileCash.clear();
        mLastGameId = gameId;

        Profile old = mProfileCash.put(uid, profile);
    }

    private void removeProfileFromCach(String uid, int gameId)
    {
        if (mLastGameId == gameId)
            mProfileCash.remove(uid);
        else
            mProfileCash.clear();
        mLastGameId = gameId;
    }

    /**
     * Opens atlas.db at version 9 with one profile table per game id, all columns TEXT except the
     * integer _id key. Tables come only from onCreate or onUpgrade, so a game id added later has
     * no table until the version is raised.
     */
    public static class ProfileDBHelper extends SQLiteOpenHelper
    {
        private static final String DATABASE_NAME = "atlas.db";
        private static final int DATABASE_VERSION = 9;
        public static final String TABLE_NAME = "profile";

        private final int[] mGamesId;

        public ProfileDBHelper(Context context, int[] gamesId)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mGamesId = gamesId;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            for (int gameId : mGamesId)
            {
                db.execSQL("CREATE TABLE " + createTableName(gameId) + " (" + Profile._ID
                        + " INTEGER PRIMARY KEY," + Profile.USER_ID + " TEXT," + Profile.NAME + " TEXT,"
                        + Profile.FIRST_NAME + " TEXT," + Profile.MIDDLE_NAME + " TEXT,"
                        + Profile.LAST_NAME + " TEXT," + Profile.USERNAME + " TEXT,"
                        + Profile.PICTURE_NORMAL_ID + " TEXT," + Profile.SN_NAME + " TEXT," + Profile.EMAIL
                        + " TEXT," + Profile.LOCATION + " TEXT" + ");");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database fromPackField version " + oldVersion + " toName "
                    + newVersion + ", which will destroy all old data");

            // For versions before 3, the profile table without a game suffix is dropped as well.
            if (oldVersion < 3)
            {
                String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
                db.execSQL(sql);
            }

            // Every game table is dropped and recreated, so stored profiles do not survive an
            // upgrade.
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
     * Inner class tied to a ProfileManager instance; open must run before any query and close
     * after the last one, and each open builds a new helper.
     */
    public class ProfileDbAdapter
    {
        private Context context;
        private ProfileDBHelper dbHelper;
        private SQLiteDatabase database;

        private final int[] mGamesId;

        public ProfileDbAdapter(Context context, int[] gamesId)
        {
            this.context = context;
            mGamesId = gamesId;
        }

        public ProfileDbAdapter open() throws SQLException
        {
            dbHelper = new ProfileDBHelper(context, mGamesId);
            database = dbHelper.getWritableDatabase();
            return this;
        }

        public void close()
        {
            dbHelper.close();
        }

        public long createProfile(Profile profile, int gameId)
        {
            ContentValues initialValues = createContentValues(profile);

            return database.insert(ProfileDBHelper.createTableName(gameId), null, initialValues);
        }

        /**
         * Matches rows by USER_ID through a bound argument. String.valueOf turns a missing id into
         * the text null, so such a profile matches only rows whose id is that text. Returns true
         * when at least one row changed.
         */
        public boolean updateProfile(Profile profile, int gameId)
        {
            ContentValues updateValues = createContentValues(profile);

            String where = Profile.USER_ID + "=?";
            String[] whereArgs = { String.valueOf(profile.fields.get(Profile.USER_ID)) };
            return database.update(ProfileDBHelper.createTableName(gameId), updateValues, where, whereArgs) > 0;
        }

        public boolean deleteProfile(Profile profile, int gameId)
        {
            String where = Profile.USER_ID + "=?";
            String[] whereArgs = { String.valueOf(profile.fields.get(Profile.USER_ID)) };
            return database.delete(ProfileDBHelper.createTableName(gameId), where, whereArgs) > 0;
        }

        /**
         * Reads the fieldIds columns of every row with no filter or order; unlike fetchProfile it
         * lets a SQLiteException reach the caller.
         */
        public Cursor fetchAllProfile(int gameId)
        {
            return database.query(ProfileDBHelper.createTableName(gameId), Profile.fieldIds,
                    null, null, null, null, null);
        }

        /**
         * A SQLiteException is logged and yields null. The cursor is moved to its first row here,
         * and load moves it there again.
         */
        public Cursor fetchProfile(String uid, int gameId) throws SQLException
        {
            Cursor mCursor = null;

            try
            {
                mCursor = database.query(true, ProfileDBHelper.createTableName(gameId),
                        Profile.fieldIds, Profile.USER_ID + "=?", new String[] { String.valueOf(uid) }, null,
                        null, null, null);
            }
            catch (SQLiteException e)
            {
                Log.e(TAG, "fetchProfile ", e);
            }

            if (mCursor != null)
                mCursor.moveToFirst();

            return mCursor;
        }

        /**
         * Copies every non-null entry of fields, including _id when the profile came from load.
         * fields holds String values, so the byte[] and Integer branches apply only to values put
         * into the map without a type check.
         */
        private ContentValues createContentValues(Profile profile)
        {
            ContentValues values = new ContentValues();
            for (String id : profile.fields.keySet())
            {
                Object obj = profile.fields.get(id);
                if (obj == null)
                    continue;

                if (obj instanceof String)
                    values.put(id, (String) obj);
                else if(obj instanceof byte[])
                    values.put(id, (byte[]) obj);
                else if(obj instanceof Integer)
                    values.put(id, (Integer) obj);
            }
            return values;
        }
    }
}
