package ru.belnotra.atlas.android.game.nine;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.nine.NineCContainers;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class SearchTools
{
	private static final String TAG = "nine.SearchTools";
	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * Scratch state shared by all calls; lead clears and refills it before use.
	 */
	private static int[] markSuitLeft = new int[4];
	private static int[] markSuitRight = new int[4];
	private static int[] volNine = new int[5];		// 5 последняя - суммарное количество всех девяток
	private static int[] moveTypeLeft = new int[4];
	private static int[] moveTypeRight = new int[4];
	
	/**
	 * Picks the card the player puts into a move column, or returns null to pass. It re-points the
	 * shared PacksFactory lists, so lists a caller already holds change too.
	 */
	public static FlyAction lead(GameSpace gs, int player, int diffLevel)
	{		
		PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
		PackList moveList = PacksFactory.getMoveList(gs.packs);

		// 1. Узнаём, есть ли ход: девятки на руке или карты,
		// примыкающие к столбцам ходов
		
		int volLead = NumericList.calculateValue(playerList, 8);
		
		// Without a nine in hand, a move exists only if a hand card of the column's suit is one
		// above the column's highest card or one below its lowest.
		if (volLead == 0)
		{
			for (int suit = 0; suit < 4; ++suit) 
			{
				moveList.setColumn(NineCContainers.getBindMoveSuitOfColumn(suit));
				
				// 2.0 ToDO срочно!!! Для поддавков искать во всех колодах!
				int row = indexOfMaxCard(moveList);
				if (row >= 0)
				{
					int homeCard = Pack.getCard(moveList.get(row));
					int homeCardValue = UCard.getValueQKA(homeCard);
					
					int playerCard = NumericList.getPack(playerList, homeCardValue + 1, suit);
					if (playerCard != -1) 
					{
						++volLead;
						break;
					}
					
					// 2.1 ToDo минимум надо рассматривать наоборот....
					row = indexOfMinCard(moveList);
					if (row >= 0)
					{
						homeCard = Pack.getCard(moveList.get(row));
						homeCardValue = UCard.getValueQKA(homeCard);
						
						playerCard = NumericList.getPack(playerList, homeCardValue - 1,
								suit);
						if (playerCard != -1) 
						{
							++volLead;
							break;
						}
					}
				}
			}
		}
		
		if (volLead == 0) 
		{
			if (DEBUG)
				Log.d (TAG, "PASS 1");
			
			return null;
		}

		// 2. Анализируем старшинство всех колод
		
		// Обнуляем все
		Arrays.fill(markSuitLeft, 0);
		Arrays.fill(markSuitRight, 0);
		Arrays.fill(volNine, 0);
		Arrays.fill(moveTypeLeft, 0);
		Arrays.fill(moveTypeRight, 0);
		
		for (int suit=0; suit<4; ++suit) 
		{	
			// 2.1 если есть девятки, то делаем первыми их
			// но учтём, что девятка - она может быть последней в колоде,
			// что делает этот алгоритм бессмысленным....
			// учту это позже... во добавлении 4-ой девятки
			int packMy = NumericList.getPack(playerList, 8, suit);
			// A nine in hand is scored upward only. moveTypeRight and moveTypeLeft hold the value
			// of the card to play, and 0 means no move in that direction.
			if(packMy != -1)
			{
				volNine[suit] = 1;
				++volNine[4];
				
				int cardMy = Pack.getCard(packMy);
				markSuitRight[suit] += UCard.getNineWeight(cardMy);
				// Нужно для сбора di на 3 ходу, который идёт слева (отдаём карту, заходящую справа)
				moveTypeRight[suit] = UCard.getValueQKA(cardMy);
			} else
			{
				// 2.2 Проверяем, есть ли ход
				moveList.setColumn(NineCContainers.getBindMoveSuitOfColumn(suit));
				int card = maxCard(moveList, suit);
				
				if (card != -1) 
				{
					int cardValue = UCard.getValueQKA(card);
					
					packMy = NumericList.getPack(playerList, cardValue + 1, suit);
					if(packMy != -1)
					{
						int cardMy = Pack.getCard(packMy);
						markSuitRight[suit] += UCard.getNineWeight(cardMy);
						moveTypeRight[suit] = UCard.getValueQKA(cardMy);
					}
				}
				
				// Считаем убывающие
				card = minCard(moveList, suit);				
				if (card != -1) 
				{					
					int cardValue = UCard.getValueQKA(card);
					
					packMy = NumericList.getPack(playerList, cardValue - 1, suit);
					if(packMy != -1)
					{
						int cardMy = Pack.getCard(packMy);
						markSuitLeft[suit] += UCard.getNineWeight(cardMy);
						moveTypeLeft[suit] = UCard.getValueQKA(cardMy);
					}
				}
			}
			
			// Пропускаем масть, если хода нет
			if ( volNine[suit]
			       + markSuitRight[suit]
			       + markSuitLeft[suit] == 0) continue;

			// 2.3 Анализируем вложения
			
			// Убывающая
			if (markSuitLeft[suit] > 0) 
			{
				// Descending: if the hand's lowest card of the suit lies below the playable card,
				// add its weight. Also add the weight of the lowest hand card found between the
				// two.
				int row = indexOfMinCard(playerList, suit);
				if (row != -1) 
				{
					int minCard = Pack.getCard(playerList.get(row));
					int minCardValue = UCard.getValueQKA(minCard);
					
					if (minCardValue < moveTypeLeft[suit]) 
					{
						markSuitLeft[suit] += UCard.getNineWeight(minCard);
						
						for (int packsColumnValue = minCardValue + 1;
								packsColumnValue < moveTypeLeft[suit];
								++packsColumnValue)
						{
							minCard = Pack.getCard(NumericList.getPack(playerList, packsColumnValue, suit));
							// Учитываем только первую найденную промежуточную карту
							if (minCard != -1) 
							{
								markSuitLeft[suit] += UCard.getNineWeight(minCard);
								break;
							}	
						}
					}
				}
			}
				
			// Возрастающая
			if (markSuitRight[suit] > 0) 
			{
				// Ascending, mirrored: add the highest card's weight and the highest hand card
				// found between it and the playable card.
				int row = indexOfMaxCard(playerList, suit);
				if (row != -1) 
				{
					
					int maxCard = Pack.getCard(playerList.get(row));
					int maxCardValue = UCard.getValueQKA(maxCard); 
					
					if (maxCardValue > moveTypeRight[suit]) 
					{
						markSuitRight[suit] += UCard.getNineWeight(maxCard);
						
						for (int packsColumnValue = maxCardValue - 1;
								packsColumnValue > moveTypeRight[suit];
								--packsColumnValue)
						{
							maxCard = Pack.getCard(NumericList.getPack(playerList, packsColumnValue, suit));
							
							if(maxCard != -1)
							{
								markSuitRight[suit] += UCard.getNineWeight(maxCard);
								break;
							}
						}
					}
				}
			}
		}
			

		boolean isFreeLeadSuit = false;
		
		// From difficulty 3 up, this checks whether a suit has no move in one direction while the
		// hand holds a card on that side of the nine.
		if (diffLevel >= 3) 
		{		
			for (int suit = 0; suit < 4; ++suit) 
			{			
				// 4.2 Есть ли на руке карта масти, по которой ещё нет хода
				if (moveTypeLeft[suit] == 0) 
				{
					int card = minCard(playerList, suit);
					int cardValue = UCard.getValueQKA(card);
					
					if (card != -1 && 8 - cardValue > 0) 
					{
						isFreeLeadSuit = true;
						break;
					}
				}
					
				// 4.2 зарезервировано по той-же самой!
				if (moveTypeRight[suit] == 0) 
				{
					int card = maxCard(playerList, suit);
					int cardValue = UCard.getValueQKA(card); 
					
					if (card != -1 && cardValue - 8 > 0) 
					{
						isFreeLeadSuit = true;
						break;
					}
				}
			}

		}
		
		// 5. лучшая масть ходить и выбор карты для начала
		if (isFreeLeadSuit) 
		{
			// Each direction the hand can continue gets 100 added, which steers the suit choice
			// below.
			for (int suit = 0; suit < 4; ++suit) 
			{			
				if (moveTypeLeft[suit] > 0
						&& (Pack.getCard(NumericList.getPack(playerList, moveTypeLeft[suit] - 1, suit)) != -1
								|| NumericList.getPack(playerList, 5, suit) != -1))
				{
					markSuitLeft[suit] += 100;
				}
				if (moveTypeRight[suit] > 0
						&& (Pack.getCard(NumericList.getPack(playerList, moveTypeRight[suit] + 1, suit)) != -1
							|| NumericList.getPack(playerList, 0, suit) != -1)) 
				{
					markSuitRight[suit] += 100;
				}
			}
		}
		
		final int cardMy;
		
		// Первый ход всегда девяткой масти 1
		if (gs.numMove == 0)
		{
			// The opening play must be the nine of suit 1, the same rule checkLead enforces.
			cardMy = Pack.getCard(NumericList.getPack(playerList, 8, 1));
		} else
		{
			int cardY = -1;
		
			// Only suits with a positive total can be chosen; ties go to the lowest suit.
			int suitEx = getSuitSumMax(markSuitLeft, markSuitRight, false);
			
			// Ищем самое вкусное
			if (suitEx > -1) 
			{
				// Если из одной карты получается длинная каденция, то это вкусно...
				if (markSuitLeft[suitEx] + markSuitRight[suitEx] == 1) 
				{
					cardY = Pack.getCard(NumericList.getPack(playerList, 8, suitEx));
				} else if (markSuitLeft[suitEx] + markSuitRight[suitEx] > 1)
				{
					// Ties favour the descending side.
					if (markSuitLeft[suitEx] >= markSuitRight[suitEx])
					{
						if (moveTypeLeft[suitEx] > 0)
						{
							cardY = Pack.getCard(
										NumericList.getPack(playerList, moveTypeLeft[suitEx], suitEx)
									);
						}
					} else
					{
						if (moveTypeRight[suitEx] > 0)
						{
							cardY = Pack.getCard(
										NumericList.getPack(playerList, moveTypeRight[suitEx], suitEx)
									);
						}
							
					}
					
					// Если получается ход с 9,10 , то бросаем 9ку
					if (cardY == -1)
						cardY = Pack.getCard(NumericList.getPack(playerList, 8, suitEx));
				}
			}
			
			cardMy = cardY;
		}
				
		if (cardMy != -1) 
		{
			int fromY = NumericList.indexOfCard(playerList, cardMy);

			int toX = NineCContainers.getBindMoveSuitOfColumn(UCard.getSuit(cardMy));
			int toY = calculateMoveRow(UCard.getValueQKA(cardMy));
				
			// Targets the move column bound to the card's suit, at the card's row. As in
			// searchPackLocation, 0 marks the player area and 1 the move area.
			FlyAction flyAction = new FlyAction(
					player,
					fromY,
					toX,
					toY,
					0,
					1);
			Log.d (TAG, "lead mPlayer=" + player + " flyAction=" + flyAction);
	
			return flyAction;
		} else
		{
			if (App.i().DEBUG)							
				Log.d (TAG, "PASS 1");
			
			return null;
		}
				
	}
	
	
	/**
	 * Возвращает минимальную карту в масти
	 * @param suit Масть. -1 - игнорировать масть
	 */
	public static int minCard(List<Integer> val, int suit)
	{
		int row = indexOfMinCard(val, suit);
		return (row != -1 ? Pack.getCard(val.get(row)) : -1);
	}
	
	/**
	 * Возвращает максимальную карту в масти
	 * @param suit Масть. -1 - игнорировать масть
	 */
	public static int maxCard(List<Integer> val, int suit)
	{
		int row = indexOfMaxCard(val, suit);
		return (row != -1 ? Pack.getCard(val.get(row)) : -1);
	}
	
	/**
	 * Возвращает индекс минимальной карты любой масти
	 */
	public static int indexOfMinCard(List<Integer> val)
	{
		return indexOfMinCard(val, -1);
	}
	
	/**
	 * Entries of -1 are empty slots and are skipped. Ties keep the first index. Returns -1 when
	 * nothing matches, including for an empty list.
	 */
	public static int indexOfMinCard(List<Integer> val, int suit)
	{		
		int result = -1;
		int cardValue = Integer.MAX_VALUE;
		
		for (int i=0; i<val.size(); ++i)
		{
			int pack = val.get(i);
			if(pack != -1)
			{
				int card = Pack.getCard(pack);				
				if (suit == -1 || UCard.getSuit(card) == suit)
				{
					int testCardValue = UCard.getValueQKA(card);
					
					if (testCardValue < cardValue) 
					{
						cardValue = testCardValue;
						result = i;
					}
				}
			}
		}
		
		return result;
	}
	
	public static int indexOfMaxCard(List<Integer> val)
	{
		return indexOfMaxCard(val, -1);
	}
	
	/**
	 * Возвращает индекс максимальной карты в масти
	 */
	public static int indexOfMaxCard(List<Integer> val, int suit)
	{		
		// Same rules as indexOfMinCard, mirrored for the highest value.
		int result = -1;
		int cardValue = Integer.MIN_VALUE;
		
		for (int i=0; i<val.size(); ++i)
		{
			int pack = val.get(i);
			if(pack != -1)
			{
				int card = Pack.getCard(pack);				
				if (suit == -1 || UCard.getSuit(card) == suit)
				{
					int testCardValue = UCard.getValueQKA(card);
					
					if (testCardValue > cardValue) 
					{
						cardValue = testCardValue;
						result = i;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Возвращает строку столбца хода для значения карты
	 */
	public static int calculateMoveRow(int cardValueQKA)
	{
		// Move columns have 9 rows, so values 5 to 13 map to rows 0 to 8; a nine (8) sits in row
		// 3.
		return cardValueQKA - 5;
	}
	
	// т.к. был неявный подвох с девятками
	// условие ищъэм суммы, где есть девятки...
	private static int getSuitSumMax(int[] stepLeft, int[] stepRight, boolean takeNine)
	{
		int ret=-1;
		// Starting at 0 means a suit whose sum is 0 or less never wins, and -1 comes back.
		int maxSum=0;
		for (int suit=0; suit<4; ++suit)
		{			
			// With takeNine set, only suits holding a nine count; lead passes false.
			if(!takeNine || volNine[suit] != 0)
			{
				int sum = stepLeft[suit] + stepRight[suit];
				if(sum > maxSum)
				{
					maxSum = sum;
					ret = suit;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Ход карты находил - где она была - Из каких он колод в какие
	 * @param packLocation -- возвращается из какой колоды в какую (sFrom, eAt)
	 * @param from -- передаётся для простановки из какой колоды
	 */
	public static int searchPackLocation(GameSpace gs, FlyAction packLocation, int pack, boolean from)
	{
		// Places are compared only on Pack.getCardNDeck, not on the full pack value.
		int cardNDeck = Pack.getCardNDeck(pack);
		
		// ищем в вакантах
		if (Pack.isBlank(pack))
		{		
			final int[] blankPacks = gs.moveBlanks;
			for (int i=0; i<blankPacks.length; ++i)
			{
				int testCardNDeck = Pack.getCardNDeck(blankPacks[i]);
				
				if(cardNDeck == testCardNDeck)
				{
					packLocation.set(i, 0, 1, from);
					pack = blankPacks[i];
					return pack;
				}
			}
		} else
		{
			// Players are searched before move columns. The first match wins, and the pack stored
			// there is returned.
			PackList playerList = PacksFactory.getPlayerList(gs.packs);
			
			// Ишем в колодах игроков
			for(int player=0; player<gs.playerSize; ++player)
			{
				playerList.setColumn(player);
				
				int row = NumericList.indexOfCard(playerList, cardNDeck);
				if(row != -1)
				{
					pack = playerList.get(row);
					packLocation.set(player, row, 0, from);
					return pack;
				}
			}
	
			PackList moveList = PacksFactory.getMoveList(gs.packs);
			
			// Ишем в колодах ходов
			for(int col=0; col<4; ++col)
			{
				moveList.setColumn(col);
				int row = NumericList.indexOfCard(moveList, cardNDeck);
				if(row != -1)
				{
					pack = moveList.get(row);
					packLocation.set(col, row, 1, from);
					return pack;
				}
			}
		}

		// If nothing matches, the pack passed in is returned unchanged.
		Log.w ( TAG, "Location not found pack " + pack);
		
		return pack;
	}
	
	/**
	 * Проверяет, можно ли сходить картой pack в столбец toCol
	 * @param pack - от
	 * @param toCol - куда
	 * @param testRow - выбранный пользователем ход - если задан
	 */
	public static boolean checkLead(GameSpace gs, int pack, int toCol, int testRow)
	{
		PackList moveList = PacksFactory.getMoveList(gs.packs, toCol);
		
		int fromCard = Pack.getCard(pack);
		int fromCardSuit = UCard.getSuit(fromCard);
		int fromCardValue = UCard.getValueQKA(fromCard);
		
		// Строка девятки
		int toNineRow = calculateMoveRow(8);
		int testPack;
		int testCard;
		
		// Пока девятки в столбце нет, ходить можно только девяткой
		if (moveList.get(toNineRow) == -1) 
		{
			return
					// Столбец масти карты
					NineCContainers.getBindMoveSuitOfColumn(fromCardSuit) == toCol
					// Ставим 9
					&& fromCardValue == 8
					// Первым ходом только масть 1
					&& (gs.numMove == 0 && fromCardSuit == 1 || gs.numMove != 0);
		}
		
		int testCardRow = testRow;
		// Without a chosen row, the neighbour checked is the card one row nearer the nine. A value
		// 7 (row 2) is checked against row 3, and a value 10 (row 5) against row 4.
		if (testCardRow == -1) 
		{												
			testCardRow =
					(fromCardValue < 8)
					? calculateMoveRow(fromCardValue) + 1
					// fromCardValue > 8
					: calculateMoveRow(fromCardValue) - 1;
		}
		
		testPack = moveList.get(testCardRow);
		// An empty neighbour slot leaves nothing to attach to.
		if (testPack == -1) 
		{
			return false;
		} 		
		testCard = Pack.getCard(testPack);
		int testCardSuit = UCard.getSuit(testCard);
		int testCardValue = UCard.getValueQKA(testCard);
		
		// Та же масть
		return 		fromCardSuit == testCardSuit
			// Ходим соседом
			&& Math.abs(testCardValue - fromCardValue) == 1;
	}
	
}
