/*
 * Holds a Freecell layout as a 9 by 21 byte grid: column 0 keeps four store cells and four home
 * piles, and columns 1 to 8 are the tableau. Each card is coded as value times 4 plus suit, and -1
 * marks an empty cell. getActions asks getRules for the drop targets open to a location, filters
 * them with each rule's compare against the card there, and wraps the matches as CardAction moves
 * that moveCard later applies. isGoal checks the home piles against the static goalValue that
 * shuffle sets.
 */
package aima.core.environment.freecell;

import aima.core.agent.Action;
import aima.core.util.datastructure.XYLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state of the game.
 * 
 */
public class FreecellBoard {
	private static final String TAG = FreecellBoard.class.getSimpleName();

	/**
	 * Positions per column; a card at y is movable only when y+1 is empty or y is the last
	 * position, 20.
	 */
	static final int MAXPOS = 21;
	/**
	 * Column 0 for store and home, plus tableau columns 1 to 8.
	 */
	static final int MAXCOL = 9;
	static final int MAXCARDS = 52;

	static final int HOME = 0;
	static final int STORE = 1;
	static final int COLUMN = 2;

	/**
	 * Values run from ACE 0 to KING 12; getRules offers no column target below an ACE or DEUCE.
	 */
	static final int ACE = 0;
	static final int KING = ACE + 12;
	static final int DEUCE = ACE + 1;

	static final String[] suitNames = { "c", "d", "h", "s" };
	static final String[] valueNames = { "A", "2", "3", "4", "5", "6", "7",
			"8", "9", "10", "J", "Q", "K" };
	static final int CLUB = 0;
	static final int DIAMOND = 1;
	static final int HEART = 2;
	static final int SPADE = 3;

	/**
	 * getRules flips a color with (~color) & 1, so 0 becomes 1 and 1 becomes 0.
	 */
	static final int BLACK = 0;
	static final int RED = 1;

	/**
	 * getValue maps this to -1, the same -1 value that rules built on an open column or store cell
	 * carry.
	 */
	static final byte empty = (byte) -1;
	static final String emptyName = "ee";

	/**
	 * Static, so all boards share it; shuffle sets it to the king value 12 returned by
	 * setupCards2.
	 */
	static int goalValue = 0;

	/**
	 * Indexed [x][y]: x is the column and y the position, which grows toward the exposed end of a
	 * column.
	 */
	byte[][] cards = new byte[MAXCOL][MAXPOS];

	Logger logger = Logger.getLogger(TAG);

	public FreecellBoard() {
		clear();
	}

	/**
	 * Copies each column array, so later moves on either board leave the other unchanged.
	 */
	public FreecellBoard(FreecellBoard board) {
		for (int i = 0; i < MAXCOL; i++) {
			System.arraycopy(board.cards[i], 0, cards[i], 0, MAXPOS);
		}
	}

	public void shuffle() {
		byte[] deck = new byte[MAXCARDS];
		int wLeft = MAXCARDS;
		long seed = 1;
		Random g;
		for (int i = 0; i < MAXCARDS; i++)
			deck[i] = (byte) i;

		logger.log(Level.ALL, "Seed=" + seed);
		g = new Random(seed);
		// A fixed seed gives the same draws on every call; each draw takes an index below wLeft
		// and then fills that slot with the last remaining entry, so no card is taken twice.
		for (int i = 0; i < MAXCARDS; i++) {
			int j = (g.nextInt(Integer.MAX_VALUE) % wLeft);
			cards[i % 8 + 1][i / 8] = deck[j];
			wLeft--;
			deck[j] = deck[wLeft];
		}
		clear();
		// getValue of the king of spades is 51 / 4 = 12, the value isGoal counts on the home
		// piles.
		goalValue = setupCards2();

		printBoard();
	}

	void setCard(int col, int pos, String cardName) {
		cards[col][pos] = (byte) getCard(cardName);
	}

