/*
 * Slices a 48-byte board into three BoardList views. The visible hand has 7 slots at 0 to 6 and
 * belongs to column 0 only. The hidden list has 17 slots at 7 to 23, shared by every column other
 * than 0. Trick columns have 8 slots from 24: player 0 uses 24, player 1 uses 32 and player 2 uses
 * 40, ending at 48. Each view is one static instance, re-initialised on every getter call, and
 * release discards them.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class TenderBoardListFactory {
    public static final int MAX_INVISIBLE_CARDS_PLAYER = 17;
	public static final int MAX_PLAYER_CARDS = 7;
    public static final int MAX_TRICK_CARDS = 8;
    public static final int BOARD_SIZE = 48;

    private static BoardList sTrickList;
    private static BoardList sVisibleList;
    private static BoardList sInvisibleList;

    public static void release()
    {
        sTrickList = null;
        sVisibleList = null;
        sInvisibleList = null;
    }

    public static BoardList getTrickList(byte[] board) {
        return getTrickList(board, 0);
    }

    public static BoardList getTrickList(byte[] board, int col)
    {
        if (sTrickList == null) {
            sTrickList = new TrickColumn();
        }
        sTrickList.init(board, col);

        return sTrickList;
    }

    public static BoardList getVisibleList(byte[] board) {
        return getVisibleList(board, 0);
    }

    public static BoardList getVisibleList(byte[] board, int col) {
        if (sVisibleList == null) {
            sVisibleList = new VisibleColumn();
        }
        sVisibleList.init(board, col);

        return sVisibleList;
    }

    public static BoardList getInvisibleList(byte[] board) {
        return getInvisibleList(board, 0);
    }

    public static BoardList getInvisibleList(byte[] board, int col) {
        if (sInvisibleList == null) {
            sInvisibleList = new InvisibleColumn();
        }
        sInvisibleList.init(board, col);

        return sInvisibleList;
    }

    public static BoardList getCardsList(byte[] board, int player)
    {
        // Source column 3, which is PLAYER_X in State, maps to the hidden list; any other player
        // reads the visible list for that column.
        return (player == 3) ?
                getInvisibleList(board, 1):
                getVisibleList(board, player);
    }
    
    private static class VisibleColumn extends BoardList {
        @Override
        public int size() {
            // Only column 0 has a visible hand; other columns report size 0.
            return mCol == 0 ? MAX_PLAYER_CARDS : 0;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol == 0 ? 0: -1;
        }
    }
    
    private static class InvisibleColumn extends BoardList {
        @Override
        public int getColumn() {
            // Always 3, which makes State.boardToString print the shared hidden list only once.
            return 3;
        }
        
        @Override
        public int size() {
            // Columns 1 and 2 both read the same 17 slots starting at 7.
            return mCol == 0 ? 0 : MAX_INVISIBLE_CARDS_PLAYER;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol == 0 ? 0: MAX_PLAYER_CARDS;
        }
    }
    
    private static class TrickColumn extends BoardList {
        public static final int COLUMN_START_INDEX = MAX_PLAYER_CARDS + MAX_INVISIBLE_CARDS_PLAYER;
        
        @Override
        public int size() {
            return MAX_TRICK_CARDS;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol * MAX_TRICK_CARDS + COLUMN_START_INDEX;
        }
    }
}
