/*
 * Exposes LeadState to the card-game search as a four-seat game, where moves are listed by a state
 * and applied to a clone of it, so each state on the search path stays as it was.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.scan.CardGame;

public class LeadGame implements CardGame<LeadState, MoveAction, Integer> {

	LeadState initialState;

	public LeadGame(Contract rules, byte[] board, byte[] excludedCards,
			int numRound, int playerBeginDrawing, int numCardDrawing,
			int rowMove, int suitTrump, int playerSetTrump) {

		initialState = new LeadState(rules, board, excludedCards, numRound, playerBeginDrawing, numCardDrawing,
				rowMove, suitTrump, playerSetTrump);
	}

	@Override
	public LeadState getInitialState() {

		return initialState;
	}

	@Override
	public Integer[] getPlayers() {

		return new Integer[] { 0, 1, 2, 3 };
	}

	@Override
	public Integer getPlayer(LeadState state) {

		return state.getPlayerToMove();
	}

	@Override
	public List<MoveAction> getActions(LeadState state) {

		return state.getMoveActions();
	}

	@Override
	public LeadState getResult(LeadState state, MoveAction action) {

		// Cloning first leaves the state passed in unchanged, since move changes the state it is
		// called on.
		LeadState newState = state.clone();

		newState.move(action);

		return newState;
	}

	@Override
	public boolean isTerminal(LeadState state) {

		return state.terminal;
	}

	@Override
	public double getUtility(LeadState state, Integer player) {

		double score = state.getUtility(player);

		// -1 marks a state without a final score, and that case is turned into an exception
		// instead of a utility.
		if (score == -1) {
			throw new IllegalArgumentException("State is not terminal.");
		}

		return score;
	}

	@Override
	public Collection<MoveAction> orderActions(LeadState state, List<MoveAction> actions) {

		return state.orderActions(actions);
	}

	@Override
	public short[] getUtility(LeadState state) {

		// Returns the state's own mPoints array, not a copy, so any write by the caller changes
		// the state.
		return state.mPoints;
	}

	@Override
	public Integer getPlayerBeginRound() {

		return 0;
	}
}
