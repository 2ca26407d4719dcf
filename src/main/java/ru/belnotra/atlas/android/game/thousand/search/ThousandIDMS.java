/*
 * Picks an action by a depth-limited search that is repeated with limits 1, 2, 3 and so on. Each
 * state's value is a short array holding one utility per player, and the player to move takes the
 * child that is best for itself. makeDecision drives the passes and calls maxValue recursively.
 * eval records in the shared maxDepthReached field whether any leaf was cut by the limit rather
 * than being terminal, and that decides whether a deeper pass runs. Once the time budget runs out,
 * the unfinished pass is dropped in favour of the last completed one.
 */
package ru.belnotra.atlas.android.game.thousand.search;

import aima.core.search.adversarial.AdversarialSearch;
import aima.core.search.framework.Metrics;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.scan.CardGame;

/**
 * <p>
 * Iterative deepening scan that picks the action of maximum utility,
 * limited by the scan time.
 * </p>
 */
public class ThousandIDMS<STATE, ACTION, PLAYER> implements AdversarialSearch<STATE, ACTION> {
    private static final String TAG = "ThousandIDMS";

    /**
     * Supplies the actions, successor states, terminal tests, per-player utilities and action
     * order.
     */
    protected CardGame<STATE, ACTION, PLAYER> game;

    /**
     * Limit for the current pass; it is reset to 0 and raised before each pass, so the first pass
     * scores the state right after each root action.
     */
    protected int currDepthLimit;

    /**
     * Set by eval when a non-terminal leaf is cut off. A pass that finishes without setting it has
     * searched the whole tree, so the loop stops.
     */
    protected boolean maxDepthReached;

    /**
     * Utility at which the scan may stop early.
     */
    protected int utilMax;

    /** max scan time in millisec */
    private long maxTime;

    /**
     * DEBUG
     */
    private boolean logEnabled = false;

    /**
     * DEBUG
     */
    private int expandedNodes;

    /**
     * DEBUG
     */
    private int maxDepth;

    /**
     * Index of the player who begins the round, used for tie-breaking at every node.
     */
    private int mPlayerBeginRound;

    public ThousandIDMS(CardGame<STATE, ACTION, PLAYER> game, int utilMax, int time) {

        this.game = game;

        this.utilMax = utilMax;

        this.maxTime = time;

        // The cast assumes PLAYER values are Integer, as do the getPlayer casts below.
        mPlayerBeginRound = (Integer) game.getPlayerBeginRound();

    }

    public static <STATE, ACTION, PLAYER> ThousandIDMS<STATE, ACTION, PLAYER> createFor(CardGame<STATE, ACTION, PLAYER> game, int utilMax, int time) {

        return new ThousandIDMS<>(game, utilMax, time);
    }

    public void setLogEnabled(boolean b) {

        logEnabled = b;
    }

    @Override
    public ACTION makeDecision(STATE state) {

        ACTION resultAction = null;
        short[] resultValue = null;


        // Index into the utility arrays for the player choosing at the root.
        int player = (Integer) this.game.getPlayer(state);

            StringBuffer log = null;
            expandedNodes = 0;
            maxDepth = 0;

            currDepthLimit = 0;

            // start max scan time
            long time = System.currentTimeMillis();
            boolean exit = false;

            // result of the previous, completed depth
            ACTION prevResultAction = null;
            short[] prevResultValue = null;

            // Each pass first saves the previous pass's choice, so a timeout can fall back to it.
            do {

                prevResultAction = resultAction;
                prevResultValue = resultValue;

                incrementDepthLimit();
                maxDepthReached = false;
                resultAction = null;
                resultValue = null;

                if (this.logEnabled) {
                    log = new StringBuffer("depth " + currDepthLimit + ": ");
                }

                // Actions are tried in the game's order. The clock is checked only after an
                // earlier pass produced an action, so the first pass always completes, however
                // long it takes.
                for (ACTION action : this.orderActions(state, this.game.getActions(state))) {

                    // exit from scan once time is up and a previous depth has a result
                    if (prevResultAction != null)
                        if (System.currentTimeMillis() > time + maxTime) {
                            exit = true;
                            break;
                        }

                    STATE resultState = this.game.getResult(state, action);
                    short[] newResultValue = this.maxValue(resultState, 1);

                    // A null from maxValue is replaced by zeros, one entry per player.
                    if (newResultValue == null)
                        newResultValue = new short[this.game.getPlayers().length];

                    // DEBUG
                    if (this.logEnabled) log.append(action + "->" + Arrays.toString(newResultValue) + " ");

                    // best action selection

                    if (resultValue == null) {
                        resultValue = newResultValue;
                        resultAction = action;
                    } else {
                            // A higher value for the root player wins. If that player begins the
                            // round, a tie goes to the smaller sum, so [50,30,20] replaces
                            // [50,40,30]. Otherwise a tie goes to the array giving the beginning
                            // player less: with player 1 beginning, [50,30,40] replaces
                            // [50,40,10].
                            if (newResultValue[player] > resultValue[player]) {
                                        resultValue = newResultValue;
                                        resultAction = action;
                                    } else if (newResultValue[player] == resultValue[player]) {
                                        // On equal points the player who begins the round prefers
                                        // the smaller total, the others prefer less for that player
                                                if (mPlayerBeginRound == player) {


                                                    if (sum(newResultValue) < (sum(resultValue))) {
                                                        resultValue = newResultValue;
                                                        resultAction = action;
                                                    }
                                                } else {

                                                    if (newResultValue[mPlayerBeginRound] < resultValue[mPlayerBeginRound]) {

                                                        resultValue = newResultValue;
                                                        resultAction = action;
                                                    }
                                                }
                    }
                    }
                }

                // DEBUG
                if (this.logEnabled) System.out.println(log);

                // on timeout keep the result of the previous depth
                if (exit) {
                    // The partly searched pass is discarded; these values come from the last
                    // completed depth.
                    resultAction = prevResultAction;
                    resultValue = prevResultValue;
                }

                // Zero fallback so the loop test can index resultValue. Another pass runs only if
                // time remained, some leaf was cut at the limit, and the root player's value is
                // below utilMax.
                if (resultValue == null)
                    resultValue = new short[this.game.getPlayers().length];
            } while (!exit && maxDepthReached && !hasSafeWinner(resultValue[player]));

        if (logEnabled) {
            Log.d(TAG, "resultValue=" + Arrays.toString(resultValue));
        }

        if (resultAction == null) {
            // Reached when no pass chose an action, as when the root state has no actions.
            throw new NullPointerException("resultAction is null");
        }

        return resultAction;
    }

