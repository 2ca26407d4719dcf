/*
 * Gives the Thousand agreement its own preferences file and its preference XML, which supplies the
 * defaults.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidConfiguration;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.ContractPreferences;

/**
 * The agreement (house rules) of Thousand, edited by TContractFragment.
 */
public class TContractConfiguration extends ContractPreferences {

	public TContractConfiguration(Context context) {
		// The superclass constructor stores each XML default whose key is not stored yet.
		super(context, AndroidConfiguration.PREFERENCES_SUFFIX_THOUSAND_AGREEMENT, R.xml.thousand_agreement);
	}
}
