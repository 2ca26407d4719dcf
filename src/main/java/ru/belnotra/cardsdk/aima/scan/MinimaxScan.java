/*
 * Chooses a move by exhaustive two-player minimax over a Game, without pruning, scoring every
 * position by the utility for the player to move at the root. makeDecision scores each root action
 * with minValue, which alternates with maxValue at each depth regardless of whose turn the game
 * reports. expandedNodes counts these calls and is reset per decision for getMetrics. Every root
 * score is printed, and every inner comparison is written to the Android debug log.
 */
package ru.belnotra.cardsdk.aima.scan;

import aima.core.search.adversarial.AdversarialSearch;
import aima.core.search.adversarial.Game;
import aima.core.search.framework.Metrics;

import android.util.Log;

public class MinimaxScan<STATE, ACTION, PLAYER> implements
        AdversarialSearch<STATE, ACTION> {

    private static final String TAG = "MinimaxScan";

    private int expandedNodes;
    private Game<STATE, ACTION, PLAYER> game;

    public static <STATE, ACTION, PLAYER> MinimaxScan<STATE, ACTION, PLAYER> createFor(
            Game<STATE, ACTION, PLAYER> game) {
        return new MinimaxScan<STATE, ACTION, PLAYER>(game);
    }

    public MinimaxScan(Game<STATE, ACTION, PLAYER> game) {

        this.game = game;
    }

    @Override
    public ACTION makeDecision(STATE state) {

        expandedNodes = 0;
        ACTION result = null;
        double resultValue = Double.NEGATIVE_INFINITY;
        PLAYER player = game.getPlayer(state);
        double value;

        for (ACTION action : game.getActions(state)) {
            value = minValue(game.getResult(state, action), player);
            // The strict comparison keeps the first best action; null comes back when there are no
            // actions or every score is negative infinity.
            if (value > resultValue) {
                result = action;
                resultValue = value;
            }
            System.out.println("make Action = " + action + " value =" + value);
        }
        return result;
    }

    public double maxValue(STATE state, PLAYER player) {

        ++expandedNodes;
        double value;
        if (game.isTerminal(state))
            value = game.getUtility(state, player);
        else {
            // A non-terminal state with no actions keeps negative infinity, so a min parent above
            // it takes that value; minValue mirrors this with positive infinity.
            value = Double.NEGATIVE_INFINITY;
            double value2;
            for (ACTION action : game.getActions(state)) {
                // Every child is searched to a terminal state, so the cost grows with the full
                // tree size, which expandedNodes shows.
                value2 = minValue(game.getResult(state, action), player);
                value = Math.max(value, value2);
                Log.d(TAG, "Max value=" + value + " value2=" + value2);
            }
        }
        return value;
    }

    public double minValue(STATE state, PLAYER player) {

        ++expandedNodes;
        double value;
        if (game.isTerminal(state))
            value = game.getUtility(state, player);
        else {
            value = Double.POSITIVE_INFINITY;
            double value2;
            for (ACTION action : game.getActions(state)) {
                value2 = maxValue(game.getResult(state, action), player);
                value = Math.min(value, value2);
                Log.d(TAG, "Min value=" + value + " value2=" + value2);
            }
        }
        return value;
    }

    @Override
    public Metrics getMetrics() {
        Metrics result = new Metrics();
        result.set("expandedNodes", expandedNodes);
        return result;
    }

    @Override
    public String nameStrategy() {
        return "MinimaxScan";
    }
}