	/**
	 * Set-up the board.
	 */
	public int setupCards() {
		setCard(1, 0, "Kc");
		setCard(2, 0, "Kd");
		setCard(3, 0, "Kh");
		setCard(4, 0, "Ks");

		setCard(5, 0, "Qc");
		setCard(6, 0, "Qd");
		setCard(7, 0, "Qh");
		setCard(8, 0, "Qs");

		setCard(1, 1, "Jc");
		setCard(2, 1, "Jd");
		setCard(3, 1, "Jh");
		setCard(4, 1, "Js");

		setCard(5, 1, "10c");
		setCard(6, 1, "10d");
		setCard(7, 1, "10h");
		setCard(8, 1, "10s");

		setCard(1, 2, "9c");
		setCard(2, 2, "9d");
		setCard(3, 2, "9h");
		setCard(4, 2, "9s");

		setCard(5, 2, "8c");
		setCard(6, 2, "8d");
		setCard(7, 2, "8h");
		setCard(8, 2, "8s");

		setCard(1, 3, "7c");
		setCard(2, 3, "7d");
		setCard(3, 3, "7h");
		setCard(4, 3, "7s");

		setCard(5, 3, "6c");
		setCard(6, 3, "6d");
		setCard(7, 3, "6h");
		setCard(8, 3, "6s");

		setCard(1, 4, "5c");
		setCard(2, 4, "5d");
		setCard(3, 4, "5h");
		setCard(4, 4, "5s");

		setCard(5, 4, "4c");
		setCard(6, 4, "4d");
		setCard(7, 4, "4h");
		setCard(8, 4, "4s");

		setCard(1, 5, "3c");
		setCard(2, 5, "3d");
		setCard(3, 5, "3h");
		setCard(4, 5, "3s");

		setCard(5, 5, "Ac");
		setCard(6, 5, "Ad");
		setCard(7, 5, "Ah");
		setCard(8, 5, "As");

		setCard(1, 6, "2c");
		setCard(2, 6, "2d");
		setCard(3, 6, "2h");
		setCard(4, 6, "2s");

		return getValue((byte) getCard("Ks"));
	}

	/**
	 * Set-up the board like setupCards(), with the aces and threes swapped.
	 */
	public int setupCards2() {
		setCard(1, 0, "Kc");
		setCard(2, 0, "Kd");
		setCard(3, 0, "Kh");
		setCard(4, 0, "Ks");

		setCard(5, 0, "Qc");
		setCard(6, 0, "Qd");
		setCard(7, 0, "Qh");
		setCard(8, 0, "Qs");

		setCard(1, 1, "Jc");
		setCard(2, 1, "Jd");
		setCard(3, 1, "Jh");
		setCard(4, 1, "Js");

		setCard(5, 1, "10c");
		setCard(6, 1, "10d");
		setCard(7, 1, "10h");
		setCard(8, 1, "10s");

		setCard(1, 2, "9c");
		setCard(2, 2, "9d");
		setCard(3, 2, "9h");
		setCard(4, 2, "9s");

		setCard(5, 2, "8c");
		setCard(6, 2, "8d");
		setCard(7, 2, "8h");
		setCard(8, 2, "8s");

		setCard(1, 3, "7c");
		setCard(2, 3, "7d");
		setCard(3, 3, "7h");
		setCard(4, 3, "7s");

		setCard(5, 3, "6c");
		setCard(6, 3, "6d");
		setCard(7, 3, "6h");
		setCard(8, 3, "6s");

		setCard(1, 4, "5c");
		setCard(2, 4, "5d");
		setCard(3, 4, "5h");
		setCard(4, 4, "5s");

		setCard(5, 4, "4c");
		setCard(6, 4, "4d");
		setCard(7, 4, "4h");
		setCard(8, 4, "4s");

		setCard(1, 5, "Ac");
		setCard(2, 5, "Ad");
		setCard(3, 5, "Ah");
		setCard(4, 5, "As");

		setCard(5, 5, "3c");
		setCard(6, 5, "3d");
		setCard(7, 5, "3h");
		setCard(8, 5, "3s");

		setCard(1, 6, "2c");
		setCard(2, 6, "2d");
		setCard(3, 6, "2h");
		setCard(4, 6, "2s");

		return getValue((byte) getCard("Ks"));
	}

