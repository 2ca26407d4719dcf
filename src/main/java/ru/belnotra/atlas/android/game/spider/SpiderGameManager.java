/*
 * Runs a Spider solitaire game on top of the card SDK's phase engine: UI calls such as move and
 * deckDraw lock the UI, log a Move, push billets and wake the game thread, which turns each billet
 * into a Phase through getPreloadedPhases or the phases registered in the constructor.
 * PhaseMoveImp animates every move, sends full 13-card runs home, flips newly exposed cards,
 * updates score and move count, and ends the game once all eight home slots are filled. Prepare
 * and Dealing start a new game by counting an abandoned game as a loss, then building, shuffling
 * and dealing the 104-card deck. Win and loss streaks are kept in a StatisticList with one entry
 * per difficulty level.
 */
package ru.belnotra.atlas.android.game.spider;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.client.configuration.SpiderConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;

public final class SpiderGameManager extends GameManager {
	private static final String TAG = "SpiderGameManager";
	/**
	 * Read once when the class loads, so it gates the verbose logging below for the whole process.
	 */
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Serves as the DrawDeck phase id, so deckDraw's billet is resolved to the registered DrawDeck
	 * instance.
	 */
	public static final int DRAW_DECK_FID = 0x01;

	/**
	 * The same object as the inherited gf, cast once in the constructor; both names are used for
	 * the same pack array.
	 */
	public final GameSpace gs;

	/**
	 * Passed to showWrongMove when a deal is refused because a column is empty.
	 */
	public static final int WRONG_MOVE1_ID = 0x01;

	private SpiderGameListener mGameListener;
	private IActivityController mAc;
	private SpiderConfig mGameConfig;

	/**
	 * Indexed by difficulty level, which also picks the suit count and the seed list.
	 */
	private StatisticList mStatisticList;

	public static final int STAT_BEGINNER = 0;
	public static final int STAT_DILETTANTE = 1;
	public static final int STAT_PROFESSIONAL = 2;

	private final class Undo extends Phase {
		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return UNDO_PID;
		}

