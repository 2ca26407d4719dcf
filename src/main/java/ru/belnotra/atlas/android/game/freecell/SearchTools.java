/*
 * Tap-to-move search for FreeCell, working directly on the flat packs array through the shared
 * PacksFactory views. getFromPacks lists candidate source moves: the tapped card and the legal
 * alternating-colour run below it. getToPacks filters that list for a chosen target region and
 * fills in target rows. searchToPackLocation orders target moves by TapToMoveComparator and picks
 * the first that accepts the card. Because the views are shared, several methods call setColumn
 * again after a helper such as getAllFreeCell has re-pointed the same view. Region codes are 4
 * store, 5 home, 6 column.
 */
package ru.belnotra.atlas.android.game.freecell;

import android.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class SearchTools {

    private static final String TAG = "freecell.SearchTools";

    /**
     * Reused, cleared on each searchToPackLocation call. Its comparator never returns 0, so no
     * target move is dropped as a duplicate.
     */
    private static final TreeSet<FlyAction> sTapToMoveTargets = new TreeSet<FlyAction>(new TapToMoveComparator());

    /**
     * Find pack location
     *
     * @param gs   game space
     * @param move moved pack
     * @param pack pack
     * @return found pack, or the given pack if no location was found
     */
    public static int packLocation(final GameSpace gs, final FlyAction move, final int pack, final boolean anim) {
        int res;
        int n;

        final int cardNDeck = Pack.getCardNDeck(pack);
        int testCardNDeck;

        // A blank pack is matched by card-in-deck id against the column, store and home blank
        // arrays, in that order. The move is set to row 0 of the matching slot.
        if (Pack.isBlank(pack)) {
            n = 0;
            for (int p : gs.columnBlanks) {
                testCardNDeck = Pack.getCardNDeck(p);
                if (cardNDeck == testCardNDeck) {
                    move.set(n, 0, 6, anim);
                    return p;
                }
                n++;
            }

            n = 0;
            for (int p : gs.storeBlanks) {
                testCardNDeck = Pack.getCardNDeck(p);
                if (cardNDeck == testCardNDeck) {
                    move.set(n, 0, 4, anim);
                    return p;
                }
                n++;
            }

            n = 0;
            for (int p : gs.homeBlanks) {
                testCardNDeck = Pack.getCardNDeck(p);
                if (cardNDeck == testCardNDeck) {
                    move.set(n, 0, 5, anim);
                    return p;
                }
                n++;
            }
        } else {
            // A real card is looked for in columns, then store cells, then home piles. Within a
            // column or pile the scan stops at the first empty (-1) slot, which marks its end.
            PackList list = PacksFactory.getColumnList(gs.packs);
            int y;
            for (n = 0; n < PacksFactory.MAX_COLUMN; n++) {
                list.setColumn(n);
                for (y = 0; y < list.size(); y++) {
                    res = list.get(y);
                    if (res == -1) {
                        break;
                    }
                    testCardNDeck = Pack.getCardNDeck(res);
                    if (cardNDeck == testCardNDeck) {
                        move.set(n, y, 6, anim);
                        return res;
                    }
                }
            }

            list = PacksFactory.getStoreList(gs.packs);
            for (n = 0; n < PacksFactory.MAX_STORE; n++) {
                list.setColumn(n);
                res = list.get(0);
                if (res != -1) {
                    testCardNDeck = Pack.getCardNDeck(res);
                    if (cardNDeck == testCardNDeck) {
                        move.set(n, 0, 4, anim);
                        return res;
                    }
                }
            }

            list = PacksFactory.getHomeList(gs.packs);
            for (n = 0; n < PacksFactory.MAX_HOME; n++) {
                list.setColumn(n);
                for (y = 0; y < list.size(); y++) {
                    res = list.get(y);
                    if (res == -1) {
                        break;
                    }
                    testCardNDeck = Pack.getCardNDeck(res);
                    if (cardNDeck == testCardNDeck) {
                        move.set(n, y, 5, anim);
                        return res;
                    }
                }
            }

        }

        // If nothing matched, the move is left unchanged and the input pack is returned.
        Log.w(TAG, "Location not found pack " + pack);

        return pack;
    }


    /**
     * From a store cell only the pack itself moves. From a column the whole run starting at pack
     * is added, or nothing if the run is not legal. Other source regions add nothing.
     */
    public static void getSubPacks(final int[] packs, final FlyAction moveAction, final int pack, final List<Integer> res) {
        switch (moveAction.fromName) {
            // store
            case 4: {
                res.add(pack);
                break;
            }

            // column
            case 6: {
                getSubColumnsPacks(packs, moveAction.fromX, pack, res);
                break;
            }
        }
    }

    public static void getFromPacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        switch (moveAction.fromName) {
            // store
            case 4: {
                getFromStorePacks(packs, moveAction, res);
                break;
            }

            // column
            case 6: {
                getFromColumnsPacks(packs, moveAction, res);
                break;
            }
        }
    }

    /**
     * Filters res, the list built by getFromPacks, for the target region in moveAction.toName and
     * sets target rows. Unknown regions leave res untouched.
     */
    public static void getToPacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        switch (moveAction.toName) {
            // store
            case 4: {
                getToStorePacks(packs, moveAction, res);
                break;
            }

            // home
            case 5: {
                getToHomePacks(packs, moveAction, res);
                break;
            }

            // column
            case 6: {
                getToColumnsPacks(packs, moveAction, res);
                break;
            }
        }
    }

    /**
     * Search location for one to pack
     *
     * @param gs             game space
     * @param fromRawPack    raw pack location
     * @param toRawPack      pack location or -1 if undefined
     * @param targetMoves    one (fake) moves from 'from' pack
     * @param destinationMove selected move
     * @return location found pack
     */
    public static int searchToPackLocation(final GameSpace gs, final int fromRawPack, final int toRawPack,
                                           final List<FlyAction> targetMoves, final FlyAction destinationMove) {
        // res stays -1 when no target accepts the card.
        int res = -1;
        boolean isFromCardBottom = false;

        // A known target pack bypasses the search and is resolved only to set destinationMove.
        if (toRawPack != -1) {
            res = packLocation(gs, destinationMove, toRawPack, false);
            return res;
        }

        int fromCard = Pack.getCard(fromRawPack);

        PackList list = PacksFactory.getPackList(gs.packs, destinationMove.fromX, destinationMove.fromName);
        // Home and store cells take only the bottom card of a pile, so this flag gates those two
        // cases below.
        if (list.getPackCount() - 1 == destinationMove.fromY)
            isFromCardBottom = true;

        sTapToMoveTargets.clear();
        sTapToMoveTargets.addAll(targetMoves);

        // Iterates in comparator order: home targets first, then occupied columns, empty columns,
        // and empty store cells, lower toX first within a kind. The first move that yields a pack
        // fixes the destination.
        for (FlyAction move : sTapToMoveTargets) {
            switch (move.toName) {
                // home
                case 5:
                    if (!isFromCardBottom)
                        break;
                    res = searchToHomePackLocation(gs, fromCard, move);
                    break;

                // store
                case 4:
                    if (!isFromCardBottom)
                        break;
                    res = searchToStorePackLocation(gs, move);
                    break;

                // column
                case 6:
                    res = searchToColumnPackLocation(gs, fromCard, move);
                    break;
            }

            if (res != -1) {
                destinationMove.set(move.toX, move.toY, move.toName, false);
                break;
            }
        }

        return res;
    }

    /**
     * Adds the card-in-deck ids of the cards above the movable tail run of column col. The run is
     * walked up from the bottom while colours alternate and values fall by one, and its length is
     * capped at the number of free cells plus one. For example, with 5 cards and no free cell,
     * cards 0..3 are added; with 5 cards and one free cell and a valid bottom pair, cards 0..2 are
     * added. Columns of fewer than two cards add nothing.
     */
    public static void getSubColumnsCardNDeck(final int[] packs, final int col, final Collection<Integer> res) {
        int x = col;

        PackList list = PacksFactory.getColumnList(packs, x);

        int size = list.getPackCount();
        if (size < 2)
            return;
        int blank = getAllFreeCell(packs);

        int y = size - 1;
        int card, card1, card2;

        // getAllFreeCell re-initialises the shared list, so select the column again
        list.setColumn(x);

        while (y - 1 >= 0 && size - y <= blank) {
            card1 = Pack.getCard(list.get(y - 1));
            card2 = Pack.getCard(list.get(y));
            if (UCard.getColor(card1) == UCard.getColor(card2) || UCard.getValue(card1) - UCard.getValue(card2) != 1) {
                break;
            }
            --y;
        }

        for (card = 0; card < y; ++card) {
            res.add(Pack.getCardNDeck(list.get(card)));
        }
    }

    private static int searchToHomePackLocation(final GameSpace gs, final int fromCard, final FlyAction move) {
        int res = -1;
        // toY -1 means the pile is empty: only a card of value 0 goes there, onto that pile's
        // blank pack. Otherwise the card must match the suit and be exactly one higher than the
        // pile card at toY.
        if (move.toY == -1) {
            if (UCard.getValue(fromCard) == 0) {
                res = gs.homeBlanks[move.toX];
            }
        } else {
            PackList list = PacksFactory.getHomeList(gs.packs, move.toX);
            res = list.get(move.toY);
            int toCard = Pack.getCard(res);
            boolean isSuit = UCard.compareSuit(fromCard, toCard);
            int diff = UCard.getValue(toCard);
            diff = UCard.getValue(fromCard) - diff;
            if (!isSuit || diff != 1) {
                res = -1;
            }
        }
        return res;
    }

    private static int searchToColumnPackLocation(final GameSpace gs, final int fromCard, final FlyAction move) {
        int res;
        // An empty column takes any card. Otherwise the card must be the other colour and one
        // lower than the card at toY.
        if (move.toY == -1) {
            res = gs.columnBlanks[move.toX];
        } else {
            PackList list = PacksFactory.getColumnList(gs.packs, move.toX);
            res = list.get(move.toY);
            int toCard = Pack.getCard(res);
            boolean isColor = UCard.getColor(fromCard) != UCard.getColor(toCard);
            int diff = UCard.getValue(toCard);
            diff -= UCard.getValue(fromCard);
            if (!isColor || diff != 1) {
                res = -1;
            }
        }
        return res;
    }

    private static int searchToStorePackLocation(final GameSpace gs, final FlyAction move) {
        int res = -1;
        // Only an empty cell (toY -1) is a target; an occupied cell always gives -1.
        if (move.toY == -1) {
            res = gs.storeBlanks[move.toX];
        }
        return res;
    }

    /**
     * The free-cell count is computed here, before this method's own view is taken, so that
     * getAllFreeCell cannot re-point the view afterwards.
     */
    private static void getSubColumnsPacks(final int[] packs, final int x, final int pack, final List<Integer> res) {
        int allFreeCell = getAllFreeCell(packs);

        getSubColumnsPacks(packs, x, pack, allFreeCell, res);
    }

    private static void getSubColumnsPacks(final int[] packs, final int x, final int pack, final int allFreeCell, final List<Integer> res) {
        PackList list = PacksFactory.getColumnList(packs, x);

        int y = list.indexOf(pack);
        int card, card1, card2;

        if (y < 0) {
            Log.e(TAG, "error getSubCards card no found " + UCard.getCardName(Pack.getCard(pack)));
            return;
        }

        int size = list.getPackCount();
        if (y + 1 == size) {
            res.add(pack);
        } else {
            // Walks down from row y while each card and the next are of different colours and fall
            // by one. The loop stops at the first break or on the last row.
            for (card = y; card < size && card + 1 < size; ++card) {
                card1 = Pack.getCard(list.get(card));
                card2 = Pack.getCard(list.get(card + 1));
                if (UCard.getColor(card1) == UCard.getColor(card2)
                        || UCard.getValue(card1) - UCard.getValue(card2) != 1)
                    break;
            }

            // Nothing is added unless the chain reaches the bottom row and its link count (run
            // length minus one) fits in the free cells. For example, y=2 in a 5-card column needs
            // 2 free cells.
            if (card + 1 < size || card - y > allFreeCell) {
                return;
            }

            list.setColumn(x);

            for (card = y; card < size; ++card) {
                res.add(list.get(card));
            }
        }
    }

    private static void getFromColumnsPacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        PackList list = PacksFactory.getColumnList(packs, moveAction.fromX);

        int size = list.getPackCount();
        if (size == 0)
            return;

        // The bottom card always forms a one-card candidate.
        FlyAction mTmpRaw = moveAction.clone();
        mTmpRaw.fromY = size - 1;

        res.add(mTmpRaw);

        int blanks = getAllFreeCell(packs);
        // Caps the run at blanks extra cards above the bottom. For example, size 6 with 2 free
        // cells gives xBlanks 3, so fromY 4 and 3 at most are added.
        int xBlanks = Math.max(-1, size - blanks - 1);

        list.setColumn(moveAction.fromX);

        int card1, card2;
        for (int y = size - 1; y > xBlanks && y - 1 >= 0; --y) {
            card1 = Pack.getCard(list.get(y));
            card2 = Pack.getCard(list.get(y - 1));
            if (UCard.getColor(card1) == UCard.getColor(card2) || UCard.getValue(card2) - UCard.getValue(card1) != 1) {
                break;
            }

            mTmpRaw = moveAction.clone();
            mTmpRaw.fromY = y - 1;

            // Prepending keeps the list ordered from the top of the run down to the bottom card,
            // which later filters rely on.
            res.add(0, mTmpRaw);
        }
    }

    private static void getFromStorePacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        FlyAction mTmpRaw = moveAction.clone();
        res.add(mTmpRaw);
    }

    private static void getToColumnsPacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        PackList list = PacksFactory.getColumnList(packs, moveAction.toX);

        // Empty target column: candidates that start above the tapped row are dropped, then the
        // longest runs are dropped until the count is at most the free-cell count. Survivors get
        // toY 0, 1, 2... in list order.
        if (list.get(0) == -1) {
            while (!res.isEmpty()) {
                FlyAction m = res.get(0);
                if (m.fromY < moveAction.fromY)
                    res.remove(0);
                else break;
            }

            int allFreeCell = getAllFreeCell(packs);

            while (!res.isEmpty() && res.size() > allFreeCell) {
                res.remove(0);
            }

            for (int y = 0; y < res.size(); ++y) {
                FlyAction m = res.get(y);
                m.toY = y;
            }

            return;
        }

        int size = list.getPackCount();
        int lastRow = size - 1;
        int myLastCard = Pack.getCard(list.get(lastRow));
        int card;
        boolean any = false;

        // The shared view is re-pointed at the source region, after the target's bottom card has
        // been read from it.
        list = PacksFactory.getPackList(packs, moveAction.fromX, moveAction.fromName);


        for (int moveIx = 0; moveIx < res.size(); ) {
            FlyAction m = res.get(moveIx);

            card = Pack.getCard(list.get(m.fromX, m.fromY));

            // Candidates are dropped from the front until one of the other colour and one lower
            // than the target's bottom card is found. That candidate and every later one are kept,
            // with toY continuing after the target's last row.
            if (!any) {
                if (UCard.getColor(card) != UCard.getColor(myLastCard)
                        && UCard.getValue(myLastCard) - UCard.getValue(card) == 1) {
                    any = true;
                } else any = false;
            }

            if (any) {
                m.toY = ++lastRow;
                ++moveIx;
            } else {
                res.remove(moveIx);
            }
        }
    }

    /**
     * An occupied cell clears all candidates. Otherwise only the last candidate (the bottom card)
     * survives, and only if it is the tapped card itself, with toY -1. res must not be empty.
     */
    private static void getToStorePacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        PackList storeList = PacksFactory.getStoreList(packs, moveAction.toX);
        int storeHead = storeList.get(0);
        if (storeHead != -1) {
            res.clear();
        } else {
            int lastIx = res.size() - 1;
            FlyAction mTmpRaw = res.get(lastIx);
            res.clear();
            if (moveAction.fromName == mTmpRaw.fromName && moveAction.fromX == mTmpRaw.fromX
                    && moveAction.fromY == mTmpRaw.fromY) {
                mTmpRaw.toY = -1;
                res.add(mTmpRaw);
            }
        }
    }

    /**
     * As with the store, only the bottom-card candidate is considered, and only if it is the
     * tapped card. res must not be empty.
     */
    private static void getToHomePacks(final int[] packs, final FlyAction moveAction, final List<FlyAction> res) {
        int size = res.size();
        FlyAction mTmpRaw = res.get(size - 1);
        res.clear();
        if (moveAction.fromName != mTmpRaw.fromName || moveAction.fromX != mTmpRaw.fromX
                || moveAction.fromY != mTmpRaw.fromY) {
            return;
        }
        PackList list = PacksFactory.getPackList(packs, moveAction.fromX, moveAction.fromName);
        int fromPack = list.get(moveAction.fromY);
        int fromCard = Pack.getCard(fromPack);

        list = PacksFactory.getHomeList(packs, mTmpRaw.toX);
        boolean any = true;

        // toCard becomes the card code of the pile's top card, or stays -1 for an empty pile.
        int toCard = list.get(0);
        if (toCard != -1) {
            int toSize = list.getPackCount();
            toCard = Pack.getCard(list.get(toSize - 1));
        }

        if (UCard.getValue(fromCard) - UCard.getValue(toCard) != 1)
            any = false;

        // When accepted, an empty pile gets toY -1, and otherwise the candidate's toY is advanced
        // by one.
        if (any) {
            if (toCard == -1 || UCard.compareSuit(fromCard, toCard)) {
                if (toCard == -1)
                    mTmpRaw.toY = -1;
                else ++mTmpRaw.toY;
                res.add(mTmpRaw);
            }
        }
    }


    /**
     * Counts empty tableau columns (row 0 empty) plus empty store cells. The result is 0..12 and
     * bounds how many cards a run may move.
     */
    private static int getAllFreeCell(final int[] packs) {
        int blanks = 0;

        PackList column = PacksFactory.getColumnList(packs);

        for (int x = 0; x < PacksFactory.MAX_COLUMN; ++x) {
            if (column.get(x, 0) == -1)
                ++blanks;
        }

        column = PacksFactory.getStoreList(packs);

        for (int x = 0; x < PacksFactory.MAX_STORE; ++x) {
            if (column.get(x, 0) == -1)
                ++blanks;
        }

        return blanks;
    }

}
