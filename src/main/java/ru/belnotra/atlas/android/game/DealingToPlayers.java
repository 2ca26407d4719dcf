/*
 * Deals cards round-robin from the highest index down and reports each card to onDeal; any
 * remainder after cardSize / playerSize full rounds is not dealt.
 */
package ru.belnotra.atlas.android.game;

public abstract class DealingToPlayers {
	public void start(int playerSize, int cardSize) {
		int indCard = cardSize - 1;
		// For example, 36 cards and 4 players gives 9 rounds: card 35 goes to player 0 at slot 0,
		// card 34 to player 1 at slot 0, and so on.
		int countCards = cardSize / playerSize;
		for (int i = 0; i < countCards; i++)
			for (int j = 0; j < playerSize; j++)
				onDeal(indCard--, j, i);
	}

	protected abstract void onDeal(int indCard, int playerId, int indAddress);
}
