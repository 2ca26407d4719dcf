/*
 * Builds the hint giving a widow bid value for one player. Under the gold or hidden-game flags it
 * shows the current tender value as is. Otherwise it asks Search.stake, starting from that value.
 * Any throw is logged and yields null, and only the player index is serialized.
 */
package ru.belnotra.atlas.android.game.thousand.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

/** Подсказка с разводами с прикупа */
public class DownCard2 extends GameHint
{
	public static final byte serialVersionUID = 1;
	private static final String TAG = "T_DOWN_CARD2";
	
	private int mPlayer;
	
	@Override
	public byte getClassId()
	{
		return 91;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	/** Внутренний аналог конструктора по умолчанию */
	public DownCard2()
	{
	}
	
	/**
	 * @param player игрок, которому предназначен тестируемый прикуп
	 */
	public DownCard2(int player)
	{
		mPlayer = player;
	}
	
	@Override
	public CharSequence execute(final Context context, final TPlayMechanics pm)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int t;
		
		try
		{
			GameSpace gs = pm.gs;
			// Either flag skips the search, so the hint then simply repeats gs.valueTender.
			final boolean whistAce = (gs.flags.get(GameSpace.GF_GOLD) || gs.flags.get(GameSpace.GF_HIDDEN_GAME));
			if(whistAce)
			{
				t = gs.valueTender;
			}
			else
			{
				t = Search.stake(pm, mPlayer, gs.valueTender, 0);
			}
		}
		catch(Throwable th)
		{
			Log.e(TAG, "Error ", th);
			return null;
		}
		// Both branches format the same string resource with the chosen value t.
		ssb.append(context.getString(R.string.t_game_hint_tender_widow_1, t));
		return ssb;
	}
	
	@Override
	public void write(final ArgsOutputStream out) throws java.io.IOException
	{
		super.write(out);
		// Written as one byte after the base data, and read must keep this order.
		out.writeByte(mPlayer);
	}
	
	@Override
	public void read(final ArgsInputStream in) throws java.io.IOException
	{
		super.read(in);
		mPlayer = in.readByte();
	}
	
}
