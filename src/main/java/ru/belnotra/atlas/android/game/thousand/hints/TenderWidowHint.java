/*
 * Builds the hint on the widow bid for one player. Search.widow takes the player and a wanted
 * tender value and returns a number t. A zero t shows a fixed message, and any other value is
 * placed in the tender text. Search errors are logged and give null.
 */
package ru.belnotra.atlas.android.game.thousand.hints;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

/** Подсказка с тендером на прикупе */
public class TenderWidowHint extends GameHint
{
	public static final byte serialVersionUID = 1;
	private static final String TAG = "T_TENDER_WIDOW_HINT";
	
	/**
	 * Target tender value, streamed as a short, so it must fit in 16 signed bits.
	 */
	private int mValueTender;
	private int mPlayer;
	
	@Override
	public byte getClassId()
	{
		return 89;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	/** Внутренний аналог конструктора по умолчанию */
	public TenderWidowHint()
	{
	}
	
	/**
	 * @param player игрок, которому предназначен тестируемый прикуп
	 * @param valueTender желаемая ценность заказа
	 */
	public TenderWidowHint(final int player, final int valueTender)
	{
		mPlayer = player;
		mValueTender = valueTender;
	}
	
	@Override
	public CharSequence execute(final Context context, final TPlayMechanics pm)
	{
		int t;
		try
		{
			t = Search.widow(pm, mPlayer, mValueTender);
		}
		catch(Throwable th)
		{
			Log.e(TAG, "Error ", th);
			return null;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Zero is the only value with its own message; for example, t = 120 shows the tender text
		// filled with 120.
		if(0 == t)
		{
			ssb.append(context.getString(R.string.t_game_hint_tender_widow_0));
		}
		else
		{
			ssb.append(context.getString(R.string.t_game_hint_tender_widow_1, t));
		}
		return ssb;
	}
	
	@Override
	public void write(final ArgsOutputStream out) throws java.io.IOException
	{
		super.write(out);
		out.writeByte(mPlayer);
		out.writeShort(mValueTender);
	}
	
	@Override
	public void read(final ArgsInputStream in) throws java.io.IOException
	{
		super.read(in);
		mPlayer = in.readByte();
		// Fields are read back in the order write sent them: the player byte, then the short.
		mValueTender = in.readShort();
	}
}
