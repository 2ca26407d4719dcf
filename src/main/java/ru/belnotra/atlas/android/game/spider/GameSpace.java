/*
 * Extends the shared game fields with spider state: one blank pack value per tableau column and
 * per home slot, one for the deck, a pending auto-move flag, the score and the move count. prepare
 * resets this state for a new game. read and write stream the same fields in the same order after
 * the superclass data, so the two must always change together. createStatus and loadStatus carry
 * only the score, through a Status object.
 */
package ru.belnotra.atlas.android.game.spider;

import java.io.IOException;

import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace
		extends GameFields
{
	public static final byte serialVersionUID = 4;
	
	@Override
	public void prepare(boolean prepareNetwork)
	{
		super.prepare(prepareNetwork);
		
		// The arrays are allocated only when one is missing, so calling prepare after read keeps
		// the blank arrays loaded from the stream. Sizes 10 and 8 match PacksFactory.MAX_COLUMN
		// and MAX_HOME.
		if (columnBlanks == null || homeBlanks == null)
		{
			columnBlanks = new int[10];
			homeBlanks = new int[8];
		}
		
		autoMoveRequest = false;
		deckBlank = -1;
		
		score = 500;
		moveCount = 0;
	}
	
	public int[] columnBlanks;
	public int[] homeBlanks;
	
	public int deckBlank;
	
	public boolean autoMoveRequest;
	
	public int score;
	public int moveCount;
	
	@Override
	public byte getClassId()
	{
		return 109;
	}
	
	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	@Override
	public void read(ArgsInputStream in)
			throws IOException
	{
		super.read(in);
		
		columnBlanks = in.readIntArray();
		homeBlanks = in.readIntArray();
		
		deckBlank = in.readInt();
		
		autoMoveRequest = in.readBoolean();
		
		// Score travels as a short, so a value outside -32768..32767 comes back altered after a
		// write and read.
		score = in.readShort();
		
		moveCount = in.readInt();
	}
	
	@Override
	public void write(ArgsOutputStream out)
			throws IOException
	{
		super.write(out);
		out.writeIntArray(columnBlanks);
		out.writeIntArray(homeBlanks);
		
		out.writeInt(deckBlank);
		
		out.writeBoolean(autoMoveRequest);
		
		out.writeShort(score);
		
		out.writeInt(moveCount);
	}
	
	/**
	 * Create status of the current game.
	 */
	public Status createStatus()
	{
		return new Status(score);
	}
	
	/**
	 * Load status of game.
	 */
	public void loadStatus(Status status)
	{
		if (status != null)
		{
			score = status.score;
		}
	}
	
	@Override
	protected int[] createPacks()
	{
		// Every column, home and deck slot lives in this one flat block of 858 ints, laid out as
		// PacksFactory describes.
		int[] result = new int[PacksFactory.PACKS_SIZE];
		
		return result;
	}
}
