/*
 * Chooses which two cards a player lays down after taking the widow, or returns null when
 * distribution is preferred. downCards asks Tools for the best auction score plus per-suit counts
 * and marriage flags. strategySearch then runs CalculateRound simulations for up to three
 * candidate outcomes and keeps the one with the highest utility. An instance only accumulates
 * utility: the overridden round hooks add or subtract score, barrel and win amounts depending on
 * whether the event belongs to masterPlayer. marriageStrategy or allMyStrategy then removes two
 * cards from a list built on a clone of the packs.
 */
package ru.belnotra.atlas.android.game.thousand.search;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.CalculateRound;
import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.util.Utilites;

public class DownCards extends CalculateRound {

    private static final String TAG = "DownCards";

    private static final boolean DEBUG = App.i().DEBUG;

    /**
     * Running score of one simulation, reset to 0 before each calculate call in strategySearch;
     * higher is better for masterPlayer.
     */
    public int utility = 0;

    /**
     * Player whose events count positively in utility; events of every other player count
     * negatively.
     */
    public int masterPlayer;

    private static final int MARRIAGE_STRATEGY = 0;
    private static final int DISTRIBUTE_STRATEGY = 1;
    private static final int ALLMY_STRATEGY = 2;

    private DownCards(int masterPlayer) {

        this.masterPlayer = masterPlayer;
    }

    @Override
    protected void onJumpToBarrel(int numRound, int player) {
        super.onJumpToBarrel(numRound, player);
        // +5000 when masterPlayer goes to the barrel, -5000 when anyone else does.
        utility += player == masterPlayer ? 5000 : -5000;
    }

    @Override
    protected void onSetTotalScore(int numRound, int player, int oneResult) {
        super.onSetTotalScore(numRound, player, oneResult);
        // Example: an opponent's round result of 120 lowers utility by 120; the same result for
        // masterPlayer raises it by 120.
        utility += player != masterPlayer ? -oneResult : oneResult;
    }

    @Override
    protected void onWin(int numRound, int player) {
        super.onWin(numRound, player);
        // The ±10000 for a win exceeds the ±5000 barrel amount.
        utility += player == masterPlayer ? 10000 : -10000;
    }

    public static List<Integer> downCards(@NonNull TPlayMechanics tPm, int[] packs, int player) {

        GameSpace gs = tPm.gs;
        Contract contract = tPm.getContract();
        ScoreSheet scoreSheet = tPm.getScoresheet();

        // Cloned so that changes to the array here never reach the caller's array.
        packs = packs.clone();
        PackList playerPack = PacksFactory.getPlayerList(packs, player);

        int[] tricksAndMarriages = new int[5];

        // Fills tricksAndMarriages; the returned score is credited to the player in the marriage
        // simulation.
        int maxScore = Tools.getMaxScoreAuction(tPm, packs, player, 0, 0, tricksAndMarriages);
        int numTricks = Utilites.sum(tricksAndMarriages, 0, 4);
        // Index 4 of tricksAndMarriages holds marriage flags. Indices 0..3 are per-suit counts, read as tricksAndMarriages[suit]
        // below.
        int marriageFlags = tricksAndMarriages[4];

        // The chosen strategy decides the result: two discards from marriageStrategy or
        // allMyStrategy, or null for distribution, which callers must handle.
        int strategy = strategySearch(contract, scoreSheet, gs, player, numTricks, marriageFlags, maxScore);

        ArrayList<Integer> list = new ArrayList<Integer>(2);

        switch (strategy) {
            case MARRIAGE_STRATEGY:
                marriageStrategy(contract, playerPack, player, tricksAndMarriages, numTricks, list);
                break;
            case DISTRIBUTE_STRATEGY:
                list = null;
                break;
            case ALLMY_STRATEGY:
                allMyStrategy(playerPack, tricksAndMarriages, list);
                break;
        }

        return list;
    }

