/*
 * Base type for streamable hints. Each subclass builds its text in execute from the current play
 * mechanics. The write and read here add nothing, so subclasses call super first and then stream
 * their own fields in a fixed order.
 */
package ru.belnotra.atlas.android.game.thousand.hints;

import android.content.Context;

import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

/** Абстрактная подсказка */
public abstract class GameHint implements ru.belnotra.cardsdk.util.Streaming
{
	public static final byte serialVersionUID = 2;
	
	@Override
	public byte getClassId()
	{
		return 115;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	public abstract CharSequence execute(final Context context, final TPlayMechanics pm);
	
	@Override
	public void write(final ArgsOutputStream out) throws java.io.IOException
	{
	}
	
	@Override
	public void read(final ArgsInputStream in) throws java.io.IOException
	{
	}
}
