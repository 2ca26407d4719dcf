/*
 * Estimates how far a board is from solved by starting at 1053 and subtracting a score for each
 * filled home cell, plus one more point unless all four store cells are full.
 */
package ru.belnotra.cardsdk.aima.environment.freecell;

import aima.core.search.framework.HeuristicFunction;

import ru.belnotra.cardsdk.aima.environment.UCard;

public class MisplacedTilleHeuristicFunction implements HeuristicFunction {
	public double h(Object state) {
		int result = 52 * 20 + 13;

		FreecellBoard board = (FreecellBoard) state;

		for (int i = 0; i < 4; i++) {
			byte card = board.getCardHomeAt(i);
			if (card != UCard.EMPTY) {
				int value = UCard.getValue(card) + 1;
				// Home slot i counts (i+1)*100 plus the card's rank, so a 3 in slot 1 subtracts
				// 200 + 3 = 203.
				result -= ((i + 1) * 100 + value);
			}
		}

		int count = 0;
		for (int i = 0; i < 4; i++) {
			byte card = board.getCardStoreAt(i);
			if (card != UCard.EMPTY)
				count++;
		}

		result -= (count > 3) ? 0 : 1;

		return result;
	}
}