    private static int strategySearch(Contract contract, ScoreSheet scoreSheet, GameSpace gs,
                                      int player, int tricks, int marriages, int maxScore) {

        // Comparisons below are strict, so on equal utility the earlier candidate is kept:
        // distribution, then marriage, then all tricks.
        int strategy = 0;
        int tmp = Integer.MIN_VALUE;

        short[] scores = new short[gs.playerSize];
        short[] tenders = new short[gs.playerSize];

        DownCards cr = new DownCards(player);

        tenders[player] = (short) gs.valueTender;

        boolean barrel = gs.flags.get(GameSpace.GF_GOLD);
        boolean hiddenVictory = gs.flags.get(GameSpace.GF_HIDDEN_GAME);

        // Distribution is simulated only when banDistribute reports no ban at all; any single
        // DISTRIBUTE_BAN_* bit skips it.
        boolean allowing = ContractExplain.banDistribute(gs, contract, player) == ContractExplain.DISTRIBUTE_BAN_NO;

        if (allowing) {
            // All scores are zero in this simulation, and it is the only calculate call made with
            // the sixth argument true.
            scores[player] = 0;
            cr.utility = 0;
            cr.calculate(contract, scoreSheet, gs.numRound, scores, tenders, true, barrel, hiddenVictory);

            if (cr.utility > tmp) {
                tmp = cr.utility;
                strategy = DISTRIBUTE_STRATEGY;
            }

        }

        // Opponents are credited half the approximate score for the tricks the player lacks out of
        // 8; for example, with 5 tricks each gets approximateTrickToScore(3, 0) / 2.
        short s = (short) (Tools.approximateTrickToScore((8 - tricks), 0) / 2);

        for (int i = 0; i < gs.playerSize; i++) {
            if (i != player)
                scores[i] = s;
        }

        scores[player] = (short) maxScore;
        cr.utility = 0;
        cr.calculate(contract, scoreSheet, gs.numRound, scores, tenders, false, barrel, hiddenVictory);

        if (cr.utility > tmp) {
            tmp = cr.utility;
            strategy = MARRIAGE_STRATEGY;
        }

        // Taking all tricks is tried only with a tender of at most 120, more than 7 counted tricks
        // and no marriage flags; the player is then credited exactly 120.
        allowing = (gs.valueTender <= 120) && (tricks > 7) && (marriages == 0);

        if (allowing) {

            scores[player] = 120;
            cr.utility = 0;
            cr.calculate(contract, scoreSheet, gs.numRound, scores, tenders, false, barrel, hiddenVictory);

            if (cr.utility > tmp) {
                // tmp is not updated here because this is the last candidate.
                strategy = ALLMY_STRATEGY;
            }

        }

        return strategy;
    }

    /**
     * Picks two discards by suit. mark is not reset between passes, so the second pick sums both
     * passes' marks, the second computed after the first card left the hand. In each pass a suit
     * gains 1 for a count of 4 or more and loses 1 for a count of exactly 3 without a value-12
     * card. It also loses 3 for each hand card beyond its count: 5 cards against a count of 2
     * costs 9. The lowest-marked suit gives up the card from Tools.getMinPackBySuit. idx caps the
     * loop at 1000 passes.
     */
    private static void allMyStrategy(@NonNull PackList playerPack, @NonNull int[] tricksAndMarriages, @NonNull ArrayList<Integer> list) {

        int id, idx;

        int[] mark = new int[4];

        idx = 1000;

        while (list.size() < 2 && (idx > 0)) {
            for (id = 0; id < 4; id++) {

                if (tricksAndMarriages[id] >= 4) {
                    mark[id]++;
                }

                if (tricksAndMarriages[id] == 3) {
                    if (NumericList.calculateCard(playerPack, 12, id) == 0) {
                        mark[id]--;
                    }
                }

                mark[id] -= (3 * (NumericList.calculateSuit(playerPack, id) - tricksAndMarriages[id]));
            }

            int m = Utilites.indexOfMin(mark);
            Integer packQuality = Tools.getMinPackBySuit(playerPack, m);

            list.add(packQuality);
            playerPack.remove(packQuality);
            idx--;
        }

    }

