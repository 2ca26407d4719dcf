/*
 * Supplies the search framework's actions and result functions for Freecell boards, each built
 * once on first request and then reused. The actions function scans every board cell, keeps only
 * cells whose card the board says can be picked up, and collects the moves the board generates for
 * each. The result function copies the board and applies a move-card action to the copy, so the
 * input state is left unchanged.
 */
package ru.belnotra.cardsdk.aima.environment.freecell;

import aima.core.agent.Action;
import aima.core.search.framework.ActionsFunction;
import aima.core.search.framework.ResultFunction;
import aima.core.util.datastructure.XYLocation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.belnotra.cardsdk.aima.environment.CardAction;

public class FreecellFunctionFactory {

	private static ActionsFunction _cActionsFunction = null;
	private static ResultFunction _resultFunction = null;

	public static ActionsFunction getCActionsFunction() {
		if (_cActionsFunction == null)
			_cActionsFunction = new NQCActionsFunction();
		return _cActionsFunction;
	}

	public static ResultFunction getResultFunction() {
		if (_resultFunction == null)
			_resultFunction = new NQResultFunction();
		return _resultFunction;
	}

	private static class NQResultFunction implements ResultFunction {
		@Override
		public Object result(Object state, Action action) {
			if (action instanceof CardAction) {
				CardAction qa = (CardAction) action;
				FreecellBoard board = (FreecellBoard) state;
				// The move is applied to this copy, so earlier states held by the search stay
				// intact.
				FreecellBoard newBoard = new FreecellBoard(board);

				if (qa.getName() == CardAction.MOVE_CARD)
					newBoard.moveCard(qa.getFrom(), qa.getTo());

				state = newBoard;
			}


			// Any action that is not a CardAction returns the same state object.
			return state;
		}
	}

	private static class NQCActionsFunction implements ActionsFunction {
		@Override
		public Set<Action> actions(Object state) {
			// Insertion order follows the scan, column by column and then position by position.
			Set<Action> actions = new LinkedHashSet<>();
			FreecellBoard board = (FreecellBoard) state;
			for (int i = 0; i < FreecellBoard.MAXCOL; i++)
				for (int j = 0; j < FreecellBoard.MAXPOS; j++) {
					XYLocation loc = new XYLocation(i, j);

					if (board.hasMoveCard(loc)) {
						Collection<Action> possibleActions = board.getActions(loc);
						if ((possibleActions != null) || (possibleActions.size() > 0)) {
							actions.addAll(possibleActions);
						}
					}
				}
			return actions;
		}
	}

}
