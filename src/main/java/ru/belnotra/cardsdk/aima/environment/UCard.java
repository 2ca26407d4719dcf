package ru.belnotra.cardsdk.aima.environment;

import java.util.Iterator;
import java.util.List;

import ru.belnotra.cardsdk.util.Utilites;

/**
 * Cards are encoded as value * 4 + suit, so 0..51 cover a 52-card deck. EMPTY (-1) marks no card
 * or a card not yet known.
 */
public class UCard {

	public static final int DECK_SIZE_24 = 24;
	public static final int DECK_SIZE_32 = 32;
	public static final int DECK_SIZE_52 = 52;

	public static final int RED = 1;
	public static final int BLACK = 0;

	// поиск карты начиная с туза в колоде 52 по порядку расположения карт
	// 0 1 2 3 [4]
	public static final int CLUB = 0; // ♣ Трефы
	public static final int DIAMOND = 1; // ♦ Бубны
	public static final int HEART = 2; // ♥ Червы
	public static final int SPADE = 3; // ♠ Пики

	// значения для дурака
	//     0  1  2  3  4  5   6   7   8   9   10  11  12
	public static final int ACE = 0;
	public static final int DEUCE = 1;
	public static final int THREE = 2;
	public static final int FOUR = 3;
	public static final int FIVE = 4;
	public static final int SIX = 5;
	public static final int SEVEN = 6;
	public static final int EIGHT = 7;
	public static final int NINE = 8;
	public static final int TEN = 9;
	public static final int JACK = 10;
	public static final int QUEEN = 11;
	public static final int KING = 12;

	public static final byte EMPTY = -1;


	/**
	 * Listed in the same order as the suit codes, so an index here equals the suit value.
	 */
	public static final int[] SUIT_CDHS = {CLUB, DIAMOND, HEART, SPADE};


	// 6 10 J Q K A
	public static final int[] DECK_6TJQKA = {ACE, SIX, TEN, JACK, QUEEN, KING};

	// 7 10 J Q K A
	public static final int[] DECK_7TJQKA = {ACE, SEVEN, TEN, JACK, QUEEN, KING};
	// 6 8 9 10 J Q K A
	public static final int[] DECK_689TJQKA = {ACE, SIX, EIGHT, NINE, TEN, JACK, QUEEN, KING};
	// 7 8 9 10 J Q K A
	public static final int[] DECK_789TJQKA = {ACE, SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING};

	public static final int[] VALUE_9TJQKA = {ACE, NINE, TEN, JACK, QUEEN, KING};

	static final String emptyName = "ee";

	// for getCardName
	static final String[] suitName = {"c", "d", "h", "s"};
	static final String[] valueName = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

	/**
	 * Takes the first value name and the first suit letter found anywhere in the string, both
	 * case-sensitive. Null, empty or "ee" give EMPTY, and so does a name missing a value or a
	 * suit. Example: "Qh" gives 11 * 4 + 2 = 46.
	 */
	public static int parseCard(String nameCard) {
		int result = -1;

		if (Utilites.isEmptyOrNull(nameCard) || nameCard.equalsIgnoreCase(emptyName)) return result;

		int value = -1;
		int suit = -1;
		int index;

		for (index = 0; index < valueName.length; index++)
			if (nameCard.indexOf(valueName[index]) != -1) {
				value = index;
				break;
			}

		for (index = 0; index < suitName.length; index++)
			if (nameCard.indexOf(suitName[index]) != -1) {
				suit = index;
				break;
			}

		return getCard(value, suit);
	}

	/**
	 * -1 prints as "ee" and codes 52 and above print as "bl".
	 */
	public static String getCardName(int card) {
		String name;
		if (card == -1)
			name = emptyName;
		else if (card >= DECK_SIZE_52)
			name = "bl";
		else {
			int suit = getSuit(card);
			int value = getValue(card);
			name = valueName[value] + suitName[suit];
		}

		return name;
	}

	public static String getCardName(List<Integer> cards) {

		StringBuilder builder = new StringBuilder();

		builder.append("[");
		if (cards != null) {
			Iterator<Integer> itr = cards.iterator();

			while (itr.hasNext()) {
				int card = Pack.getCard(itr.next());

				builder.append(getCardName(card));

				if (itr.hasNext()) builder.append(",");
			}
		} else builder.append("null");

		builder.append("]");

		return builder.toString();
	}

	public static int getColor(int card) {
		// Diamonds and hearts are red and the other suits are black.
		return ((getSuit(card) == DIAMOND) || (getSuit(card) == HEART)) ? RED : BLACK;
	}

	public static boolean compareColor(int card1, int card2) {
		return (getColor(card1) == getColor(card2));
	}

	public static boolean compareSuit(int card1, int card2) {
		return (getSuit(card1) == getSuit(card2));
	}

