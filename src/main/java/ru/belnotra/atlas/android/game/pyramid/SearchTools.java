package ru.belnotra.atlas.android.game.pyramid;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

/**
 * Pyramid rules: an uncovered pyramid card or the top of the open deck goes home with a partner
 * whose value adds up to 13 (ace 1 ... queen 12), a king goes home alone.
 */
public class SearchTools {
	private static final String TAG = "pyramid.SearchTools";

	/**
	 * Finds where a pack with the same card-and-deck lies, sets packLocation to that place and
	 * returns the stored pack. If nothing matches, the input pack is returned.
	 */
	public static int packLocation(GameSpace gs, FlyAction packLocation, int pack, boolean from) {
		int cardNDeck = Pack.getCardNDeck(pack);
		if (Pack.isBlank(pack)) {
			for (int i = 0; i < gs.columnBlanks.length; i++) {
				if (Pack.getCardNDeck(gs.columnBlanks[i]) == cardNDeck) {
					packLocation.set(i, 0, 6, from);
					return gs.columnBlanks[i];
				}
			}
			// by name: home 5, (pyramid 6 above), closed deck 7, open deck 8
			int[] blanks = {gs.homeBlank, -1, gs.closedDeckBlank, gs.openDeckBlank};
			for (int name = 5; name < 9; name++) {
				if (Pack.getCardNDeck(blanks[name - 5]) == cardNDeck) {
					packLocation.set(0, 0, name, from);
					return blanks[name - 5];
				}
			}
		} else {
			for (int name = 5; name < 9; name++) {
				PackList pl = PacksFactory.getPackList(gs.packs, 0, name);
				for (int x = 0; x < pl.columnSize(); x++) {
					pl.setColumn(x);
					for (int y = 0; y < pl.size(); y++) {
						int p = pl.get(y);
						if (Pack.getCardNDeck(p) == cardNDeck) {
							packLocation.set(x, y, name, from);
							return p;
						}
					}
				}
			}
		}
		Log.w(TAG, "Location not found pack " + pack);
		return pack;
	}

	/**
	 * Only a free card can be taken, and always on its own.
	 */
	public static void getSubPacks(int[] packs, FlyAction moveAction, int pack, List<Integer> result) {
		if (!Pack.isBlank(pack) && isFree(packs, moveAction.fromName, moveAction.fromX, moveAction.fromY))
			result.add(pack);
	}

	/**
	 * True when pyramid place index is not covered: for row r and place k the covering places are
	 * index + r + 1 and index + r + 2; the bottom row (21..27) is always free.
	 */
	public static boolean hasAccess(PackList columnList, int index) {
		if (index >= 21) return true;
		int row = 0;
		while ((row + 1) * (row + 2) / 2 <= index) row++;
		return columnList.get(index + row + 1, 0) == -1 && columnList.get(index + row + 2, 0) == -1;
	}

	/**
	 * With toRawPack -1 a king goes home and any other card looks for a partner among the target
	 * actions. Returns the target pack, or -1 when there is none.
	 */
	public static int searchToPackLocation(GameSpace gs, int fromRawPack, int toRawPack, List<FlyAction> targetActions, FlyAction moveAction) {
		if (toRawPack != -1) return packLocation(gs, moveAction, toRawPack, false);
		int value = getValue(fromRawPack);
		if (value == 12) {
			moveAction.set(0, -1, 5, false);
			return gs.homeBlank;
		}
		for (FlyAction fa : targetActions) {
			if (fa.toName == 5) continue;
			int pack = PacksFactory.getPackList(gs.packs, fa.toX, fa.toName).get(fa.toY);
			if (getValue(pack) + value == 11) {
				moveAction.set(fa.toX, fa.toY, fa.toName, false);
				return pack;
			}
		}
		return -1;
	}

	/**
	 * The moved card goes home, when it is free.
	 */
	public static void getFromPacks(int[] packs, FlyAction moveAction, List<FlyAction> actions) {
		if (isFree(packs, moveAction.fromName, moveAction.fromX, moveAction.fromY))
			actions.add(new FlyAction(moveAction.fromX, moveAction.fromY, 0, -1, moveAction.fromName, 5));
	}

