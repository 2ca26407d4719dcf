/*
 * Maps a 67-byte board onto column views. Slots 0..7 are column 0's visible cards, slots 8, 9 and
 * 10 hold one visible card each for columns 1 to 3, slots 11..34 form a single 24-slot invisible
 * pool, and slots 35..66 are four 8-slot trick columns. Each getter creates its subclass once per
 * thread and re-points it with init.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class LeadBoardListFactory {

	public static final int BOARD_SIZE = 67;
	public static final int MAX_CARDS = 8;
	public static final int MAX_VISIBLE_CARDS_PLAYER_1_2 = 1;
	public static final int MAX_INVISIBLE_CARDS_PLAYER_1_2 = MAX_CARDS * 3;

	/**
	 * Each getter reuses one instance per thread (the game thread and the hint task search at
	 * once) and re-points it, so a list returned earlier follows the latest board and column.
	 */
	private static final ThreadLocal<BoardList> sTrickList = new ThreadLocal<BoardList>();
	private static final ThreadLocal<BoardList> sVisibleList = new ThreadLocal<BoardList>();
	private static final ThreadLocal<BoardList> sInvisibleList = new ThreadLocal<BoardList>();

	private static class TrickColumn extends BoardList {
		public static final int COLUMN_START_INDEX = 35;

		@Override
		public int size() {
			return MAX_CARDS;
		}

		@Override
		protected int getColumnStartIndex() {
			// Column 2 starts at 35 + 8*2 = 51, and column 3 ends at 59 + 7 = 66, the last slot of
			// BOARD_SIZE.
			return COLUMN_START_INDEX + MAX_CARDS * mCol;
		}
	}

	private static class VisibleColumn extends BoardList {
		@Override
		public int size() {
			return mCol == 0 ? MAX_CARDS : MAX_VISIBLE_CARDS_PLAYER_1_2;
		}

		@Override
		protected int getColumnStartIndex() {
			// Column 0 covers slots 0..7, and column k from 1 upward covers the single slot 8 + (k
			// - 1); column 3, for example, is slot 10.
			return mCol == 0 ? 0 : (MAX_CARDS + (mCol - 1)
					* MAX_VISIBLE_CARDS_PLAYER_1_2);
		}
	}

	private static class InvisibleColumn extends BoardList {
		public static final int COLUMN_START_INDEX = 11;

		@Override
		public int size() {
			// Column 0 is empty. Any other column views the same 24 slots starting at 11, and
			// getColumn reports 4 whatever column was passed.
			return mCol == 0 ? 0 : MAX_INVISIBLE_CARDS_PLAYER_1_2;
		}

		@Override
		protected int getColumnStartIndex() {
			return mCol == 0 ? 0 : COLUMN_START_INDEX;
		}

		@Override
		public int getColumn() {
			return 4;
		}
	}

	public static BoardList getTrickList(byte[] board, int column) {
		if (sTrickList.get() == null)
			sTrickList.set(new TrickColumn());
		sTrickList.get().init(board, column);
		return sTrickList.get();
	}

	public static BoardList getTrickList(byte[] board) {
		return getTrickList(board, 0);
	}

	public static BoardList getVisibleList(byte[] board, int column) {
		if (sVisibleList.get() == null)
			sVisibleList.set(new VisibleColumn());
		sVisibleList.get().init(board, column);
		return sVisibleList.get();
	}

	public static BoardList getVisibleList(byte[] board) {
		return getVisibleList(board, 0);
	}

	public static BoardList getInvisibleList(byte[] board, int column) {
		if (sInvisibleList.get() == null)
			sInvisibleList.set(new InvisibleColumn());
		sInvisibleList.get().init(board, column);
		return sInvisibleList.get();
	}

	public static BoardList getInvisibleList(byte[] board) {
		return getInvisibleList(board, 0);
	}

	public static BoardList getCardsList(byte[] board, int column) {
		// Column 4 is served by the invisible pool through column 1. Every other column, including
		// 0, goes to the visible view, which shares its instance with getVisibleList.
		return column == 4 ? getInvisibleList(board, 1) : getVisibleList(board,
				column);
	}

}
