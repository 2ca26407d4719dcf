/*
 * Builds the hint naming the card to lead, as found by Search.searchLead. It has no fields, so it
 * relies on the base class's empty write and read. A thrown error gives null, while a result of -1
 * gives empty text.
 */
package ru.belnotra.atlas.android.game.thousand.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.search.Search;

/** Подсказка с выводом */
public class LeadHint extends GameHint
{
	public static final byte serialVersionUID = 1;
	private static final String TAG = "T_LEAD_HINT";
	
	@Override
	public byte getClassId()
	{
		return 88;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	@Override
	public CharSequence execute(final Context context, final TPlayMechanics pm)
	{
		int lead;
		try
		{
			lead = Search.searchLead(pm);
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Error ", t);
			return null;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(context.getString(R.string.t_game_hint_lead));
		ssb.append(" ");
		if(-1 != lead)
		{
			ssb.append(ActivityControllerTools.getCardDisplayNameShort(context, lead));
		}
		else
		{
			// Clearing removes the prefix already appended, so "no lead" shows as empty text
			// rather than null.
			ssb.clear();
		}
		return ssb;
	}
}
