package ru.belnotra.atlas.android.game.thousand;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidConfiguration;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.atlas.android.preference.RemotePreferences;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;

/**
 * The agreement (house rules) of Thousand, stored in its own preferences file and edited by
 * TContractFragment. Defaults are the android:defaultValue / app:defaultNumberValue attributes of
 * R.xml.thousand_agreement. An MP client reads the server's values instead (setMpRemote).
 */
public class TContractConfiguration extends GamePreferences {
	private final Context mContext;
	private final SharedPreferences mPreferences;
	private HashMap<String, Object> mDefaults = new HashMap<>();
	private RemotePreferences mRemote;

	public TContractConfiguration(Context context) {
		super(context.getPackageName() + AndroidConfiguration.PREFERENCES_SUFFIX_THOUSAND_AGREEMENT, Context.MODE_PRIVATE);
		mContext = context.getApplicationContext();
		mPreferences = mContext.getSharedPreferences(getPreferencesName(), getPreferencesMode());
		loadFromDefaults(mContext, null);
	}

	/**
	 * Every preset has the defaults written in the agreement XML. Keys not stored yet are stored,
	 * because the agreement screen wires only stored keys. "general2" gets no default: it is the
	 * preset selector itself.
	 */
	public void loadFromDefaults(Context context, String code) {
		HashMap<String, Object> d = new HashMap<>();
		for (PreferenceParser.Item item : PreferenceParser.getItems(context, R.xml.thousand_agreement)) {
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
		return mRemote != null ? Boolean.TRUE.equals(mRemote.getAll().get(key))
				: mPreferences.getBoolean(key, getDefaultBool(key));
	}

	public int getInt(String key) {
		if (mRemote == null) return mPreferences.getInt(key, getDefaultInt(key));
		Object v = mRemote.getAll().get(key);
		return v instanceof Integer ? (Integer) v : 0;
	}

	public String getString(String key) {
		return mRemote != null ? (String) mRemote.getAll().get(key) : mPreferences.getString(key, getDefaultString(key));
	}

	/**
	 * Display name of the chosen preset (the "general2" entry).
	 */
	public String getGeneral2Entry() {
		String value = getString("general2");
		for (PreferenceParser.Item item : PreferenceParser.getItems(mContext, R.xml.thousand_agreement)) {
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
