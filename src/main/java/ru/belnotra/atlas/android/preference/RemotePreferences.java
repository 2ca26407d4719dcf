package ru.belnotra.atlas.android.preference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.AtlasClassIds;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

/**
 * Snapshot of a preferences file (the contract settings) that the online server sends to its
 * clients, so that every player plays by the server's rules. Only Boolean, Integer and String
 * values travel.
 */
public class RemotePreferences implements Streaming {
	public static final byte serialVersionUID = 1;

	public Map<String, Boolean> bools = new HashMap<>();
	public Map<String, Integer> ints = new HashMap<>();
	public Map<String, String> strings = new HashMap<>();

	public RemotePreferences() {
	}

	/** all: e.g. SharedPreferences.getAll(); values of other types are left out. */
	public RemotePreferences(Map<String, ?> all) {
		for (Map.Entry<String, ?> e : all.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Boolean)
				bools.put(e.getKey(), (Boolean) v);
			else if (v instanceof Integer)
				ints.put(e.getKey(), (Integer) v);
			else if (v instanceof String)
				strings.put(e.getKey(), (String) v);
		}
	}

	@Override
	public byte getClassId() {
		return AtlasClassIds.REMOTE_PREFERENCES;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		os.writeStringBoolMap(bools);
		os.writeStringIntMap(ints);
		os.writeStringMap(strings);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		bools = is.readStringBoolMap();
		ints = is.readStringIntMap();
		strings = is.readStringMap();
	}
}
