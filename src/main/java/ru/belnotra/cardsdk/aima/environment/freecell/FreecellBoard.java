package ru.belnotra.cardsdk.aima.environment.freecell;

import aima.core.agent.Action;
import aima.core.util.datastructure.XYLocation;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import ru.belnotra.cardsdk.aima.environment.CardAction;
import ru.belnotra.cardsdk.aima.environment.UCard;

/**
 * Column 0 holds the store cells in positions 0-3 and the home piles in positions 4-7, with suit =
 * position - 4. Columns 1-8 are piles that grow downward, and the last non-empty slot of a pile is
 * the top card.
 */
public class FreecellBoard {

	private static final String TAG = "FreecellBoard";
	static final int HOME = 0;
	static final int STORE = 1;
	static final int COLUMN = 2;

	static final int MAXCARDS = 52;
	static final int MAXCOL = 9;    // includes store & home columns

	static final int MAXPOS = 21;   // maximum possible length

	static final String[] suitName = {"c", "d", "h", "s"};
	static final String[] valueName = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
	static final String emptyName = "ee";


	/**
	 * Each slot holds a card code 0..51 or EMPTY for a free slot.
	 */
	byte[][] cards;

	public FreecellBoard() {
		this.cards = new byte[MAXCOL][MAXPOS];
		clear();
	}

	/**
	 * Copies every row, so a search successor never shares arrays with its parent.
	 */
	public FreecellBoard(FreecellBoard board) {
		this.cards = new byte[MAXCOL][MAXPOS];
		for (int i = 0; i < MAXCOL; i++) {
			System.arraycopy(board.cards[i], 0, this.cards[i], 0, MAXPOS);
		}
	}

	public void shuffle() {
		byte[] deck = new byte[MAXCARDS];
		for (int i = 0; i < MAXCARDS; i++) {
			deck[i] = (byte) i;
		}

		// A fixed seed makes every deal identical.
		long seed = 1;

		Log.d(TAG, "Seed=" + seed);

		Random r = new Random(seed);

		int wLeft = MAXCARDS;

		for (int i = 0; i < 52; i++) {
			// Picks one of the wLeft cards still undealt, then fills that slot with the last
			// remaining card so that each card is dealt exactly once. Card i goes to column i % 8
			// + 1, row i / 8. Example: i = 9 goes to column 2, row 1. Columns 1-4 end with 7 cards
			// and columns 5-8 with 6.
			int j = (r.nextInt(Integer.MAX_VALUE) % wLeft);

			cards[i % 8 + 1][i / 8] = deck[j];
			wLeft--;
			deck[j] = deck[wLeft];
		}

		printBoard();
	}

	public void printBoard() {
		Log.d(TAG, "---- Cells ----");
		for (int pos = 0; pos < MAXPOS; pos++) {
			Log.d(TAG, "(pos=" + pos + ")  " +
					getCardName(cards[1][pos]) + " " +
					getCardName(cards[2][pos]) + " " +
					getCardName(cards[3][pos]) + " " +
					getCardName(cards[4][pos]) + " " +
					getCardName(cards[5][pos]) + " " +
					getCardName(cards[6][pos]) + " " +
					getCardName(cards[7][pos]) + " " +
					getCardName(cards[8][pos]));
		}

		Log.d(TAG, "---- store + home ----");
		Log.d(TAG,
				getCardName(cards[0][0]) + " " + getCardName(cards[0][1]) + " " +
						getCardName(cards[0][2]) + " " + getCardName(cards[0][3]) + " " +
						getCardName(cards[0][4]) + " " + getCardName(cards[0][5]) + " " +
						getCardName(cards[0][6]) + " " + getCardName(cards[0][7]));
	}

	public static String getCardName(byte card) {
		String name;
		if (card == UCard.EMPTY)
			name = emptyName;
		else {
			int suit = UCard.getSuit(card);
			int value = UCard.getValue(card);
			name = valueName[value] + suitName[suit];
		}

		return name;
	}

	public void clear() {
		for (int i = 0; i < MAXCOL; i++)
			for (int j = 0; j < MAXPOS; j++)
				cards[i][j] = UCard.EMPTY;

	}

	/**
	 * Генерирует все возможные ходы(перемещения) для карты {@code loc}
	 *
	 * @param loc Позиция карты
	 * @return Возобновляемый список действий
	 */
	public Collection<Action> getActions(XYLocation loc) {
		// Adds one CardAction for each rule whose destination accepts the card at loc.
		ArrayList<Action> actions = new ArrayList<>();

		byte card = getCardAt(loc);

		Collection<Rule> rules = getRules(loc);
		for (Rule rule : rules)
			if (rule.compare(card))
				actions.add(new CardAction(CardAction.MOVE_CARD, loc, rule.loc));


		return actions;
	}

