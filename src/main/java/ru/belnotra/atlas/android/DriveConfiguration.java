/*
 * Keeps shop data, meaning a credit balance and per-item acquired flags, in a dedicated
 * SharedPreferences file and syncs it with a Google Play Games snapshot. Credits earned or spent
 * locally never touch the shop file directly. They build up in a delta key in the inherited
 * settings, and getCredits adds that delta to the shop balance. A sign-in or addCredits starts
 * merge on an AsyncTask, which opens the snapshot, reads the remote map through a class whitelist,
 * combines it with local data, and uploads the result. After a successful upload it writes the
 * same bytes into the shop file and subtracts the uploaded delta. Syncing needs setController to
 * have been called with a signed-in helper; otherwise merge does nothing and returns 4.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.util.SnapshotTools;

/**
 * Configuration for save data in Snapshot
 */
public class DriveConfiguration extends AndroidConfiguration
{
	/**
	 * Serves both as the suffix of the shop preferences name and as the snapshot code, so the
	 * snapshot is named "Atlas-Snapshot-0".
	 */
	public static final int STATE_KEY_SHOP = 0;
	private static final String TAG = "DriveConfiguration";
	private static final boolean DEBUG = App.i().DEBUG;

	// Classes that a serialized preferences map may contain
	private static final Set<String> SNAPSHOT_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.util.LinkedHashSet",
			"java.lang.String",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float",
			"java.lang.Boolean"));

	/**
	 * Created on the first getInstance call and reused afterwards; contexts passed on later calls
	 * are ignored.
	 */
	private static DriveConfiguration instance = null;

	/**
	 * The shop file is separate from the inherited settings. One editor is kept for the object's
	 * lifetime, and every shop write goes through it.
	 */
	private SharedPreferences mShopSettings;
	private SharedPreferences.Editor mShopEditor;

	/**
	 * Remains null until setController is called, and getApiClient returns null while it is.
	 */
	private Controller mController;


	/**
	 * Constructor
	 *
	 * @param c context
	 * @param packageName preferences name
	 * @param mode preferences mode
	 */
	protected DriveConfiguration(Context c, String packageName, int mode)
	{
		// Only forwards to the superclass. The shop fields are set only by the private
		// constructor, so an object built through this one alone has them null.
		super(c, packageName, mode);
	}

	/**
	 * Constructor with context
	 */
	private DriveConfiguration(Context c)
	{
		this(c, c.getPackageName() + "_preferences_game", Context.MODE_PRIVATE);
		// Must run before convertCredits, because the migration writes through mShopEditor.
		mShopSettings = c.getSharedPreferences(
				getPreferencesName() + "_" + STATE_KEY_SHOP,
				getPreferencesMode());
		mShopEditor = mShopSettings.edit();
		convertCredits();
	}

	/**
	 * Get instance of the class
	 * @return Object of class
	 * @param c Context
	 */
	public static DriveConfiguration getInstance(Context c)
	{
		// The context is used only when the singleton does not exist yet.
		if (instance == null) instance = new DriveConfiguration(c);
		return instance;
	}

	/**
	 * Convert object of type SharedPreferences to byte array
	 * @param object Object
	 * @return array of bytes
	 * @throws IOException
	 */
	private static byte[] convertToByteArray(Map<String, ?> object) throws IOException
	{
		// Serializes with standard Java object streams. A write failure propagates as IOException,
		// so a normal return always carries the bytes, while an error during close is only
		// printed.
		byte[] result = null;
		ObjectOutputStream oos = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);

			oos.writeObject(object);
			oos.flush();
			result = baos.toByteArray();
		}
		finally
		{
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Convert byte array to object of type SharedPreferences
	 * @param byteArray array of bytes
	 * @return object
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> convertToMap(byte[] byteArray) throws IOException, ClassNotFoundException
	{
		// Returns null when the top-level object is not a HashMap; corrupt bytes or a class
		// outside the whitelist throw instead.
		HashMap<String, Object> result = null;
		ObjectInputStream is = null;
		try
		{
			is = new ObjectInputStream(new ByteArrayInputStream(byteArray))
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// java.lang.Number has to be on the list because deserializing an Integer,
					// Long or Float also resolves the descriptor of its serializable superclass
					// Number.
					if (!SNAPSHOT_CLASSES.contains(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "Unexpected class in snapshot data");
					}
					return super.resolveClass(desc);
				}
			};
			Object object = is.readObject();
			if (object instanceof HashMap<?, ?>) result = (HashMap<String, Object>) object;
		}
		finally
		{
			if (is != null) try {is.close();} catch (Exception ex) {}
		}
		return result;
	}

	/**
	 * Put all data to SharedPreferences
	 * @param editor
	 * @param newData
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private static void commit(SharedPreferences.Editor editor, byte[] newData) throws IOException, ClassNotFoundException
	{
		// Nothing is cleared first, so local keys missing from newData keep their current values.
		HashMap<String, ?> shopSettings = convertToMap(newData);
		for (String key : shopSettings.keySet())
		{
			Object value = shopSettings.get(key);
			putToEditor(editor, key, value);
		}
		editor.commit();
	}

	private static void putToEditor(SharedPreferences.Editor editor, String key, Object value)
	{
		// Values of any type other than the six handled here are dropped without a write.
		if (value instanceof Integer)
		{
			editor.putInt(key, (Integer) value);
		}
		else
		if (value instanceof Boolean)
		{
			editor.putBoolean(key, (Boolean) value);
		}
		else
		if (value instanceof String)
		{
			editor.putString(key, (String) value);
		}
		else
		if (value instanceof Long)
		{
			editor.putLong(key, (Long) value);
		}
		else
		if (value instanceof Float)
		{
			editor.putFloat(key, (Float) value);
		}
		else
		if (value instanceof Set)
		{
			editor.putStringSet(key, (Set<String>) value);
		}
	}

	/**
	 * This must be called for syncing to work, since getApiClient reaches the sign-in helper only
	 * through this controller.
	 */
	public void setController(Controller controller)
	{
		mController = controller;
	}

	// Convert data from old preferences to new
	private void convertCredits()
	{
		// Migrates older data that lived in the main settings. Keys starting with the credits
		// string move their int into the delta key, so the old balance is uploaded on the next
		// merge, and keys starting with the acquired-item prefix move into the shop file.
		if (settings.contains(res.getString(R.string.config_key_credits)))
		{
			if (DEBUG) Log.d(TAG, "convertCredits");

			// Iterates over a map read once before any change. Removals go through oldEditor and
			// take effect only at its commit.
			Map<String, ?> data = settings.getAll();

			String credits = res.getString(R.string.config_key_credits);
			String acquired_item = res.getString(R.string.config_key_shop_acquired_item_id);
			SharedPreferences.Editor oldEditor = settings.edit();

			for (String key : data.keySet())
			{
				if (key.startsWith(credits))
				{
					oldEditor.putInt(
							res.getString(R.string.config_key_credits_delta),
							settings.getInt(key, 0));
					oldEditor.remove(key);
				}
				else
				if (key.startsWith(acquired_item))
				{
					mShopEditor.putBoolean(key, settings.getBoolean(key, false));
					oldEditor.remove(key);
				}
			}
			oldEditor.commit();
			mShopEditor.commit();
		}
	}

	@Override
	public void onSignInSucceeded()
	{
		// Without a controller or a signed-in helper nothing happens, including no merge.
		GoogleApiClient apiClient = getApiClient();
		if (apiClient != null)
		{
			String localPersonId = getPersonId();
			String remotePersonId = Games.Players.getCurrentPlayerId(apiClient);
			if (remotePersonId != null) setPersonId(remotePersonId);

			if (DEBUG)
			{
				Log.d(TAG, "localPersonId = " + localPersonId
						+ " remotePersonId = " + remotePersonId);
			}

			// A switch of account is detected only when both ids are known and they differ, for
			// example local "A" and remote "B". In that case both the shop file and the pending
			// delta are wiped so that data does not carry over between accounts. On a first
			// sign-in the local id is null and the data is kept.
			if (localPersonId != null && remotePersonId != null && !remotePersonId.equals(localPersonId))
			{
				if (DEBUG) Log.d(TAG, "Clear settings for new account");
				mShopEditor.clear().commit();
				removeDeltaCredits();
			}
			// Guarantees a local credits key. Without it mergeData never reaches its credits
			// branch, and the delta would be lost when it is taken off after commit.
			createDefaultKeys();
			merge();
		}
	}

	@Override
	public void merge()
	{
		if (DEBUG) Log.d(TAG, "update");
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... voids) {
				if (DEBUG) Log.d(TAG, "mergeSnapshot");
				Integer result;
				GoogleApiClient apiClient = getApiClient();

				// The task's result is the Games status code, or 4 when there is no client.
				if (apiClient == null) return 4;

				// Passing true creates the snapshot if it does not exist yet.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(apiClient,
						makeSnapshotName(STATE_KEY_SHOP), true).await();
				result = open.getStatus().getStatusCode();
				Snapshot snapshot = SnapshotTools.processSnapshotOpenResult(apiClient, open, STATE_KEY_SHOP);
				if (snapshot == null)
				{
					Log.e(TAG, "Error while open snapshot: " + result);
				}
				else
				{
					Map<String, Object> remoteSettings;
					try
					{
						byte[] remoteShopData = snapshot.getSnapshotContents().readFully();
						remoteSettings = convertToMap(remoteShopData);
					}
					catch (Exception e)
					{
						// Data empty or broken
						Log.w(TAG, "Snapshot empty or broken");
						// An unreadable snapshot counts as empty, so the merge is built from local
						// values.
						remoteSettings = new HashMap<>();
					}
					Map<String, ?> localeSettings = mShopSettings.getAll();
					// Merge data
					int deltaCredits = getDeltaCredits();

					// The upload is skipped only when there is no pending delta and the local shop
					// map equals the remote one.
					if (deltaCredits == 0 && localeSettings.equals(remoteSettings))
					{
						if (DEBUG) Log.i(TAG, "Skip update");
						Games.Snapshots.discardAndClose(apiClient, snapshot);
					}
					else
					{
						Map<String, ?> mergeSettings = mergeData(localeSettings, remoteSettings, deltaCredits);

						byte[] mergeData = null;
						boolean committed = false;
						try
						{
							mergeData = convertToByteArray(mergeSettings);
							snapshot.getSnapshotContents().writeBytes(mergeData);

							Snapshots.CommitSnapshotResult commit =
									Games.Snapshots.commitAndClose(
											apiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
							// Set right after commitAndClose so that the catch block does not
							// discard a snapshot that is already closed.
							committed = true;

							result = commit.getStatus().getStatusCode();
							if (commit.getStatus().isSuccess())
							{
								// Writes the same bytes that were uploaded, so the local shop file
								// matches the remote data. Example: with 5 uploaded and 3 added
								// while the task ran, the delta becomes 8 - 5 = 3.
								commit(mShopEditor, mergeData);
								// Only the uploaded delta is taken off; credits added meanwhile stay.
								settings.edit().putInt(res.getString(R.string.config_key_credits_delta),
										getDeltaCredits() - deltaCredits).commit();
							}

							if (DEBUG) Log.i(TAG, "Success while update: " + result);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Error onPrepare mergeData ", e);
							if (!committed) Games.Snapshots.discardAndClose(apiClient, snapshot);
						}
					}
				}
				return result;
			}
		};
		task.execute();
	}

	/**
	 * Merge data
	 * @param localeSettings Locale data
	 * @param remoteSettings Remote data
	 * @param deltaCredits Delta credits
	 * @return Merge data
	 */
	private Map<String, ?> mergeData(
			Map<String, ?> localeSettings,
			Map<String, Object> remoteSettings,
			int deltaCredits)
	{
		// Starts from a copy of the remote map, so keys that exist only remotely survive. Local
		// keys then override it under three rules: a true boolean always wins, credits become
		// remote credits plus the delta, and other ints take the larger of the two values, e.g.
		// local 3 against remote 7 gives 7.
		HashMap<String, Object> mergeSettings = new HashMap<>();
		for (String key : remoteSettings.keySet())
		{
			Object value = remoteSettings.get(key);
			mergeSettings.put(key, value);
		}

		for (String key : localeSettings.keySet())
		{
			Object value = localeSettings.get(key);
			// This mutates the caller's remote map so that value_remote is set for local-only
			// keys. Example: remote without credits, local 100 and delta 5 gives 105. Other
			// local-only values, such as false flags or strings, are not put into mergeSettings.
			if (!remoteSettings.containsKey(key)) remoteSettings.put(key, value);
			if (value instanceof Boolean)
			{
				if ((boolean) value)
				{
					// Locally set true always wins
					mergeSettings.put(key, true);
					continue;
				}
			}

			Object value_remote = remoteSettings.get(key);
			String config_key_credits = res.getString(R.string.config_key_credits);
			if (key.equals(config_key_credits))
			{
				int value_resolve = ((Integer) value_remote) + deltaCredits;
				mergeSettings.put(key, value_resolve);
			}
			else
			if (value instanceof Integer && value_remote instanceof Integer)
			{
				mergeSettings.put(key, Math.max((int) value, (int) value_remote));
			}
		}
		return mergeSettings;
	}

	@Override
	public int getCredits()
	{
		String key_credits = res.getString(R.string.config_key_credits);
		String key_delta = res.getString(R.string.config_key_credits_delta);
		// The shop balance plus the pending delta, e.g. 100 + 5 = 105. Both default to 0 when
		// absent.
		return mShopSettings.getInt(key_credits, 0) + settings.getInt(key_delta, 0);
	}

	@Override
	public void addCredits(int credits)
	{
		// Save to delta
		String key_delta = res.getString(R.string.config_key_credits_delta);
		// A negative amount lowers the delta. The sum is saved before merge runs, so it persists
		// even when syncing is not possible.
		int delta = settings.getInt(key_delta, 0) + credits;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key_delta, delta).commit();
		merge();
	}

	private int getDeltaCredits()
	{
		String key_delta = res.getString(R.string.config_key_credits_delta);
		return settings.getInt(key_delta, 0);
	}

	/**
	 * Called only on a change of account.
	 */
	private void removeDeltaCredits()
	{
		String key_delta = res.getString(R.string.config_key_credits_delta);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key_delta).commit();
	}

	private void createDefaultKeys()
	{
		String key_credits = res.getString(R.string.config_key_credits);
		// Adds credits = 0 only when the key is absent, so it never overwrites an existing
		// balance.
		if (!mShopSettings.contains(key_credits))
		{
			mShopEditor.putInt(key_credits, 0).commit();
		}
	}

	@Override
	public void setAcquiredContent(String item, boolean isAcquired)
	{
		String key_shop_item = res.getString(R.string.config_key_shop_acquired_item_id) + item;
		// This writes only to the local shop file; the flag reaches the snapshot on the next
		// merge.
		mShopEditor.putBoolean(key_shop_item, isAcquired).commit();
	}

	@Override
	public boolean getAcquiredContent(String item)
	{
		String key_shop_item = res.getString(R.string.config_key_shop_acquired_item_id) + item;
		return mShopSettings.getBoolean(key_shop_item, false);
	}

	@Override
	public Bundle getAcquiredContents()
	{
		Map<String, ?> data = mShopSettings.getAll();
		Bundle contents = new Bundle();
		String key_content =
				res.getString(R.string.config_key_shop_acquired_item_id);
		for (String s : data.keySet())
		{
			if (s.contains(key_content))
			{
				boolean isAcquired = (boolean) data.get(s);
				// The item id is whatever follows the prefix's length, e.g. "<prefix>pack1" gives
				// "pack1".
				String itemId = s.substring(key_content.length());
				contents.putBoolean(itemId, isAcquired);
			}
		}
		return contents;
	}

	private GoogleApiClient getApiClient()
	{
		// Returns null unless a controller is set and its helper exists and is signed in.
		GoogleApiClient apiClient = null;
		if (mController != null)
		{
			GameHelper gameHelper = mController.getGameHelper();
			if (gameHelper != null && gameHelper.isSignedIn())
			{
				apiClient = gameHelper.getApiClient();
			}
		}
		return apiClient;
	}

	private String makeSnapshotName(int code)
	{
		// Example: code 0 gives "Atlas-Snapshot-0".
		return "Atlas-Snapshot-" + String.valueOf(code);
	}
}
