/*
 * Maps regions of one flat int pack array to PackList views for the solitaire game. The array
 * holds 275 slots: seven columns of 21 rows at 0 to 146, four homes of 13 rows at 147 to 198, the
 * closed deck's 52 rows at 199 to 250 and the open deck's 24 rows at 251 to 274. Each region has
 * one shared static PackList that every getter re-initialises with the given array and column, so
 * a list returned earlier is repointed by the next call of the same kind; release drops all four
 * and later calls create new ones.
 */
package ru.belnotra.atlas.android.game.solitaire;

import ru.belnotra.cardsdk.aima.environment.PackList;

public final class PacksFactory {

	/**
	 * 13*4 + 21*7 + 52 + 24 = 52 + 147 + 52 + 24 = 275, the sum of the four regions defined below.
	 */
	public static final int PACKS_SIZE = 13 * 4 + 21 * 7 + 52 + 24;
	public static final int MAX_COLUMN = 7;
	public static final int MAX_HOME = 4;
	public static final int MAX_HOME_ROWS = 13;
	public static final int MAX_CLOSEDDECK_ROWS = 52;
	public static final int MAX_COLUMN_ROWS = 21;
	public static final int MAX_OPENDECK_ROWS = 24;

	private static PackList sHomeList;
	private static PackList sColumnList;
	private static PackList sClosedDeckList;
	private static PackList sOpenDeckList;

	public static void release() {
		sColumnList = null;
		sHomeList = null;
		sClosedDeckList = null;
		sOpenDeckList = null;
	}

	/*
	 * Return the packs list, regarding to the given parameters.
	 */
	public static PackList getPackList(int[] packs , int col , int name) {
		PackList packList;
		switch(name) {
		case 5:
			packList = PacksFactory.getHomeList(packs, col);
			break;
		case 6:
			packList = PacksFactory.getColumnList(packs, col);
			break;
		case 7:
			packList = PacksFactory.getClosedDeckList(packs);
			break;
		case 8:
			packList = PacksFactory.getOpenDeckList(packs);
			break;
		default:
			packList = null;
			break;
		}
		return packList;
	}

	public static PackList getColumnList(int[] packs , int col) {
		if(sColumnList == null) sColumnList = new ColumnsColumn();
		sColumnList.init(packs, col);
		return sColumnList;
	}

	public static PackList getColumnList(int[] packs) {
		return getColumnList(packs, 0);
	}

	public static PackList getHomeList(int[] packs , int col) {
		if(sHomeList == null) sHomeList = new HomeColumn();
		sHomeList.init(packs, col);
		return sHomeList;
	}

	public static PackList getHomeList(int[] packs) {
		return getHomeList(packs, 0);
	}

	public static PackList getClosedDeckList(int[] packs , int col) {
		if(sClosedDeckList == null) sClosedDeckList = new ClosedDeckColumn();
		sClosedDeckList.init(packs, col);
		return sClosedDeckList;
	}

	public static PackList getClosedDeckList(int[] packs) {
		return getClosedDeckList(packs, 0);
	}

	public static PackList getOpenDeckList(int[] packs , int col) {
		if(sOpenDeckList == null) sOpenDeckList = new OpenDeckColumn();
		sOpenDeckList.init(packs, col);
		return sOpenDeckList;
	}

	public static PackList getOpenDeckList(int[] packs) {
		return getOpenDeckList(packs, 0);
	}

	private static final class ColumnsColumn extends PackList {

		/**
		 * A negative mCol spans all seven columns, 147 slots from 0; otherwise one column, so mCol
		 * 2 covers slots 42 to 62.
		 */
		@Override
		public int size() { return mCol < 0 ? MAX_COLUMN_ROWS * MAX_COLUMN : MAX_COLUMN_ROWS; }

		@Override
		protected int getColumnStartIndex() { return mCol < 0 ? 0 : mCol * MAX_COLUMN_ROWS; }

		@Override
		public int getColumnName() { return 6; }

		@Override
		public int columnSize() { return MAX_COLUMN; }

	}

	private static final class HomeColumn extends PackList {

		public static final int HOME_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS;

		@Override
		public int size() { return mCol < 0 ? 4 * MAX_HOME_ROWS : MAX_HOME_ROWS; }

		/**
		 * Home column 1 starts at 147 + 13 = 160; a negative mCol covers all 52 home slots from
		 * 147.
		 */
		@Override
		protected int getColumnStartIndex() { return mCol < 0 ? HOME_START_INDEX : HOME_START_INDEX + mCol * MAX_HOME_ROWS; }

		@Override
		public int getColumnName() { return 5; }

		@Override
		public int columnSize() { return 4; }

	}

	private static final class ClosedDeckColumn extends PackList {

		/**
		 * 147 + 52 = 199; this deck does not use mCol and always spans 52 slots.
		 */
		public static final int DECK_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS + MAX_HOME * MAX_HOME_ROWS;

		@Override
		public int size() { return MAX_CLOSEDDECK_ROWS; }

		@Override
		protected int getColumnStartIndex() { return DECK_START_INDEX; }

		@Override
		public int getColumnName() { return 7; }

		@Override
		public int columnSize() { return 1; }

	}

	private static final class OpenDeckColumn extends PackList {

		/**
		 * 199 + 52 = 251, the first slot after the closed deck.
		 */
		public static final int DECK_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS + MAX_HOME * MAX_HOME_ROWS + MAX_CLOSEDDECK_ROWS;

		@Override
		public int size() { return MAX_OPENDECK_ROWS; }

		@Override
		protected int getColumnStartIndex() { return DECK_START_INDEX; }

		@Override
		public int getColumnName() { return 8; }

		@Override
		public int columnSize() { return 1; }

	}

}