	/**
	 * Метод для проверки перемещения карты из позиции source в позицию target
	 *
	 * @param source Начальная позиция карты
	 * @param target Конечная позиция карты
	 * @return Всегда возвращает {@code true}
	 */
	public boolean canMoveCard(XYLocation source, XYLocation target) {
		return true;
	}

	/**
	 * Метод проверяет возможность взять для перемещения карту, находящуюся на позиции {@code loc}
	 *
	 * @param loc Позиция карты
	 * @return Если карта в позиции {@code loc} может переместиться, возвращает {@code true},
	 * иначе - {@code false}
	 */
	public boolean hasMoveCard(XYLocation loc) {
		boolean result = false;

		byte card = getCardAt(loc);

		if (card != UCard.EMPTY) {
			int x = loc.getXCoOrdinate();
			int y = loc.getYCoOrdinate();

			// In column 0 only store cells can be picked up, so a card on a home pile never moves
			// again.
			if (x == HOME) {
				// store cells only
				result = y < 4;
			} else {
				// или только последняя карта из стопки
				if (y + 1 >= MAXPOS)
					result = true; // если нет карт ниже, то последняя
				else {
					byte downCard = getCardAt(new XYLocation(x, y + 1));
					if (downCard == UCard.EMPTY)
						result = true; // карта ниже не существует, значит перемещаемая карта - последняя
				}
			}
		}
		return result;
	}

	/**
	 * Перемещает карту source в позицию target
	 *
	 * @param source Позиция для перемещения карты
	 * @param target позиция для размещения карты
	 */
	public void moveCard(XYLocation source, XYLocation target) {
		// Does no checking. Whatever is at target is overwritten.
		byte card = getCardAt(source);
		removeCardAt(source);
		addCardAt(target, card);
	}

	/**
	 * Возвращает карту в позиции l
	 *
	 * @param l Позиция карты
	 * @return Если карта в позиции {@code l} не существует возвращает {@code UCard.EMPTY}, иначе
	 * возвращает карту
	 */
	public byte getCardAt(XYLocation l) {
		return cards[l.getXCoOrdinate()][l.getYCoOrdinate()];
	}

	/**
	 * Размещает карту {@code card} на позицию {@code l}
	 *
	 * @param l    Позиция для размещения
	 * @param card Карта
	 */
	public void addCardAt(XYLocation l, byte card) {
		cards[l.getXCoOrdinate()][l.getYCoOrdinate()] = card;
	}

	/**
	 * Удаляет карту в позиции {@code l}
	 *
	 * @param l Позиция карты
	 */
	public void removeCardAt(XYLocation l) {
		cards[l.getXCoOrdinate()][l.getYCoOrdinate()] = UCard.EMPTY;
	}

	/*
	 * Private Helper Methods.
	 */

	private boolean cardExistsAt(int x, int y) {
		return cards[x][y] != UCard.EMPTY;
	}

	/**
	 * Проверяет существует ли карта в позиции {@code l}
	 *
	 * @param l Проверяемая позиция
	 * @return если карта существует возвращает {@code true}, иначе - {@code false}
	 */
	public boolean cardExistsAt(XYLocation l) {
		return cardExistsAt(l.getXCoOrdinate(), l.getYCoOrdinate());
	}

	/**
	 * Возвращает список позиций, в которых есть карты
	 *
	 * @return возвращает List с элементами XYLocation
	 */
	public List<XYLocation> getCardPositions() {
		List<XYLocation> result = new ArrayList<>();
		for (int i = 0; i < MAXCOL; i++)
			for (int j = 0; j < MAXPOS; j++)
				if (cardExistsAt(i, j))
					result.add(new XYLocation(i, j));

		return result;
	}

	@Override
	public int hashCode() {
		List<XYLocation> locs = getCardPositions();

		int result = 17;
		for (XYLocation loc : locs)
			result = loc.hashCode() * 37;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (this == o) {
			result = true;
		} else if (o != null && getClass() == o.getClass()) {
			FreecellBoard aBoard = (FreecellBoard) o;
			result = true;
			for (int i = 0; i < MAXCOL; i++)
				for (int j = 0; j < MAXPOS; j++) {
					byte card1 = cards[i][j];
					byte card2 = aBoard.cards[i][j];
					if (card1 != card2) {
						result = false;
						break;
					}
				}
		}
		return result;
	}

	/**
	 * Any x > 0 is a pile column. Column 0 splits into store (y < 4) and home (y >= 4).
	 */
	int getRegion(XYLocation loc) {
		int x = loc.getXCoOrdinate();

		int result = COLUMN;
		if (x > 0)
			result = COLUMN;
		else if (loc.getYCoOrdinate() < 4)
			result = STORE;
		else
			result = HOME;

		return result;
	}

