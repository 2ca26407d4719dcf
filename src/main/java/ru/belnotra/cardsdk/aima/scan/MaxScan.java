/*
 * Searches a CardGame's whole tree so that each mover maximises their own score. A terminal yields
 * a short array of utilities indexed by player number, and at every inner node the player to move
 * keeps the child array best for them. makeDecision needs getPlayer to return an Integer, scores
 * each root action through maxValue, and picks the action whose array is highest for the root
 * player; expandedNodes counts maxValue calls per decision.
 */
package ru.belnotra.cardsdk.aima.scan;

import aima.core.search.adversarial.AdversarialSearch;
import aima.core.search.framework.Metrics;

import java.util.Arrays;

public class MaxScan<STATE, ACTION, PLAYER> implements
        AdversarialSearch<STATE, ACTION> {

    private static final String TAG = "MaxScan";

    private int expandedNodes;
    private CardGame<STATE, ACTION, PLAYER> game;

    public static <STATE, ACTION, PLAYER> MaxScan<STATE, ACTION, PLAYER> createFor(
            CardGame<STATE, ACTION, PLAYER> game) {
        return new MaxScan<STATE, ACTION, PLAYER>(game);
    }

    public MaxScan(CardGame<STATE, ACTION, PLAYER> game) {

        this.game = game;
    }

    @Override
    public ACTION makeDecision(STATE state) {

        expandedNodes = 0;
        ACTION result = null;
        int resultValue = Integer.MIN_VALUE;
        final int player = (Integer) game.getPlayer(state);

        for (ACTION action : game.getActions(state)) {
            short[] value = maxValue(game.getResult(state, action));
            // A null array, which comes from a non-terminal state with no usable children, is
            // skipped; since the start is Integer.MIN_VALUE, any short score wins the first
            // comparison.
            if (value != null && value[player] > resultValue) {
                result = action;
                resultValue = value[player];
            }
            System.out.println("make Action = " + action + " value ="
                    + Arrays.toString(value));
        }
        return result;
    }

    public short[] maxValue(STATE state) {

        ++expandedNodes;
        short[] values = null;
        if (game.isTerminal(state))
            values = game.getUtility(state);
        else {
            for (ACTION action : game.getActions(state)) {
                final STATE nextState = game.getResult(state, action);
                // This is the player moving at state, not at nextState, so the choice is made for
                // this node's mover; for example, children {3,1} and {2,5} with mover 1 keep
                // {2,5}. Ties keep the first array, stored by reference.
                final int nextPlayer = (Integer) game.getPlayer(state);
                short[] maxValues = maxValue(nextState);
                if (maxValues != null
                        && (values == null || maxValues[nextPlayer] > values[nextPlayer])) {
                    values = maxValues;
                }
            }
        }
        return values;
    }

    @Override
    public Metrics getMetrics() {
        Metrics result = new Metrics();
        result.set("expandedNodes", expandedNodes);
        return result;
    }

    @Override
    public String nameStrategy() {
        return "MaxScan";
    }
}
