/*
 * Holds only the game score and streams it as a short under class id 102, version 1. A score
 * outside the short range therefore comes back altered after a round trip. The no-argument
 * constructor leaves score 0 for read to fill.
 */
package ru.belnotra.atlas.android.game.spider;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class Status
		implements Streaming
{
	public static final byte serialVersionUID = 1;
	
	public Status()
	{
		
	}
	
	public Status(int score)
	{
		this.score = score;
	}
	
	public int score;
	
	@Override
	public byte getClassId()
	{
		return 102;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	@Override
	public void write(ArgsOutputStream out)
			throws IOException
	{
		out.writeShort(score);
	}
	
	@Override
	public void read(ArgsInputStream in)
			throws IOException
	{
		score = in.readShort();
	}
}
