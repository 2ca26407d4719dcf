/*
 * Builds the hint naming two cards to discard, taken from Search.downCards for the stored pack
 * array and player. If the search throws, the error is logged and null is returned. Any result
 * other than exactly two entries shows the assign text instead. write and read stream both fields
 * after the base data.
 */
package ru.belnotra.atlas.android.game.thousand.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

/** Подсказка с разводами с раздачи (первые две карты) */
public class DownCard1 extends GameHint
{
	public static final byte serialVersionUID = 1;
	private static final String TAG = "T_DOWN_CARD1";
	
	private boolean DEBUG = App.i().DEBUG;
		
	/**
	 * Pack array passed unchanged to Search.downCards and written whole by write.
	 */
	private int[] mPacks;
	private int mPlayer;
	
	/** Внутренний аналог конструктора по умолчанию */
	public DownCard1()
	{
	}
	
	/**
	 * @param packs колода
	 * @param player индекс игрока
	 */
	public DownCard1(int[] packs, int player)
	{
		mPacks = packs;
		mPlayer = player;
	}
	
	@Override
	public byte getClassId()
	{
		return 90;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	@Override
	public CharSequence execute(final Context context, final TPlayMechanics pm)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int ai;
		List<Integer> ret;
		try
		{
			ret = Search.downCards(pm, mPacks, mPlayer);
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Error ", t);
			return null;
		}
		// A null result or a count other than two means no discard advice, so the assign message
		// is used.
		if((null == ret) || (ret.size() != 2))
		{
			ssb.append(context.getString(R.string.t_game_hint_assign));
		}
		else
		{
			ssb.append(context.getString(R.string.t_game_hint_down_cards));
			ssb.append(" ");
			ai = 0;
			for(int r : ret)
			{
				// Each returned entry is mapped through Pack.getCard before its short display name
				// is looked up.
				r = Pack.getCard(r);
				ssb.append(ActivityControllerTools.getCardDisplayNameShort(context, r));
				// ai marks that the first card is done, so two cards read as "first, second" with
				// a single separator.
				if(0 == ai)
				{
					ssb.append(", ");
					ai++;
				}
			}
		}
		return ssb;
	}
	
	@Override
	public void write(final ArgsOutputStream out) throws java.io.IOException
	{
		super.write(out);
		out.writeIntArray(mPacks);
		// Player index goes out as one byte, so it must fit in a byte to read back unchanged.
		out.writeByte(mPlayer);
	}
	
	@Override
	public void read(final ArgsInputStream in) throws java.io.IOException
	{
		super.read(in);
		mPacks = in.readIntArray();
		mPlayer = in.readByte();
	}

}
