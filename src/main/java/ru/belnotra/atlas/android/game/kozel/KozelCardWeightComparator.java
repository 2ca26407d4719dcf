package ru.belnotra.atlas.android.game.kozel;

import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.game.CardWeightComparator;

/**
 * Sorts a Kozel hand: plain cards by suit and weight, then every trump by weight alone.
 */
public class KozelCardWeightComparator extends CardWeightComparator {

	private final Contract mContract;
	private final int mSuitTrump;

	public KozelCardWeightComparator(Contract contract, int suitTrump) {
		mContract = contract;
		mSuitTrump = suitTrump;
	}

	@Override
	public int compare(Integer pack1, Integer pack2) {
		int w1 = getCardWeight(Pack.getCard(pack1));
		int w2 = getCardWeight(Pack.getCard(pack2));
		// Trump weights are 10 and up and differ from card to card.
		if (w1 >= 10 || w2 >= 10)
			return w1 < 10 ? -1 : w2 < 10 ? 1 : w1 - w2;
		return super.compare(pack1, pack2);
	}

	@Override
	protected int getCardWeight(int card) {
		return mContract.getCardWeight(card, mSuitTrump);
	}
}
