/*
 * Runs a Durak card game as a chain of phases that the base manager runs on its game thread, each
 * phase queuing a Billet for the next. A game goes Prepare, Dealing, then loops GamePart1, an
 * optional WaitManualLead, and GamePart2 until Deal clears the table, refills hands, and either
 * ends the game or starts the next round with GamePart1. All phases share the GameSpace gs, whose
 * player roles (playerMove, playerAttack, playerDefense, playerBeginRound) and leadResultAction
 * codes (1 PASS, 2 DISMISS, 5 translated) decide who acts next. UI drags reach the game through
 * move() and button presses through onUiAction(), and both only take effect while gs holds a
 * pending billet.
 */
package ru.belnotra.atlas.android.game.durak;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.OnlineGameManager;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.RateManager;

/**
 * Card locations are expressed through FlyAction zone codes that getPackLocation assigns: 0 player
 * hands, 1 the two table columns, 2 the deck, 3 the trash.
 */
public final class DurakGameManager extends OnlineGameManager {

	private static final String TAG = "DurakGameManager";
	public static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Phase ids here must equal the matching constants nested in the phase classes, because
	 * getId() and queued billets use them interchangeably.
	 */
	public static final int DEAL_PID = 4;
	/**
	 * Hand size that dealing and refilling top every hand up to.
	 */
	private static final int DEAL_PLAYER_CARDS = 6;
	public static final int GAME_PART1_PID = 5;
	public static final int GAME_PART2_PID = 6;
	public static final int WAIT_MANUAL_LEAD_PID = 7;

	public static final int TAKE_TID = 1;
	public static final int DISMISS_TID = 2;
	public static final int TRANSLATED_TID = 4;

	/**
	 * Same object as the base class field gf, cast once in the constructor so phases can use the
	 * Durak-specific fields.
	 */
	public GameSpace gs;

	private DurakConfig mGameConfig;
	private DurakRateManager mRm;
	private DurakGameListener mGameListener;
	private Tracker mTracker;

	/**
	 * Parameterless phases are registered once as shared instances; Prepare, Dealing and FMove
	 * carry data and are built per billet in getPreloadedPhases instead.
	 */
	public DurakGameManager(final IActivityController gsc, final GameFields gameFields) {
		super(gsc, gameFields);
		gs = (GameSpace) (gf);
		mGameConfig = (DurakConfig) gsc.getGameConfig();
		mGameListener = (DurakGameListener) gsc;

		putPreloadedPhases(new RefreshCardCont());
		putPreloadedPhases(new Deal());
		putPreloadedPhases(new Undo());
		putPreloadedPhases(new GamePart1());
		putPreloadedPhases(new GamePart2());
		putPreloadedPhases(new WaitManualLead());

		// The rating manager is loaded at construction so checkGameOver can update and save
		// existing rates.
		mRm = new DurakRateManager(gsc.getActivity(), gsc.getGameId(), 0, getPlayersSize());
		mRm.load();
		mTracker = App.i().getTracker(IApp.TrackerName.APP_TRACKER);
	}

	@Override
	protected GameFields createGameFields(final IActivityController gsc) {
		GameSpace gs = new GameSpace();
		// The fields are prepared with the current network state and the configured player count.
		gs.prepare(App.i().isNetworkConnected(), gsc.getGameConfig().getPlayersSize());
		return gs;
	}

	@Override
	public void prepareMPClient(final String cookie, int user, int userSize) {
		// The views are initialised before the game thread starts, so phases that run at once find
		// them ready.
		super.prepareMPClient(cookie, user, userSize);
		mGameListener.initViews(true);
		startGameThread();
	}

	@Override
	public int getPlayersSize() {
		// A multiplayer client uses the player count received from the server instead of the local
		// configuration.
		return mpClient ? mpPlayerSize : mGameConfig.getPlayersSize();
	}

	@Override
	public DurakGameListener getGameListener() {
		return mGameListener;
	}

	@Override
	public RateManager getRateManager() {
		return mRm;
	}

	@Override
	public int getRunningVisibleFazeId() {
		// On a multiplayer client the visible phase id comes from mpFaze rather than from the
		// local phase stack.
		return isMpClient() ? mpFaze : super.getRunningVisibleFazeId();
	}