    /**
     * Adds every player's utility into an int, so the shorts cannot overflow the total.
     */
    public static int sum(short[] mas){
        int sum = 0;
        for (short num : mas){
            sum = sum + num;
        }
        return sum;
    }

    public short[] maxValue(STATE state, int depth) {

        // These counters are reset in makeDecision and reported through getMetrics.
        this.expandedNodes++;

        this.maxDepth = Math.max(this.maxDepth, depth);

        short[] resultValue = null;

        // Terminal states and states at the current limit are scored by eval; the root's children
        // enter at depth 1.
        if ((this.game.isTerminal(state)) || (depth >= this.currDepthLimit)) {

            resultValue = eval(state);

        } else {

            for (ACTION action : this.game.getActions(state)) {

                STATE resultState = this.game.getResult(state, action);
                // The mover comes from the parent state, so the choice among children maximises
                // that player's entry, with the same tie rules as makeDecision.
                int player = (Integer) this.game.getPlayer(state);
                short[] newResultValue = this.maxValue(resultState, depth + 1);

                // Children that return null are skipped. If all do, or a non-terminal state has no
                // actions, null is passed up.
                if (newResultValue != null) {

                    if (resultValue == null) {
                        resultValue = newResultValue;
                    } else {
                        if (newResultValue[player] > resultValue[player]) {
                            resultValue = newResultValue;
                        }
                        else if ((newResultValue[player] == resultValue[player])) {
                            if (mPlayerBeginRound == player) {
                                if (sum(newResultValue) < (sum(resultValue)))
                                    resultValue = newResultValue;
                            } else {
                                if (newResultValue[mPlayerBeginRound] < resultValue[mPlayerBeginRound]) {
                                    resultValue = newResultValue;
                                }
                            }
                        }
                    }




                }
            }
        }
        return resultValue;
    }

    @Override
    public Metrics getMetrics() {

        Metrics result = new Metrics();

        result.set("expandedNodes", expandedNodes);

        result.set("maxDepth", maxDepth);

        return result;
    }

    @Override
    public String nameStrategy() {

        return "IterativeDeepeningMaxScan";
    }

    // PROTECTED METHODS
    //

    /**
     * Increment the current depth limit by 1.
     */
    protected void incrementDepthLimit() {

        this.currDepthLimit++;
    }

    /**
     * Whether the result utility reaches utilMax, so that the scan can stop early.
     *
     * @param resultUtility
     * @return true if resultUtility is at least utilMax
     */
    protected boolean hasSafeWinner(double resultUtility) {
        return resultUtility >= this.utilMax;
    }

    protected short[] eval(STATE state) {

        short[] value;

        if (this.game.isTerminal(state)) {
            value = this.game.getUtility(state);
        } else {
            // Only leaves cut off at the limit set the flag; both branches return the game's
            // utility.
            this.maxDepthReached = true;
            value = this.game.getUtility(state);
        }

        return value;
    }

    public Collection<ACTION> orderActions(STATE state, List<ACTION> actions) {

        // Ordering is left to the game; it decides which root action is kept on a full tie.
        return this.game.orderActions(state, actions);
    }
}
