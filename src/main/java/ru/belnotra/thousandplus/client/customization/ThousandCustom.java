/*
 * Supplies Thousand's name, icon and help resource for the GameCustom contract, and passes the
 * Customization to the superclass. It also exposes a rate default and a pass period read from
 * integer resources.
 */
package ru.belnotra.thousandplus.client.customization;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class ThousandCustom extends GameCustom {
	private Resources res;

	public ThousandCustom(Context context, Customization customization) {
		super(customization);
		res = context.getResources();
	}

	/**
	 * Reads the same integer resources that NineCustom uses for its rate default and pass period.
	 */
	public int getRateDefault() {
		return res.getInteger(R.integer.nine_rate);
	}

	public int getShowPassPeriod() {
		return res.getInteger(R.integer.nine_show_pass_period);
	}

	@Override
	public String getGameName() {
		return res.getString(R.string.thousand_game_name);
	}

	@Override
	public int getGameIcon() {
		return R.drawable.icon_09_1000plus_01;
	}

	@Override
	public int getHelp() {
		return R.raw.help_thousand;
	}
}
