/*
 * Specialises State for the tender layout: every board view comes from TenderBoardListFactory over
 * this state's mBoard, the game ends after round 1, and cloning gives each copy its own board and
 * points.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.Arrays;

import ru.belnotra.cardsdk.aima.environment.BoardList;

public class TenderState extends State {
    private static final String TAG = "ThousandTenderState";

    /**
     * Because the round check runs before mRound is increased, the game ends once the trick of
     * round 1 is settled.
     */
    static final int END_ROUND = 1;

    public TenderState(
            Contract contract,
            byte[] board,
            int playerBeginDrawing,
            int numCardDrawing,
            int round,
            int suitTrump,
            int playerSetTrump)
    {
        // Passes null as the excluded-suit table, which resets the shared static table, so no
        // hidden suit is filtered for any state.
        super(
            contract,
            board,
		    null,
            playerBeginDrawing,
            numCardDrawing,
            round,
            suitTrump,
            playerSetTrump
        );
    }

    @Override
    public TenderState clone() {
        TenderState copy = null;

        try {
            copy = (TenderState) super.clone();

            // super.clone copies fields shallowly, so the board and points are copied here;
            // without this, a move on the copy would change the original.
            copy.mBoard = Arrays.copyOf(mBoard, mBoard.length);
            copy.mPoints = Arrays.copyOf(mPoints, mPoints.length);
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            // State implements Cloneable, so this branch does not run in practice.
            cloneNotSupportedException.printStackTrace();
        }

        return copy;
    }

    @Override
    protected BoardList getCardsList(int player) {
        return TenderBoardListFactory.getCardsList(mBoard, player);
    }

    @Override
    protected BoardList getTrickList(int player) {
        return TenderBoardListFactory.getTrickList(mBoard, player);
    }

    @Override
    protected BoardList getTrickList() {
        return TenderBoardListFactory.getTrickList(mBoard);
    }

    @Override
    protected BoardList getVisibleList(int player) {
        return TenderBoardListFactory.getVisibleList(mBoard, player);
    }

    @Override
    protected BoardList getVisibleList() {
        return TenderBoardListFactory.getVisibleList(mBoard);
    }

    @Override
    protected BoardList getInvisibleList(int player) {
        return TenderBoardListFactory.getInvisibleList(mBoard, player);
    }

    @Override
    protected BoardList getInvisibleList() {
        return TenderBoardListFactory.getInvisibleList(mBoard);
    }

    @Override
    protected int getEndRound() {
        return END_ROUND;
    }
}
