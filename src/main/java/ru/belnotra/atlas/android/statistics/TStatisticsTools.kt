/*
 * Zeroes each TColumns key in the uid document, adds one to sum_game, and for player 0 also
 * records start time, app version and device name, all through one editor applied at the end.
 */
package ru.belnotra.atlas.android.statistics

import android.os.Build

import ru.belnotra.atlas.android.firebase.firestore.IStore

class TStatisticsTools
{
	fun onPrepare(store: IStore, player: Int)
	{
		val document = IStore.jsonCollectionIsUid

		val editor: IStore.IEditor = store.edit()
		for (key in TColumns.COLUMNS)
			editor.putLong(key, 0, document)

		editor.addLong("sum_game", 1, document)

		if (player == 0)
		{
			editor.putLong("long_time_common_start_game", System.currentTimeMillis(), document)
			editor.putLong("common_app_version", 15145329L, document)
			editor.putString("string_common_device_name", Build.MANUFACTURER + " " + Build.MODEL, document)
		}
		editor.apply()
	}
}
