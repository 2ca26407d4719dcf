/*
 * Orders packed card ids by suit group, then by a weight the subclass defines. Each id is unpacked
 * with Pack.getCard, its suit is remapped by getConvertSuit, and the two are combined as suit *
 * 100 + weight.
 */
package ru.belnotra.cardsdk.game;

import java.util.Comparator;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;

public abstract class CardWeightComparator implements Comparator<Integer>
{
    @Override
    public int compare( Integer pack1, Integer pack2 )
    {
        int card1 = Pack.getCard( pack1 );
        int s1 = getConvertSuit( UCard.getSuit( card1 ) );
        int w1 = getCardWeight( card1 );

        int card2 = Pack.getCard( pack2 );
        int s2 = getConvertSuit( UCard.getSuit( card2 ) );
        int w2 = getCardWeight( card2 );

        // Suit dominates as long as weights stay below 100. A remapped suit 1 card of weight 5
        // gives 105 and sorts before a remapped suit 3 card of weight 2, which gives 302. Suits
        // outside 0 to 3 map to 0 and sort first.
        int v1 = s1 * 100 + w1;
        int v2 = s2 * 100 + w2;

        if( v1 < v2 )
            return -1;
        else if( v1 > v2 )
            return 1;
        return 0;
    }

    protected abstract int getCardWeight( int card );

    public int getConvertSuit( int suit )
    {
        switch( suit )
        {
            case 0:
                return 3;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 1;
        }
        return 0;
    }
}
