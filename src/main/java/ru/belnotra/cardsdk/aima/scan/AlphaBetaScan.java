/*
 * Chooses a move by two-player minimax with alpha-beta pruning over a Game, scoring every position
 * by the utility for the player to move at the root. makeDecision scores each root action with
 * minValue, which alternates with maxValue at each depth without asking the game whose turn it is.
 * expandedNodes counts those calls and is reset per decision, so getMetrics reports only the last
 * search.
 */
package ru.belnotra.cardsdk.aima.scan;

import aima.core.search.adversarial.AdversarialSearch;
import aima.core.search.adversarial.Game;
import aima.core.search.framework.Metrics;

public class AlphaBetaScan<STATE, ACTION, PLAYER> implements AdversarialSearch<STATE, ACTION> {
	private int expandedNodes;
	Game<STATE, ACTION, PLAYER> game;

	public static <STATE, ACTION, PLAYER> AlphaBetaScan<STATE, ACTION, PLAYER> createFor(
			Game<STATE, ACTION, PLAYER> game) {
		return new AlphaBetaScan<STATE, ACTION, PLAYER>(game);
	}

	public AlphaBetaScan(Game<STATE, ACTION, PLAYER> game) {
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
			// Each root action gets a fresh full window, so bounds found for earlier siblings are
			// not passed on and pruning happens only inside each subtree.
			value = minValue(game.getResult(state, action), player, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
			// The strict comparison keeps the first of equally scored actions; null is returned
			// when there are no actions or every score is negative infinity.
			if (value > resultValue) {
				result = action;
				resultValue = value;
				System.out.println("make Action = " + action + " value =" + value);
			}
		}
		return result;
	}

	public double maxValue(STATE state, PLAYER player, double alpha, double beta) {
		++expandedNodes;
		double value;
		if (game.isTerminal(state))
			value = game.getUtility(state, player);
		else {
			value = Double.NEGATIVE_INFINITY;
			for (ACTION action : game.getActions(state)) {
				value = Math.max(value, minValue(game.getResult(state, action), player, alpha, beta));
				// A max node that reaches beta will not be picked by its min parent, so its
				// remaining actions are skipped.
				if (value >= beta)
					return value;
				alpha = Math.max(alpha, value);
			}
		}
		return value;
	}

	public double minValue(STATE state, PLAYER player, double alpha, double beta) {
		++expandedNodes;
		double value;
		if (game.isTerminal(state))
			value = game.getUtility(state, player);
		else {
			value = Double.POSITIVE_INFINITY;
			for (ACTION action : game.getActions(state)) {
				value = Math.min(value, maxValue(game.getResult(state, action), player, alpha, beta));
				if (value <= alpha)
					return value;
				beta = Math.min(beta, value);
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
		return "AlphaBetaScan";
	}
}