    /**
     * Scores every remaining card, takes the first entry of cardScore in Comparator123 order as a
     * discard and removes it from the hand. This repeats until two cards are chosen or id,
     * counting down from the hand size, reaches 0. Singletons (marr 1) get low or negative marks
     * for values 8, 9 and 10.
     */
    private static void marriageStrategy(@NonNull Contract contract, @NonNull PackList playerPack, int player, @NonNull int[] tricksAndMarriages,
                                         int tricks, @NonNull ArrayList<Integer> list) {

        int id, suit, value, marr;

        int marriage = tricksAndMarriages[4];

        int cardAce = UCard.getCard(0, 0);

        int aceWeight = UCard.getThousandWeight(cardAce);
        // getCardTrumpWeight maps a card of value 0 to 200 and values 11 and 12 to the per-suit
        // weight.
        int aceTrumpWeight = ContractExplain.getCardTrumpWeight(contract, cardAce);

        playerPack.setColumn(player);

        TreeSet<Pair<Integer, Integer>> cardScore = new TreeSet<Pair<Integer, Integer>>(new Comparator123());

        // Бит 0x10 во флагах марьяжей обозначает тузовый марьяж
        boolean selfAces = (marriage & 0x10) > 0;

        list.clear();

        id = playerPack.size();

        while (list.size() < 2 && (id > 0)) {
            id--;

            for (int g = 0; g < playerPack.size(); g++) {

                int pack = playerPack.get(g);
                // Entries of -1 hold no card and are skipped.
                if (pack == -1) {
                    continue;
                }

                int card = Pack.getCard(pack);

                suit = UCard.getSuit(card);
                value = UCard.getValue(card);

                boolean hasMarriage = (marriage & (1 << suit)) > 0;
                boolean hasAceDone = tricksAndMarriages[suit] > 0;

                int numSuits = NumericList.calculateSuit(playerPack, suit);
                int mark = 0;
                int qCard = UCard.getCard(11, suit);
                // qWeight is getCardTrumpWeight of UCard.getCard(11, suit); for a card of value 11
                // that is the per-suit weight 60, 80, 100 or 40 for suits 0 to 3.
                int qWeight = ContractExplain.getCardTrumpWeight(contract, qCard);
                boolean qKSuitsMy = Tools.containsCards(playerPack, 11, suit, 12, suit);

                marr = numSuits < 2 ? 1 : 0;

                switch (value) {
                    case 0:
                        // Example: with aceTrumpWeight 200 an ace scores 100 + 11 = 111, or 311
                        // when the ace-marriage bit is set.
                        mark = aceTrumpWeight / 2 + 11;

                        mark += selfAces ? aceTrumpWeight : 0;

                        break;
                    case 8:
                        if (marr == 1) {
                            mark = -1;
                        } else if (hasMarriage) {
                            mark = 0;
                        } else {
                            mark = 2;
                        }

                        break;
                    case 9:
                        if (marr == 1) {
                            mark = -3;
                        } else if (numSuits < 2) {
                            mark = -1;
                        } else {
                            mark = 10;
                        }

                        // Without the trumps1 rule, value-9 cards also gain the full ace trump
                        // weight when the ace-marriage bit is set.
                        mark += selfAces && !contract.hasTrumps1() ? aceTrumpWeight : 0;

                        break;
                    case 10:
                        if (marr == 1) {
                            mark = -2;
                        } else if (hasMarriage) {
                            mark = 2;
                        } else {
                            mark = 0;
                        }

                        break;
                    case 11:
                    case 12:

                        mark = 3;

                        boolean qK2 = tricks < 6;
                        // The qWeight / 3 bonus is skipped only when the suit has no marriage and
                        // the player has 6 or more tricks or holds both 11 and 12 of the suit.
                        // Example: suit 2 with a marriage gives 3 + 33, plus 1 for value 12, then
                        // +100 below, 137.
                        mark += (!hasMarriage && (!qK2 || qKSuitsMy)) ? 0 : qWeight / 3;

                        if (value == 12) {
                            mark++;
                        }

                        break;
                }

                // Every card of a suit with a marriage flag gains the full qWeight.
                mark += hasMarriage ? qWeight : 0;

                // Suits counted in tricksAndMarriages gain the ace weight plus that count. Suits longer than 3
                // also gain their length.
                if (hasAceDone) {
                    mark += aceWeight;
                    mark += tricksAndMarriages[suit];

                    if (numSuits > 3) {
                        mark += numSuits;
                    }
                }

                // Logs each card's mark regardless of the DEBUG switch.
                Log.d(TAG, "Search manualDownCards " + UCard.getCardName(card) + " " + mark);
                cardScore.add(new Pair<Integer, Integer>(pack, mark));
            }

            Log.d(TAG, "Search manualDownCards ----------------");

            // Requires at least one card scored in this pass; an empty set would make first()
            // throw NoSuchElementException.
            Integer idx = cardScore.first().first;
            // Stores the pack entry and removes it from the hand.
            list.add(idx);
            playerPack.remove(idx);

            // Cleared so that marks from this pass, computed on the larger hand, do not mix with
            // the next pass.
            cardScore.clear();
        }
    }

}
