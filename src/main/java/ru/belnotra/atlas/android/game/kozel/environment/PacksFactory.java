/*
 * Views a 64-int pack array as four player columns of 8 rows (indices 0..31) and one 32-row moves
 * column (32..63). Each view is a per-thread PackList that init re-points on every call.
 * getPackList picks the view by a name code, and the toString methods render cards through
 * Pack.getCard and UCard.getCardName.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;

public class PacksFactory {
	
	public static final int PACKS_SIZE = 64;
	
	public static final int MAX_PLAYER = 4;
	
	public static final int MAX_PLAYER_ROWS = 8;
	public static final int MAX_MOVES_ROWS = 32;
	
	// One pair of lists per thread: the game thread, the UI thread and the hint task re-point them.
	private static final ThreadLocal<PackList> sPlayerList = new ThreadLocal<PackList>();
	private static final ThreadLocal<PackList> sMovesList = new ThreadLocal<PackList>();
	
	/**
	 * Drops this thread's instances, so the next getter call on this thread creates new ones.
	 */
	public static void release() {
		sPlayerList.remove();
		sMovesList.remove();
	}
	
	public static PackList getPackList(int[] packs, int column, int name) {
		PackList list = null;
		// Name 0 gives the player list at column and 1 gives the moves list; any other name
		// returns null.
		switch (name) {
			case 0:
				list = getPlayerList(packs, column);
				break;
			case 1:
				list = getMovesList(packs);
				break;
		}
		return list;
	}
	
	private static class MovesColumn extends PackList {
		
		public static final int COLUMN_START_INDEX = MAX_PLAYER * MAX_PLAYER_ROWS;
		
		@Override
		public int size() {
			return MAX_MOVES_ROWS;
		}

		@Override
		protected int getColumnStartIndex() {
			return COLUMN_START_INDEX;
		}

		@Override
		public int getColumnName() {
			return 1;
		}

		@Override
		public int columnSize() {
			return 1;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Move rows are read interleaved by seat: 32 / 4 = 8 entries per player at rows w*4 +
			// i, so player 1 gets rows 1, 5, 9 ... 29.
			int mrEndIndex = MAX_MOVES_ROWS / MAX_PLAYER;
			for (int i = 0; i < MAX_PLAYER; i++) {
				sb.append("\nPlayer ").append(i).append(": ");
				sb.append("[");
				for (int w = 0; w < mrEndIndex; w++) {
					int pack = get(w * MAX_PLAYER + i);
					sb.append(UCard.getCardName(Pack.getCard(pack)));
					if (w + 1 != mrEndIndex)
						sb.append(",");
				}
				sb.append("]");
			}
			return sb.toString();
		}
	}
	
	private static class PlayerColumn extends PackList {
		
		@Override
		public int size() {
			return MAX_PLAYER_ROWS;
		}

		@Override
		protected int getColumnStartIndex() {
			// Column 2 starts at 2 * 8 = 16 and runs to 23.
			return mCol * MAX_PLAYER_ROWS;
		}

		@Override
		public int getColumnName() {
			return 0;
		}

		@Override
		public int columnSize() {
			return MAX_PLAYER;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < MAX_PLAYER; i++) {
				sb.append("\nPlayer ").append(i).append(": ");
				// Switches the shared instance through columns 0..3, so after printing it stays on
				// column 3 whatever column it was initialised with.
				setColumn(i);
				if (size() != 0) {
					sb.append("[");
					for (int w = 0; w < size(); w++) {
						int pack = get(w);
						sb.append(UCard.getCardName(Pack.getCard(pack)));
						if (w + 1 != size())
							sb.append(",");
					}
					sb.append("]");
				}
			}
			return sb.toString();
		}
	}
	
	public static PackList getMovesList(int[] packs) {
		if (sMovesList.get() == null)
			sMovesList.set(new MovesColumn());
		sMovesList.get().init(packs, 0);
		return sMovesList.get();
	}
	
	public static PackList getPlayerList(int[] packs, int column) {
		if (sPlayerList.get() == null)
			sPlayerList.set(new PlayerColumn());
		sPlayerList.get().init(packs, column);
		return sPlayerList.get();
	}
	
	public static PackList getPlayerList(int[] packs) {
		return getPlayerList(packs, 0);
	}

}
