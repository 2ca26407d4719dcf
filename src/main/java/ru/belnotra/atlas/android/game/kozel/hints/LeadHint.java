/*
 * Suggests a card to lead. It passes the game state, the contract and the lead scan time from the
 * mechanics to SearchTools.searchLead, then returns the localized lead text followed by the card's
 * short name.
 */
package ru.belnotra.atlas.android.game.kozel.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.Search.SearchTools;

public class LeadHint extends GameHint {
	public static final byte serialVersionUID = 1;

	@Override
	public byte getClassId() {
		return 84;
	}

	@Override
	public byte getClassVersion() {
		// Version 1 overrides GameHint's 2 and matches this class's serialVersionUID.
		return 1;
	}

	@Override
	public CharSequence execute(Context context, KozelPlayMechanics kozelPlayMechanics) {
		int card = SearchTools.searchLead(kozelPlayMechanics.gs, kozelPlayMechanics.getContract(), kozelPlayMechanics.getTimeLeadScan());

		SpannableStringBuilder s = new SpannableStringBuilder();
		s.append(context.getString(R.string.t_game_hint_lead));
		s.append(" ");
		// On -1 the builder is cleared, so the caller gets an empty text rather than the prefix
		// alone.
		if (card != -1)
			s.append(ActivityControllerTools.getCardDisplayNameShort(context, card));
		else
			s.clear();

		return s;
	}
}
