/*
 * Supplies Durak's name, icon, help resource and two tuning values for the shared GameCustom
 * contract, and passes the given Customization up to the superclass. The text and numbers are read
 * from the context's Resources on each call.
 */
package ru.belnotra.thousandplus.client.customization;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class DurakCustom extends GameCustom {
	private Resources res;

	public DurakCustom(Context context, Customization customization) {
		super(customization);
		res = context.getResources();
	}

	@Override
	public int getHelp() {
		return R.raw.help_durak;
	}

	@Override
	public String getGameName() {
		return res.getString(R.string.durak_game_name);
	}

	@Override
	public int getGameIcon() {
		return R.drawable.ic_durak;
	}

	public int getShowToastPeriod() {
		return res.getInteger(R.integer.durak_show_toast_period);
	}

	public int getMaxPlayers() {
		String value = res.getString(R.string.durak_max_player_size);
		// The maximum is kept as a string resource and parsed, so a resource that is not a number
		// throws NumberFormatException.
		return Integer.parseInt(value);
	}
}
