package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.game.CardWeightComparator;

public class NineCardComparator extends CardWeightComparator {
	/**
	 * Определяет стоимость карты.
	 * @param card - id карты
	 * @return условная стоимость карты
	 */
	@Override
	protected int getCardWeight(int card) {
		// Cards are ordered by UCard.getValueQKA.
		return UCard.getValueQKA(card);
	}
}
