package ru.belnotra.cardsdk.aima.environment;

import java.util.Collection;

/**
 * Набор данных о выводе карты в игровом представлении
 */
public class Pack {

	/**
	 * Number of cards in a deck
	 */
	public static final int MAX_CARD_COUNT = 52;

	/**
	 * Get card data by masking
	 */
	public static final int MASK_CARD = 0x000000FF;

	/**
	 * Get card and its deck data by masking
	 */
	public static final int MASK_CARD_N_DECK = 0x00000FFF;

	/**
	 * Get linked player data by masking
	 */
	public static final int MASK_LINKED_PLAYER = 0x0F000000;

	/**
	 * Visibility flag
	 */
	public static final int FLAG_VIS = 0x00001000;
	/**
	 * Face down if not set
	 */
	public static final int FLAG_FACE = 0x00002000;
	/**
	 * Selected flag
	 */
	public static final int FLAG_SEL = 0x00004000;
	/**
	 * Notice flag
	 */
	public static final int FLAG_NOTICED = 0x00020000;
	/**
	 * Horizontal view flag
	 */
	public static final int FLAG_HORIZONTAL = 0x00100000;

	/**
	 * Get part of pack data related with card only
	 *
	 * @param aPack pack
	 * @return card only
	 */
	public static int getCard(int aPack) {
		// EMPTY (-1) is returned unchanged. Any other value keeps its low byte, so 0x205 gives 5.
		return aPack != -1 ? aPack & MASK_CARD : aPack;
	}

	/**
	 * Get part of pack data related with card and its deck number
	 *
	 * @param aPack pack
	 * @return card and its deck
	 */
	public static int getCardNDeck(int aPack) {
		// Keeps the card byte plus the low four bits of the deck, so 0x205 stays 0x205. EMPTY is
		// returned unchanged.
		return aPack != -1 ? aPack & MASK_CARD_N_DECK : aPack;
	}

	/**
	 * Get number of pack
	 *
	 * @param aDeck number of deck
	 * @param aCard card number
	 * @return pack number
	 */
	public static int getPack(int aDeck, int aCard) {
		// The deck goes into bit 8 and up, so deck 2 with card 5 gives 0x205 (517). The card must
		// be below 256 or it overlaps the deck.
		return aCard | (aDeck << 8);
	}

	/**
	 * Get linked player from pack number
	 *
	 * @param aPack pack number
	 * @return player number
	 */
	public static int getLinkedPlayer(int aPack) {
		// The player is kept in bits 24 to 27, so only 0 to 15 can be stored.
		return (aPack & MASK_LINKED_PLAYER) >>> 24;
	}

	/**
	 * Set linked player to pack number
	 *
	 * @param aPack pack number
	 * @param aPlayer player number
	 * @return pack number with new linked player
	 */
	public static int setLinkedPlayer(int aPack, int aPlayer) {
		// Clears the old player bits before the new player is merged in.
		final int tmp1 = aPack & 0xF0FFFFFF;
		// Player 3 becomes 0x03000000. Values above 15 lose their high bits.
		final int tmp2 = (aPlayer << 24) & MASK_LINKED_PLAYER;
		return tmp1 | tmp2;
	}

	/**
	 * Is flag set in pack
	 *
	 * @param aPack pack number
	 * @param aFlag flag mask
	 * @return true if set
	 */
	public static boolean isFlag(int aPack, int aFlag) {
		// This holds for the flags above, which all lie below bit 31.
		return (aPack & aFlag) > 0;
	}

	/**
	 * Set pack of flag data
	 *
	 * @param aPack pack number
	 * @param aFlag proper flag
	 * @param aValue true if need to set this flag
	 * @return pack number with setting or cleared flag
	 */
	public static int setAttr(int aPack, int aFlag, boolean aValue) {
		return aValue ? aPack | aFlag : aPack & ~aFlag;
	}

	/**
	 * @param aPack pack number
	 * @return true if destination pack is blank (not card)
	 */
	public static boolean isBlank(int aPack) {
		// Card bytes from 52 to 255 mark a blank place. getCard returns -1 for EMPTY, so EMPTY is
		// not blank.
		return getCard(aPack) >= MAX_CARD_COUNT;
	}

	/**
	 * Convert list of packs to string
	 *
	 * @param aPacks list of packs number
	 * @return string representation of list
	 */
	public static String toString(Collection<Integer> aPacks) {
		String result = "[";
		boolean isNeeded = false;
		// A null collection prints as "[]".
		if (aPacks != null) for (int pack : aPacks) {
			if (isNeeded) result += ", ";
			isNeeded = true;
			result += toString(pack);
		}
		result += "]";
		return result;
	}

	public static String toString(int aPack) {
		String result = "f:";
		// Only the face flag and the card name are printed. Other flags are left out.
		result += flagToString(aPack, FLAG_FACE);
		result += " c:";
		result += UCard.getCardName(getCard(aPack));
		return result;
	}

	/**
	 * Get sting representation of flag (set/reset)
	 *
	 * @param aPack number of pack
	 * @param aFlag number of flag
	 * @return string representation of flag
	 */
	static String flagToString(int aPack, int aFlag) {
		return isFlag(aPack, aFlag) ? "1" : "0";
	}

}
