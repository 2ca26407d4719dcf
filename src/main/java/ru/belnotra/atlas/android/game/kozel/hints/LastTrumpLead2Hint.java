package ru.belnotra.atlas.android.game.kozel.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.Search.SearchTools;

/**
 * Keeps GameHint's class version; the long serialVersionUID here is not what
 * getClassVersion returns.
 */
public class LastTrumpLead2Hint extends GameHint {
	public static final long serialVersionUID = 1L;

	/** Its own id, so a saved game restores this hint and not the abstract GameHint (83). */
	@Override
	public byte getClassId() {
		return 82;
	}

	@Override
	public CharSequence execute(Context context, KozelPlayMechanics kozelPlayMechanics) {
		int card = SearchTools.searchLastTrumpLead2(kozelPlayMechanics.gs, kozelPlayMechanics.getContract());

		SpannableStringBuilder s = new SpannableStringBuilder();
		s.append(context.getString(R.string.t_game_hint_lead));
		s.append(" ");
		// -1 means no card was found. The label is then cleared, so an empty text is returned
		// rather than a bare prefix.
		if (card != -1)
			s.append(ActivityControllerTools.getCardDisplayNameShort(context, card));
		else
			s.clear();

		return s;
	}
}
