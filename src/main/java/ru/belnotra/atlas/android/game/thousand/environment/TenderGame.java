/*
 * Adapts TenderState to the CardGame search interface. The players are the three seats, actions
 * come from the state's getMoveActions and are ordered by its orderActions, and utilities are the
 * state's points. getResult clones the state before applying the move, so the state passed in is
 * left unchanged.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.scan.CardGame;

public class TenderGame implements CardGame<TenderState, MoveAction, Integer> {
    TenderState initialState;

    public TenderGame(Contract contract,
            byte[] board,
            int playerBeginDrawing,
            int numCardDrawing,
            int round,
            int suitTrump,
            int playerSetTrump)
    {
        initialState = new TenderState(contract, board, playerBeginDrawing, numCardDrawing, round, suitTrump, playerSetTrump);
    }

    @Override
    public Integer getPlayerBeginRound() {
        // Matches State, whose constructor always gives the first turn to player 0.
        return TenderState.PLAYER_0;
    }

    @Override
    public TenderState getInitialState() {
        return initialState;
    }

    @Override
    public Integer[] getPlayers() {
        return new Integer[]{
            TenderState.PLAYER_0,
            TenderState.PLAYER_1,
            TenderState.PLAYER_2};
    }

    @Override
    public Integer getPlayer(TenderState s) {
        return s.getPlayerToMove();
    }

    @Override
    public List<MoveAction> getActions(TenderState s) {
        return s.getMoveActions();
    }

    @Override
    public TenderState getResult(TenderState s, MoveAction a) {
        TenderState result = s.clone();

        result.move(a);

        return result;
    }

    @Override
    public boolean isTerminal(TenderState s) {
        return s.terminal;
    }

    @Override
    public double getUtility(TenderState s, Integer player) {
        double utility = s.getUtility(player);
        return utility;
    }

    @Override
    public short[] getUtility(TenderState s) {
        // Returns the state's own points array, not a copy.
        return s.mPoints;
    }

    @Override
    public Collection<MoveAction> orderActions(TenderState s, List<MoveAction> actions) {
        return s.orderActions(actions);
    }
}