		@Override
		public void run() {
			// Loads the logged state from before the move, then plays the reverse move so the
			// cards fly back on screen.
			Move move = gs.moveLog.getPrevMove();
			if (move != null) {
				Status status = (Status) move.currentStatus;
				gs.loadStatus(status);
				Move backMove = move.createReverse();
				PhaseMove fMove = new PhaseMoveImp(backMove);
				fMove.run();
			}
		}
	}

	private final class Redo extends Phase {
		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return REDO_PID;
		}

		@Override
		public void run() {
			Move move = gs.moveLog.getNextMove();
			if (move != null) {
				// futureStatus is the state after the move, so loading it first lets the forward
				// animation end on a consistent model.
				Status status = (Status) move.futureStatus;
				gs.loadStatus(status);
				PhaseMove fMove = new PhaseMoveImp(move);
				fMove.run();
			}
		}

	}

	private final class RefreshCardCont extends Phase {
		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return REFRESH_CARD_CONT_PID;
		}

		@Override
		public void run() {
			// Rebuilds the whole card view and all counters from gs without animating any move,
			// for example after a restore.
			validateLockUi();
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			mGameListener.setScore(gs.score);
			mGameListener.setCountMove(gs.moveCount);
			AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			mGameListener.fillCardCont(gs, animateAction);
			// Waits until the fill animation has finished before the game dialog is shown.
			animateAction.pause();
			mGameListener.showGameDialog(gs.gameDialog);

			if (mGameConfig.isIlluminationMoves()) {
				mGameListener.refreshCardIllumination();
			}
		}
	}

	private final class PhaseMoveImp extends PhaseMove {

		/**
		 * Tracks whether this move has already opened the card bar, so it is opened and closed at
		 * most once per run.
		 */
		boolean openCardBar = false;

		public PhaseMoveImp(Move moveRoot) {
			super(moveRoot);
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		public void openCardBar(FlyAction action) {
			if (!openCardBar) {
				// the card bar is needed when the deck (2) or home (5) takes part in the action
				boolean isCardBarToAction = (action.fromName == 2)
						|| (action.fromName == 5)
						|| (action.toName == 2) || (action.toName == 5);
				if (isCardBarToAction) {
					doCardBar(true);
				}
			}
		}

		private void doCardBar(boolean open) {
			if (open != openCardBar) {
				openCardBar = open;
				// The listener returns the bar animation time, and the game thread sleeps that
				// long plus 50 ms so the card flights start only after the bar has moved.
				int time = mGameListener.openCardsBar(open, true, null);
				if (time > 0) {
					try {
						Thread.sleep(time + 50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void run() {
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			// Id 1 marks a MoveLog, a compound move whose sub-moves are played in turn, each with
			// its own flip or put sound.
			if (moveRoot.getId() == 1) {
				MoveLog moveCont = (MoveLog) moveRoot;
				for (int i = 0; i < moveCont.size(); i++) {
					Move move = moveCont.getMoveAt(i);

					FlyAction action = move.moveActions.get(0);
					// an action in place is a card flip
					boolean isGetCardFlip = action.fromName == action.toName
							&& action.fromX == action.toX;

					openCardBar(action);

					// In-place actions are played with mode 1 and the flip sound; all other
					// actions use mode 0 and the put sound.
					relocatePack(move,
							isGetCardFlip ? 1 : 0,
							mGameConfig.getAnimationMove(),
							false,
							isGetCardFlip ? R.raw.get_card_flip : R.raw.put_card_flip);
				}
			} else {
				FlyAction action = moveRoot.moveActions.get(0);
				openCardBar(action);
				relocatePack(moveRoot, 0, mGameConfig.getAnimationMove(), false, R.raw.put_card_flip);
			}

			moveToHome();

			if (mGameConfig.isIlluminationMoves()) {
				mGameListener.refreshCardIllumination();
			}

			// Moves that opened the card bar, such as deck deals, redraw score and count
			// unchanged; plain column moves cost one point and add one move, so a score of 500
			// becomes 499.
			if (openCardBar) {
				doCardBar(false);
				mGameListener.setScore(gs.score);
				mGameListener.setCountMove(gs.moveCount);
			} else {
				mGameListener.setScore(--gs.score);
				mGameListener.setCountMove(++gs.moveCount);
			}

			boolean gameOver = true;
			PackList homeList = PacksFactory.getHomeList(gs.packs);
			// Eight home slots of 13 cards each hold all 104 cards, so a filled first row in every
			// slot means the game is won.
			for (int col = 0; col < 8; col++) {
				int pack = homeList.get(col, 0);
				if (pack == -1) {
					gameOver = false;
					break;
				}
			}

			if (gameOver) {
				initGameOver();
			}
		}

		private void moveToHome() {
			// Template action from a column (name 6) to home (5); only fromX changes as each of
			// the ten columns is checked.
			final FlyAction moveAction = new FlyAction(0, 0, 0, -1, 6, 5);
			for (int fromCol = 0; fromCol < 10; fromCol++) {
				moveAction.fromX = fromCol;

				List<FlyAction> actions = new ArrayList<>();
				SearchTools.getFromPacks(gs.packs, moveAction, actions);
				// a full suit sequence goes home
				if (actions.size() == 13) {
					if (DEBUG) Log.v(TAG, "is cards for moved home");
					doCardBar(true);
					SearchTools.getToPacks(gs.packs, moveAction, actions);

					MoveLog lastMoveLog;
					Move prevMove = gs.moveLog.getPrevMove();
					// A single previous move is wrapped into a new MoveLog so the trip home is
					// undone together with the move that completed the run.
					if (prevMove == null || prevMove.getId() == 0) {
						lastMoveLog = new MoveLog();
						lastMoveLog.add(prevMove);
					} else {
						lastMoveLog = (MoveLog) prevMove;
					}
					gs.moveLog.add(lastMoveLog);
					// The actions are reversed and the move is flagged reverse, which changes the
					// order in which the cards fly home.
					Collections.reverse(actions);
					Move move = new Move();
					move.reverse = true;
					move.moveActions = actions;
					move.startOffset = 80;
					lastMoveLog.add(move);
					relocatePack(move, 0, mGameConfig.getAnimationMove(), false, R.raw.put_card_flip);
					// currentStatus is captured before the 100-point bonus and futureStatus after
					// it, so undo removes the bonus and redo restores it.
					lastMoveLog.currentStatus = gs.createStatus();
					gs.score += 100;
					lastMoveLog.futureStatus = gs.createStatus();
					mGameListener.setScore(gs.score);

					PackList columnList = PacksFactory.getColumnList(gs.packs, fromCol);
					int pack = columnList.get(0);
					if (pack != -1) {
						int len = columnList.getPackCount();
						// After the run leaves, the last row holds the card now on top of the
						// column.
						final int bottomPackRow = len - 1;
						pack = columnList.get(bottomPackRow);
						// If flag 8192 is unset on that card, an in-place flip is appended to the
						// same log and played with the flip sound.
						if (!Pack.isFlag(pack, 8192)) {
							Move lastActionMove = new Move();
							FlyAction lastAction = new FlyAction(fromCol, bottomPackRow, fromCol,
									bottomPackRow, 6, 6);
							lastActionMove.moveActions = new ArrayList<>();
							lastActionMove.moveActions.add(lastAction);
							lastMoveLog.add(lastActionMove);
							relocatePack(lastActionMove.moveActions, 1, false, R.raw.get_card_flip);
						}
					}
				}
			}
		}
	}

	private void initGameOver() {
		doLockUi();
		// Pending billets and the whole move log are dropped, so no undo is possible after the
		// win.
		gf.billetStack.clear();
		gs.moveLog.removeAllMoves();

		Statistic currentStatistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
		int score = calculateStatistic(currentStatistic);

		mGameConfig.saveStatistic(mStatisticList);
		// Clearing this flag stops the next Prepare from also counting the finished game as a
		// loss.
		gs.setCalculateStatistic(false);
		onFinishGame();
		// A zero score or a deal from the winning-seed list is reported to accomplishments as -1.
		if (score == 0 || gs.flags.get(GameFields.GF_WINNING_DEAL)) {
			score = -1;
		}
		checkForAccomplishments(currentStatistic.getId(), score);
		mGameListener.gameOver(currentStatistic);
	}

	/**
	 * Records the game as a win and returns the final score; profit holds the current win streak.
	 */
	private int calculateStatistic(Statistic statistic) {
		int score = gs.score;
		statistic.setCurrentScore(score);
		statistic.setTotalScore(score);
		statistic.setCurrentTime(gs.moveCount);
		statistic.addRecord(score);
		statistic.setTotalGame(statistic.getTotalGame() + 1);
		statistic.setWinning(statistic.getWinning() + 1);
		if (statistic.getTotalGame() == 1) {
			statistic.setProfit(statistic.getProfit() + 1);
			statistic.setLastResult(true);
		} else {
			// A win after a win extends the streak, and a win after a loss starts a new streak of
			// 1.
			if (statistic.isLastResult()) {
				statistic.setProfit(statistic.getProfit() + 1);
			} else {
				statistic.setProfit(1);
			}
			statistic.setLastResult(true);
		}
		return score;
	}

	private final class Prepare extends Phase {
		int mode;

		private Prepare(int typeStart) {
			mode = typeStart;
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return PREPARE_PID;
		}

		@Override
		public void run() {
			// A started but unfinished game counts as a loss, except in mode 2.
			if (gs.hasCalculateStatistic()	&& mode != 2) {
				calculateStatistic();
				mGameConfig.saveStatistic(mStatisticList);
			}
			gs.prepare(App.i().isNetworkConnected());
			setGameInProgress(true);
			gs.setCalculateStatistic(true);
			// Mode 3 marks a deal from the winning-seed list and mode 0 clears that mark; any
			// other mode leaves the flag as it was.
			boolean winningDeal = mode == 3;
			if (winningDeal || mode == 0) {
				gs.flags.set(GameFields.GF_WINNING_DEAL, winningDeal);
			}
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			mGameListener.setScore(gs.score);
			mGameListener.setCountMove(gs.moveCount);
			mStatisticList.setCurrentStatsId(mGameConfig.getDifficultyLevel());
			// The start mode is passed under key 20 so that getPreloadedPhases can hand it to
			// Dealing.
			pushBilletToStack(new Billet(DEALING_PID).put(20, mode));
		}

		/**
		 * Counts an abandoned game; loss holds the loss streak, reset to 1 after a win and
		 * otherwise increased by one.
		 */
		private void calculateStatistic() {
			Statistic statistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			if (statistic.getTotalGame() == 1) {
				statistic.setLoss(statistic.getLoss() + 1);
			} else {
				statistic.setLoss(statistic.isLastResult() ? 1 : statistic.getLoss() + 1);
				statistic.setLastResult(false);
			}
		}
	}

	private final class Dealing extends Phase {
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
			fillBlanks();
			Arrays.fill(gf.packs, -1);
			PacksFactory.release();
			// Difficulty picks 1, 2 or 4 suits, and deckSize repeats them to fill 8 suit sets:
			// with 2 suits, 2 × 4 × 13 = 104 cards in rows 0 to 103.
			final int suitSize = getSuitSize();
			int deckSize = 8 / suitSize;
			PackList deckList = PacksFactory.getDeckList(gf.packs);
			int row = 0;
			// Gives the order in which suit indices are used, so one-suit and two-suit games take
			// the first entries only.
			int[] suits = new int[] { 3, 2, 0, 1 };
			for (int suit = 0; suit < suitSize; suit++) {
				for (int deck = 0; deck < deckSize; deck++) {
					for (int value = 0; value < 13; value++) {
						int card = UCard.getCard(value, suits[suit]);
						int pack = Pack.getPack(deck, card);
						pack = Pack.setAttr(pack, 4096, true);
						deckList.set(row++, pack);
					}
				}
			}
			// The mode decides how the deck is shuffled, for example from a winning seed.
			shuffle(mode, deckList);
			AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			mGameListener.fillCardCont(gf, animateAction);
			animateAction.pause();

			int toCol = 0;
			Move move = new Move();
			move.moveActions = new ArrayList<>();
			move.startOffset = 80;
			// deal 54 cards from the deck round the columns, the last ten face up
			for (int fromRow = 103; fromRow > 49; fromRow--) {
				FlyAction openAction = new FlyAction(0, fromRow, toCol, -1, 2, 6);
				// Only rows 50 to 59, the ten cards dealt last, get face 1.
				openAction.toFace = fromRow < 60 ? 1 : 2;
				move.moveActions.add(openAction);

				toCol++;
				if (toCol >= 10) {
					toCol = 0;
				}

			}
			// Mode 0 with an animation time of 0 places the dealt cards at once.
			relocatePack(move, 0, 0, false, R.raw.put_card_flip);

			pushBilletToStack(new Billet(UNLOCK_UI_PID));
		}

		/**
		 * Blank packs get consecutive numbers from 52 upward, homes first, then columns, then the
		 * deck, so each blank is distinct from the others.
		 */
		void fillBlanks() {
			int firstBlankPack = 52;
			for (int i = 0; i < gs.homeBlanks.length; i++) {
				gs.homeBlanks[i] = Pack.setAttr(firstBlankPack++, 4096, true);
			}
			for (int i = 0; i < gs.columnBlanks.length; i++) {
				gs.columnBlanks[i] = Pack.setAttr(firstBlankPack++, 12288, true);
			}
			gs.deckBlank = Pack.setAttr(firstBlankPack, 4096, true);
		}
	}

	public SpiderGameManager(IActivityController ac, GameFields gameFields) {
		super(ac, gameFields);
		mAc = ac;
		gs = (GameSpace) gf;
		mGameConfig = (SpiderConfig) ac.getGameConfig();
		mGameListener = (SpiderGameListener) ac;

		// Only these four phases are kept as reusable instances; phases that need billet data are
		// built in getPreloadedPhases.
		putPreloadedPhases(new Undo());
		putPreloadedPhases(new Redo());
		putPreloadedPhases(new RefreshCardCont());
		putPreloadedPhases(new DrawDeck());

		mStatisticList = (StatisticList) mGameConfig.loadStatistic();
		// A missing saved list is replaced by three empty statistics whose ids match the
		// difficulty levels.
		if (mStatisticList == null) {
			mStatisticList = new StatisticList();
			mStatisticList.add(new Statistic(STAT_BEGINNER));
			mStatisticList.add(new Statistic(STAT_DILETTANTE));
			mStatisticList.add(new Statistic(STAT_PROFESSIONAL));
		}
		mStatisticList.setCurrentStatsId(mGameConfig.getDifficultyLevel());

		if (DEBUG) Log.d(TAG, "SpiderGameManager end");
	}

	@Override
	protected GameFields createGameFields(IActivityController gsc) {
		GameSpace gs = new GameSpace();
		gs.prepare(App.i().isNetworkConnected());
		return gs;
	}

	public StatisticList getStatisticList() {
		return mStatisticList;
	}

	private final class DrawDeck extends Phase {

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return DRAW_DECK_FID;
		}

		@Override
		public void run() {
			if (!mGameConfig.unrestrictedDeal()) {
				// dealing is not allowed while a column is empty
				PackList columnList = PacksFactory.getColumnList(gs.packs);
				for (int col = 0; col < 10; col++) {
					int pack = columnList.get(col, 0);
					if (pack == -1) {
						mGameListener.showWrongMove(WRONG_MOVE1_ID);
						return;
					}
				}
			}

			PackList deckList = PacksFactory.getDeckList(gs.packs);
			int len = deckList.getPackCount();
			if (len != 0) {
				Move move = new Move();
				move.moveActions = new ArrayList<>();
				move.startOffset = 80;
				// Ten cards leave from the top of the deck downward, one to each column; with 50
				// cards this takes rows 49 to 40.
				for (int col = 0, fromRow = len - 1; col < 10; col++, fromRow--) {
					FlyAction action = new FlyAction(0, fromRow, col, -1, 2, 6);
					action.toFace = 1;
					move.moveActions.add(action);
				}

				// The deal is logged before it is played, so it can be undone like any other move.
				gs.moveLog.add(move);
				PhaseMove fMove = new PhaseMoveImp(move);
				fMove.run();
			}
		}
	}

	@Override
	public List<Integer> getSubPacks(int rawPack) {
		FlyAction tempFlyAction = new FlyAction();
		int pack = SearchTools.packLocation(gs, tempFlyAction, rawPack, true);
		// subPacks is a shared field cleared on every call, so callers must read the result before
		// the next call.
		subPacks.clear();
		SearchTools.getSubPacks(gf.packs, tempFlyAction, pack, subPacks);
		return subPacks;
	}

	@Override
	public void createActionsToMove(int fromRawPack, int toRawPack, List<FlyAction> actions) {
		FlyAction moveAction = new FlyAction();
		SearchTools.packLocation(gs, moveAction, fromRawPack, true);

		// Returns -1 when no target is found for the source pack, and then actions is left
		// unchanged.
		final int searchToPackLocation = SearchTools.searchToPackLocation(gs, fromRawPack, toRawPack, targetActions, moveAction);
		if (searchToPackLocation != -1) {
			if (DEBUG) {
				Log.d(TAG, "createActionsToMove moveAction=" + moveAction
						+ " srcPack=" + UCard.getCardName(Pack.getCard(fromRawPack))
						+ " targetPack=" + UCard.getCardName(Pack.getCard(searchToPackLocation)));
			}
			SearchTools.getFromPacks(gf.packs, moveAction, actions);
			if (actions.size() > 0) {
				// Target positions are added only if at least one source card can move.
				SearchTools.getToPacks(gf.packs, moveAction, actions);
			}
		}
	}

	public void createDisableCardNDecks(Map<Integer, List<Integer>> result) {
		final int[] packs = gs.packs;
		for (int col = 0; col < 10; col++) {
			// Lists already in the map are cleared and refilled instead of replaced, so callers
			// that hold them see the new contents.
			List<Integer> disableCardNDecks = result.get(col);
			if (disableCardNDecks == null) {
				disableCardNDecks = new ArrayList<>();
				result.put(col, disableCardNDecks);
			} else {
				disableCardNDecks.clear();
			}
			SearchTools.getSubColumnsCardNDeck(packs, col, disableCardNDecks);
		}
	}

	@Override
	public GameListener getGameListener() {
		return mGameListener;
	}

	@Override
	public Phase getPreloadedPhases(Billet billet) {
		Phase phase;
		switch (billet.phaseId) {
		case DEALING_PID: {
			// Key 20 carries the start mode and key 0 carries the Move, matching what Prepare,
			// move and deckDraw put into their billets.
			phase = new Dealing(billet.getInt(20));
			break;
		}
		case PREPARE_PID: {
			phase = new Prepare(billet.getInt(20));
			break;
		}
		case MOVE_PID: {
			phase = new PhaseMoveImp((Move) billet.get(0));
			break;
		}
		default: {
			phase = super.getPreloadedPhases(billet);
			break;
		}
		}
		return phase;
	}

	@Override
	public Collection<FlyAction> getTargetActions(int srcCard) {
		if (DEBUG) Log.d(TAG, "getTargetActions");
		// targetActions is a shared field that is rebuilt on each call, with one same-place target
		// per column and row -1 for an empty column.
		targetActions.clear();
		PackList columnsList = PacksFactory.getColumnList(gs.packs);
		for (int col = 0; col < 10; col++) {
			int pack = columnsList.get(col, 0);
			final int fromY = pack == -1 ? -1 : columnsList.getPackCount() - 1;
			FlyAction targetAction = new FlyAction(col, fromY, col, fromY,
					6, 6);
			targetActions.add(targetAction);
		}
		return targetActions;
	}

	public boolean hasSelectablePack(int pack) {
		// A blank spot can always be chosen; a card can be chosen only if it heads a movable
		// sub-pack.
		return Pack.isBlank(pack) || getSubPacks(pack).size() > 0;
	}

	@Override
	public int getPack(int col, int row, int name) {
		PackList packList = PacksFactory.getPackList(gf.packs, col, name);
		// Returns -1 when no pack list exists for that name.
		return packList == null ? -1 : packList.get(row);
	}

	@Override
	protected int nextShuffleWinningSeed() {
		final Resources res = mAc.getActivity().getResources();
		int[] seeds;
		switch (mGameConfig.getDifficultyLevel()) {
			case 0:
				seeds = res.getIntArray(R.array.spiderSeeds0);
				break;
			case 1:
				seeds = res.getIntArray(R.array.spiderSeeds1);
				break;
			default:
				seeds = res.getIntArray(R.array.spiderSeeds2);
				break;
		}
		// Picks a seed at random from the resource list for the current difficulty, with levels
		// above 1 sharing the last list.
		final int index = new Random().nextInt(seeds.length);
		return seeds[index];
	}

	public void deckDraw() {
		PackList deckList = PacksFactory.getDeckList(gf.packs);
		// A deck with nothing at row 0 is empty, so no billets are pushed and the UI stays
		// unlocked.
		if (deckList.get(0) != -1) {
			doLockUi();
			pushBilletToStack(new Billet(DRAW_DECK_FID));
			pushBilletToStack(new Billet(UNLOCK_UI_PID));
			notifyGameThread();
		}
	}

	@Override
	public void move(List<FlyAction> actionsForMove, boolean banAnimation) {
		doLockUi();

		FlyAction topAction = actionsForMove.get(0);

		if (topAction.fromName == 6) {
			PackList columnList = PacksFactory.getColumnList(gs.packs, topAction.fromX);
			int len = columnList.getPackCount();
			// The card that will be left on top sits just below the moved cards: with 7 cards
			// moving 3, lastRow is 3, and -1 means the column becomes empty.
			final int lastRow = len - actionsForMove.size() - 1;
			if (lastRow > -1) {
				int pack = columnList.get(lastRow);
				// the card left on top of the column gets turned over as part of the move
				if (!Pack.isFlag(pack, 8192)) {
					// The move and the flip of the exposed card are logged as one MoveLog, so a
					// single undo reverses both.
					MoveLog moveCont = new MoveLog();
					Move firstMove = new Move();
					firstMove.zOrdering = 3;
					firstMove.moveActions = new ArrayList<>(actionsForMove);

					ArrayList<FlyAction> lastActions = new ArrayList<>(1);
					FlyAction lastAction = new FlyAction(topAction.fromX, lastRow,
							topAction.fromX, lastRow, 6, 6);
					lastActions.add(lastAction);
					Move secondMove = new Move();
					secondMove.zOrdering = 3;
					secondMove.moveActions = lastActions;

					moveCont.add(firstMove);
					moveCont.add(secondMove);
					gs.moveLog.add(moveCont);
					pushBilletToStack(new Billet(MOVE_PID).put(0, moveCont));
					pushBilletToStack(new Billet(UNLOCK_UI_PID));
					notifyGameThread();
					return;
				}
			}
		}

		Move move = new Move();
		move.zOrdering = 3;
		move.moveActions = new ArrayList<>(actionsForMove);
		gs.moveLog.add(move);
		pushBilletToStack(new Billet(MOVE_PID).put(0, move));
		pushBilletToStack(new Billet(UNLOCK_UI_PID));
		notifyGameThread();
	}

	/**
	 * Maps difficulty 0 to one suit, 1 to two suits and any other value to four suits.
	 */
	private int getSuitSize() {
		final int suitSize;
		switch (mGameConfig.getDifficultyLevel()) {
			case 0:
				suitSize = 1;
				break;
			case 1:
				suitSize = 2;
				break;
			default:
				suitSize = 4;
				break;
		}
		return suitSize;
	}
}
