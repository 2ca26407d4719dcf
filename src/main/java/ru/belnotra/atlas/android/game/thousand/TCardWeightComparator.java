/*
 * Orders cards for CardWeightComparator by the weight UCard.getThousandWeight gives each card
 * code.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.game.CardWeightComparator;

public class TCardWeightComparator extends CardWeightComparator {

	@Override
	protected int getCardWeight(int card) {
		return UCard.getThousandWeight(card);
	}
	
}
