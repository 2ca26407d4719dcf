/*
 * Binds ContractPreferences to the Kozel contract suffix and R.xml.kozel_contract. ContractManager
 * reads its values by key on every call, so edits apply without reloading.
 */
package ru.belnotra.atlas.android.game.kozel;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidConfiguration;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.ContractPreferences;

/**
 * The Kozel contract (house rules), edited by KozelContractFragment.
 */
public class KozelContractConfiguration extends ContractPreferences {

	public KozelContractConfiguration(Context context) {
		super(context, AndroidConfiguration.PREFERENCES_SUFFIX_KOZEL_CONTRACT, R.xml.kozel_contract);
	}
}