	/**
	 * Cards on home piles get no rules. Store cards may go to a pile or home, and pile cards may
	 * also go to a store cell.
	 */
	public Collection<Rule> getRules(XYLocation fromLoc) {
		ArrayList<Rule> rules = new ArrayList<>();

		int region = getRegion(fromLoc);

		int j;

		if (region != HOME) {

			// each column that can take a card gets a rule
			columns:
			for (int i = 1; i < MAXCOL; i++) {
				for (j = 0; j < MAXPOS; j++) {
					XYLocation toLoc = new XYLocation(i, j);
					byte card = getCardAt(toLoc);

					if (card == UCard.EMPTY) {
						if (j == 0 && card == UCard.EMPTY) {
							rules.add(new RuleColumn(toLoc)); // value + color
							break;
						}

						XYLocation upLoc = new XYLocation(i, j - 1);
						byte upCard = getCardAt(upLoc);

						int value = UCard.getValue(upCard);
						if (value != UCard.ACE && value != UCard.DEUCE) {
							int color = UCard.getColor(upCard);
							// (~color) & 1 flips RED and BLACK. Example: an upCard of 46 (Qh)
							// needs value 10, a jack, in black.
							rules.add(new RuleColumn(toLoc, upCard, value - 1, (~color) & 1)); // value + color
							break;
						}
						break;
					}
				}
			}
		}

		if (region == COLUMN) {
			// Only the first free store cell is offered, and only to cards from a pile.
			for (j = 0; j < 4; j++) {
				XYLocation loc = new XYLocation(0, j);
				byte card = getCardAt(loc);
				if (card == UCard.EMPTY) {
					rules.add(new RuleStore(loc));
					break;
				}
			}
		}

		if (region != HOME) {
			// One rule per home pile, wanting its top value + 1. An empty pile has value -1, so it
			// wants 0, an ace.
			for (j = 4; j < 8; j++) {
				XYLocation loc = new XYLocation(0, j);
				byte card = getCardAt(loc);
				int value = UCard.getValue(card);
				rules.add(new RuleHome(loc, card, value + 1, j - 4));
			}
		}

		return rules;
	}

	/**
	 * The board is solved when all four home piles show a king.
	 */
	boolean isGoal() {
		boolean goal = false;

		int kingCount = 0;
		for (int j = 4; j < 8; j++) {
			byte card = cards[0][j];
			int value = UCard.getValue(card);
			if (value == UCard.KING)
				kingCount++;
		}

		if (kingCount > 0) Log.d(TAG, "isGoal " + kingCount);
		goal = (kingCount == 4);

		return goal;
	}

	/**
	 * ix is 0..3 and maps to home positions 4..7.
	 */
	public byte getCardHomeAt(int ix) {
		return cards[0][ix + 4];
	}

	public byte getCardStoreAt(int ix) {
		return cards[0][ix];
	}

	/**
	 * loc is the destination and card is what lies there now (EMPTY if free). value is the
	 * required value, where -1 means any.
	 */
	abstract class Rule {
		XYLocation loc;
		byte card;
		int value;

		Rule(XYLocation loc, byte card, int value) {
			this.loc = loc;
			this.card = card;
			this.value = value;
		}

		Rule(XYLocation loc) {
			this(loc, UCard.EMPTY, -1);
		}

		abstract boolean compare(byte card);

	}

	class RuleColumn extends Rule {

		int color;

		RuleColumn(XYLocation loc) {
			super(loc);
		}

		RuleColumn(XYLocation loc, byte card, int value, int color) {
			super(loc, card, value);
			this.color = color;
		}

		@Override
		boolean compare(byte card) {
			boolean result = false;

			if (this.card != card) {
				// value -1 marks an empty column, which accepts any card except an ace.
				if (value == -1 && UCard.getValue(card) != 0)
					result = true;
				else
					result = (color == UCard.getColor(card)) && (value == UCard.getValue(card));
			}
			return result;
		}
	}


	class RuleStore extends Rule {

		RuleStore(XYLocation loc) {
			super(loc);
		}

		@Override
		boolean compare(byte card) {
			// A store cell accepts any card except an ace.
			return (this.card != card && UCard.getValue(card) != 0);
		}
	}

	class RuleHome extends Rule {

		int suit;

		RuleHome(XYLocation loc, byte card, int value, int suit) {
			super(loc, card, value);
			this.suit = suit;
		}

		@Override
		boolean compare(byte card) {
			// A home pile accepts only the next value of its own suit.
			return (this.card != card) && (suit == UCard.getSuit(card))
					&& (value == UCard.getValue(card));
		}
	}

}
