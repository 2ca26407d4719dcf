package ru.belnotra.thousandplus.android.game;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;

/**
 * Колода карт, расширение {@link Cards}. Константы BACK_ID, DECK_ID, NUMBER_ID,
 * TYPE_ID, SUIT_ID задают части имён графических ресурсов: рубашка, номер
 * колоды, номер рубашки, тип карты и масть.
 */
public class PackOfCards extends Cards implements Serializable {

	private static final long serialVersionUID = 7787958934920977109L;

	private static final String TAG = "PackOfCards";

	public static final String DECK_ID = "d";

	public static final String NUMBER_ID = "n";

	public static final String BACK_ID = "cardback";

	public static final String TYPE_ID = "c";

	public static final String SUIT_ID = "s";

	/**
	 * Only this array is serialized. mapCards is transient and must be rebuilt from it by init()
	 * before getCard(int) is used again.
	 */
	private Card[] cards;

	/**
	 * содержит коллекцию всех карт. 
	 */
	private transient HashMap<Integer, Card> mapCards;

	/**
	 * задаёт идентификатор рисунка колоды
	 */
	private int deckImageId;

	private int suitsSize;

	/**
	 * создаёт одну колоду с четырьмя мастями.
	 * 
	 * @param packSize
	 *            количество карт в колоде
	 * @param weights
	 *            веса карт по индексу типа
	 * @param deckImageId
	 *            идентификатор рисунка колоды
	 */
	public PackOfCards(int packSize, int[] weights, int deckImageId,
			int cardbackNumberImageId) {
		this(packSize, 1, 4, weights, deckImageId, cardbackNumberImageId);
	}

	/**
	 * создаёт и инициализирует экз.класса с указанием размера(количества карт)
	 * колоды, количества колод и количества мастей.
	 * 
	 * @param packSize
	 *            количество карт в <b>одной</b> колоде
	 * @param decksSize
	 *            количество колод
	 * @param suitsSize
	 *            количество мастей: 1 - все карты одной масти, 2 - две масти,
	 *            иначе - четыре масти
	 * @param weights
	 *            веса карт по индексу типа
	 * @param deckImageId
	 *            идентификатор рисунка колоды
	 */

	public PackOfCards(int packSize, int decksSize, int suitsSize, int[] weights,
			int deckImageId, int cardbackNumberImageId) {

		this.suitsSize = suitsSize;
		this.deckImageId = deckImageId;

		// индекс первого типа карты, например, для 36 карт:
		// 13 - 36/4 = 4, т.е. колода начинается с шестёрки.

		int[] rawTypes = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

		// масти карт в зависимости от количества мастей в колоде
		int[] rawSuits;

		// One suit makes every card suit 1, two suits alternate 1 and 4, and any other value gives
		// all four suits.
		if (suitsSize == 1) {
			rawSuits = new int[] { 1, 1, 1, 1 };
		} else if (suitsSize == 2) {
			rawSuits = new int[] { 1, 4, 1, 4 };
		} else {
			rawSuits = new int[] { 1, 2, 3, 4 };
		}

		int[] suitsVirtual = { 1, 2, 3, 4 };

		int countSuits = 4;
		// Index of the lowest type used: 13 minus cards per suit. For 36 cards 13 - 9 = 4, so the
		// pack starts at 6; for 52 cards it starts at 2. packSize must be a multiple of 4, at most
		// 52, so four suits exactly fill packSize slots per deck.
		int endIx = rawTypes.length - packSize / countSuits;

		mapCards = new HashMap<Integer, Card>(packSize * decksSize);
		cards = new Card[packSize * decksSize];

		int ci;
		String nameImageStr;
		int id;
		Card card;
		int ci_prefix = 0;
		int countDecks = 0;

		// Built once, and the same back name is shared by every card.
		String backImageName = createBackImageName(deckImageId, cardbackNumberImageId);

		/*
		 * имя картинки карты: c[тип]s[масть], типы 2-14, масти 1-4; к нему
		 * добавляются префикс экрана и, для выбранной колоды, суффикс
		 * _d[номер колоды]
		 */
		do {
			// идентификаторы карт каждой следующей колоды сдвигаются на 1000
			int idPrefix = countDecks * 1000;
			ci = 0;
			for (int si = 0; si < rawSuits.length; si++) {
				for (int ti = endIx; ti < rawTypes.length; ti++) {
					StringBuilder imageNameForNames = new StringBuilder();
					imageNameForNames.append(TYPE_ID).append(rawTypes[ti]);
					imageNameForNames.append(SUIT_ID).append(rawSuits[si]);
					String nameDef = imageNameForNames.toString();// имя по умолчанию
					nameImageStr = createCardImageName(imageNameForNames, deckImageId);

					card = new Card(rawTypes[ti], rawSuits[si], weights[ti],
							nameImageStr);
					card.setImageNameDefault(nameDef);
					card.setBackImageName(backImageName);
					card.setBackImageNameDefault(PackOfCards.BACK_ID);
					// Id is type × 10 plus a virtual suit, plus 1000 per extra deck: a queen (12)
					// in the third suit slot of the second deck gets 1000 + 120 + 3 = 1123.
					// suitsVirtual is used instead of rawSuits so ids stay unique when suitsSize
					// is 1 or 2 and real suits repeat.
					id = idPrefix + (rawTypes[ti] * 10 + suitsVirtual[si]);
					card.setId(id);

					cards[ci_prefix + ci] = card;
					mapCards.put(card.getId(), card);

					ci++;
				}
			}
			// Each deck fills its own block of packSize slots in cards, while ci restarts at 0 for
			// every deck.
			ci_prefix += packSize;
		} while (++countDecks < decksSize);
	}

