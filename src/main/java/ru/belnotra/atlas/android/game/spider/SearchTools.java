/*
 * Finds where packs lie in the spider layout and builds the candidate move lists used for moving
 * runs and for tap-to-move. packLocation locates a pack by its card-and-deck identity, among the
 * blank slots or in the columns, home piles and deck, and records its place in a FlyAction.
 * getFromPacks lists the runs that can be lifted from a column, and getToPacks filters and places
 * them for the destination. searchToPackLocation ranks targets with TapToMoveComparator and takes
 * the first that accepts the card. All of these share the cached PacksFactory views and one static
 * sorted set.
 */
package ru.belnotra.atlas.android.game.spider;

import android.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class SearchTools
{
	private static final String TAG = "spider.SearchTools";
	
	/**
	 * Reused on every call; its comparator is rebound before each fill, so the ordering follows
	 * the latest set call.
	 */
	private static final TreeSet<FlyAction> sTapToMoveTargets = new TreeSet<FlyAction>(new TapToMoveComparator());
	
	public static int packLocation(GameSpace gs, FlyAction packLocation, int pack, boolean isRandom)
	{
		int forSeek = Pack.getCardNDeck(pack);
		int testPack;
		
		// Blank packs are matched only against the stored blank values and get y 0. Other packs
		// are scanned column by column, and each scan stops at the first -1 slot.
		if (Pack.isBlank(pack))
		{
			int[] columnBlanks = gs.columnBlanks;
			
			for (int i = 0; i < columnBlanks.length; i++)
			{
				int testCardNDeck = Pack.getCardNDeck(testPack = columnBlanks[i]);
				
				if (forSeek == testCardNDeck)
				{
					packLocation.set(i, 0, 6, isRandom);
					return testPack;
				}
			}
			
			int[] homeBlanks = gs.homeBlanks;
			
			for (int i = 0; i < homeBlanks.length; i++)
			{
				int testCardNDeck = Pack.getCardNDeck(testPack = homeBlanks[i]);
				
				if (forSeek == testCardNDeck)
				{
					packLocation.set(i, 0, 5, isRandom);
					return testPack;
				}
			}
			
			if (forSeek == Pack.getCardNDeck(testPack = gs.deckBlank))
			{
				packLocation.set(0, 0, 2, isRandom);
				return testPack;
			}
		}
		else
		{
			// The view starts on column 0, and setColumn then moves the same object through each
			// column in turn.
			PackList columnsList = PacksFactory.getColumnList(gs.packs);
			
			for (int col = 0; col < PacksFactory.MAX_COLUMN; col++)
			{
				columnsList.setColumn(col);
				
				for (int i = 0; i < columnsList.size(); i++)
				{
					if ((testPack = columnsList.get(i)) == -1)
					{
						break;
					}
					
					int testCardNDeck = Pack.getCardNDeck(testPack);
					
					if (forSeek == testCardNDeck)
					{
						packLocation.set(col, i, 6, isRandom);
						return testPack;
					}
				}
			}
			
			PackList homeList = PacksFactory.getHomeList(gs.packs);
			
			for (int col = 0; col < PacksFactory.MAX_HOME; col++)
			{
				homeList.setColumn(col);
				
				for (int i = 0; i < homeList.size(); i++)
				{
					if ((testPack = homeList.get(i)) == -1)
					{
						break;
					}
					
					int testCardNDeck = Pack.getCardNDeck(testPack);
					
					if (forSeek == testCardNDeck)
					{
						packLocation.set(col, i, 5, isRandom);
						return testPack;
					}
				}
			}
			
			PackList deckList = PacksFactory.getDeckList(gs.packs);
			
			for (int i = 0; i < deckList.size(); i++)
			{
				if ((testPack = deckList.get(i)) == -1)
				{
					break;
				}
				int testCardNDeck = Pack.getCardNDeck(testPack);
				
				if (forSeek == testCardNDeck)
				{
					packLocation.set(0, i, 2, isRandom);
					return testPack;
				}
			}
		}
		
		// When nothing matches, packLocation is left unchanged and the input pack is returned as
		// is.
		Log.w(TAG, "Location not found pack " + pack);
		
		return pack;
	}
	
	/**
	 * Get sub packs of cards.<br>
	 * Added to result.
	 */
	public static void getSubPacks(int[] packs, FlyAction moveAction, int startPack, List<Integer> result)
	{
		// Only a column source produces sub packs; any other source name adds nothing.
		switch (moveAction.fromName)
		{
		case 6:
			getSubColumnsCardNDeck(packs, moveAction.fromX, startPack, result);
			break;
		}
	}
	
	/**
	 * Get from packs position and added to targetActions.
	 */
	public static void getFromPacks(int[] packs, FlyAction moveAction, List<FlyAction> targetActions)
	{
		switch (moveAction.fromName)
		{
		case 6:
			getFromColumnsPacks(packs, moveAction, targetActions);
			break;
		}
	}
	
	/**
	 * Get to packs position and added to targetActions.
	 */
	public static void getToPacks(int[] packs, FlyAction moveAction, List<FlyAction> targetActions)
	{
		// A deck or other destination leaves the list unchanged.
		switch (moveAction.toName)
		{
		case 6:
			getToColumnsPacks(packs, moveAction, targetActions);
			break;
		case 5:
			getToHomePacks(packs, moveAction, targetActions);
			break;
		}
	}
	
	/**
	 * Search appropriate TO-pack.<br>
	 * If not found return -1.<br>
	 * If found return rawPack and set moveAction contain the destination.
	 */
	public static int searchToPackLocation(GameSpace gs, int fromRawPack, int toRawPack, List<FlyAction> targetActions, FlyAction moveAction)
	{
		/*
		 * Without a given TO-pack, search the best target among the columns.
		 */
		if (toRawPack == -1)
		{
			// Candidates are copied into the sorted set so that iteration follows the comparator's
			// rank. The first target that accepts the card wins, and its position is copied into
			// moveAction. If none accepts, -1 is returned and moveAction is left unchanged.
			int fromCard = Pack.getCard(fromRawPack);
			
			sTapToMoveTargets.clear();
			((TapToMoveComparator) sTapToMoveTargets.comparator()).set(gs.packs, UCard.getSuit(fromCard));
			sTapToMoveTargets.addAll(targetActions);
			
			for (FlyAction action : sTapToMoveTargets)
			{
				toRawPack = searchToColumnPackLocation(gs, fromCard, action);
				if (toRawPack != -1)
				{
					moveAction.set(action.toX, action.toY, action.toName, false);
					break;
				}
			}
		}
		else
		{
			// With a known destination pack, its location is looked up directly and written into
			// moveAction.
			toRawPack = packLocation(gs, moveAction, toRawPack, false);
		}
		
		return toRawPack;
	}
	
	private static int searchToColumnPackLocation(GameSpace gs, int fromCard, FlyAction targetAction)
	{
		int toPack;
		
		// toY -1 marks an empty column, which accepts any card and returns that column's blank
		// pack. Otherwise the target card must be exactly one higher, e.g. an 8 onto a 9; suit is
		// not checked here, and a mismatch returns -1.
		if (targetAction.toY == -1)
		{
			toPack = gs.columnBlanks[targetAction.toX];
		}
		else
		{
			PackList packList = PacksFactory.getColumnList(gs.packs, targetAction.toX);
			toPack = packList.get(targetAction.toY);
			int toCard = Pack.getCard(toPack);
			
			if (UCard.getValue(toCard) - UCard.getValue(fromCard) != 1)
			{
				toPack = -1;
			}
		}
		
		return toPack;
	}
	
	/**
	 * Get packs from startPack to the column end while each next pack is one
	 * less in value and of the same suit.
	 */
	private static void getSubColumnsCardNDeck(int[] packs, int col, int startPack, List<Integer> subPacks)
	{
		// The start pack must carry flag 8192; for -1 or an unflagged pack nothing is added.
		if (startPack == -1 || !Pack.isFlag(startPack, 8192))
		{
			return;
		}
		
		PackList packList = PacksFactory.getColumnList(packs, col);
		
		int startIndex = packList.indexOf(startPack);
		if (startIndex < 0)
		{
			Log.e(TAG, "error getSubCards card no found " + UCard.getCardName(Pack.getCard(startPack)));
			return;
		}
		
		int columnCount = packList.getPackCount();
		
		// The last card in the column forms a run of one by itself.
		if (startIndex + 1 == columnCount)
		{
			subPacks.add(startPack);
			return;
		}
		
		int i;
		// Each adjacent pair from the start must step down by one in the same suit. Any break
		// returns before anything is added, so only a complete run that reaches the column end is
		// collected.
		for (i = startIndex; i < columnCount && i + 1 < columnCount; i++)
		{
			int cardNDeck1 = Pack.getCard(packList.get(i));
			int cardNDeck2 = Pack.getCard(packList.get(i + 1));
			
			if (UCard.getValue(cardNDeck1) - UCard.getValue(cardNDeck2) == 1)
			{
				if (!UCard.compareSuit(cardNDeck1, cardNDeck2))
				{
					return;
				}
			}
			else
			{
				return;
			}
		}
		
		// After a full pass i stops at columnCount - 1, so this check holds and the whole run from
		// startIndex is added as raw packs.
		if (i + 1 >= columnCount)
		{
			for (i = startIndex; i < columnCount; i++)
			{
				subPacks.add(packList.get(i));
			}
		}
	}
	
	/**
	 * Get the flagged cards of the column that lie above the bottom run of
	 * sequential cards of one suit.
	 */
	public static void getSubColumnsCardNDeck(int[] packs, int col, Collection<Integer> subPacks)
	{
		PackList packList = PacksFactory.getColumnList(packs, col);
		
		int columnCount = packList.getPackCount();
		
		if (columnCount >= 2)
		{
			/* search toppable cards */
			int top = -1;
			int bottom = columnCount - 1;
			
			// top becomes the lowest card without flag 8192, found by scanning upward from the
			// bottom; it stays -1 if every card is flagged.
			for (int i = bottom; i > top; i--)
			{
				int pack = packList.get(i);
				if (!Pack.isFlag(pack, 8192))
				{
					top = i;
					break;
				}
			}
			
			// bottom climbs while the card above it is one higher in the same suit, never passing
			// top + 1, so it ends at the first card of the bottom run.
			for (; bottom > 0 && bottom - 1 != top; bottom--)
			{
				int cardNDeck1 = Pack.getCard(packList.get(bottom - 1));
				int cardNDeck2 = Pack.getCard(packList.get(bottom));
				
				if (UCard.getValue(cardNDeck1) - UCard.getValue(cardNDeck2) == 1)
				{
					if (!UCard.compareSuit(cardNDeck1, cardNDeck2))
					{
						break;
					}
				}
				else
				{
					break;
				}
			}
			
			// Adds the card-and-deck values strictly between top and that run, e.g. top 2 and a
			// run starting at 6 yields slots 3..5.
			for (int i = top + 1; i < bottom; i++)
			{
				subPacks.add(Pack.getCardNDeck(packList.get(i)));
			}
		}
	}
	
	/**
	 * Counts the bottom run, starting at 1 for the last card and adding one for each flagged card
	 * above that is one higher in the same suit. E.g. a column ending in a flagged 10, 9, 8 of one
	 * suit gives 3. The result is 1 even for a column with one card or none.
	 */
	public static int aboveColumnsPackCount(PackList packList)
	{
		int count = 1;
		int len = packList.getPackCount();
		
		for (int i = len - 1; i > -1; i--)
		{
			if (i - 1 < 0)
			{
				break;
			}
			
			int packTop = packList.get(i - 1);
			
			if (!Pack.isFlag(packTop, 8192))
			{
				break;
			}
			
			int card1 = Pack.getCard(packList.get(i));
			int card2 = Pack.getCard(packTop);
			
			if (UCard.getValue(card2) - UCard.getValue(card1) == 1)
			{
				if (!UCard.compareSuit(card1, card2))
				{
					break;
				}
			}
			else
			{
				break;
			}
			
			count++;
		}
		
		return count;
	}
	
	private static void getFromColumnsPacks(int[] packs, FlyAction moveAction, List<FlyAction> targetActions)
	{
		PackList packList = PacksFactory.getColumnList(packs, moveAction.fromX);
		
		// An empty column offers nothing to move.
		if (packList.get(0) == -1)
		{
			/*
			 * Column is empty.
			 */
			return;
		}
		
		/* Base action when length of line is 1. */
		int len = packList.getPackCount();
		// The bottom card alone is always a candidate.
		FlyAction clone = moveAction.clone();
		clone.fromY = len - 1;
		targetActions.add(clone);
		
		// Each further card that extends the run upward adds a candidate whose fromY is that card.
		// Inserting at index 0 keeps the list ordered from the longest run down to the single
		// card.
		for (int i = len - 1; i > -1; i--)
		{
			if (i - 1 < 0)
			{
				break;
			}
			
			int packTop = packList.get(i - 1);
			
			if (!Pack.isFlag(packTop, 8192))
			{
				break;
			}
			
			int card1 = Pack.getCard(packList.get(i));
			int card2 = Pack.getCard(packTop);
			
			if (UCard.getValue(card2) - UCard.getValue(card1) == 1)
			{
				if (!UCard.compareSuit(card1, card2))
				{
					break;
				}
			}
			else
			{
				break;
			}
			
			/* Longer lines go to the start of the list. */
			clone = moveAction.clone();
			clone.fromY = i - 1;
			targetActions.add(0, clone);
		}
	}
	
	private static void getToColumnsPacks(int[] packs, FlyAction moveAction, List<FlyAction> targetActions)
	{
		PackList packList = PacksFactory.getColumnList(packs, moveAction.toX);
		
		/* Check empty block. */
		int toPack = packList.get(0);
		// For an empty destination, candidates whose fromY is above moveAction.fromY are dropped
		// from the front of the list. The remaining candidates get toY 0, 1, 2 and so on in list
		// order.
		if (toPack == -1)
		{
			/* Remove actions that start above the moved card. */
			while (!targetActions.isEmpty())
			{
				FlyAction action = targetActions.get(0);
				if (action.fromY < moveAction.fromY)
				{
					targetActions.remove(0);
				}
				else
				{
					break;
				}
			}
			
			/* Set target Y of the remaining actions. */
			for (int i = 0; i < targetActions.size(); i++)
			{
				FlyAction flyAction = targetActions.get(i);
				flyAction.toY = i;
			}
			
			return;
		}
		
		int len = packList.getPackCount();
		int base = len - 1;
		
		toPack = packList.get(base);
		int card1From = Pack.getCard(toPack);
		
		boolean shift = false;
		
		PackList fromPacks = PacksFactory.getPackList(packs, moveAction.fromX, moveAction.fromName);
		FlyAction flyAction;
		
		// Candidates are dropped until the first flagged one whose card is exactly one lower than
		// the destination's bottom card. That candidate and every one after it are kept, and they
		// get successive toY values starting at len, e.g. 4, 5, 6 onto a four-card column.
		for (int i = 0; i < targetActions.size();)
		{
			flyAction = targetActions.get(i);
			toPack = fromPacks.get(flyAction.fromX, flyAction.fromY);
			
			int card2From = Pack.getCard(toPack);
			
			if (!shift)
			{
				if (Pack.isFlag(toPack, 8192))
				{
					if (UCard.getValue(card1From) - UCard.getValue(card2From) == 1)
					{
						shift = true;
					}
					else
					{
						shift = false;
					}
				}
			}
			
			if (shift)
			{
				flyAction.toY = ++base;
				i++;
			}
			else
			{
				targetActions.remove(i);
			}
		}
	}
	
	private static void getToHomePacks(int[] packs, FlyAction moveAction, List<FlyAction> targetActions)
	{
		// find an empty home column
		PackList packList = PacksFactory.getHomeList(packs);
		
		int toHomeCol = 0;
		
		// Scans the home slots from the last one down and takes the highest-numbered empty slot.
		// If no slot is empty, home column 0 is used, and every candidate gets that toX.
		for (int i = PacksFactory.MAX_HOME - 1; i > -1; i--)
		{
			int packTop = packList.get(i, 0);
			if (packTop == -1)
			{
				toHomeCol = i;
				break;
			}
		}
		
		for (FlyAction flyAction : targetActions)
		{
			flyAction.toX = toHomeCol;
		}
	}
}
