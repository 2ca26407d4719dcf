/*
 * Orders tap-to-move targets from best to worst for a card of one suit; set must be called first
 * to bind the column view and that suit. An empty column rates 0 and a target card of another suit
 * rates 1. A same-suit target rates the bottom-run length from SearchTools.aboveColumnsPackCount
 * plus 2.
 */
package ru.belnotra.atlas.android.game.spider;

import java.util.Comparator;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class TapToMoveComparator
		implements Comparator<FlyAction>
{
	private PackList columnList;
	private int mFromCardSuit;
	
	public void set(int[] packs, int fromCardSuit)
	{
		columnList = PacksFactory.getColumnList(packs);
		mFromCardSuit = fromCardSuit;
	}
	
	@Override
	public int compare(FlyAction lhs, FlyAction rhs)
	{
		// The higher rate sorts first. Ties return -1, so compare never yields 0, and a TreeSet
		// keeps equally rated targets instead of merging them.
		return getRate(lhs.toX, lhs.toY) < getRate(rhs.toX, rhs.toY) ? 1 : -1;
	}
	
	private int getRate(int x, int y)
	{
		int result;
		
		if (y < 0)
		{
			result = 0;
		}
		else
		{
			int targetCardNDeck = Pack.getCard(columnList.get(x, y));
			
			if (UCard.getSuit(targetCardNDeck) == mFromCardSuit)
			{
				int lengthColumn = SearchTools.aboveColumnsPackCount(columnList);
				result = lengthColumn + 2;
			}
			else
			{
				result = 1;
			}
		}
		
		return result;
	}
}