	/**
	 * возвращает мапу всех карт
	 * 
	 * @return мапа с картами
	 */
	@Override
	public HashMap<Integer, Card> getMapCards() {
		return mapCards;
	}

	/**
	 * заново строит мапу карт, пропадающую после сериализации, и обновляет
	 * имена картинок, если в настройках выбрана другая колода
	 */
	@Override
	public void init(GameConfig gameConfig) {

		// After deserialization mapCards is null, so it is refilled here from the cards array
		// under the same ids.
		mapCards = new HashMap<Integer, Card>(cards.length);
		for (Card card : cards) {
			mapCards.put(card.getId(), card);
		}

		// Images are rebuilt only when the configured deck changes. The cardback number passed is
		// 0, so for decks above 0 the back name ends in "n0".
		if (gameConfig.getDesignDeck() != deckImageId) {
			deckImageId = gameConfig.getDesignDeck();
			refreshImagesId(deckImageId, 0);
		}

	}

	/**
	 * создаёт имя картинки карты по имени по умолчанию для указанной колоды. 
	 */
	@Override
	public String createNewImageName(String imageNameDef, int newDeckId) {
		Log.d(TAG, "createNewImageName " + imageNameDef);

		StringBuilder buff = new StringBuilder(imageNameDef);
		return createCardImageName(buff, newDeckId);
	}

	/**
	 * создаёт имя картинки пустого места для указанной колоды
	 * @param blankImgName
	 * 			имя картинки пустого места 
	 * @param deckId
	 * 			идентификатор колоды 
	 * @return
	 * 			имя картинки для колоды 
	 */
	public static String createBlankImageName(String blankImgName, int deckId) {
		StringBuilder blankImageNameBuff = new StringBuilder(blankImgName);
		return createCardImageName(blankImageNameBuff, deckId);
	}

	/**
	 * Back name is "<sw>_cardback", plus "_d<deck>n<number>" only when deckId > 0. Deck 3 with
	 * back 2 gives "<sw>_cardback_d3n2".
	 */
	public static String createBackImageName(int deckId, int numberId) {
		StringBuilder backImageNameBuff = new StringBuilder();
		backImageNameBuff.append(App.i().getSw()).append("_").append(PackOfCards.BACK_ID);

		if (deckId > 0) {
			backImageNameBuff.append("_").append(PackOfCards.DECK_ID).append(deckId);
			backImageNameBuff.append(PackOfCards.NUMBER_ID).append(numberId);
		}
		return backImageNameBuff.toString();
	}

	/**
	 * The builder passed in is changed in place: the screen prefix and "_" go in front, and "_d"
	 * plus the deck number go at the end when deckId > 0. For "c6s1" and deck 2 the result is
	 * "<sw>_c6s1_d2".
	 */
	public static String createCardImageName(StringBuilder prefix, int deckId) {
		prefix.insert(0, "_");
		prefix.insert(0, App.i().getSw());

		if (deckId > 0)
			prefix.append("_").append(PackOfCards.DECK_ID).append(deckId);

		return prefix.toString();
	}

	/**
	 * Face and back names are rebuilt from the default names. Resource ids are zeroed so none
	 * stays tied to the old names.
	 */
	@Override
	public void refreshImagesId(int deckImageId, int cardbackNumberImageId) {
		this.deckImageId = deckImageId;
		for (Card card : cards) {
			StringBuilder nameImage = new StringBuilder(card.getImageNameDefault());
			card.setImageName(createCardImageName(nameImage, deckImageId));
			card.setBackImageName(createBackImageName(deckImageId, cardbackNumberImageId));
			card.setImgFaceResId(0);
			card.setImgBackResId(0);
		}
	}

	/**
	 * Получить количество мастей
	 * 
	 * @return количество мастей
	 */
	public int getSuitSize() {
		return suitsSize;
	}

	/**
	 * получить карту по идентификатору
	 * 
	 * @param cardId
	 *            идентификатор карты
	 */
	@Override
	public Card getCard(int cardId) {
		return mapCards.get(cardId);
	}

	/**
	 * получить все карты
	 */
	@Override
	public Card[] getCards() {
		return cards;
	}

