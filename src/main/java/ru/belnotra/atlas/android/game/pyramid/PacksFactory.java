package ru.belnotra.atlas.android.game.pyramid;

import ru.belnotra.cardsdk.aima.environment.PackList;

/**
 * Views over one flat packs array of 28 + 52 + 52 + 24 = 156: the pyramid at 0..27 (one
 * column of one row per place, row by row from the top), home at 28..79, closed deck at 80..131,
 * open deck at 132..155.
 */
public final class PacksFactory {

	public static final int MAX_COLUMN = 28;

	/**
	 * One cached view per area: every getter re-inits the same object, so a list obtained earlier
	 * is repointed by the next call of the same kind.
	 */
	private static PackList sColumnList;
	private static PackList sHomeList;
	private static PackList sClosedDeckList;
	private static PackList sOpenDeckList;

	/**
	 * Drops the cached views; the next getter call creates fresh ones.
	 */
	public static void release() {
		sColumnList = null;
		sHomeList = null;
		sClosedDeckList = null;
		sOpenDeckList = null;
	}

	/**
	 * Names 5 to 8 select home, pyramid, closed deck and open deck; any other name gives null.
	 */
	public static PackList getPackList(int[] packs, int col, int name) {
		switch (name) {
		case 5: return getHomeList(packs);
		case 6: return getColumnList(packs, col);
		case 7: return getClosedDeckList(packs);
		case 8: return getOpenDeckList(packs);
		}
		return null;
	}

	public static PackList getColumnList(int[] packs, int col) {
		if (sColumnList == null) sColumnList = new Area(0, 1, MAX_COLUMN, 6);
		sColumnList.init(packs, col);
		return sColumnList;
	}

	public static PackList getColumnList(int[] packs) {
		return getColumnList(packs, 0);
	}

	public static PackList getHomeList(int[] packs) {
		if (sHomeList == null) sHomeList = new Area(28, 52, 1, 5);
		sHomeList.init(packs, 0);
		return sHomeList;
	}

	public static PackList getClosedDeckList(int[] packs) {
		if (sClosedDeckList == null) sClosedDeckList = new Area(80, 52, 1, 7);
		sClosedDeckList.init(packs, 0);
		return sClosedDeckList;
	}

	public static PackList getOpenDeckList(int[] packs) {
		if (sOpenDeckList == null) sOpenDeckList = new Area(132, 24, 1, 8);
		sOpenDeckList.init(packs, 0);
		return sOpenDeckList;
	}

	private static final class Area extends PackList {

		private final int mStart, mRows, mColumns, mName;

		Area(int start, int rows, int columns, int name) {
			mStart = start;
			mRows = rows;
			mColumns = columns;
			mName = name;
		}

		/**
		 * A negative column spans the whole area.
		 */
		@Override
		public int size() { return mCol < 0 ? mRows * mColumns : mRows; }

		@Override
		protected int getColumnStartIndex() { return mCol < 0 ? mStart : mStart + mCol * mRows; }

		@Override
		public int getColumnName() { return mName; }

		@Override
		public int columnSize() { return mColumns; }

	}

}