	/**
	 * Prints the 21 tableau rows for columns 1 to 8, then the four store cells and the four home
	 * piles from column 0.
	 */
	public void printBoard() {
		System.out.println("---- Cells ----");
		for (int pos = 0; pos < MAXPOS; pos++) {
			System.out.println("(pos=" + pos + ")  "
					+ getCardName(cards[1][pos]) + " "
					+ getCardName(cards[2][pos]) + " "
					+ getCardName(cards[3][pos]) + " "
					+ getCardName(cards[4][pos]) + " "
					+ getCardName(cards[5][pos]) + " "
					+ getCardName(cards[6][pos]) + " "
					+ getCardName(cards[7][pos]) + " "
					+ getCardName(cards[8][pos]));
		}
		System.out.println("---- store + home ----");
		System.out.println(getCardName(cards[0][0]) + " "
				+ getCardName(cards[0][1]) + " " + getCardName(cards[0][2])
				+ " " + getCardName(cards[0][3]) + " "
				+ getCardName(cards[0][4]) + " " + getCardName(cards[0][5])
				+ " " + getCardName(cards[0][6]) + " "
				+ getCardName(cards[0][7]));
	}

	/**
	 * Example: card 38 has suit 38 % 4 = 2 and value 38 / 4 = 9, giving "10h"; an empty cell
	 * prints as "ee".
	 */
	public static String getCardName(byte card) {
		String name;
		if (card == empty)
			name = emptyName;
		else {
			int suit = getSuit(card);
			int value = getValue(card);
			name = valueNames[value] + suitNames[suit];
		}
		return name;
	}

	public void clear() {
		for (int i = 0; i < MAXCOL; i++) {
			for (int j = 0; j < MAXPOS; j++) {
				cards[i][j] = empty;
			}
		}
	}

	/**
	 * Builds one move for each rule that accepts the card at loc; a home location gets no rules
	 * and so no actions.
	 */
	public Collection<Action> getActions(XYLocation loc) {
		ArrayList<Action> actions = new ArrayList<Action>();
		byte card = getCardAt(loc);
		Collection<Rule> rules = getRules(loc);
		for (Rule rule : rules) {
			if (rule.compare(card))
				actions.add(new CardAction(CardAction.MOVE_CARD, loc,
						rule.loc));
		}
		return actions;
	}

	public boolean canMoveCard(XYLocation from, XYLocation to) {
		return true;
	}

