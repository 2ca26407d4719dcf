/*
 * Holds the state of one FreeCell round on top of GameFields: a 276-slot pack array, blank ids for
 * the 8 columns, 4 stores and 4 homes, the score, the move count and the auto-move offer flag.
 * prepare resets these for a new game, read and write keep them in one shared field order after
 * the superclass data, and createStatus and loadStatus save and restore only the score, for undo
 * and redo.
 */
package ru.belnotra.atlas.android.game.freecell;

import java.io.IOException;

import ru.belnotra.atlas.android.game.spider.Status;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace extends GameFields
{
	public static final byte serialVersionUID = 4;
	
	public static final int COLUMN_COUNT = 8;
	public static final int STORE_COUNT = 4;
	public static final int HOME_COUNT = 4;
	
	public static final int PACK_SIZE = 276;
	
	public int[] columnBlanks;
	public int[] storeBlanks;
	public int[] homeBlanks;
	
	public boolean autoMoveRequest;
	
	public int score;
	public int moveCount;

	@Override
	public byte getClassId()
	{
		return 111;
	}

	@Override
	public byte getClassVersion()
	{
		return serialVersionUID;
	}
	
	@Override
	public void prepare(boolean isNetworkConnected)
	{
		super.prepare(isNetworkConnected);
		
		// The blank arrays are allocated once and kept across later prepares; Dealing.fillBlanks
		// refills them.
		if (columnBlanks == null || storeBlanks == null || homeBlanks == null)
		{
			columnBlanks = new int[COLUMN_COUNT];
			storeBlanks = new int[STORE_COUNT];
			homeBlanks = new int[HOME_COUNT];
		}
		
		autoMoveRequest = false;
		score = 500;
		moveCount = 0;
	}
	
	@Override
	public void read(ArgsInputStream is) throws IOException
	{
		super.read(is);
		
		columnBlanks = is.readIntArray();
		storeBlanks = is.readIntArray();
		homeBlanks = is.readIntArray();
		autoMoveRequest = is.readBoolean();
		// The score is written and read as a short, so it must stay within short range to survive
		// a save.
		score = is.readShort();
		moveCount = is.readInt();
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException
	{
		super.write(os);

		os.writeIntArray(columnBlanks);
		os.writeIntArray(storeBlanks);
		os.writeIntArray(homeBlanks);
		os.writeBoolean(autoMoveRequest);
		os.writeShort(score);
		os.writeInt(moveCount);
	}
	
	public Status createStatus()
	{
		return new Status(score);
	}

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
		return new int[PACK_SIZE];
	}
}