	/**
	 * получить карту по индексу
	 * 
	 * @param index
	 *            позиция карты в массиве {@link #cards}
	 * @return карта указанной позиции
	 */
	@Override
	public synchronized Card getCardAt(int index) {
		return cards[index];
	}

	@Override
	public int size() {
		return cards.length;
	}

	/**
	 * освободить все карты- вернуть их в состояние изначальное.
	 */
	@Override
	public void release() {
		for (int i = 0; i < cards.length; i++) {
			Card card = cards[i];
			card.setWhere(4);
			card.setWhose(0);
			card.setTargetWhose(0);
			card.setBindSmartId(0);
			card.setAttr(0);
			card.setAttr(1, true);
		}
	}

	/**
	 * Добавляет все карты в указанную коллекцию {@link Smart}
	 * 
	 * @param smart
	 *            коллекция, в которую добавляются карты
	 */
	@Override
	public void copyAllInto(Smart smart) {
		for (int i = 0; i < cards.length; i++) {
			smart.addCard(cards[i]);
		}
	}

	/**
	 * копирует все карты у которых идентикатор коллекции совпадает с указанной
	 */
	@Override
	public void copyCardInto(Smart smart) {
		for (Card card : cards) {
			// Cards are added in array order, and only those bound to this smart's id.
			if (card.getBindSmartId() == smart.getId())
				smart.addCard(card);
		}
	}

	@Override
	public Card getCard(int type, int suit, int where, int whose) {
		// This returns the first match in array order, or null when nothing matches.
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], type, suit, where, whose))
				return cards[i];
		}
		return null;
	}

	/**
	 * Метод проверяет карту <code>card</code> на соответствие с параметрами;
	 * значение 0 означает любое.
	 */
	public boolean checkCard(Card card, int type, int suit, int where, int whose) {
		// A zero argument matches anything. where is a bit mask and matches when any bit is
		// shared, so where = 6 accepts a card at 2 or 4. The other fields must be equal.
		if ((type != 0) && (type != card.getType()))
			return false;

		if ((suit != 0) && (suit != card.getSuit()))
			return false;

		if ((where != 0) && ((card.getWhere() & where) <= 0))
			return false;

		if ((whose != 0) && (whose != card.getWhose()))
			return false;

		return true;
	}

	/**
	 * расчитавает количество карт колоды, удовлетворяющих условиям
	 * {@link #checkCard(Card, int, int, int, int)}.
	 * 
	 * @return количество подходящих карт
	 */
	@Override
	@Deprecated
	public int getVolCards(int type, int suit, int where, int whose) {
		int vol = 0;
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], type, suit, where, whose))
				vol++;
		}

		return vol;
	}

	/**
	 * Возвращает первую подходящую карту в порядке колоды или null.
	 */
	@Override
	public Card getMin(int suit, int where, int whose) {
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], 0, suit, where, whose))
				return cards[i];
		}

		return null;
	}

	/**
	 * Возвращает последнюю подходящую карту в порядке колоды или null.
	 */
	@Override
	public Card getMax(int suit, int where, int whose) {
		for (int i = cards.length - 1; i >= 0; i--) {// от конца до начала.
			if (checkCard(cards[i], 0, suit, where, whose))
				return cards[i];
		}

		return null;
	}

	/**
	 * Возвращает ссылку на минимальный элемент по весу. Примечание: если в
	 * колоде несколько одинаковых минимальных карт по весу, то метод вернёт
	 * последнюю в массиве.
	 * 
	 */
	@Override
	public Card getMinWeightCard(int suit, int where, int whose) {
		Card card;
		int weightMin = Integer.MAX_VALUE;
		Card resultCard = null;

		// The scan runs backward with a strict <, so among equal weights the one nearest the array
		// start is never replaced. That is why the last in the array wins.
		for (int i = cards.length - 1; i >= 0; i--) {
			card = cards[i];
			if (checkCard(card, 0, suit, where, whose)
					&& card.getWeight() < weightMin) {
				resultCard = card;
				weightMin = resultCard.getWeight();
			}
		}

		return resultCard;
	}

	/**
	 * Возвращает ссылку на максимальный элемент по весу. Примечание: если в
	 * колоде несколько одинаковых максимальных карт по весу, то метод вернёт
	 * последнюю в массиве.
	 * 
	 */
	@Override
	public Card getMaxWeightCard(int suit, int where, int whose) {
		Card card;
		int weightMax = Integer.MIN_VALUE;
		Card resultCard = null;

		// The strict > in a backward scan keeps the last in the array among equal maximum weights.
		for (int i = cards.length - 1; i >= 0; i--) {
			card = cards[i];
			if (checkCard(card, 0, suit, where, whose) && card.getWeight() > weightMax) {
				resultCard = card;
				weightMax = resultCard.getWeight();
			}
		}

		return resultCard;
	}
}
