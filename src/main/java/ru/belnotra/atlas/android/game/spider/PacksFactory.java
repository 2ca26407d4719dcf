/*
 * Maps the flat packs array onto three views: ten tableau columns of 65 slots from offset 0, eight
 * home piles of 13 slots from 650, and a 104-slot deck from 754. Each view is a PackList subclass
 * that supplies its size, start offset, name code (6 columns, 5 home, 2 deck) and column count.
 * The factory keeps one lazily created instance per kind and calls init on that same object for
 * every request. A view returned earlier therefore changes when the same kind is requested again.
 */
package ru.belnotra.atlas.android.game.spider;

import ru.belnotra.cardsdk.aima.environment.PackList;

public final class PacksFactory
{
	private static final class DeckColumn
			extends PackList
	{
		public static final int DECK_START_INDEX = 754;
		
		@Override
		public int size()
		{
			return MAX_DECK_ROWS;
		}
		
		@Override
		protected int getColumnStartIndex()
		{
			return DECK_START_INDEX;
		}
		
		@Override
		public int getColumnName()
		{
			return 2;
		}
		
		@Override
		public int columnSize()
		{
			return 1;
		}
	}
	
	private static final class ColumnsColumn
			extends PackList
	{
		@Override
		public int size()
		{
			// A negative mCol covers the whole tableau, 10 × 65 = 650 slots from index 0;
			// otherwise it covers one column, e.g. mCol 3 spans slots 195..259.
			return mCol < 0 ? MAX_COLUMN * MAX_COLUMN_ROWS : MAX_COLUMN_ROWS;
		}
		
		@Override
		protected int getColumnStartIndex()
		{
			return mCol < 0 ? 0 : mCol * MAX_COLUMN_ROWS;
		}
		
		@Override
		public int getColumnName()
		{
			return 6;
		}
		
		@Override
		public int columnSize()
		{
			return MAX_COLUMN;
		}
	}
	
	private static final class HomeColumn
			extends PackList
	{
		public static final int HOME_START_INDEX = 650;
		
		@Override
		public int size()
		{
			return mCol < 0 ? MAX_HOME * MAX_HOME_ROWS : MAX_HOME_ROWS;
		}
		
		@Override
		protected int getColumnStartIndex()
		{
			// E.g. mCol 2 starts at 650 + 2 × 13 = 676. With a negative mCol all 104 home slots
			// from 650 are covered, ending at 753 just before the deck.
			return mCol < 0 ? HOME_START_INDEX : HOME_START_INDEX + mCol * MAX_HOME_ROWS;
		}
		
		@Override
		public int getColumnName()
		{
			return 5;
		}
		
		@Override
		public int columnSize()
		{
			return MAX_HOME;
		}
	}
	
	public static final int MAX_COLUMN = 10;
	public static final int MAX_HOME = 8;
	
	public static final int MAX_COLUMN_ROWS = 65;
	
	public static final int MAX_HOME_ROWS = 13;
	
	public static final int MAX_DECK_ROWS = 104;
	
	/**
	 * 650 + 104 + 104 = 858, which also equals DECK_START_INDEX 754 plus the 104 deck rows.
	 */
	public static final int PACKS_SIZE = MAX_COLUMN * MAX_COLUMN_ROWS + MAX_HOME * MAX_HOME_ROWS + MAX_DECK_ROWS; // 858 elements
	
	private static PackList sColumnList;
	private static PackList sHomeList;
	private static PackList sDeckList;
	
	/**
	 * Drops the cached views so the next request builds fresh instances.
	 */
	public static void release()
	{
		sColumnList = null;
		sHomeList = null;
		sDeckList = null;
	}
	
	public static PackList getPackList(int[] packs, int col, int name)
	{
		PackList result = null;
		
		// Any name other than 6, 2 or 5 yields null.
		switch (name)
		{
		case 6:
			result = getColumnList(packs, col);
			break;
		case 2:
			result = getDeckList(packs);
			break;
		case 5:
			result = getHomeList(packs, col);
			break;
		}
		
		return result;
	}
	
	public static PackList getColumnList(int[] packs, int col)
	{
		if (sColumnList == null)
		{
			sColumnList = new ColumnsColumn();
		}
		
		sColumnList.init(packs, col);
		return sColumnList;
	}
	
	public static PackList getColumnList(int[] packs)
	{
		// Binds column 0; callers that walk several columns move the same view with setColumn.
		return getColumnList(packs, 0);
	}
	
	public static PackList getHomeList(int[] packs, int col)
	{
		if (sHomeList == null)
		{
			sHomeList = new HomeColumn();
		}
		
		sHomeList.init(packs, col);
		return sHomeList;
	}
	
	public static PackList getHomeList(int[] packs)
	{
		return getHomeList(packs, 0);
	}
	
	public static PackList getDeckList(int[] packs)
	{
		if (sDeckList == null)
		{
			sDeckList = new DeckColumn();
		}
		
		sDeckList.init(packs, 0);
		return sDeckList;
	}
}
