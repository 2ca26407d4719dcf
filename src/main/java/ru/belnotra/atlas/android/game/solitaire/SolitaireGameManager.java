/*
 * Runs a solitaire game with seven columns, four home piles and a closed and an open deck, all
 * held as card codes in the shared gs.packs array. UI requests such as moves and deck draws run
 * prepareMove or queue billets: phase ids with payloads in numbered slots. notifyGameThread then
 * wakes the game thread, which turns each billet into a Phase and runs it. Phases update the
 * referee's score, time and status and the move log, then ask the listener to animate and refresh
 * the screen. Requests that lock the UI end by queuing an UNLOCK_UI billet. A Prepare phase queues
 * Dealing, and a won game ends in initGameOver, which records statistics.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.GameDialogList;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.game.solitaire.Status;

public final class SolitaireGameManager extends GameManager {

	private static final String TAG = "SolitaireGameManager";

	/**
	 * Read once when the class loads; it only gates log output.
	 */
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Scratch copy of gs.packs used by AutoMove and getAllMy so search code can change piles
	 * without touching the live game. arraycopy copies exactly 275 entries, so gs.packs must be at
	 * least that long, and each use overwrites the previous contents.
	 */
	private int[] mClonePacks = new int[275];
	/**
	 * Endless one-second ticker, recreated in onStartGameThread and cancelled when the game thread
	 * is cancelled or finishes.
	 */
	private CountDownTimer mTimer;

	private SolitaireGameListener mGameListener;
	private SolitaireConfig mGameConfig;
	private StatisticList mStatisticList;
	private GameSpace gs;

	/**
	 * Together with mHasWindowFocus this decides pauseTimer: the clock stops while the window
	 * lacks focus or the menu is open.
	 */
	private boolean mHasMenuOpen;
	private boolean mHasWindowFocus;
	private IActivityController mAc;

	/**
	 * Phase id shared by the billet queued in drawDeck and by DrawDeck.getId, so the two must stay
	 * equal.
	 */
	public static final int DRAW_DECK_FID = 3;

	/**
	 * Phases that need no payload are registered once here, while getPreloadedPhases builds the
	 * others per billet. The casts require this.gf to be a GameSpace and the controller to be a
	 * SolitaireGameListener. If nothing was saved, four empty Statistic entries with ids 0 to 3
	 * are created.
	 */
	public SolitaireGameManager(IActivityController ac, GameFields gf) {
		super(ac, gf);
		mAc = ac;
		gs = (GameSpace)this.gf;
		mGameConfig = (SolitaireConfig)ac.getGameConfig();
		mGameListener = (SolitaireGameListener)ac;
		putPreloadedPhases(new AutoMove());
		putPreloadedPhases(new Undo());
		putPreloadedPhases(new Redo());
		putPreloadedPhases(new RefreshCardCont());
		putPreloadedPhases(new DrawDeck());
		mStatisticList = (StatisticList)mGameConfig.loadStatistic();
		if (mStatisticList == null) {
			mStatisticList = new StatisticList();
			mStatisticList.add(new Statistic(0));
			mStatisticList.add(new Statistic(1));
			mStatisticList.add(new Statistic(2));
			mStatisticList.add(new Statistic(3));
		}
		// Restored fields may already hold a referee, so the current statistics slot is synced to
		// it; on a fresh start this waits until Prepare.
		if (gs.referee != null)
			mStatisticList.setCurrentStatsId(gs.referee.currentStatsId);
	}

	/**
	 * Builds a new GameSpace from the controller's config before the constructor's own fields are
	 * set, which is why it reads the config from its argument.
	 */
	@Override
	protected GameFields createGameFields(IActivityController gsc) {
		SolitaireConfig gameConfig = (SolitaireConfig)gsc.getGameConfig();
		GameSpace gs = new GameSpace();
		// Not carried: the first deal's Prepare charges the Vegas stake, so it is charged once.
		gs.prepare(App.i().isNetworkConnected(),
				   gameConfig.getScoring(),
				   gameConfig.isCountTime(),
				   false);
		return gs;
	}

	@Override
	public void cancelGameThread() {
		if (DEBUG) Log.v(TAG, "cancelGameThread");
		// Cancelled before super so no tick reaches the referee after the game thread is told to
		// stop.
		if (mTimer != null)
			mTimer.cancel();
		super.cancelGameThread();
	}

	public int getTakeCard() {
		return mGameConfig.getTakeCard();
	}

	public StatisticList getStatisticList() {
		return mStatisticList;
	}

	@Override
	public SolitaireGameListener getGameListener() {
		return mGameListener;
	}

	/**
	 * Builds a phase for each billet that carries data: slot 20 holds the start mode for Prepare
	 * and Dealing, slot 0 the Move, and slot 10 the list of actions for AutoMoveAll. Any other id
	 * goes to the superclass.
	 */
	@Override
	public Phase getPreloadedPhases(Billet fb) {
		Phase result;
		switch(fb.phaseId) {
		case PREPARE_PID : result = new Prepare(fb.getInt(20)); break;
		case DEALING_PID : result = new Dealing(fb.getInt(20)); break;
		case MOVE_PID : result = new PhaseMoveImp((Move)fb.get(0)); break;
		case AUTO_MOVE_ALL_PID : result = new AutoMoveAll((List<FlyAction>)fb.get(10)); break;
		default : result = super.getPreloadedPhases(fb);
		}
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasWindowFocus = hasFocus;
		// The referee is null until a game has been prepared, so the flag is only applied once it
		// exists.
		if (gs.referee != null)
			gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
	}

	@Override
	public void onMenu(boolean open) {
		super.onMenu(open);
		mHasMenuOpen = open;
		// Same rule as onWindowFocusChanged: paused if either focus is lost or the menu is open.
		if (gs.referee != null)
			gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
	}
	
	/**
	 * Does nothing when the referee refuses another look at the deck for the current take-card
	 * count. Otherwise it locks the UI, queues the draw, an optional auto-move and the unlock,
	 * then wakes the game thread.
	 */
	public void drawDeck() {
		if (gs.referee.isAvailableViewDeck(getTakeCard())) {
			doLockUi();
			
			pushBilletToStack(new Billet(DRAW_DECK_FID));
			if (mGameConfig.isAutoMove())
				pushBilletToStack(new Billet(AUTO_MOVE_PID));
			pushBilletToStack(new Billet(UNLOCK_UI_PID));
			
			notifyGameThread();
		}
	}

	/**
	 * packLocation fills fa with the card's pile and may return a different card value, which is
	 * then used to collect the cards in that pile. The shared subPacks list is cleared and
	 * returned, so callers must not keep it across calls.
	 */
	@Override
	public List<Integer> getSubPacks(int card) {
		FlyAction fa = new FlyAction();
		card = SearchTools.packLocation(gs, fa, card, true);
		subPacks.clear();
		SearchTools.getSubPacks(gf.packs, fa, card, subPacks);
		return subPacks;
	}

	/**
	 * Fills actions only when a UI move is active and searchToPackLocation finds a legal target
	 * pile, returning -1 otherwise. The to-actions are added only if some from-actions were
	 * produced.
	 */
	@Override
	public void createActionsToMove(int fromCard, int toCard, List<FlyAction> actions) {
		if (hasOnUiMove()) {
			FlyAction fa = new FlyAction();
			SearchTools.packLocation(gs, fa, fromCard, true);
			int targetCard = SearchTools.searchToPackLocation(gs, fromCard, toCard, targetActions, fa);
			if (targetCard != -1) {
				if (DEBUG)
					Log.d(TAG, "createActionsToMove moveAction=" + fa + " srcPack=" + UCard.getCardName(Pack.getCard(fromCard)) + " targetPack=" + UCard.getCardName(Pack.getCard(targetCard)));
				SearchTools.getFromPacks(gf.packs, fa, actions);
				if (actions.size() > 0)
					SearchTools.getToPacks(gf.packs, fa, actions);
			}
		}
	}

	/**
	 * Rebuilds the shared targetActions list with one entry per column (pile kind 6) and one per
	 * home pile (pile kind 5). Each shift is -1 when the pile's first cell is -1, otherwise the
	 * list's pack count minus one. For example, a pack count of 3 gives a shift of 2.
	 */
	@Override
	public Collection<FlyAction> getTargetActions(int fromCard) {
		if (DEBUG)
			Log.d(TAG, "getTargetActions");
		targetActions.clear();
		PackList c = PacksFactory.getColumnList(gs.packs);
		FlyAction fa;
		int card;
		for(int i=0; i<7; i++) {
			card = c.get(i, 0);
			int maxShift = card == -1 ? -1 : c.getPackCount() - 1;
			fa = new FlyAction(i, maxShift, i, maxShift, 6, 6);
			targetActions.add(fa);
		}
		c = PacksFactory.getHomeList(gs.packs);
		for(int i=0; i<4; i++) {
			card = c.get(i, 0);
			int maxShift = card == -1 ? -1 : c.getPackCount() - 1;
			fa = new FlyAction(i, maxShift, i, maxShift, 5, 5);
			targetActions.add(fa);
		}
		return targetActions;
	}

	/**
	 * On the open deck (pile kind 8) only the top card can be picked, the one whose index equals
	 * the count minus one. Elsewhere a card can be picked only if it has flag 8192, which
	 * prepareMove treats as face up.
	 */
	public boolean hasSelectablePack(int card) {
		FlyAction fa = new FlyAction();
		SearchTools.packLocation(gs, fa, card, true);
		boolean result = true;
		if (fa.fromName == 8) {
			PackList p = PacksFactory.getOpenDeckList(gs.packs);
			result = p.getPackCount() - 1 == fa.fromY;
		} else {
			result = Pack.isFlag(card, 8192);
		}
		return result;
	}

	@Override
	public int getPack(int from, int shift, int container) {
		PackList c = PacksFactory.getPackList(gf.packs, from, container);
		// Returns -1 when no pile list matches from and container.
		return c == null ? -1 : c.get(shift);
	}

	/**
	 * Applies a whole auto-complete list at once. It plays one animation for every card, then
	 * feeds the referee one action at a time through a one-element list that is reused.
	 */
	private final class AutoMoveAll extends Phase {

		List<FlyAction> a;

		public AutoMoveAll(List<FlyAction> a) {
			this.a = a;
		}

		@Override
		public int getId() {
			return AUTO_MOVE_ALL_PID;
		}

		@Override
		public void run() {
			Move move = new Move();
			move.startOffset = 80;
			move.moveActions = a;
			relocatePack(move, 0, mGameConfig.getAnimationMove(), false, R.raw.put_card_flip);
			Referee sc = gs.referee;
			ArrayList<FlyAction> cleverMoveActions = new ArrayList<FlyAction>(1);
			int deck = getTakeCard();
			for(FlyAction fa : a) {
				cleverMoveActions.clear();
				cleverMoveActions.add(fa);
				sc.move(cleverMoveActions, deck);
			}
			mGameListener.setScreenInfoOnUiThread(sc.time, sc.getScore());
			if (hasGameOver()) initGameOver();
			else {
				// The bulk move is not logged, so the history is wiped rather than left pointing
				// at stale states, and the undo and redo buttons are refreshed.
				gs.moveLog.removeAllMoves();
				mGameListener.setEnableUndoRedo(
						gf.moveLog.isUndo(),
						gf.moveLog.isRedo());
			}
		}
	}

	/**
	 * Chooses a seed array by scoring (0, 1 or any other value) and take-card count (1 or any
	 * other value). For example, scoring 1 with take 3 reads solitaireSeeds13. Random.nextInt
	 * needs a positive bound, so each array must be non-empty.
	 */
	@Override
	protected int nextShuffleWinningSeed() {
		Resources r = mAc.getActivity().getResources();
		int[] ids;
		int scoring = mGameConfig.getScoring();
		int takeCard = getTakeCard();
		switch(scoring) {
		case 0:
			if (takeCard == 1)
				ids = r.getIntArray(R.array.solitaireSeeds01);
			else
				ids = r.getIntArray(R.array.solitaireSeeds03);
			break;
		case 1:
			if (takeCard == 1)
				ids = r.getIntArray(R.array.solitaireSeeds11);
			else
				ids = r.getIntArray(R.array.solitaireSeeds13);
			break;
		default:
			if (takeCard == 1)
				ids = r.getIntArray(R.array.solitaireSeeds21);
			else
				ids = r.getIntArray(R.array.solitaireSeeds23);
		}
		int index = new Random().nextInt(ids.length);
		return ids[index];
	}

	@Override
	protected String gameOptionsToString() {
		String result;
		String scoring = String.valueOf(mGameConfig.getScoring());
		String takeCard = String.valueOf(getTakeCard());
		// Joins the two digits, so scoring 2 with take 3 gives "level [23]".
		result = "level [" + scoring + takeCard + "]";
		return result;
	}

	/**
	 * prepareMove already updates the referee and the move log synchronously, so the queued MOVE
	 * billet only animates and checks the result.
	 */
	@Override
	public void move(List<FlyAction> a, boolean banAnimation) {
		doLockUi();
		Move move = prepareMove(a);
		pushBilletToStack(new Billet(MOVE_PID).put(0, move));
		if (mGameConfig.isAutoMove())
			pushBilletToStack(new Billet(AUTO_MOVE_PID));
		pushBilletToStack(new Billet(UNLOCK_UI_PID));
		notifyGameThread();
	}

	/**
	 * A column move that leaves a face-down card on top becomes a MoveLog of two steps: the stack
	 * move, then a flip of that card in place. Example: 5 cards with 2 moved gives nextPackIndex
	 * 5-2-1=2. Any other move is a single Move. Statuses are taken before and after the referee
	 * applies the move, so undo and redo can restore them.
	 */
	private Move prepareMove(List<FlyAction> a) {
		Move m;
		FlyAction fa = a.get(0);
		if (fa.fromName == 6) { // такое может быть только когда перемещение из колонки
			PackList fromList = PacksFactory.getColumnList(gs.packs, fa.fromX);
			int packCount = fromList.getPackCount();
			int nextPackIndex = packCount - a.size() - 1;
			if (nextPackIndex > -1) { // если под перемещаемой стопкой есть карта, по ней определяем, нужно ли её развернуть
				int pack = fromList.get(nextPackIndex);
				boolean isOpen = Pack.isFlag(pack, 8192);
				if (!isOpen) { // после перемещения стопки открываем оставшуюся под ней карту
					m = new MoveLog();
					Move move = new Move();
					move.zOrdering = 3;
					// Copied so the logged move does not share the caller's list.
					move.moveActions = new ArrayList<FlyAction>(a);
					
					((MoveLog)m).currentStatus = gs.referee.createStatus();
					gs.referee.move(a, getTakeCard());
					
					ArrayList<FlyAction> a1 = new ArrayList<FlyAction>(1);
					FlyAction fa1 = new FlyAction(fa.fromX, nextPackIndex, fa.fromX, nextPackIndex, 6, 6);
					a1.add(fa1);
					Move move1 = new Move();
					move1.zOrdering = 3;
					move1.moveActions = a1;
					gs.referee.move(a1, getTakeCard());
					((MoveLog)m).futureStatus = gs.referee.createStatus();
					((MoveLog)m).add(move);
					((MoveLog)m).add(move1);
					gs.moveLog.add(m);
					
					return m;
				}
			}
		}
		m = new Move();
		m.zOrdering = 3;
		m.moveActions = new ArrayList<FlyAction>(a);

		m.currentStatus = gs.referee.createStatus();
		gs.referee.move(a, getTakeCard());
		m.futureStatus = gs.referee.createStatus();
		gs.moveLog.add(m);
		return m;
	}

	/**
	 * Plays a logged move or group of moves, then checks for a win or offers auto-complete.
	 */
	private final class PhaseMoveImp extends PhaseMove {

		/**
		 * AutoMove clears this so its single steps skip the win check, which it then runs once
		 * after the loop.
		 */
		boolean checkGameOver = true;
		public PhaseMoveImp(Move move) {
			super(move);
		}

		@Override
		public void run() {
			mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			if (moveRoot.getId() == 1) { // история ходов
				MoveLog log = (MoveLog)moveRoot;
				for(int i=0; i<log.size(); i++) {
					Move mm = log.getMoveAt(i);
					FlyAction fa = mm.moveActions.get(0);
					int order;
					// A step whose source and target are the same pile is the flip added by
					// prepareMove, so it gets animation order 1 and the pick-up sound.
					boolean same = (fa.fromName == fa.toName) && (fa.fromX == fa.toX);
					order = same ? 1 : 0;
					int soundId = same ?
							R.raw.get_card_flip :
								R.raw.put_card_flip;
					relocatePack(mm, order, mGameConfig.getAnimationMove(), faster, soundId);
				}
			} else { // простой ход
				relocatePack(moveRoot, 0,
						mGameConfig.getAnimationMove(), faster, R.raw.put_card_flip);
			}
			if (checkGameOver && hasGameOver()) initGameOver();
			else if (!gs.autoMoveRequest && !mGameConfig.isAutoMove()) {
				List<FlyAction> allMy = getAllMy();
				if (allMy != null) {
					if (DEBUG)
						Log.v(TAG, "requestAutoMove");
					gs.autoMoveRequest = true;
					gs.gameDialog = new GameDialogList.DialogAutoMoveAll();
					putDialogBillet(-2, new Billet(UNLOCK_UI_PID));
					putDialogBillet(-1, new Billet(AUTO_MOVE_ALL_PID).put(10, allMy));
					mGameListener.showGameDialog(gs.gameDialog);
				}
			}
		}
		
		/**
		 * Returns null unless the closed deck is empty and every column card is face up. It then
		 * simulates home moves on the scratch copy and returns them only if they plus the cards
		 * already home make 52. Example: 40 home and 12 moves gives 52, so the list is returned.
		 */
		List<FlyAction> getAllMy() {
			List<FlyAction> a = null;
			PackList closedDeck = PacksFactory.getClosedDeckList(gs.packs);
			if (closedDeck.getPackCount() > 0) return null;
			
			PackList columns = PacksFactory.getColumnList(gs.packs);
			for(int i=0; i<7; i++) {
				columns.setColumn(i);
				for(int index=0; index<columns.size(); index++) {
					int c = columns.get(index);
					// -1 marks the end of a column.
					if (c == -1) break;
					if (!Pack.isFlag(c, 8192))
						return null;
				}
			}
			
			a = new ArrayList<FlyAction>();
			ArrayList<PackList> listFrom = new ArrayList<PackList>();
			System.arraycopy(gs.packs, 0, mClonePacks, 0, mClonePacks.length);
			listFrom.add(PacksFactory.getColumnList(mClonePacks));
			listFrom.add(PacksFactory.getOpenDeckList(mClonePacks));
			PackList listTo = PacksFactory.getHomeList(mClonePacks);
			SearchTools.createAutoActions(listFrom, listTo, a);
			
			PackList realHomeList = PacksFactory.getHomeList(gs.packs, -1);
			boolean completeGame = (a.size() != 0) && (a.size() + realHomeList.getPackCount() == 52);
			return completeGame ? a : null;
		}
	}

	/**
	 * mode is the start type carried in slot 20. Mode 2 skips counting the previous game, mode 3
	 * marks the deal as a winning deal, and mode 0 clears that mark.
	 */
	private final class Prepare extends Phase {

		int mode;

		private Prepare(int typeStart) {
			mode = typeStart;
		}

		@Override
		public int getId() {
			return PREPARE_PID;
		}

		@Override
		public void run() {
			// A game still pending statistics was abandoned, so it is recorded as a loss before
			// the fields are prepared again.
			if (gs.hasCalculateStatistic()) {
				if (mode != 2) {
					calculateStatistic();
					mGameConfig.saveStatistic(mStatisticList);
				}
			}
			gs.prepare(App.i().isNetworkConnected(),
					   mGameConfig.getScoring(),
					   mGameConfig.isCountTime(),
					   mGameConfig.isScoreSaved());
			setGameInProgress(true);
			// Set so a later Prepare counts this game if it is abandoned; initGameOver clears it
			// so a won game is not counted twice.
			gs.setCalculateStatistic(true);

			boolean winningDeal = mode == 3;
			// Modes other than 0 and 3 leave the winning-deal flag from the previous game.
			if (winningDeal || mode == 0)
				gs.flags.set(GameFields.GF_WINNING_DEAL, winningDeal);
			mStatisticList.setCurrentStatsId(gs.referee.currentStatsId);
			mGameListener.initTimeScore(mGameConfig.isCountTime(),
					mGameConfig.getScoring() != 0,
					mGameConfig.getScoring());
			mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			mGameListener.setEnableDealCross(!gs.referee.isAvailableViewDeck(getTakeCard()));
			pushBilletToStack(new Billet(DEALING_PID).put(20, mode));
		}
		
		/**
		 * Records an abandoned game. With statistic id 2, a positive score can raise the profit
		 * and any other score can lower the loss. Otherwise the loss is a run count: after a win
		 * it restarts at 1, for example loss 4 with a win last gives 1, else it grows by one.
		 */
		private void calculateStatistic() {
			if (gs.referee != null) { 
				Statistic s = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
				s.setTotalGame(s.getTotalGame() + 1);
				s.setTotalScore(gs.referee.getScore());
				s.addRecord(gs.referee.getScore());
				boolean vegas = s.getId() == 2;
				if (vegas) {
					int score = gs.referee.getScore();
					if (score > 0)
						s.setProfit(Math.max(s.getProfit(), score));
					else
						s.setLoss(Math.min(s.getLoss(), score));
				} else {
					if (s.getTotalGame() ==  1) {
						s.setLoss(s.getLoss() + 1);
					} else {
						s.setLoss(s.isLastResult() ? 1 : s.getLoss() + 1);
						s.setLastResult(false);
					}
				}
			}
		}
	}

	/**
	 * Lays out a new deal: marker packs, then 52 cards in the closed deck, then a shuffle and the
	 * opening deal into the columns.
	 */
	private final class Dealing extends Phase {
		int mode;
		public Dealing(int mode) {
			this.mode = mode;
		}
		@Override
		public int getId() {
			return DEALING_PID;
		}
		@Override
		public void run() {
			fillBlanks();
			// Every pile cell is reset to -1, the empty marker, before the closed deck is filled
			// with card values 0 to 51.
			Arrays.fill(gf.packs, -1);
			PacksFactory.release();
			int cards = 52;
			PackList closedDeck = PacksFactory.getClosedDeckList(gf.packs);
			{
				int tmpPack;
				for(int i=0; i<cards; i++) {
					tmpPack = Pack.setAttr(i, 4096, true);
					closedDeck.set(i, tmpPack);
				}
			}
			shuffle(mode, closedDeck);
			AnimateAction aa = new AnimateAction(SolitaireGameManager.this);
			mGameListener.fillCardCont(gf, aa);
			// Waits until the listener has built the card views, so the deal animation starts from
			// a complete layout.
			aa.pause();
			{
				int count = cards - 1;
				int[] arrCount = new int[7];
				Move move = new Move();
				move.moveActions = new ArrayList<FlyAction>();
				move.startOffset = 80;
				// Deals round-robin from the top of the closed deck (index 51 downward) while
				// column i still holds fewer than i+1 cards. It stops once column 6 has 7, so 28
				// cards are dealt. The card that completes a column gets face 1 and the others
				// face 2.
				for(int i=0; arrCount[6]<7; i++) {
					if (i > 6) i = 0;
					if (arrCount[i] < i + 1) {
						FlyAction fa = new FlyAction(0, count--, i, -1,
								7, 6);
						fa.toFace = arrCount[i] == i ? 1 : 2;
						move.moveActions.add(fa);
						arrCount[i]++;
					}
				}
				relocatePack(move, 0,
						mGameConfig.getAnimationDealing(), false, R.raw.put_card_flip);
			}
			pushBilletToStack(new Billet(UNLOCK_UI_PID));
		}
		/**
		 * Marker packs use values from 52 upward: home blanks, column blanks, then the closed and
		 * open deck blanks. 12288 is 4096 plus 8192.
		 */
		void fillBlanks() {
			int pack = 52;
			for(int i=0; i<gs.homeBlanks.length; i++)
				gs.homeBlanks[i] = Pack.setAttr(pack++, 12288, true);
			for(int i=0; i<gs.columnBlanks.length; i++)
				gs.columnBlanks[i] = Pack.setAttr(pack++, 12288, true);
			gs.closedDeckBlank = Pack.setAttr(pack++, 4096, true);
			gs.openDeckBlank = Pack.setAttr(pack++, 4096, false);
		}
	}

	/**
	 * Rebuilds the whole screen from the current state, for example after the view is recreated,
	 * and shows again any dialog that is still pending.
	 */
	private final class RefreshCardCont extends Phase {
		@Override
		public int getId() {
			return REFRESH_CARD_CONT_PID;
		}
		@Override
		public void run() {
			validateLockUi();
			mGameListener.initTimeScore(mGameConfig.isCountTime(),
					mGameConfig.getScoring() != 0,
					mGameConfig.getScoring());
			mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			AnimateAction aa = new AnimateAction(SolitaireGameManager.this);
			mGameListener.fillCardCont(gs, aa);
			aa.pause();
			mGameListener.setEnableDealCross(!gs.referee.isAvailableViewDeck(getTakeCard()));
			// The pause flag is only touched while a game runs, so a finished game's clock is left
			// as it is.
			if (isGameInProgress())
				gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
			mGameListener.showGameDialog(gs.gameDialog);
		}
	}

	/**
	 * Handles a click on the deck. When there is nothing left to draw, the open deck's cards go
	 * back as a reversed move. Otherwise cards are drawn, and a draw that empties the closed deck
	 * counts a look through the deck.
	 */
	private final class DrawDeck extends Phase {
		@Override
		public int getId() {
			return DRAW_DECK_FID;
		}
		@Override
		public void run() {
			int deck = getTakeCard();
			if (gs.referee.isAvailableViewDeck(deck)) {
				ArrayList<FlyAction> a = new ArrayList<FlyAction>();
				SearchTools.getResponseToClick(gs.packs, deck, a);
				if (a.size() == 0) { // перетасовка
					a.clear();
					SearchTools.getOpenDeckActions(gs.packs, a);
					// Both decks are empty, so there is nothing to log or animate.
					if (a.size() == 0) return;
					Move move = new Move();
					move.reverse = true;
					move.startOffset = 40;
					move.moveActions = a;
					move.currentStatus = gs.referee.createStatus();
					gs.referee.move(a, deck);
					move.futureStatus = gs.referee.createStatus();
					gs.moveLog.add(move);
					// Run inline rather than queued, so the animation and UI update finish before
					// the next billet.
					Phase p = new PhaseMoveImp(move);
					p.run();
				} else {
					Move move = new Move();
					move.moveActions = a;
					PackList closedDeck = PacksFactory.getClosedDeckList(gs.packs);
					int closedDeckPackCount = closedDeck.getPackCount();
					// Example: 3 closed cards with 3 drawn gives left 0, so viewDeck records the
					// look and the deal cross shows once no more looks are allowed.
					int left = closedDeckPackCount - a.size();
					if (left <= 0) {
						move.currentStatus = gs.referee.createStatus();
						gs.referee.viewDeck();
						move.futureStatus = gs.referee.createStatus();
						mGameListener.setEnableDealCross(gs.referee.isAvailableViewDeck(deck) ? false : true);
					} else {
						// A plain draw keeps the same status on both sides, so undo and redo only
						// move cards.
						move.currentStatus = move.futureStatus = gs.referee.createStatus();
						gs.referee.drawDeck();
					}
					move.zOrdering = 3;
					gs.moveLog.add(move);
					Phase p = new PhaseMoveImp(move);
					p.run();
				}
			}
		}		
	}

	/**
	 * Restores the referee from the status taken before the move, then animates the reversed move;
	 * nothing happens when there is no earlier move.
	 */
	private final class Undo extends Phase {
		@Override
		public int getId() {
			return UNDO_PID;
		}
		@Override
		public void run() {
			Move undoMove = gs.moveLog.getPrevMove();
			if (undoMove != null) {
				Move backMove = undoMove.createReverse();
				gs.referee.copyFrom((Status)undoMove.currentStatus);
				Phase fMove = new PhaseMoveImp(backMove);
				fMove.run();
			}
		}
	}

	/**
	 * Restores the status taken after the move and replays the logged move forward.
	 */
	private final class Redo extends Phase {
		@Override
		public int getId() {
			return REDO_PID;
		}
		@Override
		public void run() {
			Move redoMove = gs.moveLog.getNextMove();
			if (redoMove != null) {
				gs.referee.copyFrom((Status)redoMove.futureStatus);
				Phase fMove = new PhaseMoveImp(redoMove);
				fMove.run();
			}
		}
	}

	/**
	 * Finds every card that can go home, working on the scratch copy, then applies each one
	 * through prepareMove. Each move is logged separately and animated faster, and the win check
	 * runs once at the end.
	 */
	private final class AutoMove extends Phase {
		@Override
		public int getId() {
			return AUTO_MOVE_PID;
		}
		@Override
		public void run() {
			List<FlyAction> a = new ArrayList<FlyAction>();
			ArrayList<PackList> listFrom = new ArrayList<PackList>();
			System.arraycopy(gs.packs, 0, mClonePacks, 0, mClonePacks.length);
			listFrom.add(PacksFactory.getColumnList(mClonePacks));
			listFrom.add(PacksFactory.getOpenDeckList(mClonePacks));
			PackList listTo = PacksFactory.getHomeList(mClonePacks);
			SearchTools.createAutoActions(listFrom, listTo, a);
			if (a.size() == 0) return;
			for(FlyAction fa : a) {
				ArrayList<FlyAction> moveActions = new ArrayList<FlyAction>(1);
				moveActions.add(fa);
				Move move = prepareMove(moveActions);
				PhaseMove fMove = new PhaseMoveImp(move);
				fMove.faster = true;
				((PhaseMoveImp)fMove).checkGameOver = false;
				fMove.run();
			}
			if (hasGameOver()) initGameOver();
		}
	}

	/**
	 * Drops queued billets and the move history so nothing else runs after the win, then records
	 * and saves the result. The score sent to accomplishments is -1 when it is zero or the deal
	 * was a winning deal.
	 */
	private void initGameOver() {
		doLockUi();

		gf.billetStack.clear();
		gs.moveLog.removeAllMoves();
		Statistic s = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
		int score = calculateStatistic(s);
		mGameConfig.saveStatistic(mStatisticList);
		gs.setCalculateStatistic(false);
		onFinishGame();
		score = score == 0 || gs.flags.get(GameFields.GF_WINNING_DEAL) ? -1 : score;
		checkForAccomplishments(s.getId(), score);
		mGameListener.gameOver(s);
	}

	/**
	 * Stops the clock and records a win. With statistic id 0 and more than 29 seconds, a time
	 * bonus of 700000/time is added, so 100 seconds gives 7000. Under Vegas scoring (config 2) the
	 * result updates the best profit or worst loss. Otherwise the profit counts a run of wins,
	 * restarting at 1 after a loss.
	 */
	private int calculateStatistic(Statistic s) {
		gs.referee.startTimer = false;
		int bonus = 0;
		int time = gs.referee.time;
		boolean vegas = mGameConfig.getScoring() == 2;
		if (s.getId() == 0 && time > 29) {
			bonus = (700 * 1000) / time;
			bonus = bonus < 0 ? 0 : bonus;
		}
		s.setBonus(bonus);
		s.setCurrentScore(gs.referee.getScore());
		int score = gs.referee.getScore() + bonus;
		s.setTotalGame(s.getTotalGame() + 1);
		s.setWinning(s.getWinning() + 1);
		if (vegas) {
			if (score > 0)
				s.setProfit(Math.max(s.getProfit(), score));
			else
				s.setLoss(Math.min(s.getLoss(), score));
		} else {
			if (s.getTotalGame() ==  1) {
				s.setProfit(s.getProfit() + 1);
				s.setLastResult(true);
			} else {
				s.setProfit(s.isLastResult() ? s.getProfit() + 1 : 1);
				s.setLastResult(true);
			}
		}
		s.setTotalScore(score);
		s.addRecord(score);
		s.setCurrentTime(time);
		return score;
	}

	/**
	 * The game is won when each of the four home piles has a card at index 12, its thirteenth
	 * card.
	 */
	private boolean hasGameOver() {
		boolean result = true;
		PackList c = PacksFactory.getHomeList(gs.packs);
		final int cv = 12;
		for(int i=0; i<4; i++) {
			if (c.get(i, cv) == -1) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Each tick advances the referee only while it exists, has started timing, is not paused, a
	 * game is running and time counting is on.
	 */
	private final class Timer extends CountDownTimer {

		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Referee scoring = gs.referee;
			if (scoring != null && scoring.startTimer &&
					isGameInProgress() &&
					!scoring.pauseTimer &&
					mGameConfig.isCountTime()) {
				scoring.onTick();
				mGameListener.setScreenInfoOnUiThread(scoring.time, scoring.getScore());
			}
		}

		@Override
		public void onFinish() {
		}
	}

	@Override
	public void onStartGameThread() {
		super.onStartGameThread();
		if (DEBUG) Log.v(TAG, "onStartGameThread");
		// CountDownTimer delivers its ticks through a Handler, so it is created on the UI thread,
		// and any previous timer is cancelled first.
		getGameListener().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTimer != null)
					mTimer.cancel();
				mTimer = new Timer(Long.MAX_VALUE, 1000);
				mTimer.start();
			}
		});
	}

	@Override
	public void onFinallyGameThread() {
		if (DEBUG) Log.v(TAG, "onFinallyGameThread");
		// Cancelled before super so the finished game thread gets no further ticks.
		if (mTimer != null)
			mTimer.cancel();
		super.onFinallyGameThread();
	}


}