	/**
	 * Возвращает масть карты
	 *
	 * @param card Карта
	 * @return 0 - CLUB (трефы ♣), 1 - DIAMOND (бубны ♦), 2 - HEART (червы ♥), 3 - SPADE (пики ♠);
	 * -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getSuit(int card) {
		// In Java, -1 % 4 is -1, so an unknown card keeps suit -1 as documented.
		return card % 4;
	}

	/**
	 * Возвращает достоинство карты
	 *
	 * @param card Карта
	 * @return [-1; 12]: -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getValue(int card) {
		// Example: card 46 gives 46 / 4 = 11, a queen.
		return card != -1 ? card / 4 : -1;
	}

	/**
	 * Ranks the ace above the king by mapping it to 13. Other values are unchanged.
	 */
	public static int getValueQKA(int card) {
		return convertAceValue(getValue(card));
	}

	public static int getCard(int value, int suit) {
		// Example: getCard(QUEEN, HEART) = 11 * 4 + 2 = 46. If either part is -1 the result is
		// EMPTY.
		return value != -1 && suit != -1 ? value * 4 + suit : EMPTY;
	}

	/**
	 * Возвращает вес для игры в 1000
	 * * 0  1   2  3  4   5   6   7   8   9   10  11  12
	 * A, 2, 3, 4, 5, 6, 7, 8, 9, 10, J,  Q,  K
	 * 11  0   10  2  3   4
	 *
	 * @param card Карта
	 * @return [0; 11]: -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getThousandWeight(int card) {

		// Only 9, 10, J, Q, K and A get a weight. Any other value stays -1.
		int weight = -1;

		if (card != EMPTY) {

			int value = getValue(card);

			switch (value) {
				case NINE:
					weight = 0;
					break;
				case ACE:
					weight = 11;
					break;
				case TEN:
					weight = 10;
					break;
				case JACK:
					weight = 2;
					break;
				case QUEEN:
					weight = 3;
					break;
				case KING:
					weight = 4;
					break;
			}
		}

		return weight;
	}

	/**
	 * Возвращает вес для игры в ВИК и другие
	 * * 0  1   2  3  4   5  6   7   8   9   10  11  12
	 * A, 2, 3, 4, 5, 6, 7, 8, 9, 10, J,  Q,  K
	 * 1  2   3  4  5  6  7  8  9  10 11  12  13
	 *
	 * @param card Карта
	 * @return [1; 13]: -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getSolitaireWeight(int card) {

		return card != EMPTY ? getValue(card) + 1 : -1;
	}

	/**
	 * Возвращает вес для игры в дурак
	 * * 0  1  2   3  4  5   6   7   8   9   10  11  12
	 * A, 2, 3, 4, 5, 6, 7, 8, 9, 10, J,  Q,  K
	 * 14 2  3   4  5  6   7   8   9  10  11  12  13
	 *
	 * @param card Карта
	 * @return [2; 14]: -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getDurakWeight(int card) {
		int weight = -1;

		if (card != EMPTY) {
			int value = getValue(card);
			// The ace ranks above the king at 14. Other values map to value + 1.
			weight = (value == ACE) ? 14 : value + 1;
		}

		return weight;
	}

	/**
	 * Возвращает вес для игры в девятку
	 * * 0  1  2  3  4  5  6  7  8  9  10 11 12
	 * A, 2, 3, 4, 5, 6, 7, 8, 9, 10, J,  Q,  K
	 * 32 -1 -1 -1 -1 32 16 8  1  2  4  8  16
	 *
	 * @param card Карта
	 * @return [1; 32]: -1 - карта пока не известна, {@code GoodsCard}
	 */
	public static int getNineWeight(int card) {
		// Values 2 to 5 have no case and stay -1.
		int weight = -1;

		if (card != EMPTY) {

			int value = getValue(card);

			switch (value) {
				case NINE:
					weight = 1;
					break;
				case TEN:
					weight = 2;
					break;
				case JACK:
					weight = 4;
					break;
				case QUEEN:
					weight = 8;
					break;
				case KING:
					weight = 16;
					break;
				case SEVEN:
					weight = 16;
					break;
				case EIGHT:
					weight = 8;
					break;
				case SIX:
				case ACE:
					weight = 32;
					break;
			}
		}

		return weight;
	}

	/**
	 * Конвертирует достоинство Туза для обхода в циклах, например;
	 * * Вызов convertAceValue(ACE) возвращает значение 13
	 * * В других значенияф возвращается без изменений
	 *
	 * @param value Достоинтво карты
	 * @return [1; 13]
	 */
	static int convertAceValue(int value) {
		// This lets loops over values run up to 13 with the ace last.
		return value == ACE ? 13 : value;
	}
}
