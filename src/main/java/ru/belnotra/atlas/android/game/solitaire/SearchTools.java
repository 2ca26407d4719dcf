/*
 * Locates cards on the board and builds FlyAction move lists for a solitaire layout held in an int
 * pack array. In that layout, list name 6 is a column, 5 a home pile, 7 the closed deck and 8 the
 * open deck. packLocation and searchToPackLocation resolve a pack to the board's own value and
 * write its position into an action. Move planning runs in two stages: getFromPacks lists the
 * candidate sources, then getToPacks filters that same non-empty list in place against the
 * destination. createAutoActions changes the passed lists as it records moves to the homes.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class SearchTools {
	private static final String TAG = "solitaire.SearchTools";

	/**
	 * Ищет расположение карты (или заглушки) на игровом поле и возвращает
	 * найденный пак, либо исходный пак, если он нигде не найден
	 * 
	 * @param gs
	 * @param packLocation
	 *            получает найденные (column), (row) и (name)
	 * @param closeOpen
	 *            передаётся в packLocation.set
	 */
	public static int packLocation(GameSpace gs, FlyAction packLocation, int pack, boolean closeOpen) {
		// Packs are compared by Pack.getCardNDeck rather than by their raw int, and the board's
		// own value is returned, not the argument. The search order is columns, homes, closed
		// deck, then open deck, and the first hit wins.
		int cardNDeck = Pack.getCardNDeck(pack);
		if (Pack.isBlank(pack)) {
			int[] ref_column = gs.columnBlanks;
			for (int i = 0; i < ref_column.length; i++) {
				int candidate = Pack.getCardNDeck(ref_column[i]);
				if (cardNDeck == candidate) {
					packLocation.set(i, 0, 6, closeOpen);
					return ref_column[i];
				}
			}
			ref_column = gs.homeBlanks;
			for (int i = 0; i < ref_column.length; i++) {
				int candidate = Pack.getCardNDeck(ref_column[i]);
				if (cardNDeck == candidate) {
					packLocation.set(i, 0, 5, closeOpen);
					return ref_column[i];
				}
			}
			int candidate = Pack.getCardNDeck(gs.closedDeckBlank);
			if (cardNDeck == candidate) {
				packLocation.set(0, 0, 7, closeOpen);
				return gs.closedDeckBlank;
			}
			candidate = Pack.getCardNDeck(gs.openDeckBlank);
			if (cardNDeck == candidate) {
				packLocation.set(0, 0, 8, closeOpen);
				return gs.openDeckBlank;
			}
		} else {
			PackList pl = PacksFactory.getColumnList(gs.packs);
			for (int i = 0; i < 7; i++) {
				pl.setColumn(i);
				for (int n = 0; n < pl.size(); n++) {
					int pack_ = pl.get(n);
					// A -1 entry ends the used part of a list, so later slots are never scanned.
					if (pack_ == -1) {
						break;
					}
					int card_ = Pack.getCardNDeck(pack_);
					if (cardNDeck == card_) {
						packLocation.set(i, n, 6, closeOpen);
						return pack_;
					}
				}
			}
			pl = PacksFactory.getHomeList(gs.packs);
			for (int n = 0; n < 4; n++) {
				pl.setColumn(n);
				for (int i = 0; i < pl.size(); i++) {
					int pack_ = pl.get(i);
					if (pack_ == -1) {
						break;
					}
					int card_ = Pack.getCardNDeck(pack_);
					if (cardNDeck == card_) {
						packLocation.set(n, i, 5, closeOpen);
						return pack_;
					}
				}
			}
			pl = PacksFactory.getClosedDeckList(gs.packs);
			for (int n = 0; n < pl.size(); n++) {
				int pack_ = pl.get(n);
				if (pack_ == -1) {
					break;
				}
				int card_ = Pack.getCardNDeck(pack_);
				if (cardNDeck == card_) {
					packLocation.set(0, n, 7, closeOpen);
					return pack_;
				}
			}
			pl = PacksFactory.getOpenDeckList(gs.packs);
			for (int n = 0; n < pl.size(); n++) {
				int pack_ = pl.get(n);
				if (pack_ == -1) {
					break;
				}
				int card_ = Pack.getCardNDeck(pack_);
				if (cardNDeck == card_) {
					packLocation.set(0, n, 8, closeOpen);
					return pack_;
				}
			}
		}
		// When nothing matches, packLocation is left unchanged and the argument is returned as is.
		Log.w(TAG, "Location not found pack " + pack);
		return pack;
	}

	/**
	 * Действия переноса карт из закрытой колоды в открытую
	 * 
	 * @param packs
	 * @param takeCards
	 *            сколько карт взять
	 * @param packsOpen
	 *            список, в который добавляются действия
	 */
	public static void getResponseToClick(int[] packs, int takeCards, List<FlyAction> packsOpen) {
		PackList closeList = PacksFactory.getClosedDeckList(packs);
		// An empty closed deck (first entry -1) yields no actions.
		int p = closeList.get(0);
		if (p != -1) {
			// Takes from the last index downward, at most takeCards entries, each with toY -1; for
			// example, 5 cards with takeCards 3 give fromY 4, 3 and 2.
			int i = closeList.getPackCount() - 1;
			for (int n = 0; i > -1 && n < takeCards; n++, i--) {
				FlyAction action = new FlyAction(0, i, 0, -1, 7, 8);
				packsOpen.add(action);
			}
		}
	}

	/**
	 * Действия возврата карт из открытой колоды в закрытую
	 * 
	 * @param packs
	 * @param packsFlyAction
	 */
	public static void getOpenDeckActions(int[] packs, ArrayList<FlyAction> packsFlyAction) {
		PackList openList = PacksFactory.getOpenDeckList(packs);
		int p = openList.get(0);
		if (p != -1) {
			// Walking from the end while counting toY upward reverses the order: with 3 open
			// cards, fromY 2, 1 and 0 get toY 0, 1 and 2.
			int toY = 0;
			for (int i = openList.size() - 1; i > -1; i--) {
				p = openList.get(i);
				if (p != -1) {
					FlyAction action = new FlyAction(0, i, 0, toY++, 8, 7);
					packsFlyAction.add(action);
				}
			}
		}
	}

	/**
	 * Получить все карты из колоды столбика, в который попала переданная карта
	 * 
	 * @param packs
	 * @param colCard
	 *            истоник перемещения
	 * @param packSource
	 *            текущий перемещаемый пак
	 * @param subedCards
	 *            список найденных паков
	 */
	public static void getSubPacks(int[] packs, FlyAction colCard, int packSource, List<Integer> subedCards) {
		// Only source names 6, 5 and 8 add anything; any other name leaves subedCards unchanged.
		switch (colCard.fromName) {
			case 6: {
				getSubColumnsPacks(packs, colCard.fromX, packSource, subedCards);
			}
				break;
			case 5:
			case 8: {
				getSubOtherPacks(packs, colCard, packSource, subedCards);
			}
				break;
		}
	}

	/**
	 * Действия, описывающие, какие карты можно взять из источника перемещения
	 * 
	 * @param packs
	 * @param from
	 * @param action
	 */
	public static void getFromPacks(int[] packs, FlyAction from, List<FlyAction> action) {
		// A column yields one clone per pack carrying flag 8192, each with its own fromY. A home
		// or the open deck yields one clone of from as is. Other names add nothing.
		switch (from.fromName) {
			case 6:
				getFromColumnsPacks(packs, from, action);
				break;
			case 5:
			case 8: {
				FlyAction clone = from.clone();
				action.add(clone);
			}
				break;

		}
	}

	/**
	 * Filters the list built by getFromPacks in place against from.toName; a destination of 7 or 8
	 * clears it, so nothing is ever dropped onto a deck.
	 */
	public static void getToPacks(int[] packs, FlyAction from, List<FlyAction> action) {
		switch (from.toName) {
			case 5:
				getToHomePacks(packs, from, action);
				break;
			case 6:
				getToColumnsPacks(packs, from, action);
				break;
			case 7:
			case 8:
				action.clear();
				break;
		}
	}

	/**
	 * Moves the last card of any list in packList onto a fitting home, removing it from its list,
	 * adding it to homes and recording an action with the pre-move fromY and toY. It returns once
	 * a whole pass moves nothing.
	 */
	public static void createAutoActions(ArrayList<PackList> packList, PackList homes, List<FlyAction> toHomes) {
		// after every move the scan starts over from the first list
		bgb: while (true) {
			for (PackList c: packList) {
				for (int x = 0; x < c.columnSize(); x++) {
					c.setColumn(x);
					int p = c.getPackCount();
					if (p == 0) {
						continue;
					}
					p--;
					int card = Pack.getCard(c.get(p));
					for (int h = 0; h < homes.columnSize(); h++) {
						homes.setColumn(h);
						int size = homes.getPackCount();
						if (size == 0) {
							// An empty home accepts only a card of value 0.
							if (UCard.getValue(card) == 0) {
								homes.add(Integer.valueOf(card));
								c.remove(p);

								FlyAction action = new FlyAction(x, p, h, 0, c.getColumnName(), 5);
								toHomes.add(action);
								continue bgb;
							}
						} else {
							int cardHome = Pack.getCard(homes.get(size - 1));
							int suit = UCard.getSuit(cardHome);

							int value = UCard.getValue(cardHome);

							int suitCard = UCard.getSuit(card);
							int valueCard = UCard.getValue(card);
							if (suitCard == suit) {
								// The card must share the suit of the home's top card and be
								// exactly one higher.
								if (valueCard - value == 1) {

									if (value > 0) {
										// A card is held back while its home's top value exceeds
										// offset. Offset is the lowest top value among homes of
										// the other color, or 0 if any home is empty. For example,
										// home top 3 with other-color tops 2 and 5 gives offset 2,
										// and 3 - 2 > 0, so the card is skipped. With tops 4 and
										// 5, offset stays 3 and the card moves.
										int offset = value;
										for (int c1 = 0; c1 < homes.columnSize(); c1++) {
											homes.setColumn(c1);

											int size_ = homes.getPackCount();
											if (size_ == 0) {
												offset = 0;
											} else {
												int card_home = Pack.getCard(homes.get(size_ - 1));
												if (!UCard.compareColor(card_home, cardHome)) {
													offset = Math.min(offset, UCard.getValue(card_home));
												}
											}
										}
										if ((value - offset) > 0) {
											continue;
										}
									}

									// The offset scan changed the selected column of homes, so
									// column h must be selected again before adding.
									homes.setColumn(h);
									homes.add(Integer.valueOf(card));
									c.remove(p);
									FlyAction action = new FlyAction(x, p, h, size, c.getColumnName(), 5);
									toHomes.add(action);
									continue bgb;
								}
							}
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * With packHome -1, tries the destinations listed in actions and writes the first that fits
	 * into action; otherwise it resolves packHome through packLocation. Returns the target pack,
	 * or -1 if none fits.
	 */
	public static int searchToPackLocation(GameSpace gs, int pack, int packHome, List<FlyAction> actions, FlyAction action) {
		int target = -1;
		if (packHome == -1) {
			int c = Pack.getCard(pack);
			PackList listFrom = PacksFactory.getPackList(gs.packs, action.fromX, action.fromName);
			// Home destinations are tried only when the moved pack is the last one in its source
			// list, and they are tried before any column destination.
			boolean last = listFrom.getPackCount() - 1 == action.fromY;
			for (FlyAction fl: actions) {
				if ((fl.toName == 5) && last) {
					target = searchToHomePackLocation(gs, c, fl);
					if (target != -1) {
						action.set(fl.toX, fl.toY, fl.toName, false);
						return target;
					}
				}
			}
			for (FlyAction fl: actions) {
				if (fl.toName == 6) {
					target = searchToColumnPackLocation(gs, c, fl);
					if (target != -1) {
						action.set(fl.toX, fl.toY, fl.toName, false);
						return target;
					}
				}
			}
		} else {
			target = packLocation(gs, action, packHome, false);
		}
		return target;
	}

	private static int searchToHomePackLocation(GameSpace gs, int pack, FlyAction fl) {
		int target = -1;
		// A toY of -1 marks an empty home, whose blank is returned only for a card of value 0.
		// Otherwise the card must share the suit of the pack at toY and be exactly one above it.
		if (fl.toY == -1) {
			if (UCard.getValue(pack) == 0) {
				target = gs.homeBlanks[fl.toX];
			}
		} else {
			PackList listH = PacksFactory.getHomeList(gs.packs, fl.toX);
			target = listH.get(fl.toY);
			int cardH = Pack.getCard(target);
			boolean returnGlag = true;
			if (!UCard.compareSuit(pack, cardH)) {
				returnGlag = false;
			}
			int o = UCard.getValue(cardH);
			if (UCard.getValue(pack) - o != 1) {
				returnGlag = false;
			}
			if (!returnGlag) {
				target = -1;
			}
		}
		return target;
	}

	private static int searchToColumnPackLocation(GameSpace gs, int pack, FlyAction fl) {
		int target = -1;
		// An empty column's blank accepts only a card of value 12. Otherwise the card needs a
		// different color from the pack at toY and a value exactly one below it, for example 6
		// onto 7.
		if (fl.toY == -1) {
			if (UCard.getValue(pack) == 12) {
				target = gs.columnBlanks[fl.toX];
			}
		} else {
			PackList listH = PacksFactory.getColumnList(gs.packs, fl.toX);
			target = listH.get(fl.toY);
			int cardH = Pack.getCard(target);
			boolean returnGlag = true;

			if (UCard.getColor(pack) == UCard.getColor(cardH)) {
				returnGlag = false;
			}

			int o = UCard.getValue(cardH);
			if (o - UCard.getValue(pack) != 1) {
				returnGlag = false;
			}
			if (!returnGlag) {
				target = -1;
			}
		}
		return target;
	}

	/**
	 * Собрать карты столбика, начиная с переданной и до конца
	 * 
	 * @param packs
	 * @param listIndex
	 * @param sourcePack
	 * @param subedCards
	 */
	private static void getSubColumnsPacks(int[] packs, int listIndex, int sourcePack, List<Integer> subedCards) {
		// Only a pack carrying flag 8192 contributes; that pack and every pack after it in the
		// column are appended in order.
		if (sourcePack != -1) {
			if (Pack.isFlag(sourcePack, 8192)) {
				PackList columnListSource = PacksFactory.getColumnList(packs, listIndex);
				int idx = columnListSource.indexOf(sourcePack);
				if (idx < 0) {
					Log.e(TAG, "error getSubCards card no found " + UCard.getCardName(Pack.getCard(sourcePack)));
				} else {
					int len = columnListSource.getPackCount();
					for (int i = idx; i < len; i++) {
						subedCards.add(columnListSource.get(i));
					}
				}
			}
		}
	}

	/**
	 * Outside columns only the top pack can be taken, so packSource is added only when fromY is
	 * the last index.
	 */
	private static void getSubOtherPacks(int[] packs, FlyAction colCard, int packSource, List<Integer> subCards) {
		if (packSource != -1) {
			if (Pack.isFlag(packSource, 8192)) {
				PackList columnListSource = PacksFactory.getPackList(packs, colCard.fromX, colCard.fromName);
				int len = columnListSource.getPackCount();
				if (len != 0) {
					if (colCard.fromY == len - 1) {
						subCards.add(Integer.valueOf(packSource));
					}
				}
			}
		}
	}

	private static void getFromColumnsPacks(int[] packs, FlyAction from, List<FlyAction> actions) {
		PackList pl = PacksFactory.getColumnList(packs, from.fromX);
		int p = pl.get(0);
		if (p != -1) {
			// Stops at the first -1; each flagged pack gives a clone of from with that pack's
			// fromY.
			for (int y = 0; y < pl.size(); y++) {
				p = pl.get(y);
				if (p == -1) {
					break;
				}
				if (Pack.isFlag(p, 8192)) {
					FlyAction a = from.clone();
					a.fromY = y;
					actions.add(a);
				}
			}
		}
	}

	private static void getToColumnsPacks(int[] packs, FlyAction from, List<FlyAction> actions) {
		PackList pl = PacksFactory.getColumnList(packs, from.toX);
		int p0 = pl.get(0);
		// For an empty column, the whole list is kept only if the card of its first action has
		// value 12, and its entries get toY 0, 1, 2 and so on; otherwise the list is cleared.
		if (p0 == -1) {
			FlyAction fa0 = actions.get(0);
			PackList pl0 = PacksFactory.getPackList(packs, fa0.fromX, fa0.fromName);
			int p0_ = pl0.get(fa0.fromY);
			int c0 = Pack.getCard(p0_);
			if (UCard.getValue(c0) != 12) {
				actions.clear();
			} else {
				int now = 0;
				for (int x = 0; x < actions.size(); x++) {
					FlyAction fa = actions.get(x);
					fa.toY = (now++);
				}
			}
			return;
		}
		// Leading actions are removed until one card differs in color from the column's last card
		// and is one value below it. From then on canDrop stays true and each later action is
		// kept, with toY continuing after the last index. For example, 4 packs in the column give
		// the kept actions toY 4, 5 and so on.
		int lc = pl.getPackCount();
		int idx = lc - 1;
		int myLastCard = Pack.getCard(pl.get(idx));
		boolean canDrop = false;
		int now = idx;
		int x = 0;
		PackList pl_ = PacksFactory.getPackList(packs, from.fromX, from.fromName);
		while (x < actions.size()) {
			FlyAction fa = actions.get(x);
			int fromC = Pack.getCard(pl_.get(fa.fromX, fa.fromY));
			if (!canDrop) {
				if ((UCard.getColor(fromC) != UCard.getColor(myLastCard))
						&& ((UCard.getValue(myLastCard) - UCard.getValue(fromC)) == 1)) {
					canDrop = true;
				} else {
					canDrop = false;
				}
			}
			if (canDrop) {
				fa.toY = (++now);
				x++;
			} else {
				actions.remove(x);
			}
		}
	}

	/**
	 * Only the last action is considered, and the list is cleared first. That action is re-added
	 * only if it starts at from and its card is one above the home's top; on a non-empty home it
	 * must also share the suit.
	 */
	private static void getToHomePacks(int[] packs, FlyAction from, List<FlyAction> action) {
		int r = action.size();
		FlyAction fa = action.get(r - 1);
		action.clear();
		if ((from.fromName != fa.fromName) || (from.fromX != fa.fromX) || (from.fromY != fa.fromY)) {
			return;
		}
		PackList pl = PacksFactory.getPackList(packs, from.fromX, from.fromName);
		int pack = pl.get(from.fromY);
		int c = Pack.getCard(pack);
		boolean gs = true;
		PackList ph = PacksFactory.getHomeList(packs, fa.toX);
		int ph1 = ph.get(0);
		if (ph1 != -1) {
			int s = ph.getPackCount();
			ph1 = Pack.getCard(ph.get(s - 1));
		}
		if (UCard.getValue(c) - UCard.getValue(ph1) != 1) {
			gs = false;
		}
		if (gs && ((ph1 == -1) || (UCard.compareSuit(c, ph1)))) {
			// An empty home gets toY -1; otherwise the action's existing toY is raised by one.
			if (ph1 == -1) {
				fa.toY = -1;
			} else {
				fa.toY++;
			}
			action.add(fa);
		}
	}
}
