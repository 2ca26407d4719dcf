package ru.belnotra.atlas.android.game.nine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.belnotra.atlas.android.activities.nine.NineCContainers;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.GameUtil;

import static org.junit.Assert.*;
import static ru.belnotra.cardsdk.aima.environment.UCard.*;

/** The rules the Nine jobs rest on: where a card may go, and when a player must pass. */
@RunWith(RobolectricTestRunner.class)
public class NineRulesTest {
    GameSpace gs;

    GameSpace empty() {
        gs = new GameSpace();
        gs.prepare(false, 3, 100);
        return gs;
    }

    static int col(int suit) {
        return NineCContainers.getBindMoveSuitOfColumn(suit);
    }

    /** Puts a card on its suit's column, in the row of its value. */
    void table(int value, int suit) {
        gs.packs[36 + col(suit) * 9 + SearchTools.calculateMoveRow(UCard.getValueQKA(getCard(value, suit)))] = pack(value, suit);
    }

    static int pack(int value, int suit) {
        return Pack.setAttr(getCard(value, suit), 4096, true);
    }

    boolean ok(int value, int suit, int column) {
        return SearchTools.checkLead(gs, pack(value, suit), column, -1);
    }

    @Test
    public void cardsGoOnlyOnTheirSuitColumnNextToTheRun() {
        empty();
        // Opening: only 9♦, on the diamonds column.
        assertTrue(ok(NINE, DIAMOND, col(DIAMOND)));
        assertFalse(ok(NINE, CLUB, col(CLUB)));
        assertFalse(ok(NINE, DIAMOND, col(CLUB)));
        assertFalse(ok(TEN, DIAMOND, col(DIAMOND)));
        table(NINE, DIAMOND);
        gs.numMove = 1;
        // Later: any nine opens its own column; other cards extend a run by one, in suit.
        assertTrue(ok(NINE, CLUB, col(CLUB)));
        assertFalse(ok(NINE, CLUB, col(HEART)));
        assertFalse(ok(TEN, CLUB, col(CLUB)));
        assertTrue(ok(TEN, DIAMOND, col(DIAMOND)));
        assertTrue(ok(EIGHT, DIAMOND, col(DIAMOND)));
        assertFalse(ok(JACK, DIAMOND, col(DIAMOND)));
        assertFalse(ok(SEVEN, DIAMOND, col(DIAMOND)));
        assertFalse(ok(TEN, HEART, col(DIAMOND)));
        // The ends: six below seven, ace above king.
        for (int v : new int[] {EIGHT, SEVEN, TEN, JACK, QUEEN})
            table(v, DIAMOND);
        assertTrue(ok(SIX, DIAMOND, col(DIAMOND)));
        assertFalse(ok(ACE, DIAMOND, col(DIAMOND)));
        table(KING, DIAMOND);
        assertTrue(ok(ACE, DIAMOND, col(DIAMOND)));
        // Dropped on a chosen card: only the neighbour of that card counts.
        int nineRow = SearchTools.calculateMoveRow(8);
        assertFalse(SearchTools.checkLead(gs, pack(ACE, DIAMOND), col(DIAMOND), nineRow));
        assertTrue(SearchTools.checkLead(gs, pack(ACE, DIAMOND), col(DIAMOND), SearchTools.calculateMoveRow(12)));
    }

    /** Deals 12 cards to each of 3 players with the seed, then lets the computer play the round. */
    @Test
    public void computerPlaysOnlyLegalCardsAndPassesOnlyWithoutOne() {
        for (int seed = 1; seed <= 10; seed++) {
            empty();
            List<Integer> cards = new ArrayList<>();
            for (int c = 0; c < 52; c++)
                if (UCard.getValueQKA(c) >= 5)
                    cards.add(c);
            assertEquals(36, cards.size());
            Collections.shuffle(cards, new Random(seed));
            int first = -1;
            for (int i = 0; i < 36; i++) {
                gs.packs[i] = Pack.setAttr(cards.get(i), 4096, true);
                if (cards.get(i) == getCard(NINE, DIAMOND))
                    first = i / 12;
            }
            gs.playerIdMove = first;
            int[] left = {12, 12, 12};
            int steps = 0;
            // Someone always has a card to play, so the round ends with an empty hand.
            while (left[gs.playerIdMove] > 0 && steps++ < 150) {
                int p = gs.playerIdMove;
                boolean legal = false;
                for (int row = 0; row < 12; row++)
                    for (int k = 0; k < 4; k++)
                        legal |= gs.packs[p * 12 + row] != -1 && SearchTools.checkLead(gs, gs.packs[p * 12 + row], k, -1);
                FlyAction fa = SearchTools.lead(gs, p, 1 + seed % 3);
                assertEquals("seed " + seed, legal, fa != null);
                if (fa != null) {
                    int pk = gs.packs[p * 12 + fa.fromY];
                    assertTrue(SearchTools.checkLead(gs, pk, fa.toX, -1));
                    assertEquals(col(UCard.getSuit(Pack.getCard(pk))), fa.toX);
                    assertEquals(SearchTools.calculateMoveRow(UCard.getValueQKA(Pack.getCard(pk))), fa.toY);
                    if (gs.numMove == 0)
                        assertEquals(getCard(NINE, DIAMOND), Pack.getCard(pk));
                    gs.packs[p * 12 + fa.fromY] = -1;
                    gs.packs[36 + fa.toX * 9 + fa.toY] = pk;
                    if (--left[p] == 0)
                        break;
                }
                gs.numMove++;
                gs.playerIdMove = (p + 1) % 3;
            }
            assertEquals("seed " + seed, 0, left[gs.playerIdMove]);
        }
    }

    /** The deal's shuffle reaches every order: a card may stay in place, and the first two may swap. */
    @Test
    public void shuffleReachesEveryOrder() {
        Set<String> orders = new HashSet<>();
        for (int seed = 1; seed <= 100; seed++) {
            byte[] cards = {0, 1, 2};
            GameUtil.shuffle(seed, cards);
            orders.add(Arrays.toString(cards));
        }
        assertEquals(6, orders.size());
    }
}
