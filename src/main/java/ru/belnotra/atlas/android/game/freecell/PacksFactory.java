/*
 * Maps a FreeCell board onto one flat int array and gives out PackList views over its regions:
 * tableau columns, store cells, home piles and the deck. Each region has one shared view, created
 * on first use. Every getter re-initialises that same view object on the given array and column.
 * So a view obtained earlier is re-pointed by the next getter call for the same region. release()
 * drops all four views so that they are rebuilt on next use.
 */
package ru.belnotra.atlas.android.game.freecell;

import ru.belnotra.cardsdk.aima.environment.PackList;

@SuppressWarnings("LocalCanBeFinal")
public final class PacksFactory {

    public static final int MAX_STORE = 4;
    public static final int MAX_HOME = 4;
    public static final int MAX_COLUMN = 8;

    public static final int MAX_STORE_ROWS = 1;
    public static final int MAX_HOME_ROWS = 13;
    public static final int MAX_COLUMN_ROWS = 21;
    public static final int MAX_DECK_ROWS = 52;

    /**
     * Layout: columns 8*21 = 168 slots (indices 0..167), store 4*1 = 4 (168..171), home 4*13 = 52
     * (172..223), deck 52 (224..275). So the array needs 52 + 168 + 4 + 52 = 276 slots.
     */
    public static final int PACKS_SIZE = MAX_HOME * MAX_HOME_ROWS + MAX_COLUMN * MAX_COLUMN_ROWS + MAX_STORE
            * MAX_STORE_ROWS + MAX_DECK_ROWS;

    /**
     * The deck view is a single column of 52 slots starting at 168 + 4 + 52 = 224. It ignores the
     * column passed to init.
     */
    private static final class DeckColumn extends PackList {

        // the deck follows the columns, the store cells and the home piles
        public static final int DECK_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS + MAX_STORE * MAX_STORE_ROWS
                + MAX_HOME * MAX_HOME_ROWS;

        @Override
        public int size() {
            return MAX_DECK_ROWS;
        }

        @Override
        protected int getColumnStartIndex() {
            return DECK_START_INDEX;
        }

        /**
         * The name codes returned by the views are the values getPackList switches on: 2 deck, 4
         * store, 5 home, 6 column.
         */
        @Override
        public int getColumnName() {
            // deck
            return 2;
        }

        @Override
        public int columnSize() {
            return 1;
        }

    }

    /**
     * With the inherited mCol negative, the view spans all four piles (52 slots). Otherwise it
     * spans the 13 slots of pile mCol; for example, pile 2 starts at 172 + 2*13 = 198.
     */
    private static final class HomeColumn extends PackList {

        // the home piles follow the columns and the store cells
        public static final int HOME_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS + MAX_STORE * MAX_STORE_ROWS;

        @Override
        public int size() {
            return mCol < 0 ? MAX_HOME * MAX_HOME_ROWS : MAX_HOME_ROWS;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol < 0 ? HOME_START_INDEX : HOME_START_INDEX + mCol * MAX_HOME_ROWS;
        }

        @Override
        public int getColumnName() {
            // home
            return 5;
        }

        /**
         * columnSize is the number of sub-columns in the region, not the number of rows.
         */
        @Override
        public int columnSize() {
            return MAX_HOME;
        }

    }

    /**
     * Columns start at index 0, so column mCol starts at mCol*21; for example, column 3 covers
     * 63..83. A negative mCol spans all 168 slots.
     */
    private static final class ColumnsColumn extends PackList {

        @Override
        public int size() {
            return mCol < 0 ? MAX_COLUMN * MAX_COLUMN_ROWS : MAX_COLUMN_ROWS;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol < 0 ? 0 : mCol * MAX_COLUMN_ROWS;
        }

        @Override
        public int getColumnName() {
            // column
            return 6;
        }

        @Override
        public int columnSize() {
            return MAX_COLUMN;
        }

    }

    /**
     * Store cell mCol is the single slot at 168 + mCol; for example, cell 2 is index 170. A
     * negative mCol spans all four cells.
     */
    private static final class StoreColumn extends PackList {

        // the store cells follow the columns
        public static final int STORE_START_INDEX = MAX_COLUMN * MAX_COLUMN_ROWS;

        @Override
        public int size() {
            return mCol < 0 ? MAX_STORE * MAX_STORE_ROWS : MAX_STORE_ROWS;
        }

        @Override
        protected int getColumnStartIndex() {
            return mCol < 0 ? STORE_START_INDEX : STORE_START_INDEX + mCol * MAX_STORE_ROWS;
        }

        @Override
        public int getColumnName() {
            // store
            return 4;
        }

        @Override
        public int columnSize() {
            return MAX_STORE;
        }

    }

    /**
     * One lazily built view per region, shared by every caller of the matching getter.
     */
    private static PackList sStoreList;
    private static PackList sHomeList;
    private static PackList sColumnList;
    private static PackList sDeckList;

    /**
     * Drops the cached views; the next getter call creates fresh instances.
     */
    public static void release() {
        sStoreList = null;
        sHomeList = null;
        sColumnList = null;
        sDeckList = null;
    }

    /**
     * Dispatches on the name code. Any code other than 2, 4, 5 or 6 returns null, and col is
     * ignored for the deck.
     */
    public static PackList getPackList(final int[] packs, final int col, final int name) {
        PackList res = null;

        switch (name) {
            case 4:
                res = getStoreList(packs, col);
                break;

            case 5:
                res = getHomeList(packs, col);
                break;

            case 6:
                res = getColumnList(packs, col);
                break;

            case 2:
                res = getDeckList(packs);
                break;
        }

        return res;
    }

    /**
     * Returns the shared columns view re-pointed at packs and col, so a caller still holding it
     * from an earlier call sees the new column.
     */
    public static PackList getColumnList(final int[] packs, final int col) {
        if (sColumnList == null) {
            sColumnList = new ColumnsColumn();
        }
        sColumnList.init(packs, col);
        return sColumnList;
    }

    /**
     * Same as above with column 0 selected.
     */
    public static PackList getColumnList(final int[] packs) {
        return getColumnList(packs, 0);
    }

    public static PackList getHomeList(final int[] packs, final int col) {
        if (sHomeList == null) {
            sHomeList = new HomeColumn();
        }
        sHomeList.init(packs, col);
        return sHomeList;
    }

    public static PackList getHomeList(final int[] packs) {
        return getHomeList(packs, 0);
    }

    public static PackList getStoreList(final int[] packs, final int col) {
        if (sStoreList == null) {
            sStoreList = new StoreColumn();
        }
        sStoreList.init(packs, col);
        return sStoreList;
    }

    public static PackList getStoreList(final int[] packs) {
        return getStoreList(packs, 0);
    }

    public static PackList getDeckList(final int[] packs) {
        if (sDeckList == null) {
            sDeckList = new DeckColumn();
        }
        sDeckList.init(packs, 0);
        return sDeckList;
    }

}
