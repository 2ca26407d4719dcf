/*
 * Chooses a computer player's moves for each stage of a deal: a bid on the widow, the stake,
 * whether to ask for a reshuffle, and the card to lead. The bidding methods combine limits and
 * hand estimates from Tools with flags from earlier rounds of the score sheet. reshuffle reuses
 * stake and compares its result with a minimum score. The lead decision builds a LeadGame from the
 * current GameSpace and contract, hands it to a time-limited ThousandIDMS scan, and maps the
 * chosen action back to a card code.
 */
package ru.belnotra.atlas.android.game.thousand.search;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.LeadGame;
import ru.belnotra.atlas.android.game.thousand.environment.LeadState;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * <p>
 * Decision strategies for the stages of the game: widow, stake, reshuffle and lead.
 * </p>
 */
public class Search {
    /**
     * Variant passed to Tools.createThousandLeadGame; the public searchLead always passes
     * VARIANT_NEW.
     */
    public static final int VARIANT_DEFAULT = 0;
    public static final int VARIANT_NEW = 1;
    /**
     * Widow states passed to Tools.getMaxScoreAuction: widow uses WIDOW_CLOSED_RIVAL, reshuffle
     * uses WIDOW_OPEN or WIDOW_CLOSED, and stake forwards its caller's value.
     */
    public static final int WIDOW_CLOSED = 0;
    public static final int WIDOW_CLOSED_RIVAL = 1;
    public static final int WIDOW_OPEN = 2;
    /**
     * Margin in points: widow passes it to getMaxScoreAuction, and stake treats a gap below toVin
     * of at most this much as close enough to raise to toVin.
     */
    public static final int FLUCTUATION = 10;
    private static final String TAG = "Search";
    private static final boolean DEBUG = App.i().DEBUG;

    /**
     * Decides the bid for the widow.
     * @return 0 to pass, otherwise the new tender value
     */
    public static int widow(TPlayMechanics tPm, int player, int tenderValue) {
        GameSpace gs = tPm.gs;
        Contract contract = tPm.getContract();
        ScoreSheet scoreSheet = tPm.getScoresheet();

        // Check on zero bid
        int maxWord = Tools.getMaxWordLimitations(gs, contract, scoreSheet, player);
        // Pass when the limit for this player cannot exceed the current tender; for example, a
        // limit of 120 against a tender of 120 returns 0.
        if (maxWord <= tenderValue) {
            return 0;
        }

        int myMaxStake;
        myMaxStake = Tools.getMaxScoreAuction(tPm, gs.packs, player, WIDOW_CLOSED_RIVAL, FLUCTUATION, new int[5]);

        boolean limit5 = contract.hasLimit5();
        // Under limit5 an estimate above the tender is capped to a single step of 5: an estimate
        // of 160 against a tender of 120 becomes 125.
        if (limit5){
            if (myMaxStake > tenderValue)
                myMaxStake = tenderValue + 5;
        }

        boolean rivalBarrel = false;
        boolean myBarrel3 = true;
        // Is there a rival on the barrel
        int numRound = gs.numRound;
        // Looks at the other players for one who has a positive tender in this deal and whose flag
        // 0 was set in the previous round; the first match is enough.
        for (int player2 = 0; player2 < tPm.getPlayersSize(); player2++) {
            if (player2 != player) {
                boolean value = scoreSheet.getFlag(numRound-1, player2, 0);
                if ((gs.playerValueTender[player2] > 0) && (value)) {
                    rivalBarrel = true;
                    break;
                }
            }
        }
        // Has the player been on the barrel in each of the last two rounds
        int roundCount = numRound - 1;
        // Checks flag 0 for the previous round and the round before it; myBarrel3 stays true only
        // if both are set.
        for (int count = 2; count > 0; count--) {
            boolean value = scoreSheet.getFlag(roundCount, player, 0);
            if (!value) {
                myBarrel3 = false;
                break;
            }
            roundCount--;
        }

        boolean allPart = false;
        // pack player
        int suitsWithHonours = 0;
        PackList playerList = PacksFactory.getPlayerList(gs.packs, player);

        // Count the suits in which the player holds card 12 or card 11
        for (int suit = 0; suit < 4; suit++) {
            // Counts the suits in which the hand holds card 12 or card 11 of that suit; allPart
            // also needs card 0 looked up with suit -1.
            if ((Tools.containsCard(playerList, 12, suit)) || (Tools.containsCard(playerList, 11, suit))) {
                suitsWithHonours++;
            }
        }
        if (suitsWithHonours == 4) {

            if (Tools.containsCard(playerList, 0, -0X0001)) {
                allPart = true;
            }
        }

        int mark = 0;
        int difficultyLevel = 3;
        // mark becomes 1 when the estimate beats the tender. Otherwise, with difficultyLevel 3, it
        // also becomes 1 when the estimate falls short by less than 45: an estimate of 100 counts
        // against a tender of 140, but not against 145.
        if (myMaxStake > tenderValue) {
            mark++;
        } else {
            if (difficultyLevel > 1) {
                if (myMaxStake + 45 > tenderValue) {
                    mark++;
                }
            }
        }

            Random r = new Random();
            // With allPart, mark drops by one when Utilites.rnd returns 1, so a hand counted above
            // may still pass.
            if (allPart) {
                if (Utilites.rnd(r, 0x0000, 0X0001) == 1)
                    mark--;
            }

        // Without limit5, when rivalBarrel or myBarrel3 holds and both the estimate and the tender
        // are under 0x78, the bid jumps straight to 0x78 whatever mark is.
        if (!limit5) {
            if (rivalBarrel || myBarrel3) {
                if ((myMaxStake < 0X78) && (tenderValue < 0X78)) {
                    return 0x78;
                }
            }
        }

        // Otherwise bid one step of 5 above the tender, or pass with 0.
        if (mark > 0) {
            return tenderValue + 5;
        }

        return 0;
    }

