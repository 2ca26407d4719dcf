/*
 * Connects the touch UI of a trick-taking card game to its game thread. The constructor registers
 * the phase handlers, and the UI asks this class which cards may move, where they may land and
 * which must be greyed out, going by the phase id from getRunningVisibleFazeId(). Card positions
 * are found by scanning the hand and move lists in gs.packs, and whether a card is legal in the
 * lead phase comes from checkLead. Player input is turned into billets pushed onto the inherited
 * stack and followed by notifyGameThread(). gs.billetAfterMove and gs.billetUiAction act as gates
 * that show whether a move or a UI action is currently awaited, and onPrepare resets the game
 * space for each new game.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivityController;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.LeadLogStatus;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.GameHint;
import ru.belnotra.atlas.android.game.thousand.phases.AllMy;
import ru.belnotra.atlas.android.game.thousand.phases.Assign;
import ru.belnotra.atlas.android.game.thousand.phases.Calc;
import ru.belnotra.atlas.android.game.thousand.phases.CancelDownCards;
import ru.belnotra.atlas.android.game.thousand.phases.Dealing;
import ru.belnotra.atlas.android.game.thousand.phases.DeclineHiddenGame;
import ru.belnotra.atlas.android.game.thousand.phases.DownCard;
import ru.belnotra.atlas.android.game.thousand.phases.FMove;
import ru.belnotra.atlas.android.game.thousand.phases.GameOver;
import ru.belnotra.atlas.android.game.thousand.phases.HiddenGame;
import ru.belnotra.atlas.android.game.thousand.phases.Lead;
import ru.belnotra.atlas.android.game.thousand.phases.MoveDownCards;
import ru.belnotra.atlas.android.game.thousand.phases.MoveTrick;
import ru.belnotra.atlas.android.game.thousand.phases.Prepare;
import ru.belnotra.atlas.android.game.thousand.phases.RefreshCardCont;
import ru.belnotra.atlas.android.game.thousand.phases.Reshuffle;
import ru.belnotra.atlas.android.game.thousand.phases.Reshuffle6;
import ru.belnotra.atlas.android.game.thousand.phases.ShowDialogAssign;
import ru.belnotra.atlas.android.game.thousand.phases.TenderWidow;
import ru.belnotra.atlas.android.game.thousand.phases.Undo;
import ru.belnotra.atlas.android.game.thousand.phases.WidowMove;
import ru.belnotra.atlas.android.game.thousand.phases.WidowOpen;
import ru.belnotra.atlas.android.statistics.TDBTools;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.aima.environment.NumericList;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.OnlineGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.game.WatchCount;
import ru.belnotra.cardsdk.util.Utilites;

public final class TPlayMechanics extends OnlineGameManager
		implements ITPlayMechanics {
	/**
	 * Phase ids, matched against getRunningVisibleFazeId() in this class to choose per-phase rules
	 * for dragging, disabling and logging.
	 */
	public static final int ALL_MY_PID = 11;
	public static final int ASSIGN_PID = 7;
	public static final int BIT_CALC1 = 5;
	public static final int BIT_CALC10 = 14;
	public static final int BIT_CALC11 = 15;
	public static final int BIT_CALC2 = 6;
	public static final int BIT_CALC3 = 7;
	public static final int BIT_CALC4 = 8;
	public static final int BIT_CALC5 = 9;
	public static final int BIT_CALC6 = 10;
	public static final int BIT_CALC7 = 11;
	public static final int BIT_CALC8 = 12;
	public static final int BIT_CALC9 = 13;
	public static final int BIT_REDEALING1 = 1;
	public static final int BIT_REDEALING2 = 2;
	public static final int BIT_REDEALING3 = 3;
	public static final int BIT_REDEALING4 = 4;
	public static final int CALC_PID = 4;
	public static final int CANCEL_DOWN_CARDS_PID = 10;
	public static final int DECLINE_HIDDEN_GAME_PID = 17;
	public static final int DOWN_CARDS1_PID = 1;
	public static final int DOWN_CARDS2_PID = 15;
	private static final byte EMPTY = -1;
	public static final int GAME_OVER_PID = 13;
	public static final int HIDDEN_GAME_PID = 16;
	public static final int LEAD_PID = 3;
	public static final int LEAD_TIME_STOPWATCH = 2;
	public static final int MOVE_DOWN_CARDS_PID = 6;
	public static final int MOVE_TRICK_PID = 8;
	public static final int REDEALING_PID = 5;
	public static final int RESHUFFLE_6_PID = 18;
	public static final int SHOW_DIALOG_ASSIGN_PID = 12;
	public static final int TENDER_WIDOW_PID = 2;
	public static final int WIDOW_MOVE_PID = 14;
	public static final int WIDOW_OPEN_PID = 9;

	private static final String TAG = "TPlayMechanics";
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Shared marker billet. A multiplayer client sets it as gs.billetAfterMove so that
	 * hasOnUiMove() turns true, yet move() never pushes it, because a client skips that push.
	 */
	private static final Billet BILLET_EMPTY = new Billet(EMPTY_PID);

	public static final boolean[] directMoveBlanks = new boolean[3];

	private TGameListener mGameListener;
	private TContractConfiguration mTContractConfiguration;
	private RateManager mRm;
	/**
	 * Same object as the inherited gf, kept under its GameSpace type. It is null until the
	 * constructor assigns it after super returns.
	 */
	public GameSpace gs;
	/**
	 * Cached lead scan time, where 0 means not yet read; see getTimeLeadScan().
	 */
	private int mTimeLeadScan;
	private ThousandConfig mGameConfig;
	private ThousandCustom mGameCustom;
	private Contract mContract;

	public TPlayMechanics(IActivityController context, GameFields gameSpace) {
		super(context, gameSpace);

		gs = (GameSpace) gf;
		mGameConfig = (ThousandConfig) context.getGameConfig();
		mGameCustom = (ThousandCustom) context.getGameCustom();
		mTContractConfiguration = ((ThousandActivityController) context)
				.getAgreement();

		mGameListener = (TGameListener) context;
		mContract = new TContract(mTContractConfiguration);

		mRm = new RateManager(context.getActivity(), context.getGameId(), 0,
				getPlayersSize());
		// Ratings are loaded at once, so getRateManager() has data before the first game.
		mRm.load();

		// Этапы игры
		putPreloadedPhases(new Prepare(context, this));
		putPreloadedPhases(new RefreshCardCont(context, this));
		putPreloadedPhases(new Dealing(context, this));
		putPreloadedPhases(new AllMy(context, this));
		putPreloadedPhases(new Assign(this));
		putPreloadedPhases(new Calc(context, this));
		putPreloadedPhases(new CancelDownCards(context, this));
		putPreloadedPhases(new HiddenGame(context, this));
		putPreloadedPhases(new DeclineHiddenGame(context, this));
		putPreloadedPhases(new DownCard(context, this));
		putPreloadedPhases(new FMove(context, this));
		putPreloadedPhases(new GameOver(context, this));
		putPreloadedPhases(new WidowOpen(context, this));
		putPreloadedPhases(new WidowMove(context, this));
		putPreloadedPhases(new Reshuffle(context, this));
		putPreloadedPhases(new Reshuffle6(context, this));
		putPreloadedPhases(new Undo(context, this));
		putPreloadedPhases(new TenderWidow(context, this));
		putPreloadedPhases(new ShowDialogAssign(context, this));

		putPreloadedPhases(new MoveTrick(this));
		putPreloadedPhases(new Lead(context, this));
		putPreloadedPhases(new MoveDownCards(context, this));
	}

	@Override
	protected GameFields createGameFields(IActivityController context) {
		// Prepared with the current network state and the configured player count, as onPrepare
		// does for each new game.
		GameSpace gs = new GameSpace();
		gs.prepare(App.i().isNetworkConnected(),
				context.getGameConfig().getPlayersSize());
		return gs;
	}

	@Override
	public void prepareMPClient(String host, int player, int playerSize) {
		super.prepareMPClient(host, player, playerSize);

		// A client starts with an empty hidden-card record sized to the session's player count and
		// with no hint, and the game thread starts only after the views are initialised.
		gs.hiddenCards = new LastTrick(playerSize);
		gs.gameHint = null;
		mGameListener.initViews(true);
		
		startGameThread();
	}

	@Override
	public TGameListener getGameListener() {
		return mGameListener;
	}

	@Override
	public RateManager getRateManager() {
		// A multiplayer client uses the host's rate manager once it is present; until then, and in
		// local games, the locally loaded one is returned.
		return mpClient && (mpRemoteRS != null) ? mpRemoteRS : mRm;
	}

	@Override
	public ThousandCustom getGameCustom() {
		return mGameCustom;
	}

	@Override
	public Contract getContract() {
		return mContract;
	}

	@Override
	public ScoreSheet getScoresheet() {
		return gs.scoreSheet;
	}

	@Override
	public int getRunningVisibleFazeId() {
		// A client reports the phase id held in mpFaze instead of its own running phase.
		return isMpClient() ? mpFaze : super.getRunningVisibleFazeId();
	}

	@Override
	public void createActionsToMove(int srcPack, int targetPack,
			List<FlyAction> puFlyActions) {
		// Drags are honoured only while a move is awaited, that is while billetAfterMove is set;
		// otherwise puFlyActions stays untouched.
		if (hasOnUiMove()) {
			FlyAction action = new FlyAction();
			int pack = getPackLocation(action, srcPack, true);

			// Only a card in a hand (list name 0) of a player this device controls can start a
			// move.
			if ((action.fromName == 0) && isManualControl(action.fromX)) {
				PackList ml = PacksFactory.getMovesList(gs.packs);

				// With no drop target, as for a tap, a free move slot is picked. In DOWN_CARDS1 it
				// is the first other player whose slot at rowMove is empty, and in LEAD it is the
				// mover's own slot if that slot is empty. For example, mover 1 in DOWN_CARDS1 with
				// player 0's slot filled and player 2's slot empty gets targetPack =
				// moveBlanks[2].
				if (targetPack == -1) {
					switch (getRunningVisibleFazeId()) {
					case DOWN_CARDS1_PID:
					case LEAD_PID:
						for (int player = 0; player < getPlayersSize(); player++) {
							if (((getRunningVisibleFazeId() != DOWN_CARDS1_PID) || (player != action.fromX))
									&& ((getRunningVisibleFazeId() != LEAD_PID) || (player == action.fromX))) {
								pack = ml.get(player, gs.rowMove);
								if (pack == -1) {
									targetPack = gs.moveBlanks[player];
									break;
								}
							}
						}
						break;
					default:
						break;
					}
				}

				if (targetPack != -1) {
					pack = getPackLocation(action, targetPack, false);
					// A drop is accepted in DOWN_CARDS1 only onto another player whose first move
					// row is empty, and in LEAD only onto the mover's own column when checkLead
					// allows the card. Other phases add nothing.
					switch (getRunningVisibleFazeId()) {
					case DOWN_CARDS1_PID:
						if (action.fromX != action.toX) {
							if (ml.get(action.toX, 0) == -1) {
								puFlyActions.add(action);
							}
						}
						break;
					case LEAD_PID:
						if (action.fromX == action.toX) {
							if (checkLead(srcPack, action.fromX)) {
								puFlyActions.add(action);
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void createDisableCardNDecks(int player, Collection<Integer> dst) {
		// Only the lead phase restricts cards, so in any other phase dst gets nothing. Empty hand
		// slots (-1) are skipped, and the card-deck ids of cards failing checkLead are added.
		PackList l = PacksFactory.getPlayerList(gs.packs, player);

		for (int index = 0; index < l.size(); index++) {
			int pack = l.get(player, index);

			if (pack != -1) {
				switch (getRunningVisibleFazeId()) {
				case LEAD_PID:
					if (!checkLead(pack, player))
						dst.add(Pack.getCardNDeck(pack));
					break;
				default:
					break;
				}
			}
		}
	}

	// Проверяет, можно ли сходить картой по правилам масти и козыря
	private boolean checkLead(int srcPack, int player) {
		// r stays true unless one of the rules below forbids the card.
		boolean r = true;

		int card, suit, cardMove, suitMove;
		PackList pl;

		cardMove = Pack.getCard(srcPack);
		suitMove = UCard.getSuit(cardMove);

		pl = PacksFactory.getPlayerList(gs.packs, player);
		int playerJ = 0;

		// playerJ counts the trumps in the hand, and it stays 0 while no trump is declared (-1).
		if (gs.suitTrump != -1)
			playerJ = NumericList.calculateSuit(pl, gs.suitTrump);

		// For the trick's first player, a trump lead is restricted only when the contract sets
		// forbiddenTrumps4 and the trump was declared by another player. Then it passes only if
		// playerJ equals getPackCount(), e.g. 3 cards with 3 trumps pass while 3 cards with 2
		// trumps fail.
		if (gs.playerBeginDrawing == player) {
			boolean move2J = mContract.forbiddenTrumps4() && (suitMove == gs.suitTrump);

			if (move2J && (gs.playerSetTramp != gs.playerBeginDrawing)) {
				int pcc = pl.getPackCount();

				r = (playerJ == pcc);
			}
		} else {
			// Other players must follow the suit of the card the first player placed at rowMove.
			// Holding none of that suit, they must play a trump if they hold one, and holding
			// neither, any card passes. For example, if hearts were led and the hand has no hearts
			// but two trumps, only those trumps pass.
			PackList pl2 = PacksFactory.getMovesList(gs.packs,
					gs.playerBeginDrawing);
			card = pl2.get(gs.rowMove);
			card = Pack.getCard(card);
			suit = UCard.getSuit(card);
			int c = NumericList.calculateSuit(pl, suit);

			if (c > 0) {
				r = (suitMove == suit);
			} else if (playerJ > 0) {
				r = ((suitMove == gs.suitTrump) || (gs.suitTrump <= -1));
			}
		}

		return r;
	}

	public int getPackLocation(FlyAction puFlyAction, int targetPack,
			boolean isFrom) {
		// Matching compares Pack.getCardNDeck values rather than whole pack values.
		int value = Pack.getCardNDeck(targetPack);

		// A blank stands for a move slot. It is found among gs.moveBlanks and located at the
		// current rowMove in the move lists (name 1).
		if (Pack.isBlank(targetPack)) {
			int[] blankPacks = gs.moveBlanks;
			for (int player = 0; player < blankPacks.length; player++) {
				int trg = Pack.getCardNDeck(blankPacks[player]);

				if (value == trg) {
					puFlyAction.set(player, gs.rowMove, 1, isFrom);
					return blankPacks[player];
				}
			}
		} else {
			// Other packs are looked up in the hands player by player (name 0) and then in the
			// move lists (name 1). The first match fills puFlyAction as source or target according
			// to isFrom and returns the stored pack.
			PackList plAll = PacksFactory.getPlayerList(gs.packs);
			int playerSize = getPlayersSize();
			for (int playerID = 0; playerID < playerSize; playerID++) {
				plAll.setColumn(playerID);

				for (int row = 0; row < plAll.size(); row++) {
					int pack = plAll.get(row);

					if (pack != -1) {
						int trg = Pack.getCardNDeck(pack);

						if (value == trg) {
							puFlyAction.set(playerID, row, 0, isFrom);
							return pack;
						}
					}
				}
			}

			plAll = PacksFactory.getMovesList(gs.packs);

			for (int col = 0; col < 3; col++) {
				plAll.setColumn(col);

				for (int row = 0; row < plAll.size(); row++) {
					int pack = plAll.get(row);

					if (pack != -1) {
						int trg = Pack.getCardNDeck(pack);

						if (value == trg) {
							puFlyAction.set(col, row, 1, isFrom);
							return pack;
						}
					}
				}
			}
		}

		// When no match is found, puFlyAction is left as it was and targetPack comes back
		// unchanged.
		Log.w(TAG, "Location not found pack " + targetPack);
		return targetPack;
	}

	@Override
	public void move(List<FlyAction> puFlyActions, boolean isUISafe) {
		if (DEBUG)
			Log.v(TAG, "move()");
		doLockUi();
		Move m = new Move();
		// The actions are copied into the Move, so the caller may go on using its own list.
		m.moveActions = new ArrayList<>(puFlyActions);

		Billet logMove = null;
		// Undo history is kept only outside multiplayer games.
		boolean push2Stack = !isMPGame();

		switch (getRunningVisibleFazeId()) {
		case DOWN_CARDS1_PID:
			if (push2Stack) {
				gs.moveLog.add(m);
			}

			// With hasLimit3, the cards land on face 2 instead of face 1, and they always leave
			// from face 1.
			int toFace = mContract.hasLimit3() ? 2 : 1;
			for (FlyAction action : puFlyActions) {
				action.toFace = toFace;
				action.fromFace = 1;
			}
			break;
		case LEAD_PID:
			if (push2Stack) {
				// A lead stores the game status with the move and is preceded by a null entry, so
				// each lead takes two moveLog entries while a DOWN_CARDS1 move takes one.
				m.currentStatus = new LeadLogStatus(gs);

				gs.moveLog.add(null);
				gs.moveLog.add(m);
			}
			for (FlyAction action : puFlyActions)
				action.toFace = 1;
			break;
		default:
			break;
		}

		// The move billet is pushed before the awaited after-move billet. A client skips the
		// latter, as its after-move billet is only the BILLET_EMPTY marker.
		logMove = new Billet(MOVE_PID).put(0, m);
		pushBilletToStack(logMove);

		if (!mpClient)
			pushBilletToStack(gs.billetAfterMove);
		// Clearing it makes hasOnUiMove() false, so further drags are refused until a new move is
		// awaited.
		gs.billetAfterMove = null;

		notifyGameThread();
	}

	@Override
	public boolean isSwitchSelected(int srcPack, int targetPack) {
		FlyAction t = new FlyAction();
		FlyAction s = new FlyAction();

		getPackLocation(t, srcPack, true);
		getPackLocation(s, targetPack, false);

		// Returns true when both packs lie in the same column and the same kind of list, e.g. both
		// in player 1's hand.
		return (t.fromX == s.toX) && (t.fromName == s.toName);
	}

	@Override
	public void setLockUiFlag(int lockAll, int lockUi, boolean vAll, boolean vUI) {
		super.setLockUiFlag(lockAll, lockUi, vAll, vUI);

		// Only a client derives the move gate from the lock flags. With both flags false it gets
		// BILLET_EMPTY, which opens hasOnUiMove(), and any lock clears it.
		if (mpClient)
			gs.billetAfterMove = (!vAll && !vUI) ? BILLET_EMPTY : null;
	}

	@Override
	public boolean hasOnUiMove() {
		return gs.billetAfterMove != null;
	}

	@Override
	public boolean hasOnUiAction() {
		return gs.billetUiAction != null;
	}

	public void resetOnUiAction() {
		gs.billetUiAction = null;
	}

	@Override
	public void onDialogAction(int action) {
		// The tap-dialog flag is cleared before the base class handles the choice.
		gs.flags.clear(GameSpace.GF_VISIBLE_TAP_DIALOG);
		super.onDialogAction(action);
	}

	public void onUiAction() {
		if (DEBUG)
			Log.v(TAG, "onUiAction");

		doLockUi();
		// The billet is taken and cleared before the game thread is woken, so an action it sets
		// next is kept.
		Billet uiAction = gs.billetUiAction;
		gs.billetUiAction = null;
		pushBilletToStack(uiAction);
		notifyGameThread();
	}

	@Override
	public void doRefreshPlayersBar() {
		// Skipped while gs is null, as it is before the constructor has assigned it.
		if (gs != null)
			mGameListener.setPlayerBar(-1, gs);
	}

	@Override
	public List<FlyAction> getTargetActions(int srcPack) {
		// targetActions is reused, so a list returned earlier is cleared by the next call.
		targetActions.clear();

		PackList ml = PacksFactory.getMovesList(gs.packs);
		for (int player = 0; player < getPlayersSize(); player++) {
			int pack = ml.get(player, gs.rowMove);
			// Each player whose slot at rowMove is still empty becomes a possible target.
			if (pack == -1) {
				FlyAction flyAction = new FlyAction(player, -1, player, -1, 1, 1);
				targetActions.add(flyAction);
			}
		}
		return targetActions;
	}

	@Override
	public List<Integer> getSubPacks(int rawPack) {
		FlyAction action = new FlyAction();
		int pack = getPackLocation(action, rawPack, true);
		subPacks.clear();

		// Only a card in a hand this device controls yields a one-item list, and anything else
		// yields an empty one. subPacks is reused like targetActions.
		if ((action.fromName == 0) && isManualControl(action.fromX)) {
			subPacks.add(pack);
		}

		return subPacks;
	}

	@Override
	public int getPack(int playerId, int row, int name) {
		int r = -1;

		// Returns -1 when PacksFactory has no list for that player and name.
		PackList l = PacksFactory.getPackList(gf.packs, playerId, name);

		if (l != null)
			r = l.get(row);
		return r;
	}

	public int getNumRound() {
		return gs.numRound;
	}

	@Override
	public void doDealing() {
		super.doDealing();

		// After the base dealing setup, the dealing phase is queued and the game thread woken.
		pushBilletToStack(new Billet(DEALING_PID).put(20, 1));
		notifyGameThread();
	}

	public LastTrick getLastTrick() {
		LastTrick r;

		if (gs.rowMove == 0) {
			r = gs.hiddenCards;
		} else {
			r = new LastTrick(gs.playerSize);
			// Rebuilds the previous row, e.g. rowMove 3 reads gs.tricks[2] and move row 2, and
			// gives null if that trick is not stored. noticed is false, so the packs are not
			// changed.
			int rowMove = gs.rowMove - 1;
			Trick lastTrick = gs.tricks[rowMove];

			if (lastTrick == null)
				r = null;
			else {
				int playerBeginDrawing = lastTrick.playerBeginDrawing;
				int playerWinTrick = lastTrick.playerWinTrick;
				int suitTrump = lastTrick.suitTrump;
				fixingLastTrick(gs, r, playerBeginDrawing, playerWinTrick,
						suitTrump, rowMove, false);
			}
		}

		return r;
	}

	public GameHint doGameHint() {
		return gs.gameHint;
	}

	@Override
	public void onFinallyGameThread() {
		if (DEBUG)
			Log.v(TAG, "onFinallyGameThread");

		// Multiplayer game state is not saved to the local config.
		if (!isMPGame())
			mGameConfig.saveGameSpace(gs);

		mGameListener.onSaveSystemMessages();
	}

	/**
	 * Обновляет кнопку с меню на экране
	 */
	public void refreshScreenMenuButton(int buttonMenuCode) {
		// The code is stored in gs and shown for gs.playerMove, flagged when that player is
		// remotely controlled.
		gs.screenMenuButtonCode = buttonMenuCode;
		int playerId = gs.playerMove;

		mGameListener.setActionBarItem(playerId, gs.screenMenuButtonCode,
				isRemoteControl(playerId));
	}

	public int getTimeLeadScan() {
		// Read lazily from the customization for the current difficulty. onPrepare resets it to 0
		// so each new game reads it again, and a value below 1 is read again on every call.
		if (mTimeLeadScan < 1)
			mTimeLeadScan = getGameCustom().getTimeLeadScan(
					getGameConfig().getDifficultyLevel());

		return mTimeLeadScan;
	}

	@Override
	public void clearNextPhaseBillets() {
		if (DEBUG)
			Log.d(TAG, "clearNextPhaseBillets");
		super.clearNextPhaseBillets();

		// Pending move and UI-action billets are dropped as well, so hasOnUiMove() and
		// hasOnUiAction() turn false.
		gs.billetAfterMove = null;
		gs.billetUiAction = null;
	}

	public void onPrepare(int mask) {
		int playersSize = mGameConfig.getPlayersSize();

		// Statistics of the game being left are saved before gs.prepare resets the space, unless
		// mask is 2 or statistics were switched off for that game.
		if (gs.hasCalculateStatistic() && (mask != 2))
			updateStatistics(playersSize);

		gs.prepare(App.i().isNetworkConnected(), playersSize);
		gs.stopwatch.putWatchCount(LEAD_TIME_STOPWATCH, new WatchCount());

		setGameInProgress(true);

		// Marks the new game for statistics, so the next onPrepare records it.
		gs.setCalculateStatistic(true);

		mTimeLeadScan = 0;

		// A new game starts out of client mode. Server mode follows prepareRemoteClient(), and
		// when it is true the remote profiles and agreement are prepared.
		mpClient = false;
		mTContractConfiguration.setMpRemote(mpClient, null);
		mpServer = mGameListener.prepareRemoteClient();
		if (mpServer) {
			mGameListener.prepareRemoteProfiles();
			mGameListener.prepareRemoteAgreement();
		}

		Random rnd = new Random();

		boolean testString = false;
		if (DEBUG)
			testString = true;

		// In debug builds the dealer is always player 0; otherwise Utilites.rnd picks one between
		// 0 and playersSize - 1.
		if (testString)
			gs.playerDealing = 0;
		else
			gs.playerDealing = Utilites.rnd(rnd, 0, playersSize - 1);

		// The views are rebuilt after gs is reset, so they show the new game.
		mGameListener.initViews(true);
		mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
		mGameListener.setPlayerBar(-1, gs);
		mGameListener.fillScoresheet(gs.scoreSheet, gs.numRound, gs.numGoldRound);

		mGameListener.showGameDialog(null);
	}

	private void updateStatistics(int playersSize) {
		// Results are folded into gs.statistics first. Per-player values are committed only when
		// they are prepared for this player count, under game id 1 and the current person id.
		TStatistics.doGameOver(gs, playersSize);

		int gameId = 1;
		if ((gs.statistics != null) && gs.statistics.isPrepare(playersSize)) {
			Map<Integer, ContentValues> m = gs.statistics.getPlayers();
			if (DEBUG)
				Log.d(TAG, "До апдейта\n" + TDBTools.toString(m));
			TDBTools.updateAndCommit(mGameListener.getActivity(),
					getController().getConfiguration().getPersonId(),
					gameId, m);
		}
	}

	public static void fixingLastTrick(GameSpace gs, Trick lastTrick,
			int playerBeginDrawing, int playerIdWinTrick, int suitTrump,
			int rowMove, boolean noticed) {
		// Copies the trick's leader, winner and trump, then takes each player's card at rowMove
		// from the move lists.
		lastTrick.playerBeginDrawing = playerBeginDrawing;
		lastTrick.playerWinTrick = playerIdWinTrick;
		lastTrick.suitTrump = suitTrump;

		PackList ml = PacksFactory.getMovesList(gs.packs);

		for (int indexPlayer = 0; indexPlayer < gs.playerSize; indexPlayer++) {
			ml.setColumn(indexPlayer);
			int pack = ml.get(rowMove);

			// With noticed set, attribute 131072 is also set on each move pack and written back
			// through the move list.
			if (noticed) {
				pack = Pack.setAttr(pack, 131072, true);
				ml.set(rowMove, pack);
			}

			int cardNDeck = Pack.getCardNDeck(pack);
			lastTrick.setValueAt(indexPlayer, cardNDeck);
		}
	}

}
