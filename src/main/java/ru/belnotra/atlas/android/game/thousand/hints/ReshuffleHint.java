/*
 * Builds a yes-or-no hint on whether to reshuffle, using Search.reshuffle with the stored player
 * and key. If the search fails, the error is logged and null is returned. Otherwise one of two
 * fixed strings is shown. The player and key are streamed after the base data.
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

public class ReshuffleHint extends GameHint
{
	public static final byte serialVersionUID = 1;
	private static final String TAG = "T_RESHUFFLE_HINT";
	
	/**
	 * Player index, written as one byte, so it must fit in a byte.
	 */
	private int mPlayer;
	/**
	 * Passed as is to Search.reshuffle and written as a UTF string after the player byte.
	 */
	private String mKey;
	
	/** Внутренний аналог конструктора по умолчанию */
	public ReshuffleHint()
	{
	}
	
	@Override
	public byte getClassId()
	{
		return 95;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	/**
	 * @param player индекс игрока
	 * @param key ключ
	 */
	public ReshuffleHint(final int player, final String key)
	{
		mPlayer = player;
		mKey = key;
	}
	
	@Override
	public CharSequence execute(final Context context, final TPlayMechanics pm)
	{
		boolean ok;
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		try
		{
			ok = Search.reshuffle(pm, mPlayer, mKey);
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Error ", t);
			return null;
		}
		ssb.append(ok ?
				context.getString(R.string.game_hint_reshuffle_yes) :
				context.getString(R.string.game_hint_reshuffle_no));
		return ssb;
	}
	
	@Override
	public void write(final ArgsOutputStream out) throws java.io.IOException
	{
		super.write(out);
		out.writeByte(mPlayer);
		out.writeUTF(mKey);
	}
	
	@Override
	public void read(final ArgsInputStream in) throws java.io.IOException
	{
		super.read(in);
		mPlayer = in.readByte();
		// Reads mirror write: the player byte first, then the key.
		mKey = in.readUTF();
	}
}