    public static List<Integer> downCards(@NonNull TPlayMechanics tPm, @NonNull int[] packs, int player) {
        return DownCards.downCards(tPm, packs, player);
    }

    /**
     * Returns the stake to announce, never below stakeMin. It starts from the auction estimate for
     * widowState. If the player's flag 0 was set last round, it adjusts toward toVin; otherwise it
     * is cut at toBarrel. A stake that equals to555 is moved 5 away from it.
     */
    public static int stake(@NonNull TPlayMechanics tPm, int player, int stakeMin, int widowState) {

        GameSpace gs = tPm.gs;
        Contract contract = tPm.getContract();
        ScoreSheet scoreSheet = tPm.getScoresheet();
        int numRound = gs.numRound;
        int lastScore = scoreSheet.getScore(numRound - 1, player);
        boolean myBarrel = scoreSheet.getFlag(numRound - 1, player, 0);
        // Points still needed to reach the contract's limit7 from the last recorded score.
        int toBarrel = contract.getLimit7() - lastScore;
        int toVin = 0;
        if (contract.hasLimit4())
            toVin = 125;
        else
            toVin = 120;

        int to555 = 1000;
        // to555 stays 1000 unless fines2 is set; then it is the distance from the last score to
        // |fines2|, so a fines2 of -300 with a score of 200 gives 100.
        if (contract.hasFines2()) {
            to555 = Math.abs(contract.getFines2()) - lastScore;
        }

        int stakeMax = Tools.getMaxWordLimitations(gs, contract, scoreSheet, player);
        int stakeNom = Tools.getMaxScoreAuction(tPm, gs.packs, player, widowState, 0, new int[5]);
        stakeNom = Math.max(stakeMin, stakeNom);

        PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
        // Without trumps1 in the contract and without card 0 (suit -1) in hand, the estimate falls
        // back to stakeMin.
        if (!contract.hasTrumps1() && !Tools.containsCard(playerList, 0, -1))
            stakeNom = stakeMin;

        if (myBarrel) {
            // If the estimate sits at most FLUCTUATION below toVin, it is raised to toVin when
            // stakeMax allows: an estimate of 115 with toVin 120 and stakeMax 130 gives 120.
            if ((toVin > stakeNom) && (toVin - stakeNom <= FLUCTUATION)) {
                if (stakeMax >= toVin)
                stakeNom = toVin;
            } else {
                // Otherwise a stakeMin already at or above toVin is used as it is, and an estimate
                // at or above toVin is cut back to toVin.
                if (stakeMin >= toVin)
                    stakeNom = stakeMin;
                else
                if ((stakeMin < toVin) && (stakeNom >= toVin))
                    stakeNom = toVin;
            }
        } else {
            // An estimate above the barrel distance is cut to toBarrel, or kept at stakeMin if
            // that is higher: toBarrel 60, estimate 100 and stakeMin 80 give 80.
            if (stakeNom > toBarrel) {
                if (stakeMin >= toBarrel)
                    stakeNom = stakeMin;
                else
                    stakeNom = toBarrel;
            } else {
            // Avoid a stake that lands exactly on the fine score
                if (stakeNom == to555){
                // Moves down 5 while above stakeMin, else up 5 while below stakeMax; if neither is
                // possible the stake stays on to555.
                if (stakeNom > stakeMin)
                    stakeNom = stakeNom - 5;
                else if (stakeNom < stakeMax)
                    stakeNom = stakeNom + 5;
                }
            }
        }

        // Final clamp, so every path returns at least stakeMin.
        if (stakeNom < stakeMin)
            stakeNom = stakeMin;

        return stakeNom;
    }