	/**
	 * Home takes only a king; a free partner making 13 goes home too. Otherwise actions is cleared.
	 */
	public static void getToPacks(int[] packs, FlyAction moveAction, List<FlyAction> actions) {
		int value = getValue(PacksFactory.getPackList(packs, moveAction.fromX, moveAction.fromName).get(moveAction.fromY));
		if (moveAction.toName == 5) {
			if (value != 12) actions.clear();
		} else if (isFree(packs, moveAction.toName, moveAction.toX, moveAction.toY)
				&& getValue(PacksFactory.getPackList(packs, moveAction.toX, moveAction.toName).get(moveAction.toY)) + value == 11) {
			actions.add(new FlyAction(moveAction.toX, moveAction.toY, 0, -1, moveAction.toName, 5));
		} else {
			actions.clear();
		}
	}

	/**
	 * True while a pair or king can go home, the closed deck holds cards, or the open deck can
	 * still be turned back (returnDeckCount below RefereePyramid.MAX_VIEW_DECK).
	 */
	public static boolean hasMoves(int[] packs, int returnDeckCount) {
		if (PacksFactory.getClosedDeckList(packs).getPackCount() > 0) return true;
		PackList openDeck = PacksFactory.getOpenDeckList(packs);
		int count = openDeck.getPackCount();
		if (count > 0 && returnDeckCount < RefereePyramid.MAX_VIEW_DECK) return true;
		boolean[] free = new boolean[13];
		if (count > 0) free[getValue(openDeck.get(count - 1))] = true;
		PackList columnList = PacksFactory.getColumnList(packs);
		for (int i = 0; i < PacksFactory.MAX_COLUMN; i++) {
			int pack = columnList.get(i, 0);
			if (pack != -1 && hasAccess(columnList, i)) free[getValue(pack)] = true;
		}
		if (free[12]) return true;
		for (int v = 0; v < 6; v++) {
			if (free[v] && free[11 - v]) return true;
		}
		return false;
	}

	/**
	 * The top card of the closed deck goes to the open deck.
	 */
	public static void getResponseToClick(int[] packs, ArrayList<FlyAction> actions) {
		int count = PacksFactory.getClosedDeckList(packs).getPackCount();
		if (count > 0) actions.add(new FlyAction(0, count - 1, 0, -1, 7, 8));
	}

	/**
	 * Walks the open deck backwards, so its last card becomes row 0 of the closed deck.
	 */
	public static void getOpenDeckActions(int[] packs, ArrayList<FlyAction> actions) {
		PackList openList = PacksFactory.getOpenDeckList(packs);
		int toY = 0;
		for (int i = openList.getPackCount() - 1; i > -1; i--) {
			actions.add(new FlyAction(0, i, 0, toY++, 8, 7));
		}
	}

	/**
	 * Sends every free king home, the pyramid from its bottom row up (so a king uncovered by
	 * another is found in the same pass), then the kings on top of the open deck. packs is a
	 * scratch copy and is changed.
	 */
	public static void createAutoActions(int[] packs, List<FlyAction> actions) {
		PackList columnList = PacksFactory.getColumnList(packs);
		for (int i = PacksFactory.MAX_COLUMN - 1; i > -1; i--) {
			int pack = columnList.get(i, 0);
			if (pack != -1 && getValue(pack) == 12 && hasAccess(columnList, i)) {
				columnList.setColumn(i);
				columnList.remove(0);
				actions.add(new FlyAction(i, 0, 0, -1, 6, 5));
			}
		}
		PackList openDeck = PacksFactory.getOpenDeckList(packs);
		for (int y = openDeck.getPackCount() - 1; y > -1 && getValue(openDeck.get(y)) == 12; y--) {
			actions.add(new FlyAction(0, y, 0, -1, 8, 5));
		}
	}

	private static boolean isFree(int[] packs, int name, int x, int y) {
		PackList pl = PacksFactory.getPackList(packs, x, name);
		if (pl == null || y < 0 || pl.get(y) == -1) return false;
		return name == 6 ? hasAccess(pl, x) : name == 8 && y == pl.getPackCount() - 1;
	}

	private static int getValue(int pack) {
		return UCard.getValue(Pack.getCard(pack));
	}
}