	/**
	 * True for a filled store cell and false for home cells; in a column it is true only for the
	 * last card, where the cell below is empty or the card sits at position 20.
	 */
	public boolean hasMoveCard(XYLocation loc) {
		boolean result = false;
		byte card = getCardAt(loc);
		if (card == empty) {
			// nothing to move
		} else {
			int x = loc.getXCoOrdinate();
			int y = loc.getYCoOrdinate();
			if (x == 0) {
				if (y < 4)
					result = true; // a card in the store can be moved
			} else {
				if (y + 1 < MAXPOS) {
					byte downCard = getCardAt(new XYLocation(x, y + 1));
					if (downCard != empty)
						return result;
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * The card is read before the source is cleared, so it can then be written at the target.
	 */
	public void moveCard(XYLocation from, XYLocation to) {
		byte card = getCardAt(from);
		removeCardAt(from);
		addCardAt(to, card);
	}

	public byte getCardAt(XYLocation loc) {
		return cards[loc.getXCoOrdinate()][loc.getYCoOrdinate()];
	}

	// Add a card to a position
	public void addCardAt(XYLocation loc, byte card) {
		cards[loc.getXCoOrdinate()][loc.getYCoOrdinate()] = card;
	}

	// Remove a card from a position
	public void removeCardAt(XYLocation loc) {
		cards[loc.getXCoOrdinate()][loc.getYCoOrdinate()] = empty;
	}

	private boolean cardExistsAt(int x, int y) {
		return cards[x][y] != empty;
	}

	public boolean cardExistsAt(XYLocation loc) {
		return cardExistsAt(loc.getXCoOrdinate(), loc.getYCoOrdinate());
	}

	public List<XYLocation> getCardPositions() {
		ArrayList<XYLocation> result = new ArrayList<XYLocation>();
		for (int i = 0; i < MAXCOL; i++) {
			for (int j = 0; j < MAXPOS; j++) {
				if (cardExistsAt(i, j)) {
					XYLocation loc = new XYLocation(i, j);
					result.add(loc);
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		List<XYLocation> locs = getCardPositions();
		int result = 17;
		for (XYLocation loc : locs) {
			result = loc.hashCode() * 37;
		}
		return result;
	}

	/**
	 * Boards are equal only when all 9 by 21 cells hold the same byte.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o)
			result = true;
		else {
			if ((o == null) || (getClass() != o.getClass()))
				result = false;
			else {
				FreecellBoard aBoard = (FreecellBoard) o;
				for (int i = 0; i < MAXCOL; i++) {
					for (int j = 0; j < MAXPOS; j++) {
						byte card1 = cards[i][j];
						byte card2 = aBoard.cards[i][j];
						if (card1 != card2)
							return false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Region of a location: HOME, STORE or COLUMN.
	 */
	int getRegion(XYLocation loc) {
		// Example: (0, 2) is STORE, (0, 5) is HOME, and any x above 0 is COLUMN.
		int x = loc.getXCoOrdinate();
		return x > 0 ? COLUMN : (loc.getYCoOrdinate() < 4) ? STORE : HOME;
	}

	/**
	 * Find rules to move a card to.
	 */
	public Collection<Rule> getRules(XYLocation fromLoc) {
		ArrayList<Rule> rules = new ArrayList<Rule>();

		// HOME, STORE, COLUMN;
		int region = getRegion(fromLoc);
		// In each tableau column only the first empty position is a target. Position 0 gives an
		// open-column rule, otherwise the card above it sets the rule, and a column with no empty
		// cell adds nothing.
		if (region != HOME) {
			// each column that can take a card gets a rule
			columns: for (int i = 1; i < MAXCOL; i++) {
				for (int j = 0; j < MAXPOS; j++) {
					XYLocation toLoc = new XYLocation(i, j);
					byte card = getCardAt(toLoc);
					if (card == empty) {
						if ((j == 0) && (card == empty)) {
							Rule rule = new RuleColumn(toLoc);
							rules.add(rule);
							break;
						}

						byte upCard = getCardAt(new XYLocation(i, j - 1));
						int value = getValue(upCard);
						if (value == ACE || value == DEUCE) {
							break; // no move card for Ace and Deuce
						}
						int color = getColor(upCard);
						// Example: with 7h above (value 6, red), the rule wants a black card of
						// value 5, which is a 6.
						Rule rule = new RuleColumn(toLoc, upCard, value - 1,
								(~color) & 1);
						rules.add(rule);
						break;
					}
				}
			}
		}

		// Only a card taken from a column may go to the store, and only the first empty store cell
		// is offered.
		if (region == COLUMN) {
			for (int j = 0; j < 4; j++) {
				XYLocation loc = new XYLocation(0, j);
				byte card = getCardAt(loc);
				if (card == empty) {
					Rule rule = new RuleStore(loc);
					rules.add(rule);
					break;
				}
			}
		}

		// Home slot j takes suit j - 4 and the value one above its top card; an empty slot gives
		// -1 + 1 = 0, so it accepts only that suit's ace.
		if (region != HOME) {
			// cards 4, 5, 6, 7 home
			for (int j = 4; j < 8; j++) {
				XYLocation loc = new XYLocation(0, j);
				byte card = getCardAt(loc);
				int value = getValue(card);
				value++;
				Rule rule = new RuleHome(loc, card, value, j - 4);
				rules.add(rule);
			}
		}

		return rules;
	}

	public static int getColor(byte card) {
		return (getSuit(card) == DIAMOND || getSuit(card) == HEART) ? RED
				: BLACK;
	}

	/**
	 * Example: 51 % 4 = 3 is spades; an empty cell gives -1, which matches no suit.
	 */
	public static int getSuit(byte card) {
		return card % 4;
	}

	public static int getValue(byte card) {
		return card == empty ? -1 : card / 4;
	}

	public static int getCard(int value, int suit) {
		int card = value * 4 + suit;
		return card;
	}

	/**
	 * Takes the last character as the suit and the rest as the value, matching without regard to
	 * case, and falls back to ACE or CLUB where nothing matches; "Qs" gives 11 * 4 + 3 = 47.
	 */
	public static int getCard(String cardName) {
		String valueName = cardName
				.substring(0, cardName.length() - 1);
		String suitName = cardName.substring(cardName.length() - 1,
				cardName.length());
		int value = ACE;
		int suit = CLUB;

		for (int i = 0; i < valueNames.length; i++) {
			String candidate = valueNames[i];
			if (candidate.equalsIgnoreCase(valueName)) {
				value = i;
				break;
			}
		}

		for (int i = 0; i < suitNames.length; i++) {
			String candidate = suitNames[i];
			if (candidate.equalsIgnoreCase(suitName)) {
				suit = i;
				break;
			}
		}

		return getCard(value, suit);
	}

	/**
	 * Rules to drop a card into a column.
	 * 
	 */
	class RuleColumn extends Rule {
		int color;

		RuleColumn(XYLocation loc) {
			super(loc);
		}

		RuleColumn(XYLocation loc, byte card, int value, int color) {
			super(loc, card, value);
			this.color = color;
		}

		/**
		 * An open-column rule (value -1) accepts any card except an ace; otherwise the card needs
		 * the rule's color and value. A card equal to the rule's own card, an empty one included,
		 * is refused.
		 */
		@Override
		boolean compare(byte card) {
			boolean result = false;
			if (this.card == card)
				result = false;
			else {
				if (value == empty && getValue(card) != ACE)
					result = true;
				else if (color == getColor(card) && value == getValue(card))
					result = true;
			}
			return result;
		}
	}

	/**
	 * Rule to drop a card into a store.
	 * 
	 */
	class RuleStore extends Rule {

		RuleStore(XYLocation loc) {
			super(loc);
		}

		/**
		 * Accepts any card except an ace; an empty source equals the rule's empty card and is
		 * refused.
		 */
		@Override
		boolean compare(byte card) {
			return this.card == card ? false
					: getValue(card) != ACE;
		}
	}

	/**
	 * Rule to drop a card onto a home.
	 * 
	 */
	class RuleHome extends Rule {

		int suit;

		RuleHome(XYLocation loc, byte card, int value, int suit) {
			super(loc, card, value);
			this.suit = suit;
		}

		/**
		 * Example: a slot holding 3d (value 2) expects suit 1 and value 3, so only 4d, which is
		 * 13, passes.
		 */
		@Override
		boolean compare(byte card) {
			return this.card == card ? false : (suit == getSuit(card) &&
					value == getValue(card));
		}
	}

	/**
	 * Generic rule to drop a card onto an XY location.
	 * 
	 */
	abstract class Rule {
		XYLocation loc;
		/**
		 * The card a move onto this target would cover, or empty for an open cell.
		 */
		byte card;
		int value;

		Rule(XYLocation loc, byte card, int value) {
			this.loc = loc;
			this.card = card;
			this.value = value;
		}

		Rule(XYLocation loc) {
			this(loc, empty, -1);
		}

		abstract boolean compare(byte card);
	}

	/**
	 * The goal holds when all four home cells 4 to 7 hold a card of value goalValue.
	 */
	boolean isGoal() {
		boolean result = false;
		int kingCount = 0;
		for (int j = 4; j < 8; j++) {
			byte card = cards[HOME][j];
			if (getValue(card) == goalValue) {
				kingCount++;
			}
		}

		if (kingCount > 0) {
			logger.log(Level.ALL, "isGoal " + kingCount);
		}
		return kingCount == 4 ? true : result;
	}

	/**
	 * ix runs 0 to 3 and maps to home cells 4 to 7 of column 0, while getCardStoreAt reads cells 0
	 * to 3 directly.
	 */
	public byte getCardHomeAt(int ix) {
		return cards[HOME][ix + 4];
	}

	public byte getCardStoreAt(int ix) {
		return cards[HOME][ix];
	}
}
