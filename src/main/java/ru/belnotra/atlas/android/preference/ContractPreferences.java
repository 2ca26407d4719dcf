package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.client.configuration.GamePreferences;

/**
 * A game's contract (house rules), stored in its own preferences file and edited by the game's
 * contract screen. Defaults are the android:defaultValue / app:defaultNumberValue attributes of the
 * contract's preference XML. An MP client reads the server's values instead (setMpRemote).
 */
public abstract class ContractPreferences extends GamePreferences {
	private final Context mContext;
	private final SharedPreferences mPreferences;
	private final int mXmlId;
	private HashMap<String, Object> mDefaults = new HashMap<>();
	private RemotePreferences mRemote;

	/** suffix: of the preferences file's name; xmlId: the contract's preference XML. */
	protected ContractPreferences(Context context, String suffix, int xmlId) {
		super(context.getPackageName() + suffix, Context.MODE_PRIVATE);
		mXmlId = xmlId;
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(getPreferencesName(), getPreferencesMode());
		loadFromDefaults(mContext, null);
	}

	/**
	 * Every variant has the defaults written in the contract XML. Keys not stored yet are stored,
	 * because the contract screen wires only stored keys. "general2" gets no default: it is the
	 * variant selector itself.
	 */
	public void loadFromDefaults(Context context, String variant) {
		HashMap<String, Object> d = new HashMap<>();
		for (PreferenceParser.Item item : PreferenceParser.getItems(context, mXmlId)) {
			if (PreferenceParser.LIST_TAG.equals(item.name)) {
				d.put(item.key, item.defaultValue);
			} else {
				d.put(item.key, Boolean.parseBoolean(item.defaultValue));
				if (PreferenceParser.CHECK_AND_NUMBER_TAG.equals(item.name))
					d.put(CheckAndNumberPreference.getKeyNumber(item.key), Integer.parseInt(item.defaultNumberValue));
			}
		}
		SharedPreferences.Editor ed = mPreferences.edit();
		for (Map.Entry<String, Object> e : d.entrySet()) {
			if (mPreferences.contains(e.getKey())) continue;
			Object v = e.getValue();
			if (v instanceof Boolean) ed.putBoolean(e.getKey(), (Boolean) v);
			else if (v instanceof Integer) ed.putInt(e.getKey(), (Integer) v);
			else ed.putString(e.getKey(), (String) v);
		}
		ed.commit();
		d.remove("general2");
		mDefaults = d;
	}

	public boolean getDefaultBool(String key) {
		return Boolean.TRUE.equals(mDefaults.get(key));
	}

	public int getDefaultInt(String key) {
		Object v = mDefaults.get(key);
		return v instanceof Integer ? (Integer) v : 0;
	}

	public String getDefaultString(String key) {
		return (String) mDefaults.get(key);
	}

	public boolean getBool(String key) {
		return mRemote != null ? Boolean.TRUE.equals(mRemote.bools.get(key))
				: mPreferences.getBoolean(key, getDefaultBool(key));
	}

	public int getInt(String key) {
		if (mRemote == null) return mPreferences.getInt(key, getDefaultInt(key));
		Integer v = mRemote.ints.get(key);
		return v != null ? v : 0;
	}

	public String getString(String key) {
		return mRemote != null ? mRemote.strings.get(key) : mPreferences.getString(key, getDefaultString(key));
	}

	/**
	 * Display name of the chosen variant (the "general2" entry).
	 */
	public String getGeneral2Entry() {
		String value = getString("general2");
		for (PreferenceParser.Item item : PreferenceParser.getItems(mContext, mXmlId)) {
			if ("general2".equals(item.key)) {
				for (int i = 0; i < item.entryValues.length; i++)
					if (item.entryValues[i].equals(value)) return item.entries[i];
			}
		}
		return value;
	}

	public RemotePreferences getMpRemotePreferences() {
		return new RemotePreferences(mPreferences.getAll());
	}

	/**
	 * remote: read the MP server's values; false returns to the local ones.
	 */
	public void setMpRemote(boolean remote, RemotePreferences prefs) {
		mRemote = remote ? prefs : null;
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return mPreferences;
	}

	@Override
	protected InputStream openFileInput(String name) throws FileNotFoundException {
		return mContext.openFileInput(getPreferencesName() + "_" + name);
	}

	@Override
	protected OutputStream openFileOutput(String name) throws FileNotFoundException {
		return mContext.openFileOutput(getPreferencesName() + "_" + name, Context.MODE_PRIVATE);
	}
}
