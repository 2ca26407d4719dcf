/*
 * Provides reusable column views over an int array of packs. The player view has three columns of
 * 10 slots, and the moves view has three columns of 8 slots placed after them, for 30 + 24 = 54
 * slots, matching PACKS_SIZE. Each getter keeps one static instance per view, creates it on first
 * use and re-initialises it with the given array and column on every call. A reference returned
 * earlier is therefore the same object and follows the latest call. The store and restore methods
 * act on those instances, and release drops them so the next getter builds fresh ones.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.ArrayList;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;

public class PacksFactory {
	public static final int MAX_PLAYER = 3;
	public static final int MAX_MOVE = 3;
	public static final int PACKS_SIZE = 54;
	
	public static final int MAX_PLAYER_ROWS = 10;
	public static final int MAX_MOVES_ROWS = 8;
	
	/** Board columns  */
	
	private static PackList sPlayerList;
	private static PackList sMovesList;
	
	private static class PlayerColumn extends PackList {
		@Override
		public int getColumnName() {
			return 0;
		}

		@Override
		public int columnSize() {
			return MAX_PLAYER;
		}
		
		@Override
		public int size() {
			return MAX_PLAYER_ROWS;
		}

		@Override
		protected int getColumnStartIndex() {
			// Player columns lie back to back from offset 0, so column 2 starts at 2 * 10 = 20.
			return mCol * MAX_PLAYER_ROWS;
		}
		
		
		
		@Override
		public String toString() {	
			return boardToString();
		}
		
		public String boardToString()
		{
			StringBuilder result = new StringBuilder("Board");
	
			ArrayList<PackList> boardLists = new ArrayList<>();
			boardLists.add(this);
	
			result.append("\n");
			int player = mCol;
			result.append("\nPlayer ").append(player).append(": ");
	
			setColumn(player);

			result.append("[");

			for (int i = 0; i < size(); i++) {
				int pack = get(i);
				// Each stored value is turned into a card by Pack.getCard before its name is
				// appended.
				result.append(UCard.getCardName(Pack.getCard(pack)));

				if (i + 1 != size()) {
					result.append(",");
				}
			}

			result.append("]");

			return result.toString();
		}
	}

	
	private static class MovesColumn extends PackList {
		public static final int COLUMN_START_INDEX = MAX_PLAYER * MAX_PLAYER_ROWS;
		
		@Override
		public int getColumnName() {
			return 1;
		}

		@Override
		public int columnSize() {
			return MAX_MOVE;
		}

		@Override
		public int size() {
			// A negative column selects the whole moves area, 3 * 8 = 24 slots, instead of a
			// single column of 8.
			return mCol < 0 ? MAX_MOVE * MAX_MOVES_ROWS : MAX_MOVES_ROWS;
		}

		@Override
		protected int getColumnStartIndex() {
			// Moves follow the 30 player slots: column 1 starts at 1 * 8 + 30 = 38, and a negative
			// column starts at 30.
			return mCol < 0 ? COLUMN_START_INDEX : mCol * MAX_MOVES_ROWS + COLUMN_START_INDEX;
		}
		
	}

	public static void release() {
		sMovesList = null;
		sPlayerList = null;
	}
	
	public static PackList getPackList(int[] packs, int col, int colName) {
		PackList result = null;
		// Column name 0 gives the player view and 1 the moves view; any other value returns null.
		switch (colName) {
			case 0:
				result = getPlayerList(packs, col);
				break;
			case 1:
				result = getMovesList(packs, col);
				break;
		}
		
		return result;
	}
	
	public static PackList getMovesList(int[] packs) {
		return getMovesList(packs, 0);
	}
	
	public static PackList getMovesList(int[] packs, int col) {
		if (sMovesList == null)
			sMovesList = new MovesColumn();
		sMovesList.init(packs, col);
		
		return sMovesList;
	}
	
	public static void storePlayerList() {
		// Does nothing until getPlayerList has created the shared instance; the other store and
		// restore methods behave the same way for their view.
		if (sPlayerList != null) sPlayerList.store();
	}
	
	public static void restorePlayerList() {
		if (sPlayerList != null) sPlayerList.restore();
	}
	
	public static void storeMovesList() {
		if (sMovesList != null) sMovesList.store();
	}
	
	public static void restoreMovesList() {
		if (sMovesList != null) sMovesList.restore();
	}
	
	public static PackList getPlayerList(int[] packs) {
		return getPlayerList(packs, 0);
	}
	
	public static PackList getPlayerList(int[] packs, int col) {
		if (sPlayerList == null)
			sPlayerList = new PlayerColumn();
		sPlayerList.init(packs, col);
		
		return sPlayerList;
	}
}
