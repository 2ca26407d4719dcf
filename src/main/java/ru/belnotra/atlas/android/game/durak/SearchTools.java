/*
 * Chooses the computer player's move in a Durak card game and checks whether a proposed move is
 * legal. lead is the entry point: for the defender it copies the packs array into sPacks and calls
 * leadDefense repeatedly, applying each chosen card with relocate, until every attack card is
 * covered or the defender passes or translates; for an attacker it calls leadAttack. Each choice
 * scores candidate cards with expertDefense or expertAttack, then expertDefenseStop or
 * expertAttackStop may decide to give up instead. Results go into the GameSpace fields
 * leadResultAction and leadResultMoveActions. PackList views carry a current column set by
 * setColumn, so the code re-selects the column before each read of a shared view.
 */
package ru.belnotra.atlas.android.game.durak;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class SearchTools {
	private static final String TAG = "durak.SearchTools";
	
	/**
	 * Нет ответа
	 * */
	public static final int NO_RESPONSE = 0;
	/**
	 * Отказ
	 * */
	public static final int PASS = 1;
	/**
	 * Готово
	 * */
	public static final int READY = 2;
	/**
	 * Перевод
	 * */
	public static final int TRANSLATED = 5;
	
	/**
	 * Read once when the class loads; every Log.d call here is guarded by it.
	 */
	public static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * Scratch copy of the packs array used while the defender's moves are planned, so trial moves
	 * never touch gs.packs; lead copies sPacks.length entries, so gs.packs must hold at least that
	 * many.
	 */
	private static int[] sPacks = new int[232];
	
	/**
	 * Ход защиты
	 * 
	 * @param packs
	 * @param player
	 * @param suitTrump
	 * @param maxTranslatedCards
	 * @param playerSize
	 * @param resultMove
	 * @return
	 */
	private static int leadDefense(int[] packs, int player, int suitTrump, 
			int maxTranslatedCards, int playerSize, FlyAction resultMove) {		
		// Tries the options in a fixed order: translation, then covering the first uncovered
		// attack card, then passing. For TRANSLATED and READY the move is written into resultMove;
		// for PASS it is left untouched.
		PackList playerList = PacksFactory.getPlayerList(packs, player);
		// The view starts on column 1 (defense), so moveLength is the number of covered attack
		// cards; the attack card at that same row in column 0 is the first uncovered one. Example:
		// three attacks with one covered gives moveLength 1, so attack row 1 is read.
		PackList moveList = PacksFactory.getMoveList(packs, 1);
		
		// способы защиты: перевод, отбиться или сдаться
		
		int moveLength = moveList.getPackCount();
		moveList.setColumn(0);
		int attackCard = Pack.getCard(moveList.get(moveLength));
				
		// перевод
		if (maxTranslatedCards > 0) {
			ArrayList<Integer> playerFromRows = new ArrayList<Integer>();			
			// includeTrump is false here, so only non-trump cards of the attack card's value
			// qualify, and the first qualifying row is used.
			fillAvailableToTranslatedCards(playerFromRows, playerList, attackCard,
					false, suitTrump);
			
			if (playerFromRows.size() > 0) {			
				int playerFromRow = playerFromRows.get(0);
				// The translated card goes into the first free row of the attack column (toX 0),
				// after the attackLength cards already there.
				int attackLength = moveList.setColumn(0).getPackCount();
				resultMove.fromX = player;
				resultMove.fromY = playerFromRow;
				resultMove.toX = 0;
				resultMove.toY = attackLength;
				resultMove.fromName = 0;
				resultMove.toName = 1;
				return TRANSLATED;
			}
		}
		
		ArrayList<Integer> playerRows = new ArrayList<Integer>();
		playerList.setColumn(player);
		// includeTrump true lets any trump cover a non-trump attack card.
		fillAvailableToResistCards(playerRows, playerList, attackCard, true, suitTrump);
		
		// No card beats the attack card, so the defender takes the cards; lead then discards any
		// covers planned earlier in the round.
		if (playerRows.size() == 0) {
			return PASS;
		}
		
		// сдаться или отбиться
				
		int playerFromRow;			
		playerList.setColumn(player);
		// With two or more candidates the scoring picks the best row; with one it is returned as
		// is.
		playerFromRow = expertDefense(packs, suitTrump, playerSize, 
				playerRows, playerList, moveList, player, attackCard);
		
		// Even when a covering card exists, expertDefenseStop may advise taking the cards instead.
		boolean defenseStop = false;
		if (playerFromRow > -1) {
			playerList.setColumn(player);
			int defenseCard = Pack.getCard(playerList.get(playerFromRow));
			defenseStop = expertDefenseStop(packs, suitTrump, playerSize, moveList, 
					player, defenseCard);
		}
		if (defenseStop) {
			return PASS;
		}
		
		// защищаемся...
		
		resultMove.fromX = player;
		// The defense card is placed in column 1 at row moveLength, opposite the attack card it
		// beats, so the next call sees the next uncovered attack.
		resultMove.fromY = playerFromRow;
		resultMove.toX = 1;
		resultMove.toY = moveLength;
		resultMove.fromName = 0;
		resultMove.toName = 1;

		return READY;
	}
	
	/**
	 * Gives each candidate row up to one point per criterion below and returns the row with the
	 * highest total; a tie keeps the row met first while iterating the map. Returns -1 only if no
	 * row was scored.
	 */
	private static int expertDefense(int[] packs, int suitTrump, int playerSize, 
			ArrayList<Integer> playerRows, PackList playerList, PackList moveList, 
			int player, int attackCard) {
		// A single candidate needs no scoring.
		if (playerRows.size() == 1) {
			return playerRows.get(0);
		}
		
		int resultRow = -1;		
		ArrayMap<Integer, Integer> votes = new ArrayMap<Integer, Integer>();
		ArrayList<Integer> universalCollection = new ArrayList<Integer>();
		
		playerList.setColumn(player);
		// Lowest candidate card as Util.getMinCard computes it; criterion 5 compares against it.
		final int minCard = Util.getMinCard(playerRows, playerList, true, suitTrump);
		
		final int attackCardSuit = UCard.getSuit(attackCard);
		final int attackCardValue = UCard.getValue(attackCard);
		
		int count;
		PackList trashList = PacksFactory.getTrashList(packs);
		
		for (int row : playerRows) {
			playerList.setColumn(player);
			int pack = playerList.get(row);
			
			int card = Pack.getCard(pack);
			int cardSuit = UCard.getSuit(card);
			int cardValue = UCard.getValue(card);
			
			int vote = 0;
			
			if (DEBUG) {
				Log.d(TAG, "StruggleExpert card=" + UCard.getCardName(card));
			}
			
			// 1  место для понижения вероятности сбирания
					
			if (cardSuit != suitTrump) {
				vote++;
				if (DEBUG) {
					Log.d(TAG, "StruggleExpert 1 vote");
				}
			}
			
			// 2 на столе уже есть карты того же достоинства
			
			moveList.setColumn(-1);
			// Column -1 is selected before counting, so the count covers the move view as
			// PacksFactory defines it for that column.
			count = NumericList.calculateValue(moveList, cardValue);
			if (count > 0) {
				vote++;
				if (DEBUG) {
					Log.d(TAG, "StruggleExpert 2 vote");
				}
			}
			
			// 3 карты того же достоинства уже вышли из игры
			
			universalCollection.clear();
			// Pool for criterion 3: discard pile, the table (still on column -1 from criterion 2),
			// and other players' cards carrying the 131072 flag bit.
			universalCollection.addAll(trashList);
			universalCollection.addAll(moveList);
			
			// The defender's own hand is skipped and empty slots (-1) are ignored.
			for (int testPlayer = 0; testPlayer < playerSize; testPlayer++) {
				if (testPlayer == player) {
					continue;
				}
				playerList.setColumn(testPlayer);
				for (int testRow = 0; testRow < playerList.size(); testRow++) {
					pack = playerList.get(testRow);
					if (pack == -1) {
						continue;
					}
					if (Pack.isFlag(pack, 131072)) {
						universalCollection.add(pack);
					}
				}
			}
			
			count = NumericList.calculateValue(universalCollection, cardValue);
			// A point only when more than two cards of this value are in the pool.
			if (count > 2) {
				vote++;
			}
			
			// 4 бить ближайшей старшей картой той же масти
			
			if (cardSuit == attackCardSuit && UCard.getDurakWeight(card) == UCard.getDurakWeight(attackCard) + 1) {
				vote++;
			}
			
			// 5 бить минимальной картой
			
			if (card == minCard) {
				vote++;
			}
						
			// 6 количество карт одного достоинства на руках
			
			playerList.setColumn(player);
			// Counts this value in the defender's own hand, the candidate included.
			count = NumericList.calculateValue(playerList, cardValue);
			moveList.setColumn(1);
			// Example: a lone card of its value gets the point only when the defense column
			// already holds five cards; holding two of a value gets it while fewer than five are
			// covered.
			if (count == 1 && moveList.getPackCount() == 5) {
				vote++;
			}
			else if (count > 1 && moveList.getPackCount() < 5) {
				vote++;
			}
			
			// 7 бить той же мастью
			
			if (attackCardSuit == cardSuit) {
				vote++;
			}
			
			// 8 атакующая карта не козырь и её достоинство не нулевое
			
			if (attackCardSuit != suitTrump && attackCardValue != 0) {
				// This depends only on the attack card, so every candidate gets the same point and
				// the ranking does not change.
				vote++;
			}
			
			votes.put(row, vote);
		}
		
		// maxVote starts at -1 so a row scoring zero can still be chosen.
		int maxVote = -1;
		for (Integer row : votes.keySet()) {
			int vote = votes.get(row);
			if (vote > maxVote) {
				maxVote = vote;
				resultRow = row;
			}
		}
		return resultRow;
	}
	
	/**
	 * Returns true (take the cards rather than cover) when pro points strictly exceed con points.
	 * conCount is only raised by the tie rule below, so no pro point gives false and any single
	 * pro point gives true.
	 */
	private static boolean expertDefenseStop(int[] packs, int suitTrump, int playerSize, 
			PackList moveList, int player, int defenseCard) {		
		if (DEBUG) {
			Log.d(TAG, "ExpertStruggleStop runPrepare playerId=" + player);
		}
		
		int count;
		boolean result = false;
		
		int conCount = 0;
		int proCount = 0;
		
		int defenseCardSuit = UCard.getSuit(defenseCard);
		
		PackList deckList = PacksFactory.getDeckList(packs);

		// 1 козыри в атаке
		
		moveList.setColumn(0);
		count = NumericList.calculateSuit(moveList, suitTrump);
		// Only in a two-player game with more than six cards left in the deck, and at least one
		// trump among the attack cards.
		if (playerSize == 2 && count > 0 
				&& deckList.getPackCount() > 6) {
			proCount++;
		}
		
		// 1.1 больше одного козыря в защите
		
		moveList.setColumn(1);
		// More than one trump already used in defense while fewer than four attack cards are
		// covered and the deck holds more than six.
		count = NumericList.calculateSuit(moveList, suitTrump);
		if (count > 1
				&& deckList.getPackCount() > 6 
				&& moveList.getPackCount() < 4) {
			proCount++;
		}
		
		// 2 защита старшим козырем
		
		if (playerSize == 2 && defenseCardSuit == suitTrump 
				&& UCard.getDurakWeight(defenseCard) > UCard.getDurakWeight(UCard.getCard(10, 0))
				&& deckList.getPackCount() > 6) {
			proCount++;
		}		
		
		// 3 защите трудно
		
		if (playerSize == 2 
				&& defenseCardSuit == suitTrump
				&& deckList.getPackCount() > 6 
				&& moveList.getPackCount() < 4) {
			// Same as 1.1's deck and cover limits, but for a trump defense card in a two-player
			// game; this can add to the points above for the same card.
			proCount++;
		}
		
		// A tie becomes a one-point con lead, so ties never stop the defense.
		if (conCount == proCount) {
			conCount++;
		}
		result = proCount > conCount;
		
		return result;
	}
	
	/**
	 * Scores each candidate attack row and returns the row with the highest total, or -1 for no
	 * candidates; ties keep the row met first while iterating the map.
	 */
	private static int expertAttack(GameSpace gs, ArrayList<Integer> playerRows, 
			PackList playerList, PackList moveList,
			int player) {
		if (playerRows.size() == 0) {
			return -1;
		}
		
		int bestRow = -1;
		
		// Number of players still in play as Util counts it from the hands, bounded by
		// gs.playerSize.
		int currentPlayerSize = Util.calculateCurrentPlayerSize(playerList, gs.playerSize);
		
		ArrayMap<Integer, Integer> votes = new ArrayMap<Integer, Integer>();
		
		playerList.setColumn(player);
		int minCard = Util.getMinCard(playerRows, playerList, true, gs.suitTrump);
		int minCardWeight = UCard.getDurakWeight(minCard);
		
		PackList trashList = PacksFactory.getTrashList(gs.packs);
		PackList deckList = PacksFactory.getDeckList(gs.packs);
		
		int count;
		
		ArrayList<Integer> universalCollection = new ArrayList<Integer>();
		
		for (int row : playerRows) {
			playerList.setColumn(player);
			int pack = playerList.get(row);
			int card = Pack.getCard(pack);
			
			int cardSuit = UCard.getSuit(card);
			int cardValue = UCard.getValue(card);
			int cardWeight = UCard.getDurakWeight(card);
									
			int vote = 0;
			
			// 1 место для понижения вероятности сбирания
			
			if (cardSuit != gs.suitTrump) {
				// Non-trump cards weigh double, so they are preferred for attacking.
				vote += 2;
			}
			
			// 2 множественные карты понижают шанс сбирания
		
			count = NumericList.calculateValue(playerList, cardValue);
			
			// The count includes the card itself. Example: three cards of this value in hand add
			// two points, a pair adds one.
			if (count > 1) {
				vote++;
				if (count > 2) {
					vote++;
				}
			}		
			
			// 3 при более чем двух игроках учитывать вышедшие карты
			
			if (currentPlayerSize > 2) {
				int count2 = NumericList.calculateValue(trashList, cardValue);
				// Example: two in hand plus one in the discard pile gives 3, under 4, so a point.
				if (count + count2 < 4) {
					vote++;
				}
			}
			
			// 5 ход минимальной картой
			
			if (card == minCard) {
				vote++;				
			}
			
			// 6 ход картой не козыря, близко к минимуму
			
			if (cardSuit != gs.suitTrump
					&& cardWeight < minCardWeight + 2) {
				vote++;
			}
			
			// 7 количество карт одной масти
			
			count = NumericList.calculateSuit(playerList, cardSuit);

			if (count > 1) {
				vote++;
			}
			
			// 8 карты с достоинством ниже
			
			count = (cardWeight - UCard.getDurakWeight(UCard.getCard(5, 0))) * 4;
			
			if (count > 0) {
				
				int count2 = 0;
				
				for (int testRow = 0; testRow < trashList.size(); testRow++) {
					pack = trashList.get(testRow);
					if (pack == -1) {
						// The scan stops at the first empty slot, so only discards stored before
						// any gap are counted.
						break;
					}
					if (UCard.getDurakWeight(Pack.getCard(pack)) < cardWeight) {
						count2++;
					}
				}
				
				if (count == count2) {
					vote++;
				}
			}
			else {
				vote++;
			}
			
			// 9 ход некрупной картой
			
			if (UCard.getDurakWeight(card) 
					< UCard.getDurakWeight(UCard.getCard(10, 0))) {
				vote++;
			}
			
			// 10 ход старшим козырем в конце игры (2 карты в руке)
			
			if (currentPlayerSize == 2
					&& deckList.getPackCount() == 0
					&& playerList.getPackCount() == 2
					&& cardSuit == gs.suitTrump) {
				universalCollection.clear();
				universalCollection.addAll(trashList);
				// This leaves moveList on column -1; callers that read it later set their own
				// column.
				moveList.setColumn(-1);
				universalCollection.addAll(moveList);
				boolean largest = Util.isCardLargestTrump(universalCollection, card, gs.suitTrump);
				if (largest) {
					// Five points are enough to outweigh most of the criteria above.
					vote += 5;
				}
			}

			votes.put(row, vote);
		}
		
		int maxVote = -1;
		for (Integer row : votes.keySet()) {
			int vote = votes.get(row);
			if (vote > maxVote) {
				maxVote = vote;
				bestRow = row;
			}
		}
		
		return bestRow;
	}
	
	/**
	 * Returns true (end the attack) when pro points strictly exceed con points; a tie gives false.
	 */
	private static boolean expertAttackStop(GameSpace gs, PackList moveList, 
			int player, int attackCard) {
		
		boolean result = false;
		
		int conCount = 0;
		int proCount = 0;
		
		PackList deckList = PacksFactory.getDeckList(gs.packs);
		PackList playerList = PacksFactory.getPlayerList(gs.packs);
		
		// playerIdBeginRound is the next attacker after the defender, and playerIdStruggle the
		// next after that, both found by Util.getNextAttackPlayer.
		int playerIdBeginRound = Util.getNextAttackPlayer(gs.playerDefense, 
				-1, gs.playerSize, playerList, true);
		
		int playerIdStruggle = Util.getNextAttackPlayer(playerIdBeginRound, 
				-1, gs.playerSize, playerList, true);
		
		int count;
		int attackCardSuit = UCard.getSuit(attackCard);
		int attackCardValue = UCard.getValue(attackCard);
		
		// 0 игрок, перед которым происходит атака
				
		if (playerIdStruggle == player) {
			// A point when the asking player is the one chosen as playerIdStruggle.
			proCount++;
		}		

		// 1 атака старшей картой или козырем
		
		if (gs.playerSize == 2 
				&& deckList.getPackCount() > 12
				&& 
				(UCard.getDurakWeight(attackCard) > 10
				|| attackCardSuit == gs.suitTrump)) {
			proCount++;			
		}		
		else if (attackCardSuit == gs.suitTrump) {
			proCount++;
		}

		// 2 больше двух козырей в защите
		
		moveList.setColumn(1);			
		// More than two trumps among the defense cards.
		count = NumericList.calculateSuit(moveList, gs.suitTrump);
		if (count > 2) {
			proCount++;
		}

		// 3 защита отказалась
		
		if (gs.leadResultAction[gs.playerDefense] == PASS) {
			if (UCard.getDurakWeight(attackCard) > UCard.getDurakWeight(UCard.getCard(11, 0))) {
				proCount++;
			}
			if (attackCardSuit == gs.suitTrump) {
				proCount++;
			}			
		}		
						
		// 4 вышедшие карты с достоинством ниже
		
		if (attackCardSuit != gs.suitTrump) {
			// The lower-card count from expertAttack criterion 8, here counting against stopping:
			// if all expected lower cards are already discarded, the attack card is judged worth
			// playing.
			count = (UCard.getDurakWeight(attackCard) 
					- UCard.getDurakWeight(UCard.getCard(5, 0))) * 4;
			PackList trashList = PacksFactory.getTrashList(gs.packs);
			
			if (count > 0) {				
				int count2 = 0;
				
				for (int testRow = 0; testRow < trashList.size(); testRow++) {
					int testPack = trashList.get(testRow);
					if (testPack == -1) {
						break;
					}
					int testCard = Pack.getCard(testPack);
					if (UCard.getDurakWeight(testCard) < UCard.getDurakWeight(attackCard)) {
						count2++;
					}					
				}
				
				if (count == count2) {
					conCount++;
				}
			}
			else {
				conCount++;
			}
		}
		
		// 5 прекратить атаку, когда мало козырей
		
		count = NumericList.calculateSuit(playerList.setColumn(player), gs.suitTrump);
		if (count < 3 && attackCardSuit != gs.suitTrump) {
			conCount++;
		}
				
		result = proCount > conCount;
		
		return result;
	}
	
	/**
	 * Ход атаки
	 * 
	 * @param gs
	 * @param player
	 * @return лучшая атака или null
	 */
	private static FlyAction leadAttack(GameSpace gs, int player) {
		// Reads attackLength before the view is moved to column 1, so the new card goes into the
		// first free attack row.
		PackList moveList = PacksFactory.getMoveList(gs.packs, 0);
		int attackLength = moveList.getPackCount();
		
		PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
		ArrayList<Integer> homeCards = new ArrayList<Integer>();
		// homeCards gathers both table columns, then removeToVoids is applied; when it ends up
		// empty this is an opening attack, and any card in hand may lead.
		homeCards.addAll(moveList);
		moveList.setColumn(1);
		homeCards.addAll(moveList);
		NumericList.removeToVoids(homeCards);
		
		ArrayList<Integer> responseIncludeTrumpPlayerRows = new ArrayList<Integer>();
		
		fillAvailableToAttackCards(responseIncludeTrumpPlayerRows, homeCards, 
				playerList, true, gs.suitTrump);
		
		int playerFromRow = 
				expertAttack(gs, responseIncludeTrumpPlayerRows, playerList, moveList, player);

		boolean attackStop = false;
		// The stop check only runs when a card was found.
		if (playerFromRow != -1) {
			playerList.setColumn(player);
			int attackCard = Pack.getCard(playerList.get(playerFromRow));
			attackStop = expertAttackStop(gs, moveList, player, attackCard);
		}

		// The stop advice is ignored when homeCards is empty, so an opening attack is never
		// abandoned.
		if (homeCards.size() > 0 && attackStop) {
			playerFromRow = -1;
		}
		
		if (playerFromRow == -1) {
			// The pass is recorded per player, so expertAttackStop can later read the defender's
			// pass from the same array.
			gs.leadResultAction[player] = PASS;
			return null;
		}
		
		// Built with the same argument pattern as the translated move in leadDefense, targeting
		// attack row attackLength.
		FlyAction result = new FlyAction(player, playerFromRow, 0, attackLength,
				0, 1);
		
		gs.leadResultAction[player] = READY;
		
		gs.leadResultMoveActions.add(result);
		
		return result;
	}
	
	/**
	 * Returns true at once when nothing has been played and the hand is not empty; otherwise true
	 * only if some card in the player's hand matches a value already on the table.
	 * maxTranslatedCards calls it for the defender.
	 */
	public static boolean isAvailableToAttackCards(GameSpace gs, int player) {
		boolean valid = true;
		
		PackList moveList = PacksFactory.getMoveList(gs.packs, 0);
		PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
		
		if (moveList.getPackCount() == 0 && playerList.getPackCount() > 0) {
			return valid;
		}
		
		ArrayList<Integer> homeCards = new ArrayList<Integer>();
		homeCards.addAll(moveList);
		moveList.setColumn(1);
		homeCards.addAll(moveList);
		
		ArrayList<Integer> responseIncludeTrumpCards = new ArrayList<Integer>();
		fillAvailableToAttackCards(responseIncludeTrumpCards, homeCards, playerList, 
				true, gs.suitTrump);
		
		if (responseIncludeTrumpCards.size() <= 0) {
			return false;
		}
		
		return valid;
	}
	
	/**
	 * Карты, которыми можно отбить
	 * 
	 * @param playerRows
	 * @param playerList
	 * @param attackCard
	 * @param includeTrump включить козыри к списку
	 * @param suitTrump
	 */
	private static void fillAvailableToResistCards(Collection<Integer> playerRows, PackList playerList, 
			int attackCard, boolean includeTrump, int suitTrump) {
		// The list is cleared first, so the caller may reuse it.
		playerRows.clear();
		
		// масть на масть
		for (int row = 0; row < playerList.size(); row++) {
			int pack = playerList.get(row);
			
			if (pack == -1) {
				continue;
			}
			int card = Pack.getCard(pack);

			if (UCard.getSuit(card) == 
					UCard.getSuit(attackCard)
					&& UCard.getDurakWeight(card) > 
					UCard.getDurakWeight(attackCard)) {
				playerRows.add(row);
			}
		}
		
		// крыть козырем, если атакующая карта не козырь
		
		if (!includeTrump || UCard.getSuit(attackCard) == suitTrump) {
			return;
		}
		
		for (int row = 0; row < playerList.size(); row++) {
			int pack = playerList.get(row);
			
			if (pack == -1) {
				continue;
			}
			int card = Pack.getCard(pack);

			if (UCard.getSuit(card) == suitTrump) {
				playerRows.add(row);
			}
		}
	}
	
	/**
	 * Подходящие для перевода карты
	 * 
	 * @param playerFromRows
	 * @param playerList
	 * @param attackCard
	 * @param includeTrump
	 * @param suitTrump
	 */
	private static void fillAvailableToTranslatedCards(List<Integer> playerFromRows, PackList playerList,
			int attackCard, boolean includeTrump, int suitTrump) {
		// Appends without clearing, so the caller passes an empty list. With includeTrump false,
		// trumps of the matching value are skipped.
		for (int row = 0; row < playerList.size(); row++) {
			int pack = playerList.get(row);
			
			if (pack == -1) {
				continue;
			}
			int card = Pack.getCard(pack);
			
			if (UCard.getValue(card) == UCard.getValue(attackCard)) {
				if (includeTrump) {
					playerFromRows.add(row);
				}
				else if (UCard.getSuit(card) != suitTrump) {
					playerFromRows.add(row);
				}
			}
		}
	}
	
	/**
	 * Подходящие для атаки карты
	 * 
	 * @param playerFromRows
	 * @param homePacks
	 * @param packList
	 * @param includeTrump
	 * @param suitTrump
	 */
	private static void fillAvailableToAttackCards(List<Integer> playerFromRows, List<Integer> homePacks,
			PackList packList, boolean includeTrump, int suitTrump) {
		// With nothing on the table every occupied row qualifies (non-trump rows only if
		// includeTrump is false); otherwise a row qualifies when its value matches any card in
		// homePacks.
		playerFromRows.clear();
		
		if (homePacks.size() == 0) {
			if (includeTrump) {
				for (int row = 0; row < packList.size(); row++) {
					int pack = packList.get(row);
					
					if (pack == -1) {
						continue;
					}
					
					playerFromRows.add(row);
				}
			}
			else {
				for (int row = 0; row < packList.size(); row++) {
					int pack = packList.get(row);

					if (pack == -1) {
						continue;
					}
					
					int card = Pack.getCard(pack); 
					if (UCard.getSuit(card) != suitTrump) {
						playerFromRows.add(row);						
					}
				}
			}			
		}
		else {						
			for (int row = 0; row < packList.size(); row++) {
				int pack = packList.get(row);
				if (pack == -1) {
					continue;
				}
				
				int card = Pack.getCard(pack);
				
				if (!includeTrump && UCard.getSuit(card) == suitTrump) {
					continue;
				}
				
				// Example: with an 8 and a Jack on the table, every 8 or Jack in hand qualifies.
				int count = NumericList.calculateValue(homePacks, UCard.getValue(card));
				if (count > 0) {
					playerFromRows.add(row);
				}
			}
		}
	}

	/**
	 * Проверка допустимости хода
	 * 
	 * @param gs
	 * @param srcPack
	 * @param player
	 * @param toColumn
	 * 
	 * @return true, если ход допустим
	 */
	public static boolean checkLead(GameSpace gs, int srcPack, int player, int toColumn) {
		// Column 0 means a card played into the attack column; every other column is checked as a
		// defense.
		boolean result;
		
		switch (toColumn) {
		case 0: {
			result = checkAttackLead(gs, srcPack, player);
			break;
		}
		default: {
			result = checkDefenceLead(gs, srcPack, player);
		}
		}
		
		return result;
	}
	
	/**
	 * Проверка допустимости хода в столбец атаки
	 * 
	 * @param gs
	 * @param srcPack
	 * @param player
	 * @return true, если ход допустим
	 */
	private static boolean checkAttackLead(GameSpace gs, int srcPack, int player) {
		boolean result = false;

		PackList moveList = PacksFactory.getMoveList(gs.packs, 0);
		int moveCard = Pack.getCard(srcPack);
		
		// A non-defender may play any card on an empty table, or a card whose value matches any
		// attack or defense card already there.
		if (gs.playerDefense != player) {
			int sizeCard = 0;
			boolean isTypeCard = false;
			final int moveCardValue = UCard.getValue(moveCard);
			
			for (int col = 0; col < 2; col++) {
				moveList.setColumn(col);
				for (int row = 0; row < moveList.size(); row++) {
					int testPack = moveList.get(row);
					if (testPack == -1) {
						continue;
					}
					final int testCard = Pack.getCard(testPack);
					if (moveCardValue == UCard.getValue(testCard)) {
						isTypeCard = true;
						// Reached only on a value match, so the move is accepted as soon as the
						// first matching card is found.
						result = sizeCard == 0 || isTypeCard;
						return result;
					}
				}
				// sizeCard sums the cards in both columns; it stays 0 only for an empty table.
				sizeCard += moveList.getPackCount();
			}
			
			result = sizeCard == 0 || isTypeCard;
			return result;
		}
		
		// защита
		
		// перевод: достоинство совпадает с первой картой атаки
		
		if (gs.maxTranslatedCards > 0) {
		
			final int attackLastCard = Pack.getCard(moveList.get(0));
			
			if (UCard.getValue(attackLastCard) == UCard.getValue(moveCard)) {
				result = true;
			}
			else {
				result = false;
			}
		}
			
		if (DEBUG) {
			Log.d(TAG, "checkLead2 result=" + result);
		}
		
		return result;
	}
	
	public static boolean checkDefenceLead(GameSpace gs, int srcPack, int player) {
		boolean result = false;
		
		// Only the defender may cover; any other player gets false.
		if (gs.playerDefense == player) {
			PackList moveList = PacksFactory.getMoveList(gs.packs, 1);			
			
			final int defenseLen = moveList.getPackCount();
			moveList.setColumn(0);
			// Row defenseLen in the attack column is the first uncovered attack card; -1 means
			// nothing is left to cover, so the move is refused.
			final int attackPack = moveList.get(defenseLen);			
						
			// проверка, бьёт ли карта атакующую
			
			if (attackPack != -1) {
				final int attackCard = Pack.getCard(attackPack);
				final int moveCard = Pack.getCard(srcPack);
				
				final int attackSuit = UCard.getSuit(attackCard);
				final int moveCardSuit = UCard.getSuit(moveCard);
				
				final int attackWeight = UCard.getDurakWeight(attackCard);
				final int moveCardWeight = UCard.getDurakWeight(moveCard);
				
				// A trump attack card is beaten only by a higher trump; a non-trump one by any
				// trump or by a higher card of its suit.
				if (attackSuit == gs.suitTrump) {
					result = moveCardSuit == attackSuit && moveCardWeight > attackWeight;
				}
				else {
					if (moveCardSuit == gs.suitTrump 
							|| (moveCardSuit == attackSuit
							&& moveCardWeight > attackWeight)) {
						result = true;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Ход атаки или защиты текущего игрока
	 * 
	 * @param gs
	 */
	public static void lead(GameSpace gs) {
		int playerMove = gs.playerMove;
		// Cleared first so only this turn's moves are reported.
		gs.leadResultMoveActions.clear();
		
		if (playerMove == gs.playerDefense) {
			
			// защита

			System.arraycopy(gs.packs, 0, sPacks, 0, sPacks.length);			
			
			PackList moveList = PacksFactory.getMoveList(gs.packs, 0);
			final int attackCount = moveList.getPackCount();
			int defenseCount = moveList.setColumn(1).getPackCount();						
			
			// Each pass covers one attack card on sPacks; relocate makes the next call see the
			// next uncovered card. Example: three attacks with one covered already stops after two
			// moves.
			do {
				FlyAction resultMoveAction = new FlyAction();
				gs.leadResultAction[playerMove] = (byte) leadDefense(sPacks, playerMove, 
										gs.suitTrump, 
										gs.maxTranslatedCards, gs.playerSize,
										resultMoveAction);
				
				// Passing discards covers planned earlier this turn, since the defender takes the
				// cards instead.
				if (gs.leadResultAction[playerMove] == SearchTools.PASS) {
					gs.leadResultMoveActions.clear();
					break;
				}
				// A translation ends the turn with that single move added.
				if (gs.leadResultAction[playerMove] == SearchTools.TRANSLATED) {
					gs.leadResultMoveActions.add(resultMoveAction);
					break;
				}
				SearchTools.relocate(sPacks, resultMoveAction);
				gs.leadResultMoveActions.add(resultMoveAction);
			}	
			while (defenseCount + gs.leadResultMoveActions.size() != attackCount); 
																			
		} else {			
			// атака
			leadAttack(gs, gs.playerMove);
		}
	}
	
	/**
	 * Возможно ли перевести нападение?
	 * 
	 * @param gs
	 * @param isTranslated
	 * @return наибольшее число карт для перевода или 0
	 */
	public static int maxTranslatedCards(GameSpace gs, boolean isTranslated) {
		// Returns 0 as soon as any condition fails; otherwise how many cards may be added by
		// translating, limited both by four attack slots and by the next defender's hand.
		int result = 0;
		
		if (!isTranslated) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 1 false");
			}
			return result;
		}
		
		if (gs.playerMove != gs.playerDefense) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 5 false");
			}
			return result;
		}
		
		// The player who would defend after a translation; -1 when no other player has cards.
		int playerIdDefenseNew = getPlayerIdTargetTranslated(gs, gs.playerDefense);
		
		if (playerIdDefenseNew < 0) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 2 false");
			}
			return result;
		}
		
		PackList moveList = PacksFactory.getMoveList(gs.packs, 1);
		// Translation is allowed only before any attack card has been covered.
		if (moveList.get(0) != -1) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 4 false");
			}
			return result;
		}
		
		moveList.setColumn(0);
		int attackMoveLen = moveList.getPackCount();
		
		if (attackMoveLen > 3) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 7 false");
			}			
			return result;
		}		
		PackList playerList = PacksFactory.getPlayerList(gs.packs, playerIdDefenseNew);
		
		int defensePlayerLen = playerList.getPackCount();
		
		// The new defender must hold more cards than are already in the attack.
		if (attackMoveLen >= defensePlayerLen) {
			if (SearchTools.DEBUG) {
				Log.d(TAG, "canTranslated 6 false");
			}
			return result;
		}
		
		// проверка существования карт переводного типа
		
		if (!isAvailableToAttackCards(gs, gs.playerMove)) {

			if (SearchTools.DEBUG) {
				Log.d(TAG, "Нет карт для перевода");
			}
			return result;
		}
		
		// Example: two attack cards and a new defender holding five gives min(2, 3) = 2.
		result = Math.min(4 - attackMoveLen, defensePlayerLen - attackMoveLen);
		
		if (SearchTools.DEBUG) {
			Log.d(TAG, "maxTranslatedCards count = " + result);
		}
		
		return result;
	}
	
	/**
	 * Walks from the defender through Util.getNextPlayerId, skipping players with empty hands, and
	 * returns the first player holding cards, or -1 after coming back round to the defender.
	 */
	private static int getPlayerIdTargetTranslated(GameSpace gs, int playerIdDefense) {
		int result;
		
		PackList playerList = PacksFactory.getPlayerList(gs.packs);
		result = playerIdDefense;
		int len;
		
		do {
			result = Util.getNextPlayerId(result, gs.playerSize);
			if (result == playerIdDefense) {
				result = -1;
				break;
			}
			playerList.setColumn(result);
			len = playerList.getPackCount();

		} while(len == 0);

		return result;
	}
	
	/**
	 * Перемещение карты1 на место карты2
	 * 
	 * @param packs
	 * @param move
	 */
	private static void relocate(int[] packs, FlyAction move) {
		
		// The card is read before its source slot is set to -1, then written into the target slot;
		// fromX and toX with fromName and toName select the lists through
		// PacksFactory.getPackList.
		PackList packList = PacksFactory.getPackList(packs, move.fromX, move.fromName);
		int pack = packList.get(move.fromY);
		packList.set(move.fromY, -1);
		
		packList = PacksFactory.getPackList(packs, move.toX, move.toName);
		packList.set(move.toY, pack);
	}
}
