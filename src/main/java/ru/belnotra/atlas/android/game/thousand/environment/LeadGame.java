/*
 * Adapts LeadState to the CardGame interface so a game-tree search can play out the rest of a deal
 * among three fixed players, 0, 1 and 2. The constructor builds the root state from the contract,
 * board and trump details. The search then asks for actions, results, terminal tests and
 * utilities, and each of these is delegated to the state.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.scan.CardGame;

public class LeadGame implements CardGame<LeadState, MoveAction, Integer>  {
	LeadState initialState;
	
	private int mPlayerBeginRound; 
	
	public LeadGame(Contract contract, byte[] board, byte[] excludedSuits, int playerBeginRound, int playerBeginDrawing, int numCardDrawing, int round, int suitTrump, int playerSetTrump) {
		initialState = new LeadState(contract, board, excludedSuits, playerBeginDrawing, numCardDrawing, round, suitTrump, playerSetTrump);
		mPlayerBeginRound = playerBeginRound;
	}
	
	@Override
	public LeadState getInitialState() {
		return initialState;
	}

	@Override
	public Integer[] getPlayers() {
		return new Integer[]{0, 1, 2};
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
		// The state is cloned before the move, so the caller's state stays unchanged and sibling
		// branches can start from it.
		LeadState r = state.clone();
		
		r.move(action);
		
		return r;
	}

	@Override
	public boolean isTerminal(LeadState state) {
		return state.terminal;
	}

	@Override
	public double getUtility(LeadState state, Integer player) {
		double r = state.getUtility(player);
		
		// A utility of -1 from the state marks a non-terminal position and is turned into an
		// exception.
		if (r == -1) {
			throw new IllegalArgumentException("State is not terminal.");
		}
		
		return r;
	}

	@Override
	public Collection<MoveAction> orderActions(LeadState leadState,
			List<MoveAction> actions) {
		
		return leadState.orderActions(actions);
	}

	@Override
	public short[] getUtility(LeadState leadState) {
		// Returns the state's own points array, not a copy.
		return leadState.mPoints;
	}

	@Override
	public Integer getPlayerBeginRound() {
		return mPlayerBeginRound;
	}
}
