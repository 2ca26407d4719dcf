/*
 * Specialises State by copying its board and points arrays on clone, routing every board-view
 * request to LeadBoardListFactory with its own mBoard, and taking the last round from the rules'
 * deck.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import java.util.Arrays;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class LeadState extends State {

	private static final String TAG = "ThousandLeadState";

	static int sEndRound;

	public LeadState(Contract rules, byte[] board, byte[] excludedCards,
			int numRound, int playerBeginDrawing, int numCardDrawing, int rowMove,
			int suitTrump, int playerSetTrump) {

		super(rules, board, excludedCards, numRound, playerBeginDrawing, numCardDrawing, rowMove,
				suitTrump, playerSetTrump);

		// Static, so the most recently built state sets this value for all states; a deck of 8
		// values gives 7.
		sEndRound = rules.deckValues().length - 1;
	}

	public LeadState clone() {

		LeadState clone = null;
		try {
			clone = (LeadState) super.clone();
			// A shallow clone would share these arrays, so both are copied to keep moves on the
			// clone out of the original.
			clone.mBoard = Arrays.copyOf(mBoard, mBoard.length);
			clone.mPoints = Arrays.copyOf(mPoints, mPoints.length);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	protected BoardList getCardsList(int col) {

		// Each view getter re-points this thread's shared list to this state's mBoard, so a list
		// taken from another state earlier now reads this one.
		return LeadBoardListFactory.getCardsList(mBoard, col);
	}

	@Override
	protected BoardList getTrickList(int col) {

		return LeadBoardListFactory.getTrickList(mBoard, col);
	}

	@Override
	protected BoardList getTrickList() {

		return LeadBoardListFactory.getTrickList(mBoard);
	}

	@Override
	protected BoardList getVisibleList(int col) {

		return LeadBoardListFactory.getVisibleList(mBoard, col);
	}

	@Override
	protected BoardList getVisibleList() {

		return LeadBoardListFactory.getVisibleList(mBoard);
	}

	@Override
	protected BoardList getInvisibleList(int col) {

		return LeadBoardListFactory.getInvisibleList(mBoard, col);
	}

	@Override
	protected BoardList getInvisibleList() {

		return LeadBoardListFactory.getInvisibleList(mBoard);
	}

	protected int getEndRound() {

		return sEndRound;
	}
}
