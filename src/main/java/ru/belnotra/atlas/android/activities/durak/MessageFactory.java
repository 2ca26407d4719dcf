/*
 * Produces game-log text from a phase code. getMessage returns a text only for code 68 and null
 * for every other code. That text opens with an online or offline line, then adds one line per
 * option in the durak options XML, written as "label (value)" with the value read from shared
 * preferences.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.cardsdk.util.Utilites;

public class MessageFactory implements IMessageFactory {

	private Context mContext;

	private SharedPreferences mPreferences;

	public MessageFactory(Context context, SharedPreferences sharedPreferences) {
		mContext = context;
		mPreferences = sharedPreferences;
	}

	@Override
	public String getMessage(Bundle data, boolean ownerPlayer) {
		String message = null;

		// A bundle without "faze" yields 0 from getInt, so the result is null.
		switch (data.getInt("faze")) {
		case 68: // prepare phase
			message = getPrepareMessage(ownerPlayer);
			break;
		}

		return message;
	}

	@Override
	public String contractToStringShort() {
		return null;
	}

	String getPrepareMessage(boolean ownerPlayer) {

		StringBuilder message = new StringBuilder();

		// A true ownerPlayer selects the online opening line.
		if (ownerPlayer)
			message.append(mContext.getString(R.string.game_log_beginning_online_game));
		else
			message.append(mContext.getString(R.string.game_log_beginning_offline_game));

		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		// The names and values lists are filled in parallel, so index i of one matches index i of
		// the other.
		getChangedAgreement(names, values);

		for (int i = 0; i < names.size(); i++) {
			message.append("\n");
			// A null value is appended as the text "null" by StringBuilder.
			message.append(names.get(i)).append(" (").append(values.get(i)).append(")");
		}

		return message.toString();
	}

	void getChangedAgreement(List<String> names, List<String> values) {
		// Both lists are cleared first, so afterwards they hold exactly one entry per parsed item.
		names.clear();
		values.clear();

		List<PreferenceParser.Item> items = PreferenceParser.getItems(mContext, R.xml.durak_preference_game_options);

		for (int i = 0; i < items.size(); i++) {
			PreferenceParser.Item item = items.get(i);
			// The summary is used when it is present and non-empty; otherwise the title is used.
			names.add(Utilites.isEmptyOrNull(item.summary) ? item.title : item.summary);
			values.add(getValue(item.key, item.name, item.entries, item.entryValues));
		}
	}

	/**
	 * Returns null for any tag other than checkbox or list, and also when the stored list value
	 * matches none of entryValues.
	 */
	String getValue(String key, String name, String entries[], String[] entryValues) {
		String value = null;

		if (PreferenceParser.CHECK_BOX_TAG.equals(name)) {
			value = ActivityControllerTools.getOnOffString(mContext, mPreferences.getBoolean(key, false));
		} else if (PreferenceParser.LIST_TAG.equals(name)) {
			try {
				// An unset key defaults to "0". The match at index i picks entries[i]; any
				// Throwable, such as a stored value that is not a string, leaves the value null.
				String num = mPreferences.getString(key, "0");
				for (int i = 0; i < entryValues.length; i++) {
					if (num.equals(entryValues[i])) {
						value = entries[i];
						break;
					}
				}
			} catch (Throwable ignored) {
			}
		}

		return value;
	}

	String getDealingMessage() {
		return null;
	}

}
