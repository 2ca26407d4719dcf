package ru.belnotra.atlas.android.game.kozel.environment;

/**
 * Rules of the current Kozel contract. A card is a UCard code; a suit of -1 means no trump suit.
 */
public interface Contract {

	/** 1: the holder of A♦ deals first and the first card of the game must be A♦. */
	int getGeneral3();

	/** Fixed trump suit 0..3, or -1 when the trump is declared. */
	int getTrump1();

	/** Card values in play, sorted ascending. */
	int[] deckValues();

	/** Redeal when a hand holds fewer points than getRetake1(). */
	boolean hasRetake1();

	int getRetake1();

	/** Redeal when a hand holds four queens. */
	boolean hasRetake2();

	/** Redeal when a hand holds five plain cards of one suit. */
	boolean hasRetake3();

	int getCardPoint(int card);

	boolean isTrump(int card, int suitTrump);

	/** Trick rank: trumps weigh 10 and more, plain cards less than 10. */
	int getCardWeight(int card, int suitTrump);

	int nextPlayer(int player);

	/** The partner of player. */
	int nextTeamPlayer(int player);

	/** A trick of this value ends the deal at once. */
	int maxKocherga();

	/** Score of the other players after such a trick. */
	int minKocherga();

	/** Marks every trump card as one that player cannot hold. */
	void addExcludedTrump(int player, int suitTrump, byte[] excludedCards);

	/** Marks every plain card of suit as one that player cannot hold. */
	void addExcludedSuit(int player, int suit, int suitTrump, byte[] excludedCards);

	int playerSize();
}
