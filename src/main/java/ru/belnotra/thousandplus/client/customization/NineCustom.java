/*
 * Supplies Nine's name, icon and help resource for the GameCustom contract, and hands the
 * Customization to the superclass. It also exposes two integer tuning values taken from resources.
 */
package ru.belnotra.thousandplus.client.customization;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class NineCustom extends GameCustom {
	private Resources res;

	public NineCustom(Context context, Customization customization) {
		super(customization);
		res = context.getResources();
	}

	@Override
	public String getGameName() {
		return res.getString(R.string.nine_game_name);
	}

	@Override
	public int getGameIcon() {
		return R.drawable.icon_17_9nine_01;
	}

	@Override
	public int getHelp() {
		return R.raw.help_nine;
	}

	/**
	 * Both values are plain integer resources, read on every call with no preference override.
	 */
	public int getRateDefault() {
		return res.getInteger(R.integer.nine_rate);
	}

	public int getShowPassPeriod() {
		return res.getInteger(R.integer.nine_show_pass_period);
	}
}
