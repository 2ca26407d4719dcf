/*
 * Models a three-player trick-taking position for game-tree search. move applies one card play and
 * rotates the turn, and scores a declaration on a leading card. After the third card it picks the
 * trick winner, adds the trick points and advances the round. getMoveActions lists the legal plays
 * filtered by checkMove, and orderActions sorts them by card weight. Card positions live in the
 * byte array mBoard, which subclasses expose through BoardList views from the abstract getters.
 * The contract and the excluded-suit table are static, so every constructor call replaces them for
 * all existing states.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.cardsdk.aima.environment.BoardList;
import ru.belnotra.cardsdk.aima.environment.MoveAction;
import ru.belnotra.cardsdk.aima.environment.UCard;

public abstract class State implements Cloneable {
	private static final boolean DEBUG = App.i().DEBUG;
	private static final String TAG = "ThousandState";
    public static final int PLAYER_0 = 0;
    public static final int PLAYER_1 = 1;
    public static final int PLAYER_2 = 2;
    /**
     * PLAYER_X is both the seat count used by loops and the source column that marks a card taken
     * from the hidden list in a MoveAction.
     */
    public static final int PLAYER_X = 3;
    
    /**
     * Played slots are set to -1, and getMoveActions skips them.
     */
    static final byte EMPTY = -1;
    
    protected static Contract sContract;
    protected static byte[] sExcludedSuits;
    
    protected byte[] mBoard;
    protected int mSuitTrump;
    protected int mPlayerSetTrump;
    protected int mPlayerToMove;
    protected int mRound;
    protected int mPlayerBeginDrawing;
    /**
     * Counts the cards already in the current trick, 0 to 2; move settles the trick when the third
     * card arrives at a count of 2.
     */
    protected int mNumCardDrawing;
    protected short[] mPoints;
    
    public boolean terminal;
    
    public State(
            Contract contract,
            byte[] board,
	    byte[] excludedSuits,
            int playerBeginDrawing,
            int numCardDrawing,
            int round,
            int suitTrump,
            int playerSetTrump)
    {
        sContract = contract;
        
	// The board is kept by reference, not copied; the subclass clone makes the copy.
	mBoard = board;

	sExcludedSuits = excludedSuits;

        mSuitTrump = suitTrump;
        mPlayerSetTrump = playerSetTrump;
        // The first mover is always player 0, whatever playerBeginDrawing holds.
        mPlayerToMove = PLAYER_0;
        mRound = round;
        mPlayerBeginDrawing = playerBeginDrawing;
        mNumCardDrawing = numCardDrawing;

        mPoints = new short[]{0,0,0};
        
        terminal = false;
    }
    
    public String stateToString() {
        StringBuilder result = new StringBuilder("State:");
        
        result.append(" round[").append(mRound).append("]");
        result.append(" numCardDrawing[").append(mNumCardDrawing).append("]");
        result.append(" suitTrump[").append(mSuitTrump).append("]");
        result.append(" playerSetTrump[").append(mPlayerSetTrump).append("]");
        result.append(" playerToMove[").append(mPlayerToMove).append("]");
        result.append(" playerBeginDrawing[").append(mPlayerBeginDrawing).append("]");
        
        return result.toString();
    }
    
    public String boardToString()
    {
        StringBuilder result = new StringBuilder("Board: ");
        
        ArrayList<BoardList> boardLists = new ArrayList<>();
        boardLists.add(getVisibleList());
        boardLists.add(getInvisibleList());
        boardLists.add(getTrickList());
        
        for (BoardList boardList: boardLists) {
            for (int i = 0; i < State.PLAYER_X; i++) {
                int player = i;
                
                boardList.setColumn(player);
                // Columns with no slots, such as visible columns other than 0 in the tender
                // layout, are skipped entirely.
                if (boardList.size() == 0) continue;
                
                result.append("[");
                
                for (int col = 0; col < boardList.size(); col++) {
                    int card = boardList.get(col);
                    result.append(UCard.getCardName(card));
                    
                    if (col + 1 != boardList.size()) result.append(",");
                }

                result.append("]");
                
                // a list that spans all players is printed only once
                if (boardList.getColumn() == 3) break;
            }
        }
        
        return result.toString();
    }
    
    public String scoresToString()
    {
        StringBuilder strScores = new StringBuilder("Scores: ");

        for (int i = 0; i < State.PLAYER_X; i++) {
            strScores.append(mPoints[i]).append(" ");
        }
        
        return strScores.toString();
    }
    
    public int getPlayerToMove() {
        return mPlayerToMove;
    }

    public int getUtility(int player) {
        return mPoints[player];
    }

    public void move(MoveAction act) {
        // A finished game ignores further moves.
        if (terminal) {
            return;
        }
        
        int from = act.fromX;
        int fromRow = act.fromY;

        BoardList list = getCardsList(from);
        int card = list.get(fromRow);
        // The source slot is cleared before any declaration check, so declareTrump only counts the
        // cards left in hand.
        list.set(fromRow, -1);

        int to = act.toX;
        // The destination is the trick column of toX at row toY; the same view object is reused
        // below when the trick is settled.
        list = getTrickList(to);

        list.set(act.toY, card);
        
        
        switch (mNumCardDrawing) {
            case 0:
                // Only the leading card of a trick can score a declaration, and only when
                // hasDeclareTrump allows it.
                if (hasDeclareTrump()) {
                    int points = declareTrump(card);
                    mPoints[mPlayerToMove] += points;
                }
                break;
            case 1:
                break;
            case 2:
                {
                    // Third card: the leader's card at row mRound fixes the leading suit, and the
                    // winner takes the sum of the three card weights and leads the next trick.
                    // analyzeUtility runs before mRound++, so with an end round of 1 the game ends
                    // once the trick of round 1 is settled.
                    list.setColumn(mPlayerBeginDrawing);
                    int suitBeginDrawing = UCard.getSuit(list.get(mRound));
                    int playerWhs = whsTrick(suitBeginDrawing);
                    mPoints[playerWhs] += calculateTrick();

                    analyzeUtility();

                    mPlayerToMove = playerWhs;
                    mPlayerBeginDrawing = mPlayerToMove;
                    mRound++;
                    mNumCardDrawing = 0;
                }
                // Returning here skips the seat rotation below, because the trick winner moves
                // next, not the next seat.
                return;
            default:
                return;
        }
        
        mPlayerToMove++;
        mNumCardDrawing++;
        
        // Wraps the seat: player 2 playing the second card hands the turn to player 0 and leaves
        // the count at 2.
        if (mPlayerToMove >= State.PLAYER_X) mPlayerToMove = State.PLAYER_0;
    }
    
    /**
     * Scores a declaration for the leading card. A value of 12 looks for value 11 of the same suit
     * in the mover's visible or hidden cards, and 11 looks for 12; a match makes that suit trump
     * and the mover its setter. For value 0 the test is that the calculateValue counts of both
     * lists add to 3, which sets trump to -1. Any other value scores nothing; a match scores
     * ContractExplain.getCardTrumpWeight for the contract and card.
     */
    private int declareTrump(int card) {
        int points = 0;

        int weight = 12;

        boolean result = false;
        
        int cardValue = UCard.getValue(card);
        
        BoardList cards1 = getVisibleList(mPlayerToMove);
        BoardList cards2 = getInvisibleList(mPlayerToMove);
        
        switch (cardValue) {
            case 12:
                // Falls through into case 11 with the partner value changed from 12 to 11.
                weight = 11;
                
            case 11:
                    int suit = UCard.getSuit(card);
                    result = (BoardList.calculateCard(cards1, weight, suit) > 0) ||
                            (BoardList.calculateCard(cards2, weight, suit) > 0);
                    if (result) {
                        mSuitTrump = suit;
                        mPlayerSetTrump = mPlayerToMove;
                    }
                break;
            case 0:
                result = ((BoardList.calculateValue(cards1, 0) + BoardList.calculateValue(cards2, 0)) == 3);
                if (result) mSuitTrump = -1;
                break;
            default:
                return points;
        }
        
        if (result) points = ContractExplain.getCardTrumpWeight(sContract, card);

        return points;
    }

    protected boolean hasDeclareTrump() {
        // In the first round declarations are allowed only when the contract's hasTrumps1 is set.
        return sContract.hasTrumps1() || mRound > 0;
    }
    
    @Deprecated
    private int whsTrick(int suitBeginDrawing) {
        int playerWhs = -1;
        
        // trumps first, then the suit of the first card of the trick
        int suit = mSuitTrump;
        while (playerWhs == - 1) {
            if (suit != -1) {
                int maxWeight = -1;

                BoardList cards = getTrickList();
                for (int i = 0; i < State.PLAYER_X; i++) {
                    int cardX = cards.get(i, mRound);
                    int suitX = UCard.getSuit(cardX);

                    if (suitX == suit) {
                        int maxWeightX = UCard.getThousandWeight(cardX);

                        if (maxWeight < maxWeightX) {
                            maxWeight = maxWeightX;
                            playerWhs = i;
                        }
                    }
                }
            }
            
            suit = suitBeginDrawing;
        }
        
        return playerWhs;
    }
    
    private int calculateTrick()
    {           
        // Trick points are the sum of getThousandWeight for the three cards at row mRound.
        int countPoints = 0;

        BoardList cardsList = getTrickList();
        for (int i = 0; i < PLAYER_X; i++) {
            int card = cardsList.get(i, mRound);
            countPoints += UCard.getThousandWeight(card);
        }

        return countPoints;
    }
   
    private void analyzeUtility() {
        // Checked before mRound is increased, so the round equal to getEndRound is the last one
        // played.
        if (mRound == getEndRound()) {
            terminal = true;
        }
    }
    
    public List<MoveAction> getMoveActions() {
        List<MoveAction> actions = new ArrayList<>();
        
        if (mRound <= getEndRound()) {
            BoardList cards = getVisibleList(mPlayerToMove);
            
            int countTrumpsCards = BoardList.calculateCard(cards, 0, -1);
            // On the very first card of the game, a mover for whom calculateCard(cards, 0, -1) is
            // positive may only lead value-0 cards from the visible hand. The exception is when
            // that count is 4 and the contract's hasTrumps3 is set.
            if (mNumCardDrawing == 0 && mRound == 0 && countTrumpsCards > 0
                    && !(countTrumpsCards == 4 && sContract.hasTrumps3())) {
            
                    for (int i = 0; i < cards.size(); i++) {
                        int cardSrc = cards.get(i);
                        if (cardSrc != EMPTY && UCard.getValue(cardSrc) == 0) {
                            MoveAction action = new MoveAction(mPlayerToMove, i, mPlayerToMove, mRound);
                            actions.add(action);
                        }
                    }
            } else {
                for (int i = 0; i < cards.size(); i++) {
                    int cardSrc = cards.get(i);

                    if (cardSrc != EMPTY &&
                            checkMove(cardSrc))
                    {
                        MoveAction action = new MoveAction(mPlayerToMove, i, mPlayerToMove, mRound);
                        actions.add(action);
                    }
                } 

                // Player 0 only plays from the visible hand. Other seats may also play from the
                // hidden list, using source column PLAYER_X so move fetches the card through
                // getCardsList(3).
                if (mPlayerToMove != PLAYER_0) {
                    cards = getInvisibleList(mPlayerToMove);
                    for (int i = 0; i < cards.size(); i++) {
                        int cardSrc = cards.get(i);
                        if (cardSrc != EMPTY) {
                            // Each suit entry of sExcludedSuits is a bit mask of players: player 2
                            // is bit 1 << 2 = 4, and a hidden card of a suit whose entry has that
                            // bit set is skipped. A null table excludes nothing.
                            int player = 1 << mPlayerToMove;
                            int suit = UCard.getSuit(cardSrc);
                            if (sExcludedSuits == null
                                    || (sExcludedSuits[suit] & player) <= 0)
                            {
                                if (checkMove(cardSrc)) {
                                    MoveAction action = new MoveAction(State.PLAYER_X, i, mPlayerToMove, mRound);
                                    actions.add(action);
                                }
                            }
                        }
                    }
                }
            }
        }

        return actions;
    }
    
    /**
     * Reads the card an action would play without changing the board; the comparator relies on it.
     */
    public int getAimaCard(MoveAction act) {
        BoardList list = getCardsList(act.fromX);

        int aimaCard = list.get(act.fromY);

        return aimaCard;
    }
    
    @Override
    public boolean equals(Object anObj) {
        if (anObj == null || anObj.getClass() != this.getClass()) {
            return false;
        }
        
        State anotherState = (State) anObj;
        
        // Only the card layout is compared; points, turn and round are ignored, and hashCode
        // follows the same rule.
        return Arrays.equals(mBoard, anotherState.mBoard);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mBoard);
    }
    
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(boardToString()).append("\n");
        strBuilder.append(Arrays.toString(mPoints));

        return strBuilder.toString();
    }

    public Collection<MoveAction> orderActions(List<MoveAction> actions) {
        // The comparator never returns 0, so actions of equal weight are all kept rather than
        // dropped as duplicates; the set is ordered by ascending getThousandWeight.
        TreeSet<MoveAction> result = new TreeSet<MoveAction>(new Comparator123(true));
        result.addAll(actions);

        return result;
    }

    private class Comparator123 implements Comparator<MoveAction> {
        boolean ascending;

        private Comparator123(boolean b) {
            ascending = b;
        }

        @Override
        public int compare(MoveAction lhs, MoveAction rhs) {
            int result = -1;
            int weight1 = UCard.getThousandWeight(getAimaCard(lhs));
            int weight2 = UCard.getThousandWeight(getAimaCard(rhs));

            if (ascending)      result = (weight1 < weight2 ? -1 : 1);
            else                result = (weight1 > weight2 ? -1 : 1);

            return result;
        }
    }

    /**
     * On a leading card, a trump played under forbiddenTrumps4 by someone other than the trump
     * setter is legal only when every card the mover holds is trump. On a following card, a card
     * off the leading suit is illegal while the mover still holds the leading suit. When a trump
     * exists, an off-suit non-trump card is also illegal while the mover still holds trumps. For
     * example, with leading suit A and trump B, a card of suit C is legal only with no A and no B
     * left.
     */
    public boolean checkMove(int cardSrc) {
        boolean result = true;
        
        int cardSrcSuit = UCard.getSuit(cardSrc);        
        
        if (mNumCardDrawing == 0) {
            if (cardSrcSuit == mSuitTrump && mPlayerSetTrump != mPlayerToMove && sContract.forbiddenTrumps4()) {
                BoardList visCards = getVisibleList(mPlayerToMove);
                BoardList invisCards = getInvisibleList(mPlayerToMove);

                int cardSuitSrcCount = BoardList.calculateSuit(visCards, mSuitTrump) +
                        BoardList.calculateSuit(invisCards, mSuitTrump);

                int cardSrcCount = BoardList.calculateCard(visCards) + BoardList.calculateCard(invisCards);

                result = (cardSuitSrcCount == cardSrcCount);
            }
        } else {
            BoardList trickCards = getTrickList(mPlayerBeginDrawing);
            int cardBeginDrawing = trickCards.get(mRound);

            int suitBeginDrawing = UCard.getSuit(cardBeginDrawing);
            if (suitBeginDrawing != cardSrcSuit) {
                boolean haveSuitBeginDrawing = checkSuit(suitBeginDrawing);

                if (haveSuitBeginDrawing) result = false;
                else if (mSuitTrump != -1 && mSuitTrump != cardSrcSuit && checkSuit(mSuitTrump)) result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Scans the mover's visible list and then the hidden list for any card of the suit.
     */
    private boolean checkSuit(int suit) {
        BoardList visCards = getVisibleList(mPlayerToMove);

        for (int i = 0; i <  visCards.size(); i++) {
            int cardX = visCards.get(i);
            int suitX = UCard.getSuit(cardX);

            if (suitX == suit) return true;
        }

        BoardList invisCards = getInvisibleList(mPlayerToMove);

        for (int i = 0; i < invisCards.size(); i++) {
            int cardX = invisCards.get(i);
            int suitX = UCard.getSuit(cardX);

            if (suitX == suit) return true;
        }

        return false;
    }
    
    /**
     * Subclasses map these views onto mBoard; getCardsList must accept PLAYER_X as the hidden-list
     * source produced by getMoveActions.
     */
    protected abstract BoardList getCardsList(int player);

    protected abstract BoardList getTrickList(int player);
    
    protected abstract BoardList getTrickList();
    
    protected abstract BoardList getVisibleList(int player);
    
    protected abstract BoardList getVisibleList();
    
    protected abstract BoardList getInvisibleList(int player);
    
    protected abstract BoardList getInvisibleList();

    protected abstract int getEndRound();
}
