package ru.belnotra.atlas.android.game.thousand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;

import static org.junit.Assert.*;

/** The rules the Thousand jobs rest on, under the default agreement. */
@RunWith(RobolectricTestRunner.class)
public class ThousandRulesTest {
    static final int ACE = 0, NINE = 8, TEN = 9, JACK = 10, QUEEN = 11, KING = 12;
    static final int CLUBS = 0, DIAMONDS = 1, HEARTS = 2, SPADES = 3;

    final Contract contract = new TContract(new TContractConfiguration(RuntimeEnvironment.getApplication()));

    /** Records what one round's calculation reports per player. */
    static class Result extends CalculateRound {
        final int[] round = new int[3];
        int winner = -1;
        boolean over;

        @Override
        protected void onSetTender(int numRound, int player, int tender) {
            round[player] = tender;
        }

        @Override
        protected void onPassScore(int numRound, int player, int score) {
            round[player] = score;
        }

        @Override
        protected void onWin(int numRound, int player) {
            winner = player;
        }
    }

    Result round(int[] totals, short[] points, short[] tenders) {
        ScoreSheet sheet = new ScoreSheet(3);
        for (int p = 0; p < 3; p++)
            sheet.setScore(0, p, totals[p]);
        Result r = new Result();
        r.over = r.calculate(contract, sheet, 1, points, tenders, false, false, false);
        return r;
    }

    @Test
    public void roundScoring() {
        // the bidder makes the stake: + stake; the others get their points rounded to 5
        Result r = round(new int[]{0, 0, 0}, new short[]{130, 22, 23}, new short[]{120, 0, 0});
        assertArrayEquals(new int[]{120, 20, 25}, r.round);
        assertFalse(r.over);
        // the bidder falls short: - stake
        r = round(new int[]{0, 0, 0}, new short[]{115, 2, 3}, new short[]{120, 0, 0});
        assertEquals(-120, r.round[0]);
        // from the barrel (880) a made stake reaches 1000: the game is over, the bidder wins
        r = round(new int[]{880, 300, 200}, new short[]{125, 20, 0}, new short[]{120, 0, 0});
        assertTrue(r.over);
        assertEquals(0, r.winner);
        // a passer does not win from the barrel
        r = round(new int[]{300, 880, 200}, new short[]{125, 120, 0}, new short[]{120, 0, 0});
        assertFalse(r.over);
    }

    @Test
    public void trickWinner() {
        GameSpace gs = new GameSpace();
        gs.prepare(false, 3);
        gs.playerBeginDrawing = 1;
        gs.rowMove = 0;
        // led spades: the highest spade wins (ten over king), an off-suit ace does not
        trick(gs, UCard.getCard(ACE, HEARTS), UCard.getCard(KING, SPADES), UCard.getCard(TEN, SPADES));
        gs.suitTrump = -1;
        assertEquals(2, Tools.whsTrick(gs));
        // a trump beats the led suit, the highest trump wins
        gs.suitTrump = HEARTS;
        assertEquals(0, Tools.whsTrick(gs));
        trick(gs, UCard.getCard(NINE, HEARTS), UCard.getCard(KING, SPADES), UCard.getCard(JACK, HEARTS));
        assertEquals(2, Tools.whsTrick(gs));
    }

    static void trick(GameSpace gs, int c0, int c1, int c2) {
        PackList moves = PacksFactory.getMovesList(gs.packs);
        int[] cards = {c0, c1, c2};
        for (int p = 0; p < 3; p++) {
            moves.setColumn(p);
            moves.set(0, cards[p]);
        }
    }
}
