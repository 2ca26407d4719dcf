/*
 * Supplies Klondike solitaire's display name, help resource and icon for the GameCustom contract,
 * and passes the given Customization to the superclass. The name is looked up in resources on each
 * call, while the help and icon are returned as raw resource ids.
 */
package ru.belnotra.thousandplus.client.customization;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class SolitaireCustom extends GameCustom {
	private Resources res;

	public SolitaireCustom(Context context, Customization customization) {
		super(customization);
		res = context.getResources();
	}

	@Override
	public String getGameName() {
		return res.getString(R.string.solit_game_name);
	}

	@Override
	public int getHelp() {
		return R.raw.help_solitaire;
	}

	@Override
	public int getGameIcon() {
		return R.drawable.icon_13_klondyke_kosinka;
	}
}
