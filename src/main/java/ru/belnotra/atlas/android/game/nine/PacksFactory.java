/*
 * Hands out two reusable PackList views over one flat packs array: player columns of 12 rows each,
 * and move columns of 9 rows starting at index 36. Each kind has one lazily created shared
 * instance. Every getter call re-initializes that instance with the given array and column, so it
 * re-points any view returned earlier. release() drops both instances, and the next call builds
 * fresh ones.
 */
package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.aima.environment.PackList;

public class PacksFactory
{

	/**
	 * Колода в начале партии
	 */
	static public final int PACKS_SIZE = 72;
	
	/**
	 * Строк на игрока
	 */
	public static final int MAX_PLAYER_ROWS = 12;
	public static final int MAX_MOVES_ROWS = 9;
	
	public static final int MAX_PLAYER = 3;
	public static final int MAX_MOVE = 4;
	
	private static PackList sMoveList;
	private static PackList sPlayerList;

	
	/**
	 * Освобождаем память для сборки мусора
	 */
	public static void release()
	{
		sMoveList = null;
		sPlayerList = null;
	}
	
	/**
	 * A name of 0 selects the player view and 1 the move view; any other name returns null.
	 */
	public static PackList getPackList(int[] packs, int player, int name)
	{
		switch (name)
		{
			case 0: return getPlayerList(packs, player);
			case 1: return getMoveList(packs, player);
		}
		
		return null;
	}
	
	/**
	 * Возвращает столбец ходов
	 */
	public static PackList getMoveList(int[] packs, int col)
	{
		if (sMoveList == null)
			sMoveList = new MovesColumn();

		sMoveList.init(packs, col);
		
		return sMoveList;
	}
	
	public static PackList getMoveList(int[] packs)
	{
		return getMoveList(packs, 0);
	}
	
	/**
	 * Возвращает столбец игрока
	 */
	public static PackList getPlayerList(int[] packs, int col)
	{
		if (sPlayerList == null)
			sPlayerList = new PlayerColumn();

		sPlayerList.init(packs, col);
		
		return sPlayerList;
	}
	
	public static PackList getPlayerList(int[] packs)
	{
		return getPlayerList(packs, 0);
	}
	/**
	 * Столбец игрока
	 *
	 */
	private static class PlayerColumn extends PackList
	{
		@Override
		public int size()
		{
			return MAX_PLAYER_ROWS;
		}
		
		@Override
		protected int getColumnStartIndex()
		{
			// For example, player 2 starts at 2 * 12 = 24.
			return mCol * MAX_PLAYER_ROWS;
		}

		@Override
		public int getColumnName()
		{
			return 0;
		}

		@Override
		public int columnSize()
		{
			return MAX_PLAYER;
		}
	}

	
	/**
	 * Колода хода
	 *
	 */
	private static class MovesColumn extends PackList
	{		
		static public final int COLUMN_START_INDEX = 36;
		
		/**
		 * Размер вертикального столбца
		 */
		@Override
		public int size()
		{
			// A negative column makes one view spanning all 36 move entries, indices 36 to 71.
			return mCol < 0 ? COLUMN_START_INDEX : MAX_MOVES_ROWS;
		}
		
		@Override
		protected int getColumnStartIndex()
		{
			// For example, column 2 starts at 2 * 9 + 36 = 54.
			return mCol < 0 ? COLUMN_START_INDEX : mCol * MAX_MOVES_ROWS + COLUMN_START_INDEX;
		}

		@Override
		public int getColumnName()
		{
			return 1;
		}

		@Override
		public int columnSize()
		{
			return MAX_MOVE;
		}
	}
	
}