	/**
	 * Builds at most one FlyAction that moves a card from the manual player's hand onto a table
	 * column, and only while a UI move is pending. With packTarget == -1 each blank flagged 4096
	 * is tried in turn; otherwise packTarget replaces the loop value, so only the first pass
	 * counts.
	 */
	@Override
	public void createActionsToMove(int packSrc, int packTarget, List<FlyAction> moveActions) {
		if (hasOnUiMove()) {
			FlyAction flyAction = new FlyAction();
			// One FlyAction object is filled first as source and then as target, and at most that
			// one object is added before the loop breaks.
			final int cardNDeck = getPackLocation(flyAction, packSrc, true);
			// Only cards in a hand (zone 0) owned by a manually controlled player can be dragged.
			if (flyAction.fromName == 0 && isManualControl(flyAction.fromX)) {
				final boolean testMode = packTarget != -1;
				for (int pack : gs.moveBlanks) {
					if (testMode) {
						pack = packTarget;
					} else {
						if (!Pack.isFlag(pack, 4096)) {
							continue;
						}
					}
					getPackLocation(flyAction, pack, false);
					// A target found outside the table zone stops the search without adding
					// anything.
					if (flyAction.toName == 1) {
						PackList blankList = PacksFactory.getMoveList(gs.packs, flyAction.toX);
						// toY is the current card count of the column, so the card is appended
						// after the cards already there; for example a column holding 2 cards
						// gives toY = 2.
						flyAction.toY = blankList.getPackCount();
						if (DEBUG) {
							Log.d(TAG, "createActionsToMove moveAction=" + flyAction + " srcPack="
									+ UCard.getCardName(Pack.getCard(packSrc)) + " targetPack="
									+ UCard.getCardName(Pack.getCard(pack)));
						}
						if (SearchTools.checkLead(gs, cardNDeck, flyAction.fromX, flyAction.toX)) {
							moveActions.add(flyAction);
							break;
						} else {
							if (testMode) {
								break;
							}
						}
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the phases that need billet data; every other id falls through to the base manager's
	 * preloaded instances.
	 */
	@Override
	public Phase getPreloadedPhases(final Billet billet) {
		Phase phase;
		switch (billet.phaseId) {
		case Prepare.PREPARE_PID:
			phase = new Prepare(billet.getInt(Prepare.MODE_VAL));
			break;
		case Dealing.DEALING_PID:
			phase = new Dealing(billet.getInt(Dealing.MODE_VAL));
			break;
		case FMove.FLY_MOVE_PID:
			phase = new FMove((Move) billet.get(FMove.MOVE_VAL));
			break;
		default:
			phase = super.getPreloadedPhases(billet);
		}
		return phase;
	}

	/**
	 * Finds where a card lies by comparing card-and-deck identity, searching blanks first if
	 * srcPack is a blank, otherwise hands, then both table columns, then the deck, then the trash.
	 * The first match fills packLocation as (column, row, zone) for the given side and returns the
	 * stored pack, which may carry different flags than srcPack. When nothing matches,
	 * packLocation is left unchanged and srcPack itself is returned.
	 */
	public int getPackLocation(FlyAction packLocation, int srcPack, boolean source) {
		int cardNDeck = Pack.getCardNDeck(srcPack);
		if (Pack.isBlank(srcPack)) {
			int[] blanks = gs.moveBlanks;
			for (int i = 0; i < blanks.length; i++) {
				int e = Pack.getCardNDeck(blanks[i]);
				if (cardNDeck == e) {
					// A blank maps to table column i, row 0.
					packLocation.set(i, 0, 1, source);
					return blanks[i];
				}
			}
		} else {
			PackList playerList = PacksFactory.getPlayerList(gs.packs);
			for (int i = 0; i < getPlayersSize(); i++) {
				playerList.setColumn(i);
				for (int i2 = 0; i2 < playerList.size(); i2++) {
					int pack = playerList.get(i2);
					if (pack != -1) {
						int e = Pack.getCardNDeck(pack);
						if (cardNDeck == e) {
							packLocation.set(i, i2, 0, source);
							return pack;
						}
					}
				}
			}
			PackList blankList = PacksFactory.getMoveList(gs.packs);
			for (int i = 0; i < 2; i++) {
				blankList.setColumn(i);
				for (int i2 = 0; i2 < blankList.size(); i2++) {
					int pack = blankList.get(i2);
					if (pack != -1) {
						int e = Pack.getCardNDeck(pack);
						if (cardNDeck == e) {
							packLocation.set(i, i2, 1, source);
							return pack;
						}
					}
				}
			}
			PackList deckList = PacksFactory.getDeckList(gs.packs);
			for (int i = 0; i < deckList.size(); i++) {
				int pack = deckList.get(i);
				if (pack != -1) {
					int e = Pack.getCardNDeck(pack);
					if (cardNDeck == e) {
						// The deck and trash are single columns, so their column is always 0.
						packLocation.set(0, i, 2, source);
						return pack;
					}
				}
			}
			PackList trashList = PacksFactory.getTrashList(gs.packs);
			for (int i = 0; i < trashList.size(); i++) {
				int pack = trashList.get(i);
				if (pack != -1) {
					int e = Pack.getCardNDeck(pack);
					if (cardNDeck == e) {
						packLocation.set(0, i, 3, source);
						return pack;
					}
				}
			}
		}
		Log.w(TAG, "Location not found pack " + srcPack);
		return srcPack;
	}

	@Override
	public Collection<FlyAction> getTargetActions(int packSrc) {
		// The shared targetActions collection is cleared and refilled on each call, so callers
		// must not hold it across calls.
		targetActions.clear();
		for (int i = 0; i < 2; i++) {
			if (Pack.isFlag(gs.moveBlanks[i], 4096)) {
				// One action per flagged blank, pointing from table column i to table column i.
				FlyAction fa = new FlyAction(i, -1, i, -1, 1, 1);
				targetActions.add(fa);
			}
		}
		return targetActions;
	}

	/**
	 * Returns the found pack as the only sub-pack when the card lies in a manual player's hand,
	 * otherwise an empty list; subPacks is reused between calls.
	 */
	@Override
	public List<Integer> getSubPacks(final int packSrc) {
		FlyAction flyAction = new FlyAction();
		int cardNDeck = getPackLocation(flyAction, packSrc, true);
		subPacks.clear();
		if (flyAction.fromName == 0) {
			if (isManualControl(flyAction.fromX)) {
				subPacks.add(cardNDeck);
			}
		}
		return subPacks;
	}

	/**
	 * Adds to ndDecks every card in the player's hand that SearchTools.checkLead accepts for none
	 * of the flagged table columns. If no blank is flagged, targetBlanks is empty and every card
	 * in the hand is disabled.
	 */
	@Override
	public void createDisableCardNDecks(final int playerId, final Collection<Integer> ndDecks) {
		PackList playerList = PacksFactory.getPlayerList(gs.packs, playerId);
		List<Integer> targetBlanks = new ArrayList<Integer>(2);
		for (int i = 0; i < 2; i++) {
			if (Pack.isFlag(gs.moveBlanks[i], 4096)) {
				targetBlanks.add(i);
			}
		}
		for (int i = 0; i < playerList.size(); i++) {
			int pack = playerList.get(playerId, i);
			if (pack != -1) {
				boolean bb = true;
				for (int iBlank : targetBlanks) {
					if (SearchTools.checkLead(gs, pack, playerId, iBlank)) {
						bb = false;
						break;
					}
				}
				if (bb) {
					ndDecks.add(Pack.getCardNDeck(pack));
				}
			}
		}
	}

	@Override
	public int getPack(int iZone, int x, int y) {
		// The zone and row y select a list; a missing list reads as -1 like an empty slot.
		PackList pl = PacksFactory.getPackList(gs.packs, iZone, y);
		return pl == null ? -1 : pl.get(x);
	}

	/**
	 * Takes a finished UI drag and turns it into game-thread work. The first action is kept in
	 * leadResultMoveActions, which WaitManualLead reads to tell a card play from a pass.
	 */
	@Override
	public void move(final List<FlyAction> moveAction, boolean ajust) {
		Log.v(TAG, "move()");
		doLockUi();
		FlyAction xfa = moveAction.get(0);
		gs.leadResultMoveActions.add(xfa);
		Move move = new Move();
		move.moveActions = new ArrayList<FlyAction>(moveAction);
		if (!isMPGame()) {
			// The snapshot is taken before FMove runs, so Undo can restore the state from before
			// this move.
			move.currentStatus = new GameSpace.MoveLogStatus(gs);
			gs.moveLog.add(null);
			gs.moveLog.add(move);
		}
		pushBilletToStack(new Billet(FMove.FLY_MOVE_PID).put(FMove.MOVE_VAL, move));
		// A multiplayer client queues only the animation; its billetAfterMove is just the
		// BILLET_EMPTY marker set in setLockUiFlag.
		if (!mpClient) {
			pushBilletToStack(gs.billetAfterMove);
		}
		// Clearing the billet makes hasOnUiMove false, so no second drag is accepted until a phase
		// sets a new one.
		gs.billetAfterMove = null;
		notifyGameThread();
	}

	@Override
	public void setLockUiFlag(int lockAll, int lockUi, boolean vAll, boolean vUI) {
		super.setLockUiFlag(lockAll, lockUi, vAll, vUI);
		if (mpClient) {
			// On a client the pending-move marker follows the lock: BILLET_EMPTY when neither
			// visibility flag is set, null otherwise.
			gs.billetAfterMove = (vAll || vUI) ? null : BILLET_EMPTY;
		}
	}

	/**
	 * Shared marker billet; only its non-null value matters to hasOnUiMove.
	 */
	private static final Billet BILLET_EMPTY = new Billet(EMPTY_PID);

	@Override
	public boolean hasOnUiMove() {
		return gs.billetAfterMove != null;
	}

	@Override
	public boolean hasOnUiAction() {
		return gs.billetUiAction != null;
	}

	/**
	 * Queues whatever billet the current phase offered for a button press (WaitManualLead, or DEAL
	 * after a round dialog) and wakes the game thread.
	 */
	public void onUiAction() {
		if (DEBUG) {
			Log.v(TAG, "onUiAction 1");
		}
		doLockUi();
		// The billet is taken and cleared before it is queued, so an action the game thread sets
		// next is kept.
		Billet uiAction = gs.billetUiAction;
		gs.billetUiAction = null;
		pushBilletToStack(uiAction);
		notifyGameThread();
		if (DEBUG) {
			Log.v(TAG,"onUiAction return");
		}
	}

	@Override
	public void doRefreshPlayersBar() {
		if (gs != null) {
			mGameListener.setPlayerBar(-1, gs);
		}
	}

	@Override
	public void onFinallyGameThread() {
		if (DEBUG) {
			Log.v(TAG, "onFinallyGameThread");
		}
		if (!isMPGame()) {
			// Only single-player games are saved here; a multiplayer state is not persisted.
			mGameConfig.saveGameSpace(gs);
		}
		mGameListener.onSaveSystemMessages();
	}

	/**
	 * Once the manual player has no cards, a single tap switches on the quick game flag, which
	 * makes Deal and FMove animate with 0 instead of the configured animation value.
	 */
	@Override
	public void onSingleTap() {
		super.onSingleTap();
		if (gs != null && gs.flags != null) {
			if (gs.flags.get(GameSpace.GF_MANUAL_PLAYER_OUT)) {
				gs.flags.set(GameSpace.GF_QUICK_GAME);
				if (mTracker != null) {
					HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
					mTracker.send(eb.setCategory("ClothGestureDetector").setAction("onSingleTap_DurakQuickGame").build());
				}
			}
		}
	}

	/**
	 * Fixes the dealing order, so Dealing and isReDealing agree on which deck index each player
	 * receives.
	 */
	private abstract static class DealingToPlayers {

		protected abstract void onDeal(int nextDeckCard, int playerId, int cardNum);

		/**
		 * Deals DEAL_PLAYER_CARDS rounds, one card per player per round, walking the deck down
		 * from index cardSize - 1. With 2 players and cardSize 36: player 0 gets 35, player 1 gets
		 * 34, player 0 gets 33, and so on, down to index 24 for player 1's sixth card.
		 */
		public void start(int playerSize, int cardSize) {
			int itDeal = cardSize - 1;
			for (int handPlayer = 0; handPlayer < DEAL_PLAYER_CARDS; handPlayer++) {
				for (int playerId = 0; playerId < playerSize; playerId++) {
					onDeal(itDeal--, playerId, handPlayer);
				}
			}
		}
	}

	private final class Dealing extends Phase {
		public static final int DEALING_PID = 69;

		public static final int MODE_VAL = 20;
		int mode;

		public Dealing(int mode) {
			this.mode = mode;
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return DEALING_PID;
		}

		@Override
		public void run() {
			// The blanks are reset before the packs are cleared, so each new deal starts with
			// fresh blank identities.
			fillBlanks();
			PacksFactory.release();
			Arrays.fill(gf.packs, -1);

			PackList deckList = PacksFactory.getDeckList(gs.packs);

			// Заполнение колоды, перетасовка, процесс раздачи на столы
			int cardSize = 36;
			int i = 0;
			// Card indices whose UCard.getValue is from 1 to 4 are skipped; the rest go into
			// consecutive deck slots with flag 4096 set and flag 8192 cleared.
			for (int cIndex = 0; cIndex < 52; cIndex++) {
				int uCard = UCard.getValue(cIndex);
				if (uCard > 0 && uCard < 5) {
					continue;
				}
				int pack = cIndex;
				pack = Pack.setAttr(pack, 4096, true);
				pack = Pack.setAttr(pack, 8192, false);

				deckList.set(i++, pack);
			}
			int playerSize = getPlayersSize();
			// Shuffle until isReDealing accepts the deal; both use DealingToPlayers, so the hands
			// checked there are exactly the hands dealt below.
			// A reshuffle keeps the seed, so a restart with it makes the same deal again.
			int shuffleMode = mode;
			do {
				shuffle(shuffleMode, deckList);
				shuffleMode = START_MODE_RESTART;
				NumericList.removeToVoids(deckList);
			} while (isReDealing(deckList, playerSize, cardSize));

			// Открытие козырной карты
			int trumpCard = deckList.get(0);
			int trumpPack = Pack.setAttr(trumpCard, 1048576, true);
			trumpPack = Pack.setAttr(trumpPack, 8192, true);
			trumpPack = Pack.setAttr(trumpPack, 131072, true);
			deckList.set(0, trumpPack);
			gs.suitTrump = UCard.getSuit(Pack.getCard(trumpPack));

			// Видимость козырной масти в менеджере
			mGameListener.setDeclaringTrump(gs.suitTrump);

			// Основной цикл раздачи
			AnimateAction animateAction = new AnimateAction(DurakGameManager.this);

			mGameListener.fillCardCont(gs, animateAction);
			animateAction.pause();
			Move move = new Move();
			move.moveActions = new ArrayList<FlyAction>();
			// The dealing animation is queued as one Move, with relocatePack given 0 where Deal
			// passes the configured animation value.
			move.startOffset = 80;
			move.zOrdering = 0;
			DealingToPlayers dealingToPlayers = new DealingToPlayers() {
				@Override
				protected void onDeal(int nextDeckCard, int playerId, int cardNum) {
					FlyAction fa;
					fa = new FlyAction(0, nextDeckCard, playerId, -1, 2, 0);
					move.moveActions.add(fa);

				}
			};
			dealingToPlayers.start(playerSize, cardSize);
			relocatePack(move, 0, 0, false, R.raw.get_card_flip);

			// Определяем игрока, с которого начнется раунд
			gs.playerBeginRound = getPlayerBeginRound(gs.playerLastDurak);
			gs.playerMove = gs.playerBeginRound;
			gs.playerAttack = gs.playerBeginRound;
			gs.playerDefense = Util.getNextPlayerId(gs.playerAttack, playerSize);
			mGameListener.showThink(-1);
			mGameListener.setPlayerBar(-1, gs);
			mGameListener.showDirectionMove(gs.playerAttack, gs.playerDefense);
			mGameListener.setDeckCount(deckList.getPackCount());
			// A new deal starts with an empty move log, so undo cannot reach into the previous
			// game.
			gs.moveLog.removeAllMoves();
			mGameListener.setEnableUndoRedo(false, false);
			pushBilletToStack(new Billet(GamePart1.GAME_PART1_PID));
		}

		/**
		 * Picks the first attacker. With no previous loser it is the holder of the lowest trump,
		 * or of the lowest card if nobody holds a trump; otherwise it is the player before or
		 * after the previous loser, depending on the learning mode.
		 */
		int getPlayerBeginRound(int lastDurak) {
			int playerBeginRound;
			int playerSize = getPlayersSize();
			if (lastDurak == -1) {
				// Первый круг игры: находится игрок с наименьшим козырем
				playerBeginRound = Util.findPlayerMinCard(gs.packs, gs.suitTrump, playerSize);
				if (playerBeginRound == -1) {
					// Козырей на руках нет, ищем игрока с наименьшей картой
					playerBeginRound = Util.findPlayerMinCard(gs.packs, -1, playerSize);
				}
			} else {
				if (mGameConfig.isDurakLearn()) {
					// Первым атакует игрок перед прошлым дураком
					playerBeginRound = Util.getPrevPlayerId(gs.playerLastDurak, playerSize);
				} else {
					// Первым атакует игрок после прошлого дурака
					playerBeginRound = Util.getNextPlayerId(gs.playerLastDurak, playerSize);
				}
			}
			return playerBeginRound;
		}

		/**
		 * Blanks take pack indices from 52 upward, after the card indices 0 to 51, so
		 * getPackLocation never confuses a blank with a card.
		 */
		void fillBlanks() {
			int packIndex = 52;
			for (int ib = 0; ib < gs.moveBlanks.length; ib++) {
				gs.moveBlanks[ib] = Pack.setAttr(packIndex++, 4096, false);
				gs.moveBlanks[ib] = Pack.setAttr(gs.moveBlanks[ib], 8192, true);
			}
		}

		/**
		 * Simulates the deal on the shuffled deck and returns true if any player would hold 5 or
		 * more cards of one suit.
		 */
		boolean isReDealing(final PackList deckList, int playerSize, int cardSize) {
			final SparseIntArray playerCards = new SparseIntArray(playerSize * DEAL_PLAYER_CARDS);

			DealingToPlayers dealingToPlayers = new DealingToPlayers() {
				@Override
				protected void onDeal(int nextDeckCard, int playerId, int cardNum) {
					// Во время раздачи запоминаем игрока и его на руках
					// карты
					int card = Pack.getCard(deckList.get(nextDeckCard));
					// cardNum stays below 6, so playerId * 10 + cardNum gives each player a
					// separate key range; for example player 2, card 3 uses key 23.
					int cardIndex = playerId * 10 + cardNum;
					playerCards.put(cardIndex, card);
				}
			};
			dealingToPlayers.start(playerSize, cardSize);

			final int maxEqualsCard = 4;
			for (int suit = 0; suit < 4; suit++) {
				for (int playerId = 0; playerId < playerSize; playerId++) {
					int eqCard = 0;
					// Проверка карт на руках
					for (int i = 0; i < DEAL_PLAYER_CARDS; i++) {
						int cardIndex = playerId * 10 + i;
						int card = playerCards.get(cardIndex);
						if (suit == UCard.getSuit(card)) {
							eqCard++;
						}
						if (eqCard > maxEqualsCard) {
							// Ошибка, у игрока 5 и более карт одной масти
							if (DEBUG) {
								Log.i(TAG, "Пересдача Игрок=" + playerId);
							}
							return true; // запускаем пересдачу
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Starts a game: mode 1 keeps the previous loser for choosing the first attacker, and mode 2
	 * marks the game as a restart, which checkGameOver does not count in the statistics. The mode
	 * is passed on to Dealing, which uses it for the first shuffle.
	 */
	private final class Prepare extends Phase {
		public static final int PREPARE_PID = 68;
		public static final int MODE_VAL = 20;
		private int mode;

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return PREPARE_PID;
		}

		private Prepare(int mode) {
			this.mode = mode;
		}

		@Override
		public void run() {
			if (DEBUG) {
				Log.v(TAG, "Prepare runPrepare");
			}

			// Always the local configuration; this phase also resets mpClient to false below.
			int playerSize = mGameConfig.getPlayersSize();
			int lastPlayerDurak = -1;
			if (mode == 1) {
				lastPlayerDurak = gs.playerLastDurak;
			}

			gs.prepare(App.i().isNetworkConnected(), playerSize);
			setGameInProgress(true);
			gs.setCalculateStatistic(true);
			// The loser is written back after gs.prepare, so prepare cannot overwrite the value
			// kept for mode 1.
			gs.playerLastDurak = lastPlayerDurak;

			mpClient = false;
			gs.screenMenuButtonCode = 16;

			// Decides whether this device serves remote clients in the game that is starting.
			mpServer = mGameListener.prepareRemoteClient();
			if (mpServer) {
				mGameListener.prepareRemoteProfiles();
			}

			// Only the first round can use the 5-card defence limit; Deal sets the limit back to 6
			// for every later round.
			gs.maxDefenseHomeCards = mGameConfig.isFirst5Cards() ? 5 : 6;
			gs.flags.set(GameFields.GF_MODE_RESTART, mode == 2);

			mGameListener.initViews(true);
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
			mGameListener.setPlayerBar(-1, gs);
			mGameListener.showGameToast(null);

			Bundle args = prepareArgs();
			mGameListener.onSystemMessage(args);

			pushBilletToStack(new Billet(Dealing.DEALING_PID).put(Dealing.MODE_VAL, mode));
		}
	}

	/**
	 * Rebuilds the whole table UI from gs without changing the game state. The multiplayer branch
	 * refreshes only the cards and the move prompt.
	 */
	private final class RefreshCardCont extends Phase {
		public static final int CARD_CONT_PID = 70;

		@Override
		public int getId() {
			return CARD_CONT_PID;
		}

		@Override
		public void run() {
			if (isMPGame()) {
				AnimateAction animateAction = new AnimateAction(DurakGameManager.this);
				mGameListener.fillCardCont(gs, animateAction, false);
				animateAction.pause();
				showTypeYourMove(getRunningVisibleFazeId(), false);
			} else {
				if (DEBUG) {
					Log.v(TAG, "FRefreshCardCont runPrepare");
				}

				mGameListener.setDeclaringTrump(gs.suitTrump);

				AnimateAction animateAction = new AnimateAction(DurakGameManager.this);
				mGameListener.fillCardCont(gs, animateAction);
				animateAction.pause();
				PackList deckList = PacksFactory.getDeckList(gs.packs);
				mGameListener.setDeckCount(deckList.getPackCount());
				mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);

				mGameListener.setPlayerBar(-1, gs);
				mGameListener.showGameToast(gs.gameToast);
				mGameListener.showDirectionMove(gs.playerAttack, gs.playerDefense);
				showTypeYourMove(getRunningVisibleFazeId(), false);
			}
		}
	}

	private final class Deal extends Phase {

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return DEAL_PID;
		}

		/**
		 * Ends a round: table cards go to the defender when the defender took (PASS), otherwise to
		 * the trash, then hands are refilled and the game-over check decides whether another round
		 * starts.
		 */
		@Override
		public void run() {
			mGameListener.showTypeYourMove(0, 4, 0, false, 0, true);
			showGameToast(null);
			final int animationMove;
			if (gs.flags.get(GameSpace.GF_QUICK_GAME)) {
				animationMove = 0;
			} else {
				animationMove = mGameConfig.getAnimationMove();
			}

			gs.moveLog.removeAllMoves();
			mGameListener.setEnableUndoRedo(false, false);

			// Если атакует ручной игрок, запоминаем карты атаки для расчета рейтинга
			List<Integer> leaderBoardT = null;
			// Attack cards are recorded only when the manual player attacked this round;
			// checkGameOver rates only in that case.
			if (getManualPlayer() == gs.playerAttack) {
				leaderBoardT = new ArrayList<Integer>();
			}

			boolean isStrugglePass = gs.leadResultAction[gs.playerDefense] == 1;
			// Если защита забирает, карты со стола уходят ей, иначе в отбой

			int targetIndex = isStrugglePass ? gs.playerDefense : 0;
			int targetPackBlockName = isStrugglePass ? 0 : 3;
			Move move = new Move();
			move.startOffset = 80;
			move.moveActions = new ArrayList<FlyAction>();
			PackList blankList = PacksFactory.getMoveList(gs.packs);
			for (int i = 0; i < 2; i++) {
				blankList.setColumn(i);
				for (int i2 = 0; i2 < blankList.size(); i2++) {
					int packSrc = blankList.get(i2);
					if (packSrc == -1) {
						break;
					}
					if (leaderBoardT != null) {
						// Column 0 holds the attack cards, so only those count toward the score.
						if (i == 0) {
							leaderBoardT.add(Pack.getCard(packSrc));
						}
					}
					FlyAction fa = new FlyAction(i, i2, targetIndex, -1, 1, targetPackBlockName);
					move.moveActions.add(fa);
				}
			}
			relocatePack(move, 0, animationMove, false, R.raw.get_card_flip);

			PackList playerList = PacksFactory.getPlayerList(gs.packs);
			PackList deckList = PacksFactory.getDeckList(gs.packs);
			deal(deckList, playerList, animationMove);
			// When checkGameOver ends the game no further phase is queued, so the game thread
			// stops here.
			if (!checkGameOver(deckList, playerList, leaderBoardT)) {
				if (gs.leadResultAction[gs.playerDefense] == 1) {
					// After taking, the defender loses the turn: the next player with cards after
					// the defender attacks, and the next player with cards after that defends.
					gs.playerBeginRound = getNextAttackSmartId(gs.playerDefense, gs.playerDefense, true);
					gs.playerDefense = getNextAttackSmartId(gs.playerBeginRound, -1, true);
				} else {
					/*
					 * Если защита отбилась, то ходит защитник, но если на руках у него ничего нет, то следующий игрок с картами
					 */
					gs.playerBeginRound = (playerList.setColumn(gs.playerDefense).getPackCount() > 0) //
					? gs.playerDefense //
					: getNextAttackSmartId(gs.playerDefense, -1, true);
					gs.playerDefense = getNextAttackSmartId(gs.playerBeginRound, -1, true);
				}

				// The first-round limit of 5 never applies after the first Deal.
				gs.maxDefenseHomeCards = 6;
				gs.numRound++;
				gs.playerAttack = gs.playerBeginRound;
				gs.playerMove = gs.playerAttack; // next attack
				gs.clearLeadResult();

				pushBilletToStack(new Billet(GAME_PART1_PID));
				if (DEBUG) {
					Log.d(TAG, "end FDeal");
				}
			}
		}

		/**
		 * Only checks when the deck is empty. Counts the players who still hold cards; with at
		 * most one left the game ends, and that player, if any, is the loser, while zero left is a
		 * draw with loser -1.
		 */
		private boolean checkGameOver(PackList deckList, PackList playerList, List<Integer> leaderBoardT) {
			int playerIdDurak;
			if (deckList.getPackCount() == 0) {
				int playerActiveCount = 0;
				playerIdDurak = -1;
				for (int playerId = 0; playerId < gs.playerSize; playerId++) {
					int hand = playerList.setColumn(playerId).getPackCount();
					if (hand > 0) {
						playerActiveCount++;
						playerIdDurak = playerId; // Последний дурак
					}
				}
				if (playerActiveCount <= 1) {
					if (playerActiveCount == 0) {
						playerIdDurak = -1;
						if (DEBUG) {
							Log.d(TAG, "End game draw");
						}
					}
					for (int playerId = 0; playerId < gs.playerSize; playerId++) {
						playerList.setColumn(playerId);
						RateManager.Rate rate = mRm.getRate(playerId, null);
						if (rate == null) {
							rate = new RateManager.Rate(playerId);
							mRm.putRate(rate);
						}
						// Restarted games do not change totalGame, totalGameAlt or winning;
						// winning is added only to the player stored in playerIdDurak.
						if (!gs.flags.get(GameFields.GF_MODE_RESTART)) {
							rate.totalGame++;
							rate.totalGameAlt++;
							if (playerIdDurak != -1) {
								if (playerId == playerIdDurak) {
									rate.winning++;
								}
							}
						}
					}
					// Расчет очков
					// Записываем в рейтинг очки
					if (!isMPGame()) {
						RateManager.Rate rate = mRm.getRate(getManualPlayer(), null);
						// The manual player scores only if it attacked the final round, the game
						// was not a draw and it is not the loser; in every other case its rating
						// becomes 0.
						if (leaderBoardT != null && playerIdDurak != -1 && playerIdDurak != getManualPlayer()) {
							rate.rating = calculateLeaderBoardScore(leaderBoardT);
						} else {
							rate.rating = 0;
						}
						mRm.save();
					}
					mGameListener.gameOver(playerIdDurak, !isMPGame() ? gs.playerAttack : -1);
					gs.playerLastDurak = playerIdDurak;
					onFinishGame();
					return true;
				}
			}

			return false;
		}

		/**
		 * Walks clockwise from the player after playerAttack, skipping excludePlayer and, when
		 * defensePlayerCards is true, any player with an empty hand. Pass -1 as excludePlayer to
		 * skip nobody.
		 */
		private int getNextAttackSmartId(int playerAttack, int excludePlayer, boolean defensePlayerCards) {
			int playerSize = getPlayersSize();
			int nextAttackId = Util.getNextPlayerId(playerAttack, playerSize);
			PackList playerList = PacksFactory.getPlayerList(gs.packs);
			while (nextAttackId == excludePlayer //
					|| (defensePlayerCards //
					&& playerList.setColumn(nextAttackId).getPackCount() == 0))
			{
				nextAttackId = Util.getNextPlayerId(nextAttackId, playerSize);
			}
			return nextAttackId;
		}

		/**
		 * Scores the final attack cards. Counts how many cards at the start of the list share the
		 * first card's value; with a run of at least 2 the score is (W(first) * 3 - (4 - run)) *
		 * playerSize + 250, otherwise it is the sum of W over all cards times playerSize. In both
		 * cases undoCount is subtracted and the result is clamped at 0. For example, with W = 5, a
		 * run of 2, 3 players and 1 undo: (15 - 2) * 3 + 250 - 1 = 288.
		 */
		private int calculateLeaderBoardScore(List<Integer> leaderBoardT) {
			int maxCardValue = -1;
			int maxCardValueCnt = 1;
			int rating = 0;
			for (int card : leaderBoardT) {
				if (DEBUG) {
					Log.d(TAG, "lastAttackCard " + UCard.getCardName(card));
				}
				if (maxCardValue == -1) {
					maxCardValue = card;
				} else {
					if (UCard.getValue(maxCardValue) == UCard.getValue(card)) {
						maxCardValueCnt++;
					} else {
						break;
					}
				}
			}
			final int playerSize = getPlayersSize();
			if (maxCardValueCnt > 1) {
				rating = (Util.getLeaderBoardCardW(maxCardValue) * 3 - (4 - maxCardValueCnt)) * playerSize + 250;
				rating -= gs.undoCount;
				if (DEBUG) {
					Log.d(TAG, "rating =" + rating + " epauletCount = " + maxCardValueCnt);
				}
				if (rating < 0) {
					rating = 0;
				}
			} else {
				for (int card : leaderBoardT) {
					rating += Util.getLeaderBoardCardW(card);
				}
				rating *= playerSize;
				rating -= gs.undoCount;
				if (DEBUG) {
					Log.d(TAG, "rating = " + rating + " epauletCount = " + maxCardValueCnt);
				}
				if (rating < 0) {
					rating = 0;
				}
			}
			return rating;
		}

		/**
		 * Refills hands in Durak order: the round starter first, then the other players clockwise
		 * without the defender, and the defender last. Cards are drawn from the top index of the
		 * deck downwards, and refilling stops for everyone once the deck runs out. For example,
		 * with 5 deck cards, a starter holding 4 gets indices 4 and 3, the next player needing 3
		 * gets 2, 1 and 0, and the defender gets none.
		 */
		private void deal(final PackList deckList, PackList playerList, int animationMove) {
			List<Integer> attackList = new ArrayList<Integer>();
			attackList.add(gs.playerBeginRound);
			// The false flag makes players with empty hands still receive cards here.
			int i = getNextAttackSmartId(gs.playerBeginRound, gs.playerDefense, false);
			while (i != gs.playerBeginRound) {
				attackList.add(i);
				i = getNextAttackSmartId(i, gs.playerDefense, false);
			}
			attackList.add(gs.playerDefense);

			int itDeal = deckList.getPackCount() - 1;
			Move move = new Move();
			move.startOffset = 80;
			move.moveActions = new ArrayList<FlyAction>();
			boolean b = true;
			for (int i2 = 0; i2 < attackList.size() && b; i2++) {
				int playerId = attackList.get(i2);
				playerList.setColumn(playerId);
				int removeCount = DEAL_PLAYER_CARDS - playerList.getPackCount();
				while (removeCount > 0) {
					if (itDeal >= 0) {
						FlyAction fa;
						fa = new FlyAction(0, itDeal, playerId, -1, 2, 0);
						move.moveActions.add(fa);
						removeCount--;
						--itDeal;
					} else {
						b = false;
						break;
					}
				}
			}
			relocatePack(move, 0, animationMove, false, R.raw.get_card_flip);
			mGameListener.setDeckCount(deckList.getPackCount());
		}
	}

	/**
	 * Starts one turn of the current mover. An AI move is computed and animated directly on the
	 * game thread, then GamePart2 is queued; a manual mover is instead offered WaitManualLead both
	 * as the follow-up to a drag and as the button action.
	 */
	private final class GamePart1 extends Phase {
		public static final int GAME_PART1_PID = 5;

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return GAME_PART1_PID;
		}

		@Override
		public void run() {
			int playerMove = gs.playerMove;

			if (DEBUG) {
				Log.d(TAG, "playerMove = " + playerMove + " playerDefense = " + gs.playerDefense + " playerAttack = " + gs.playerAttack);
			}
			// The translation limit is recomputed each turn because it depends on the round number
			// and the current table.
			boolean translated = ContractManager.hasTranslated(mGameConfig, gs.numRound);
			gs.maxTranslatedCards = SearchTools.maxTranslatedCards(gs, translated);
			gs.screenMenuButtonCode = yourMoveActionBarCode();

			// Cleared so WaitManualLead sees only the actions of this turn.
			gs.leadResultMoveActions.clear();
			boolean manualPlayerOut = isManualPlayerOut();
			gs.flags.set(GameSpace.GF_MANUAL_PLAYER_OUT, manualPlayerOut);

			// В сетевой игре показываем, что ходит другой игрок
			if (isMPGame() && !isAIControl(playerMove)) {
				mGameListener.showThink(playerMove);
			}
			mGameListener.showDirectionMove(gs.playerAttack, gs.playerDefense);
			showTypeYourMove(getId(), true);
			if (isAIControl(playerMove)) {
				// Расчет хода искусственным игроком
				SearchTools.lead(gs);
				Move move = new Move();
				move.moveActions = new ArrayList<FlyAction>(gs.leadResultMoveActions);
				/*
				 * Ход пишется в журнал только в одиночной игре и только если журнал не пуст.
				 */
				if (!isMPGame() && gs.moveLog.size() > 0) {
					move.currentStatus = new GameSpace.MoveLogStatus(gs);
					gs.moveLog.add(move);
				}
				FMove fMove = new FMove(move);
				// The AI move runs synchronously here instead of going through the billet stack.
				fMove.run();
				pushBilletToStack(new Billet(GamePart2.GAME_PART2_PID));
			} else {
				// move() queues billetAfterMove after the drag animation and onUiAction queues
				// billetUiAction after a button press, so either path reaches WaitManualLead.
				gs.billetAfterMove = gs.billetUiAction = new Billet(WAIT_MANUAL_LEAD_PID);
			}
		}

		/**
		 * Only single-player games track whether the manual player has run out of cards.
		 */
		private boolean isManualPlayerOut() {
			if (!isMPGame()) {
				PackList playerList = PacksFactory.getPlayerList(gs.packs, getManualPlayer());
				return playerList.getPackCount() == 0;
			}
			return false;
		}
	}

	private final class GamePart2 extends Phase {
		public static final int GAME_PART2_PID = 6;

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return GAME_PART2_PID;
		}

		/**
		 * Decides who acts next. -1 from getNextPlayerMove ends the round with Deal; any other
		 * value updates the roles and loops back to GamePart1.
		 */
		@Override
		public void run() {
			mGameListener.showThink(-1);
			showGameToast(gs.playerMove);
			int nextPlayerMove = getNextPlayerMove();
			if (nextPlayerMove < 0) {
				if (DEBUG) {
					Log.d(TAG, "playerMove = " + gs.playerMove + " playerDefense = " + gs.playerDefense + " playerAttack = " + gs.playerAttack
							+ " leadResultAction = " + Arrays.toString(gs.leadResultAction));
				}
				// With the round-completed dialog enabled, the DEAL billet is offered only as a
				// button action, and billetAfterMove is cleared so no card can be dragged while
				// the dialog shows.
				if (!gs.flags.get(GameSpace.GF_MANUAL_PLAYER_OUT) && isAIControl(gs.playerDefense) && !isManualControl(gs.playerMove)) {
					if (mGameConfig.showDialogueRoundCompleted()) {
						gs.screenMenuButtonCode = endRoundActionBarCode();
						gs.billetAfterMove = null;
						gs.billetUiAction = new Billet(DEAL_PID);
						showTypeYourMove(getId(), true);
					} else {
						pushBilletToStack(new Billet(DEAL_PID));
					}
				} else {
					pushBilletToStack(new Billet(DEAL_PID));
				}
			} else {
				doTransitionMove(nextPlayerMove);
				validateAttackPass();
				pushBilletToStack(new Billet(GamePart1.GAME_PART1_PID));
			}
			if (DEBUG) {
				Log.d(TAG, "doTransitionMove");
			}
		}

		/**
		 * After the defender beats a card, every other player who still has cards loses an earlier
		 * PASS and may attack again.
		 */
		void validateAttackPass() {
			if (gs.playerMove == gs.playerDefense) {
				if (gs.leadResultAction[gs.playerDefense] != 1) {
					PackList playerList = PacksFactory.getPlayerList(gs.packs);
					for (int player = 0, len; player < getPlayersSize(); player++) {
						len = playerList.setColumn(player).getPackCount();
						if (player != gs.playerMove && len != 0) {
							gs.leadResultAction[player] = 0;
						}
					}
				}
			}
		}

		/**
		 * Marks PASS for every attacker that SearchTools reports has no playable card, so the turn
		 * order skips them.
		 */
		void autoSetAttackPass() {
			for (int i = 0; i < getPlayersSize(); i++) {
				// В режиме MP решение за ручных игроков не принимаем
				if (i != gs.playerDefense && (!isMPGame() || isAIControl(i))) {
					if (!SearchTools.isAvailableToAttackCards(gs, i)) {
						gs.leadResultAction[i] = 1; // PASS
					}
				}
			}
		}

		/**
		 * Computes the next mover, or -1 when the round is over. enoughBlanks comes from
		 * Util.defensePlayerEnough using both column counts, the defender's hand size and
		 * maxDefenseHomeCards, and a true value ends the round whenever the defender has taken or
		 * all attackers are done.
		 */
		int getNextPlayerMove() {
			final int nextPlayerMove;
			int playerMove = gs.playerMove;
			PackList playerList = PacksFactory.getPlayerList(gs.packs);
			final int playerEnough = playerList.setColumn(gs.playerDefense).getPackCount();
			PackList blankList = PacksFactory.getMoveList(gs.packs);
			final int moveSize = blankList.setColumn(1).getPackCount();
			final int bf = blankList.setColumn(0).getPackCount();
			final boolean enoughBlanks = Util.defensePlayerEnough(bf, moveSize, playerEnough, gs.maxDefenseHomeCards);
			if (playerMove == gs.playerDefense) {
				switch (gs.leadResultAction[playerMove]) {
				case 5: // translated
					nextPlayerMove = Util.getNextAttackPlayer(gs.playerDefense, gs.playerDefense, gs.playerSize, playerList, null);
					break;
				// PASS without a full table deliberately falls through to default, so attackers
				// may still add cards to a taking defender.
				case 1: // PASS
					if (enoughBlanks) {
						// Конец хода
						nextPlayerMove = -1;
						break;
					}
				default:
					if (!enoughBlanks) {
						autoSetAttackPass();
						// The current attacker keeps the turn while it has cards and has not
						// passed; otherwise Util picks the next attacker.
						if (playerList.setColumn(gs.playerAttack).getPackCount() > 0 && gs.leadResultAction[gs.playerAttack] != 1) {
							nextPlayerMove = gs.playerAttack;
						} else {
							nextPlayerMove = Util.getNextAttackPlayer(gs.playerAttack, gs.playerDefense, gs.playerSize, playerList,
									gs.leadResultAction);
						}
					} else {
						// Конец хода
						nextPlayerMove = -1;
					}
					break;
				}
			} else {
				switch (gs.leadResultAction[playerMove]) {
				// Атакующие карты
				case 1: // PASS
					autoSetAttackPass();
					nextPlayerMove = Util.getNextAttackPlayer(playerMove, gs.playerDefense, gs.playerSize, playerList, gs.leadResultAction);
					break;
				default:
					if (gs.leadResultAction[gs.playerDefense] == 1) { // Защита в PASS
						if (enoughBlanks) {
							// Конец хода
							nextPlayerMove = -1;
						} else {
							autoSetAttackPass();
							nextPlayerMove = Util.getNextAttackPlayer(playerMove, gs.playerDefense, gs.playerSize, playerList, gs.leadResultAction);
						}
					} else {
						// Ход защитника
						nextPlayerMove = gs.playerDefense;
					}
					break;
				}
			}
			return nextPlayerMove;
		}

		/**
		 * Applies the roles for the player chosen by getNextPlayerMove. A translation makes the
		 * old defender the attacker and round starter and the chosen player the new defender;
		 * otherwise the mover changes, and the attacker changes too unless an attacker hands the
		 * turn to the defender.
		 */
		void doTransitionMove(int nextPlayerMove) {
			if (gs.playerMove == gs.playerDefense) {
				switch (gs.leadResultAction[gs.playerMove]) {
				// если Защита перевела на следующего игрока - то смещается
				// атака по кругу
				case 5: // translated
					gs.playerAttack = gs.playerBeginRound = gs.playerDefense;
					gs.playerDefense = gs.playerMove = nextPlayerMove;
					break;
				default:
					gs.playerMove = nextPlayerMove;
					gs.playerAttack = nextPlayerMove;
					break;
				}
			} else {
				switch (gs.leadResultAction[gs.playerMove]) {
				// Атакующие карты
				case 1: // PASS
					gs.playerMove = nextPlayerMove;
					gs.playerAttack = nextPlayerMove;
					break;
				default:
					gs.playerMove = nextPlayerMove;
					break;
				}
			}
		}

		/**
		 * Bar code 14 when the defender has taken, 13 otherwise; the same choice appears in
		 * yourMoveActionBarCode.
		 */
		int endRoundActionBarCode() {
			return gs.leadResultAction[gs.playerDefense] == 1//
					? 14 //
					: 13;
		}
	}

	/**
	 * Turns the manual player's finished drag or button press into a leadResultAction code, or
	 * asks for another move by re-offering itself.
	 */
	private final class WaitManualLead extends Phase {
		public static final int WAIT_MANUAL_LEAD_PID = 7;

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return WAIT_MANUAL_LEAD_PID;
		}

		@Override
		public void run() {
			int playerMove = gs.playerMove;
			if (DEBUG) {
				Log.d(TAG, "WaitManualLead leadResultAction = " + (int) gs.leadResultAction[playerMove] + " leadResultMoveActions size = "
						+ gs.leadResultMoveActions);
			}
			// No recorded card action means the turn ended through the button; an earlier
			// translation (defender) or DISMISS (attacker) is kept instead of being turned into
			// PASS.
			if (gs.leadResultMoveActions.size() == 0) {
				// this is PASS
				if (gs.playerMove == gs.playerDefense) {
					if (gs.leadResultAction[playerMove] != 5) {
						gs.leadResultAction[playerMove] = 1; // PASS
					}
				} else {
					if (gs.leadResultAction[playerMove] != 2) {
						gs.leadResultAction[playerMove] = 1; // PASS
					}
				}
			} else {
				boolean translated = ContractManager.hasTranslated(mGameConfig, gs.numRound);
				gs.maxTranslatedCards = SearchTools.maxTranslatedCards(gs, translated);
				PackList blankList = PacksFactory.getMoveList(gs.packs);
				int bf = blankList.setColumn(0).getPackCount();
				int moveSize = blankList.setColumn(1).getPackCount();
				if (playerMove == gs.playerDefense) {
					FlyAction xfa = gs.leadResultMoveActions.get(0);
					// A defender card placed on column 0, the attack column, is a translation; the
					// defender is asked again while fewer than maxTranslatedCards lie there and it
					// holds another card of the first card's value.
					if (xfa.toX == 0) {
						gs.leadResultAction[playerMove] = 5;
						if (bf < gs.maxTranslatedCards && isAvailableTranslatedCards(playerMove, blankList.get(0, 0))) {
							gs.billetAfterMove = gs.billetUiAction = new Billet(WAIT_MANUAL_LEAD_PID);
							gs.screenMenuButtonCode = yourMoveActionBarCode();
							gs.leadResultMoveActions.clear();
							showTypeYourMove(getId(), true);
							return;
						}
					} else if (bf == moveSize) {
						gs.leadResultAction[playerMove] = 2;
					} else {
						// Some attack card is still unbeaten, so the defender must keep playing.
						gs.billetAfterMove = gs.billetUiAction = new Billet(WAIT_MANUAL_LEAD_PID);
						gs.screenMenuButtonCode = yourMoveActionBarCode();

						gs.leadResultMoveActions.clear();

						gs.leadResultAction[playerMove] = 0; // не подбросили,
																// не взяли
						showTypeYourMove(getId(), true);
						return;
					}
				} else {
					PackList playerList = PacksFactory.getPlayerList(gs.packs);
					int playerEnough = playerList.setColumn(gs.playerDefense).getPackCount();
					boolean enoughBlanks = Util.defensePlayerEnough(bf, moveSize, playerEnough, gs.maxDefenseHomeCards);
					// An attacker keeps adding cards while the table has room and it can play,
					// unless single-move mode allows only one card per turn and the defender has
					// not taken.
					if (!enoughBlanks) {
						if (SearchTools.isAvailableToAttackCards(gs, playerMove)) {
							if (gs.leadResultAction[gs.playerDefense] == 1 || !mGameConfig.isSingleMove()) {
								// Если надо кидать карту
								gs.billetAfterMove = gs.billetUiAction = new Billet(WAIT_MANUAL_LEAD_PID);
								gs.screenMenuButtonCode = 13;

								gs.leadResultMoveActions.clear();
								gs.leadResultAction[playerMove] = 2; // DISMISS
								showTypeYourMove(getId(), true);
								return;
							}
						}
					}
					gs.leadResultAction[playerMove] = 2; // DISMISS
				}
			}
			pushBilletToStack(new Billet(GamePart2.GAME_PART2_PID));
		}

		/**
		 * True when NumericList.calculateValue over the player's hand for the value of the first
		 * table card is positive.
		 */
		boolean isAvailableTranslatedCards(int player, int firstTranslatedCard) {
			PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
			int nCard = UCard.getValue(Pack.getCard(firstTranslatedCard));
			return NumericList.calculateValue(playerList, nCard) > 0;
		}
	}

	/**
	 * Animates one Move, forward or reversed; the sound depends on the direction, and quick game
	 * mode runs it with animation value 0.
	 */
	private final class FMove extends PhaseMove {
		public static final int FLY_MOVE_PID = 73;
		public static final int MOVE_VAL = 0;

		public FMove(Move move) {
			super(move);
		}

		@Override
		public void run() {
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
			int animationMove;
			if (gs.flags.get(GameSpace.GF_QUICK_GAME)) {
				animationMove = 0;
			} else {
				animationMove = mGameConfig.getAnimationMove();
			}
			int soundResourceId = moveRoot.reverse //
					? R.raw.get_card_flip //
					: R.raw.put_card_flip;
			relocatePack(moveRoot, 0, animationMove, false, soundResourceId);
		}
	}

	/**
	 * Undoes the moves in the log for the current turn and refreshes the toast, prompt and undo
	 * buttons.
	 */
	private final class Undo extends Phase {
		@Override
		public int getId() {
			return UNDO_PID;
		}

		@Override
		public void run() {
			undo();
			mGameListener.showGameToast(gs.gameToast);
			showTypeYourMove(getRunningVisibleFazeId(), true);
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
		}

		public void undo() {
			int fazeId = getRunningVisibleFazeId();
			switch (fazeId) {
			// From GamePart2, GamePart1 is queued again, then control falls through to the shared
			// undo steps.
			case GAME_PART2_PID:
				pushBilletToStack(new Billet(GAME_PART1_PID));
			case GAME_PART1_PID:
			case WAIT_MANUAL_LEAD_PID:
				// Each undo raises undoCount, which calculateLeaderBoardScore subtracts from the
				// final score.
				gs.undoCount++;
				Move move;
				while ((move = gs.moveLog.getPrevMove()) != null) {
					GameSpace.MoveLogStatus mls = (GameSpace.MoveLogStatus) move.currentStatus;
					// The snapshot is restored before the reverse animation runs, so the animation
					// starts from the state of gs before that move.
					mls.copyTo(gs);
					Move moveReverse = move.createReverse();
					moveReverse.reverse = true;
					FMove fMove = new FMove(moveReverse);
					fMove.run();
				}
				break;
			default:
				break;
			}

		}
	}

	private void showGameToast(GameDialog toast) {
		if (DEBUG) {
			Log.d(TAG, "showGameToast toast = " + toast);
		}
		// Stored in gs so RefreshCardCont and Undo can show the same toast again.
		gs.gameToast = toast;
		mGameListener.showGameToast(toast);
	}

	/**
	 * Shows a "took" toast only for a passing defender and a translation toast for any mover;
	 * another defender action clears the toast, while an attacker's action leaves it unchanged.
	 */
	private void showGameToast(int playerMove) {
		switch (gs.leadResultAction[playerMove]) {
		case 1:
			if (playerMove == gs.playerDefense) {
				showGameToast(new MPPlayDialog(1, playerMove));
			}
			break;
		case 5:
			showGameToast(new MPPlayDialog(4, playerMove));
			break;
		default:
			if (playerMove == gs.playerDefense) {
				showGameToast(null);
			}
			break;
		}
	}

	private void showTypeYourMove(int fazeId, boolean force) {
		// The fourth argument is true for attackers and for a defender who is translating.
		mGameListener.showTypeYourMove(gs.playerMove, fazeId, gs.screenMenuButtonCode, gs.playerMove != gs.playerDefense
				|| gs.leadResultAction[gs.playerMove] == 5, gs.maxTranslatedCards, force);
	}

	/**
	 * Picks the action bar code for the mover: 15 for the defender, and for an attacker 16 on an
	 * empty attack column, otherwise 14 or 13 depending on whether the defender has taken.
	 */
	private int yourMoveActionBarCode() {
		int screenMenuButtonCode;
		if (gs.playerMove == gs.playerDefense) {
			screenMenuButtonCode = 15;
		} else {
			PackList blankList = PacksFactory.getMoveList(gs.packs, 0);
			screenMenuButtonCode = blankList.get(0) == -1//
					? 16 //
					: (gs.leadResultAction[gs.playerDefense] == 1//
							? 14 //
							: 13);
		}
		return screenMenuButtonCode;
	}
}
