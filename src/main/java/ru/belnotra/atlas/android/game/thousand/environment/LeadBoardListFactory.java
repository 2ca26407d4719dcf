/*
 * Maps a flat 54-byte board into per-player column views for the lead search: visible hand cards,
 * hidden cards and trick cards each occupy a fixed range of the array. Each getter reuses one
 * static BoardList per kind and rebinds it to the given board and column. A returned list
 * therefore stays valid only until the next call of the same kind, and all callers share it.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class LeadBoardListFactory {
	public static final int MAX_CARDS = 8;
	public static final int MAX_VISIBLE_CARDS_PLAYER_1_2 = 3;
	public static final int MAX_INVISIBLE_CARDS_PLAYER_1_2 = 16;
	
	public static final int BOARD_SIZE = 54;
		
	private static class TrickColumn extends BoardList {
		/**
		 * Each trick column has 8 slots from 30 on: column 0 covers 30–37, column 1 38–45 and
		 * column 2 46–53, the last board byte.
		 */
		public static final int COLUMN_START_INDEX = 30;

		@Override
		public int size() {
			return MAX_CARDS;
		}

		@Override
		protected int getColumnStartIndex() {
			return COLUMN_START_INDEX + mCol * MAX_CARDS;
		}
	}

	private static class VisibleColumn extends BoardList {
		@Override
		public int size() {
			// Column 0 holds 8 cards at 0–7; columns 1 and 2 hold 3 each, at 8–10 and 11–13.
			return mCol == 0 ? MAX_CARDS : MAX_VISIBLE_CARDS_PLAYER_1_2;
		}

		@Override
		protected int getColumnStartIndex() {
			return mCol == 0 ? 0 : MAX_CARDS + (mCol - 1) * MAX_VISIBLE_CARDS_PLAYER_1_2;
		}
	}

	private static class InvisibleColumn extends BoardList {
		@Override
		public int getColumn() {
			// Reports column 3 whatever column it was initialised with, the same code getCardsList
			// maps to this list.
			return 3;
		}
		
		@Override
		public int size() {
			// Column 0 is empty; every other column maps to the same 16 slots, 14–29, between the
			// visible cards and the tricks.
			return mCol == 0 ? 0 : MAX_INVISIBLE_CARDS_PLAYER_1_2;
		}

		@Override
		protected int getColumnStartIndex() {
			// invisible cards follow the visible cards of all three players
			return mCol == 0 ? 0 : MAX_CARDS + 2 * MAX_VISIBLE_CARDS_PLAYER_1_2;
		}
	}
	
	private static BoardList sTrickList;
	
	public static BoardList getTrickList(byte[] board, int col) {
		if (sTrickList == null) {			
			sTrickList = new TrickColumn();
		}
		
		sTrickList.init(board, col);
		
		return sTrickList;
	}
	
	public static BoardList getTrickList(byte[] board) {
		return getTrickList(board, 0);
	}

	private static BoardList sVisibleList;
	
	public static BoardList getVisibleList(byte[] board, int col) {
		if (sVisibleList == null) {			
			sVisibleList = new VisibleColumn();
		}
		
		sVisibleList.init(board, col);
		
		return sVisibleList;
	}
	
	public static BoardList getVisibleList(byte[] board) {
		return getVisibleList(board, 0);
	}

	private static BoardList sInvisibleList;
	
	public static BoardList getInvisibleList(byte[] board, int col) {
		if (sInvisibleList == null) {			
			sInvisibleList = new InvisibleColumn();
		}
		
		sInvisibleList.init(board, col);
		
		return sInvisibleList;
	}
	
	public static BoardList getInvisibleList(byte[] board) {
		return getInvisibleList(board, 0);
	}
	
	public static BoardList getCardsList(byte[] board, int col) {
		// Column 3 selects the hidden cards through column 1; any other value selects that
		// player's visible cards.
		return col == 3 ? getInvisibleList(board, 1) : getVisibleList(board, col);
	}
}
