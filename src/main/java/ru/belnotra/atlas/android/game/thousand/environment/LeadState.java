/*
 * Specialises State for the lead search. Every board view is taken from LeadBoardListFactory over
 * this state's own board bytes, and the end round is fixed at 7. clone gives each search branch
 * its own board and points arrays.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.Arrays;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class LeadState extends State {
	private static final String TAG = "ThousandLeadState";

	static final int END_ROUND = 7;

	public LeadState(Contract contract, byte[] board, byte[] ignoredSuits, int playerBeginDrawing, int numCardDrawing, int round, int suitTrump, int playerSetTrump) {
		super(contract, board, ignoredSuits, playerBeginDrawing, numCardDrawing, round, suitTrump, playerSetTrump);
	}

	@Override
	public LeadState clone() {
		LeadState r = null;

		try {
			r = (LeadState) super.clone();

			// Board and points get their own copies, so a move on the clone cannot change the
			// arrays of the state it came from.
			r.mBoard = Arrays.copyOf(mBoard, mBoard.length);
			r.mPoints = Arrays.copyOf(mPoints, mPoints.length);
		} catch (CloneNotSupportedException cnse) {
			// On failure the error is printed and null is returned.
			cnse.printStackTrace();
		}

		return r;
	}

	@Override
	protected BoardList getCardsList(int col) {
		// The views are shared static objects from LeadBoardListFactory, rebound to this state's
		// board on each call.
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

	@Override
	protected int getEndRound() {
		return END_ROUND;
	}
}
