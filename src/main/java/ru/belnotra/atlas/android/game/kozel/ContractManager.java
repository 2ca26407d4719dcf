package ru.belnotra.atlas.android.game.kozel;

import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.cardsdk.aima.environment.UCard;

/**
 * Kozel rules over the contract preferences. Contract values are read on every call, so a changed
 * contract or the MP server's one (setMpRemote) applies at once. Trumps: the lowest club (7 or 6),
 * the queens, the jacks (♣ ♠ ♥ ♦ in that order) and the trump suit; the other cards rank
 * A 10 K 9 8 7 6. Points: A 11, 10 10, K 4, Q 3, J 2, 120 per deal.
 */
class ContractManager implements Contract {
	/** Plain weight and points by card value (A, 2 … 10, J, Q, K). */
	private static final int[] WEIGHT = {6, 0, 0, 0, 0, 0, 1, 2, 3, 5, 0, 0, 4};
	private static final int[] POINT = {11, 0, 0, 0, 0, 0, 0, 0, 0, 10, 2, 3, 4};

	private final KozelContractConfiguration mCfg;
	private final GameSpace mGs;

	ContractManager(KozelContractConfiguration cfg, GameSpace gs) {
		mCfg = cfg;
		mGs = gs;
	}

	private int list(String key) {
		return Integer.parseInt(mCfg.getString(key));
	}

	@Override public int getGeneral3() { return list("general3"); }

	@Override public int getTrump1() { return list("trump1"); }

	/** general4 "1": sixes instead of sevens. */
	@Override public int[] deckValues() {
		return "1".equals(mCfg.getString("general4")) ? UCard.DECK_689TJQKA : UCard.DECK_789TJQKA;
	}

	@Override public boolean hasRetake1() { return mCfg.getBool("reshuffle1"); }

	@Override public int getRetake1() { return mCfg.getInt("reshuffle1i"); }

	@Override public boolean hasRetake2() { return mCfg.getBool("reshuffle2"); }

	@Override public boolean hasRetake3() { return mCfg.getBool("reshuffle3"); }

	@Override public int getCardPoint(int card) {
		return POINT[UCard.getValue(card)];
	}

	@Override public boolean isTrump(int card, int suitTrump) {
		return getCardWeight(card, suitTrump) >= 10;
	}

	@Override public int getCardWeight(int card, int suitTrump) {
		int suit = UCard.getSuit(card);
		int value = UCard.getValue(card);
		if (suit == 0 && (value == 6 || value == 5))
			return 25;
		// ♦ 0, ♥ 1, ♠ 2, ♣ 3
		int rank = suit == 0 ? 3 : suit - 1;
		if (value == 11)
			return 21 + rank;
		if (value == 10)
			return 17 + rank;
		return (suit == suitTrump ? 10 : 0) + WEIGHT[value];
	}

	@Override public int nextPlayer(int player) {
		return (player + 1) % playerSize();
	}

	@Override public int nextTeamPlayer(int player) {
		return (player + 2) % playerSize();
	}

	@Override public int maxKocherga() { return 120; }

	@Override public int minKocherga() { return 0; }

	@Override public void addExcludedTrump(int player, int suitTrump, byte[] excludedCards) {
		for (int card = 0; card < 52; card++)
			if (isTrump(card, suitTrump))
				excludedCards[card] |= 1 << player;
	}

	@Override public void addExcludedSuit(int player, int suit, int suitTrump, byte[] excludedCards) {
		for (int card = suit; card < 52; card += 4)
			if (!isTrump(card, suitTrump))
				excludedCards[card] |= 1 << player;
	}

	@Override public int playerSize() { return mGs.playerSize; }
}