    /**
     * Returns true to ask for a reshuffle. For the listed keys it is false only when a stake
     * estimated with stakeMin 0 reaches Tools.getMinScore. "reshuffle1" and "reshuffle3" estimate
     * with the widow open, and "reshuffle2", "reshuffle4" and "reshuffle6" with it closed. Any
     * other key gives true.
     */
    public static boolean reshuffle(@NonNull TPlayMechanics tPm, int player, String key) {

        boolean res = true;
        int minScore = Tools.getMinScore(tPm, player);
        int nomScore = 0;
        switch (key) {
            case "reshuffle1":
            case "reshuffle3":
                nomScore = stake(tPm, player, 0, WIDOW_OPEN);
                if (nomScore >= minScore)
                    res = false;
                break;
            case "reshuffle2":
            case "reshuffle4":
            case "reshuffle6":
                nomScore = stake(tPm, player, 0, WIDOW_CLOSED);
                if ((nomScore >=  minScore))
                    res = false;
                break;
            default:
                res = true;
        }

        if (DEBUG)
            Log.d(TAG,"reshuffle key "+key+" "+res+" minScore["+ minScore +"] nomScore["+nomScore+"]");
        return res;
    }

    public static int searchLead(TPlayMechanics tPm) {
        // Takes the scan time from TPlayMechanics and uses VARIANT_NEW.
        return searchLead(tPm.gs, tPm.getContract(), tPm.getTimeLeadScan(), VARIANT_NEW);
    }

    private static int searchLead(GameSpace gamespace, Contract contract, int timeLeadScan, int variant){
        LeadGame game = Tools.createThousandLeadGame(gamespace, contract, variant);
        LeadState currState =  game.getInitialState();
        // utilMax is Integer.MAX_VALUE, which a short utility never reaches, so the scan ends on
        // timeout or when no leaf was cut at the depth limit.
        ThousandIDMS<LeadState, MoveAction, Integer> search = ThousandIDMS.createFor(game, Integer.MAX_VALUE, timeLeadScan);
        search.setLogEnabled(DEBUG);

        List<MoveAction> actions = currState.getMoveActions();

        // DEBUG
        if (DEBUG) {
            Log.d(TAG, "SEARCH LEAD STRATEGY " + search.nameStrategy() + " timeLeadScan=" + timeLeadScan + " V " + variant);
            Log.d(TAG, "currState action rowSize " + actions.size());
            Log.d(TAG, "" + gamespace.playerMove + "  playing ... ");
        }

        MoveAction resultAction;
            // The scan runs only when there is more than one legal action; a single action is
            // played directly.
            if (actions.size() > 1) {

                // DEBUG
                long time = System.currentTimeMillis();
                resultAction = search.makeDecision(currState);
                if (DEBUG) {
                    Log.d(TAG, "test1 v " + variant + " Metrics=" + search.getMetrics());
                    Log.d(TAG, "test1 Time=" + (((double) (System.currentTimeMillis() - time)) / (double) 1000));
                }
            } else
                resultAction = actions.get(0x0000);


            // Maps the chosen action to its card code through the initial state; this code is what
            // the method returns.
            int resultCard = currState.getAimaCard(resultAction);

            // DEBUG
            if (DEBUG) {
                String aimaCardName = UCard.getCardName(currState.getAimaCard(resultAction));
                Log.d(TAG, "Aima card = " + aimaCardName);
                Log.d(TAG, "SEARCH LEAD done");
            }

            return resultCard;
    }
}
