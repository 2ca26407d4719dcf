/*
 * Static helpers for a card game. They cover turn order over player ids 1..playerSize, choosing
 * the next attacker, counting cards by type or suit, picking the lowest or highest card by weight
 * around a trump suit, and counting active players. getNextAttackSmartId steps with
 * getNextPlayerId, and the Map<Integer, Smart> arguments are keyed by the same 1-based ids. The
 * class keeps no game state; each method works only on its arguments.
 */
package ru.belnotra.thousandplus.android.game.durak;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public final class Util {
    final static private String TAG = "android.game.durak.Util";

    /**
     * @return next Player id in list.
     */
    static public int getNextPlayerId(int currentPlayerId, int playerSize) {
        // Ids run 1..playerSize, so stepping past the last one wraps to 1: with playerSize 4, id 4
        // becomes 5, fails the check and is reset to 1.
        currentPlayerId++;
        if(currentPlayerId >= playerSize+1)
            currentPlayerId = 1;
        return currentPlayerId;
    }

    /**
     * @return prev Player id in list.
     */
    static public int getPrevPlayerId(int currentPlayerId, int playerSize) {
        currentPlayerId--;
        // Stepping below 1 wraps to the last id, playerSize; with 4 players, id 1 gives 4.
        if(currentPlayerId < 1)
            currentPlayerId = playerSize+1-1;
        return currentPlayerId;
    }

    /**
     *
     * @param skeepPlayerBlank - not return player with cardSize 0
     *
     * @return next Player id in list for attack not current struggle.
     */
    static public  int getNextAttackSmartId(int currentPlayerId,
                                            int playerIdStruggle,
                                            int playerSize,
                                            Map<Integer, Smart> smarts,
                                            boolean skeepPlayerBlank){
        int startPlayerId = currentPlayerId;
        currentPlayerId = getNextPlayerId(currentPlayerId, playerSize);

        Smart _smart = smarts.get(currentPlayerId);

        int t = playerSize;
        // Short-circuiting means the struggling player's hand is never read, and hands are only
        // read when skipping blanks, so in that mode smarts needs an entry for each id visited.
        // Example: with 3 players, current 1 and struggle 2, id 2 is skipped and 3 is returned if
        // it has cards or blanks are not skipped.
        while(currentPlayerId == playerIdStruggle ||
                (skeepPlayerBlank && _smart.getCardsSize()==0) ){
            // t starts at playerSize and drops once per step, so after playerSize+1 further steps
            // without a match the walk gives up.
            if(t<0){
                // no suitable player found, fall back to the starting one
                android.util.Log.d(TAG, "getNextAttackSmart break");
                currentPlayerId = startPlayerId;
                break;
            }
            currentPlayerId = getNextPlayerId(currentPlayerId, playerSize);
            _smart = smarts.get(currentPlayerId);
            --t;
        }
        return currentPlayerId;
    }

    /**
     * @return size cards with same Type
     */
    static public int calculateCardTypeSize(Collection<Card> cards, int cardType) {
        int k = 0;
        for (Card card : cards) {
            if (card.getType() == cardType)
                ++k;
            // Stopping once k passes 3 caps the result at 4; six cards of the type still yield 4.
            if(k>3)break;
        }
        return k;
    }

    /**
     * @return size cards with same suit
     */
    static public int calculateCardSuitSize(Collection<Card> cards, int cardSuit) {
        int k = 0;
        for (Card card : cards) {
            if (card.getSuit() == cardSuit)
                ++k;
            // The same early exit caps the suit count at 13.
            if(k>12)break;
        }
        return k;
    }

    /**
     * Returns the non-trump card with the lowest weight, keeping the first one met on ties because
     * the comparison is strict. Only when no non-trump card exists and trumpInclude is set does it
     * fall back to getTrumpCardMin; otherwise an empty or all-trump collection yields null.
     */
    static public Card getCardMin(Collection<Card> srcCards,
                                  boolean trumpInclude,
                                  int suitTrump) {
        Card result = null;
        for(Card src: srcCards){
            if(src.getSuit() != suitTrump  ){
                if(result == null)
                    result = src;
                else if(src.getWeight() < result.getWeight())
                    result = src;
            }
        }

        if(trumpInclude && result == null)
            result = getTrumpCardMin(srcCards, suitTrump);

        return result;
    }

    /**
     * Lowest-weight trump, the first one on ties, or null when no trump is present.
     */
    static public Card getTrumpCardMin(Collection<Card> srcCards,
                                       int suitTrump){
        Card result = null;
        for(Card src: srcCards){
            if(src.getSuit() == suitTrump  ){
                if(result == null)
                    result = src;
                else if(src.getWeight() < result.getWeight())
                    result = src;
            }
        }
        return result;
    }

    /**
     * Mirror of getTrumpCardMin: the highest-weight trump, the first on ties, null without trumps.
     */
    static public Card getTrumpCardMax(Collection<Card> srcCards,
                                       int suitTrump){
        Card result = null;
        for(Card src: srcCards){
            if(src.getSuit() == suitTrump  ){
                if(result == null)
                    result = src;
                else if(src.getWeight() > result.getWeight())
                    result = src;
            }
        }
        return result;
    }

    /**
     * True for a type-14 trump outright; otherwise true only if the trumps in srcCards form an
     * unbroken run from 14 down to at most one type above target.
     */
    static public boolean isCardLargestTrump(Collection<Card> srcCards,
                                      Card target,
                                      int suitTramp){
        boolean result;
        if(target.getSuit() != suitTramp) result = false;
        else if(target.getType() == 14){
            result = true;
        }else {
            Card trampCardMin = null;
            // The comparator orders by weight only, so trumps of equal weight count as duplicates
            // and only the first added is kept.
            TreeSet<Card> cardsTrump =
                    new TreeSet<Card>(new Comparator<Card>() {
                        @Override
                        public int compare(Card lhs, Card rhs) {
                            int result = 0;
                            if (lhs.getWeight() > rhs.getWeight())
                                result = 1;
                            else if (lhs.getWeight() < rhs.getWeight())
                                result = -1;

                            return result;
                        }
                    });

            for(Card src: srcCards)
                if(src.getSuit() == suitTramp) cardsTrump.add(src);

            // In descending weight order the run must begin with a type-14 card, then each
            // following card must be exactly one type lower. The walk stops at the first gap,
            // leaving trampCardMin as the lowest card of the run.
            for(Card tc : cardsTrump.descendingSet()){
                if(trampCardMin == null){
                    if(tc.getType() == 14)
                        trampCardMin = tc;
                    else break;
                }else if( trampCardMin.getType() == tc.getType()+1)
                    trampCardMin = tc;
                else break;
            }

            if(trampCardMin == null){
                result = false;
            }else{
                // Example: a run of 14, 13, 12 has bottom 12; target 11 passes since 12 <= 12, and
                // target 10 fails since 12 > 11.
                if(trampCardMin.getType() <= target.getType()+1)
                    result = true;
                else
                    result = false;
            }

        }

        return result;
    }

    static public int calculateCurrentPlayerSize(Map<Integer, Smart> smarts){
        int t = 0;
        Collection<Smart> tmp = smarts.values();
        for(Smart smart : tmp){
            // Counts only entries whose getName() equals 1 and that still hold cards.
            if(smart.getName() == 1 && smart.getCardsSize()>0)
                ++t;
        }
        return t;
    }
}
