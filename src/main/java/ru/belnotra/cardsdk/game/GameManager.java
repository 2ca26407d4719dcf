/*
 * Base game controller that turns UI and lifecycle events into billets, each naming a phase id,
 * queues them in the shared game fields, and wakes a GameThread that runs the preloaded Phase
 * registered for each id. Entry points such as startGame, onUndoRedo and onDialogAction lock the
 * UI first; onUndoRedo queues an UNLOCK_UI_PID billet after its own work. The thread runs work
 * only once onPermitGameManager has set the permit flag, which onCreate clears again. Relocation
 * helpers move card values between pack lists before handing the animation to the game listener.
 * Shuffle seeds are stored so a restart replays the same deal.
 */
package ru.belnotra.cardsdk.game;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.util.Utilites;

public abstract class GameManager implements IGamePlayMechanics
{
	/**
	 * Registered in the constructor with a PhaseSimple, so billets with this id find a phase even
	 * when a subclass registers nothing.
	 */
	public static final int EMPTY_PID = 67;

	public static final int DEALING_PID = 69;

	public static final int REFRESH_CARD_CONT_PID = 70;

	private static final String TAG = "GameManager";

	private static boolean DEBUG = false;

	public final static int FIRST_PLAYER_ID = 0;

	/**
	 * Start modes are passed to startGame, which stores the mode in the PREPARE_PID billet under
	 * key 20; createShuffleSeed picks its seed source from the mode.
	 */
	public static final int START_MODE_NEW = 0;

	public static final int START_MODE_CONTINUE = 1;

	public static final int START_MODE_RESTART = 2;

	public static final int START_MODE_WINNING = 3;

	/**
	 * Name given to every GameThread created by startGameThread.
	 */
	public final static String GAME_THREAD_NAME = "atlasGameThread";

	// Phase id
	public static final int UNDO_PID = 71;

	public static final int REDO_PID = 72;

	public static final int MOVE_PID = 73;

	public static final int AUTO_MOVE_PID = 75;

	public static final int AUTO_MOVE_ALL_PID = 76;

	public static final int PREPARE_PID = 68;

	public static final int LOCK_UI_PID = 63;

	public static final int UNLOCK_UI_PID = 64;

	private transient Controller mController;

	/**
	 * Shared game state: the billet queue, dialog billets, flags, stopwatch and shuffle seed live
	 * here, and the game thread reads the billet queue from it too.
	 */
	protected final transient GameFields gf;

	protected transient ArrayList<FlyAction> targetActions;

	/**
	 * Single reused buffer returned by getSubPacks; each call overwrites it.
	 */
	public List<Integer> subPacks;

	/**
	 * Remembered permit, so a thread created later by startGameThread starts with the current
	 * value.
	 */
	private transient boolean mGameThreadPermit;

	/**
	 * Runnables the game thread runs before any billet, oldest first.
	 */
	public Stack<Runnable> stackActions;

	/**
	 * Set by onPause and cleared by onCreate, onResume and onPermitGameManager; it is read only
	 * through isPause.
	 */
	private transient boolean mPause;

	private GameCustom gameCustom;

	protected AccumulatedStatistics accumulatedStatistics;

	private GameConfig gameConfig;

	private transient GameThread mGameThread;

	/**
	 * One reusable Phase per phase id; a later registration with the same id replaces the earlier
	 * one.
	 */
	private transient Map<Integer, Phase> preloadedPhases;

	/**
	 * Called from the constructor when no fields are given, so an override runs before the
	 * subclass's own field initializers.
	 */
	protected abstract GameFields createGameFields(IActivityController aActivityController);

	public GameManager(IActivityController activityController, GameFields aGameFields)
	{
		gf = aGameFields == null ? createGameFields(activityController) : aGameFields;
		mController = activityController.getController();
		// Debug logging for both this class and GameThread follows the app's debug flag; the
		// fields are static, so the last manager created sets them for all.
		GameThread.DEBUG = DEBUG = mController.app.isDebug();
		accumulatedStatistics = activityController.getAccumulatedStatistics();
		gameCustom = activityController.getGameCustom();
		gameConfig = activityController.getGameConfig();
		stackActions = new Stack< Runnable >();
		mGameThreadPermit = false;
		mPause = false;
		targetActions = new ArrayList< FlyAction >();
		preloadedPhases = new ArrayMap< Integer, Phase >();
		subPacks = new ArrayList< Integer >();
		// The lock, unlock and empty phases are registered here so every subclass can queue these
		// ids.
		putPreloadedPhases(new PhaseLockUi(this, true, LOCK_UI_PID));
		putPreloadedPhases(new PhaseLockUi(this, false, UNLOCK_UI_PID));
		putPreloadedPhases(new PhaseSimple(EMPTY_PID));
	}

	@Override
	public AccomplishmentsOutbox getOutbox()
	{
		return gf.outbox;
	}

	public void onFinishGame()
	{
		// flag 4: game over
		gf.flags.set(GameFields.GF_GAME_OVER);
		// Without a stopwatch the game is still marked over, but no credits are added.
		Stopwatch s = gf.stopwatch;
		if(s != null)
		{
			s.stopAll();
			// The clocks are stopped first so both readings are final; the debug log labels index
			// 0 as total time and index 1 as net time, and both feed the credit calculation.
			long totalTime = s.getTime(0);
			long netTime = s.getTime(1);
			int sumCredits = AchievementsTools.calculateCreditsByTime(gameCustom
					.getAchievementScoreTimeGameNet(), totalTime, netTime);
			mController.getConfiguration().addCredits(sumCredits);
			if(DEBUG) Log.d(TAG, "TotalTime=" + s.getTime(0) + " TotalNetTime="
					+ s.getTime(1) + " Achievement="
					+ mController.getConfiguration().getCredits());
		}
	}

	@Override
	public void onNetConnected()
	{
		if(gf.stopwatch != null) gf.stopwatch.onNetConnected();
	}

	@Override
	public void onNetNotAvailable()
	{
		if(gf.stopwatch != null) gf.stopwatch.onNetNotAvailable();
	}

	@Override // thread unsafe
	public boolean isGameInProgress()
	{
		// Fields may not have flags yet; that case counts as no game running.
		if(gf.flags == null) return false;
		return gf.flags.get(GameFields.GF_GAME_INPROGRESS);
	}

	@Override // thread unsafe
	public void setGameInProgress(boolean b)
	{
		gf.flags.set(GameFields.GF_GAME_INPROGRESS, b);
	}

	@Override
	public void cancelGameThread()
	{
		if(DEBUG) Log.v(TAG, "cancelGameThread");
		if(mGameThread != null) mGameThread.cancelGameThread();
	}

	public Controller getController()
	{
		return mController;
	}

	@Override
	public Stack<Billet> getBilletStack()
	{
		return gf.billetStack;
	}

	@Override
	public Stack<Runnable> getStackActions()
	{
		return stackActions;
	}

	@Override
	public GameThread getGameThread()
	{
		return mGameThread;
	}

	public void startGameThread()
	{
		if(DEBUG) Log.v(TAG, "startGameThread");
		if(mGameThread != null)
		{
			// A cancelled thread is woken so it can leave its wait, given up to five seconds to
			// finish, then dropped; a thread that is not cancelled is reused as is.
			if(mGameThread.cancel)
			{
				notifyGameThread();
				try
				{
					mGameThread.join(5000);
					if(DEBUG) Log.v(TAG, "gameThread join ok");
				}
				catch(Exception e)
				{
					Log.e(TAG, "startGameThread error", e);
				}
				mGameThread = null;
			}
		}
		if(mGameThread == null)
		{
			if(DEBUG) Log.v(TAG, "gameThread create new thread");
			mGameThread = new GameThread(this);
			// The new thread copies the remembered permit, so before onPermitGameManager it idles
			// until permitted.
			mGameThread.permit = mGameThreadPermit;
			mGameThread.setName(GAME_THREAD_NAME);
			mGameThread.start();
			notifyGameThread();
		}
	}

	@Override
	public void startGame(int aStartMode)
	{
		if(DEBUG) Log.v(TAG, "startGame");
		// The UI is locked before the queue is cleared and the prepare billet is queued, so no
		// user input slips in between; nothing in this method unlocks it.
		doLockUi();
		// Clearing drops billets left from the previous game, so PREPARE_PID is the first billet
		// to run.
		gf.billetStack.clear();
		setGameInProgress(false);
		gf.flags.clear(GameFields.GF_GAME_OVER);
		Billet newBillet = new Billet(PREPARE_PID);
		newBillet.put(20, aStartMode);
		pushBilletToStack(newBillet);
		// Notifying here wakes an existing waiting thread; startGameThread notifies again after
		// creating a new one.
		notifyGameThread();
		startGameThread();
	}

	/**
	 * Appends at the end while the game thread removes index 0, so pushed billets run in first-in,
	 * first-out order.
	 */
	public void pushBilletToStack(Billet item)
	{
		gf.billetStack.push(item);
	}

	public void putDialogBillet(int buttonId, Billet next)
	{
		gf.dialogBillets.put(buttonId, next);
	}

	/**
	 * Index 0 is where the game thread takes its next billet, so this one runs before everything
	 * already queued.
	 */
	public void insertBilletToTop(Billet newBillet)
	{
		gf.billetStack.insertElementAt(newBillet, 0);
	}

	public void doLockUi()
	{
		setLockUiFlag(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, true, true);
		validateLockUi();
	}

	public void doUnLockUi()
	{
		setLockUiFlag(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, false, false);
		validateLockUi();
	}

	/**
	 * The set methods don't notify the listener on their own, so call this after any lock change;
	 * it sends both flag indices with their current values.
	 */
	public void validateLockUi()
	{
		getGameListener().onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR,
				getLockUiFlag(GameFields.GF_LOCK_CARDS),
				getLockUiFlag(GameFields.GF_LOCK_ACTION_BAR));
	}

	@Override
	public void notifyGameThread()
	{
		// Wakes the thread from lockGameThread.wait; without a thread this does nothing.
		if(mGameThread != null)
			synchronized(mGameThread.lockGameThread)
			{
				mGameThread.lockGameThread.notifyAll();
			}
	}

	@Override
	public void onPermitGameManager()
	{
		if(DEBUG) Log.v(TAG, "onPermitGameManager");
		// Stored as well as copied to the live thread, so a thread created later is permitted too.
		mGameThreadPermit = true;
		if(mGameThread != null)
		{
			mGameThread.permit = true;
			notifyGameThread();
		}
		mPause = false;
	}

	@Override
	public void onCreate()
	{
		if(DEBUG) Log.v(TAG, "onCreate");
		mGameThreadPermit = false;
		// A thread left from the previous activity waits too, until the new screen's views permit it.
		if(mGameThread != null) mGameThread.permit = false;
		mPause = false;
	}

	@Override
	public void onResume()
	{
		if(DEBUG) Log.v(TAG, "onResume GameInProgress=" + isGameInProgress());
		// For a running game a REFRESH_CARD_CONT_PID billet is put ahead of the queued ones;
		// otherwise a new game is started.
		if(isGameInProgress())
			insertBilletToTop(new Billet(GameManager.REFRESH_CARD_CONT_PID));
		else
			startGame(GameManager.START_MODE_NEW);
		startGameThread();
		notifyGameThread();
		mPause = false;
		if(gf.stopwatch != null) gf.stopwatch.onResume(mController.app.isNetworkConnected());
	}

	@Override
	public void onPause()
	{
		mPause = true;
		if(gf.stopwatch != null) gf.stopwatch.onPause();
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}

	@Override
	public void onMenu(boolean show)
	{
		// Closing the menu after a finished game starts a new one; while a game runs nothing
		// happens.
		if(!show)
		{
			if(gf.flags.get(GameFields.GF_GAME_OVER)) startGame(GameManager.START_MODE_NEW);
		}
	}

	public boolean isPause()
	{
		return mPause;
	}

	@Override
	public boolean hasOnUiMove()
	{
		return true;
	}

	public boolean hasOnUiAction()
	{
		return true;
	}

	@Override
	public void onDialogAction(int aKey)
	{
		doLockUi();
		if(DEBUG) Log.v(TAG, "onDialogAction key = " + aKey);
		gf.gameDialog = null;
		gf.gameToast = null;
		// Only the billet for the pressed key is kept; clearing the map discards the other
		// buttons' billets so a later press can't replay them.
		Billet item = gf.dialogBillets.get(aKey);
		gf.dialogBillets.clear();
		if(item != null)
		{
			gf.billetStack.push(item);
			notifyGameThread();
		}
		else
		{
			// No billet will run to unlock the UI, so it is unlocked here at once.
			doUnLockUi();
			if(DEBUG) Log.w(TAG, "onDialogAction item is null ");
		}
	}

	@Override
	public void onDialogAction(int aKey, int aItemId)
	{
		doLockUi();
		if(DEBUG) Log.v(TAG, "onDialogAction key = " + aKey + " value = " + aItemId);
		gf.gameDialog = null;
		gf.gameToast = null;
		Billet item = gf.dialogBillets.get(aKey);
		gf.dialogBillets.clear();
		if(item != null)
		{
			// The chosen item id goes under key 20 before the billet is queued, so the phase
			// receives both.
			item.put(20, aItemId);
			gf.billetStack.push(item);
			notifyGameThread();
		}
		else
		{
			doUnLockUi();
			if(DEBUG) Log.w(TAG, "onDialogAction item is null ");
		}
	}

	public void clearNextPhaseBillets()
	{
		gf.dialogBillets.clear();
	}

	@Override
	public GameConfig getGameConfig()
	{
		return gameConfig;
	}

	@Override
	public void onStartGameThread()
	{
	}

	@Override
	public void onFinallyGameThread()
	{
		if(DEBUG) Log.v(TAG, "onFinallyGameThread");
		// Runs when the thread ends after a cancel, saving the game state in gf through the
		// config.
		gameConfig.saveGameSpace(gf);
	}

	@Override
	public void onUndoRedo(boolean redo)
	{
		if(DEBUG) Log.v(TAG, "onUndoRedo redo-" + redo);
		doLockUi();
		// The undo or redo billet is queued before UNLOCK_UI_PID, and billets run in order, so the
		// UI stays locked until the undo or redo phase has run.
		pushBilletToStack(redo ? new Billet(REDO_PID) : new Billet(UNDO_PID));
		pushBilletToStack(new Billet(UNLOCK_UI_PID));
		notifyGameThread();
	}

	@Override
	public void setLockUiFlag(int lockAll, int lockUi, boolean vAll, boolean vUI)
	{
		// A negative index leaves that flag untouched, so a caller can change just one lock.
		if(lockAll > -1) gf.flags.set(lockAll, vAll);
		if(lockUi > -1) gf.flags.set(lockUi, vUI);
	}

	@Override
	public boolean getLockUiFlag(int aLockName)
	{
		return gf.flags.get(aLockName);
	}

	@Override
	public RateManager getRateManager()
	{
		return null;
	}

	@Override
	public void prepareMPClient(String participantId, int smartId, int playerSize)
	{
	}

	@Override
	public int getPlayersSize()
	{
		return 0;
	}

	@Override
	public int getManualPlayer()
	{
		return 0;
	}

	@Override
	public void doRefreshPlayersBar()
	{
	}

	@Override
	public void doDealing()
	{
	}

	public void checkForAccomplishments(int difficultyLevel, int recordScore)
	{
		AccomplishmentsOutbox ao = getOutbox();
		// Passing -1 for either value skips the leaderboard, but the game is still counted and the
		// daily streak still updated.
		if(difficultyLevel > -1 && recordScore > -1)
		{
			String leaderBoardId = gameCustom.getLeaderBoardId(difficultyLevel);
			if(!Utilites.isEmptyOrNull(leaderBoardId))
			{
				int max = gameCustom.maxLeaderBoard(difficultyLevel);
				// Scores above the custom maximum are clamped, e.g. 150 with a maximum of 100
				// becomes 100.
				if(recordScore > max)
				{
					Log.w(TAG, "Record too high recordScore=" + recordScore + " maxRecord=" + max);
					recordScore = max;
				}
				if(DEBUG)
					Log.d(TAG, "checkForAccomplishments put getScore leaderBoardId=" + leaderBoardId + " value=" + recordScore);
				Map<String, Integer> ranks = ao.score;
				int all = 0;
				if(ranks.containsKey(leaderBoardId)) all = ranks.get(leaderBoardId);
				// The outbox keeps the best score per leaderboard: a stored 120 and a clamped 100
				// leave 120.
				all = Math.max(all, recordScore);
				ranks.put(leaderBoardId, all);
			}
		}
		String achievementId = gameCustom.getAchievement100gamesId();
		if(!Utilites.isEmptyOrNull(achievementId))
		{
			// Counts one game per call, starting at 1 when the achievement has no entry yet.
			Integer all = ao.achievementSteps.get(achievementId);
			if(all != null) ao.achievementSteps.put(achievementId, all + 1);
			else
				ao.achievementSteps.put(achievementId, 1);
		}
		// ---- SevenDaysAWeek
		if(accumulatedStatistics.getSevenDaysWeekCount() < 7)
		{
			// The streak is updated only while its count is below 7; after that the count stays,
			// and the unlock below keeps being put.
			long currentTimeMillis = System.currentTimeMillis();
			Calendar d1 = Calendar.getInstance();
			d1.setTimeInMillis(currentTimeMillis);
			// Clearing the time-of-day fields makes d1 and d2 stand for the start of their days,
			// so compareTo, which compares instants, matches only on the same date.
			d1.clear(Calendar.MILLISECOND);
			d1.clear(Calendar.SECOND);
			d1.clear(Calendar.MINUTE);
			d1.clear(Calendar.HOUR);
			d1.clear(Calendar.HOUR_OF_DAY);
			d1.clear(Calendar.AM_PM);
			// day after the last game
			Calendar d2 = Calendar.getInstance();
			d2.setTimeInMillis(accumulatedStatistics.getLastGameDate());
			d2.add(Calendar.DAY_OF_MONTH, 1);
			d2.clear(Calendar.MILLISECOND);
			d2.clear(Calendar.SECOND);
			d2.clear(Calendar.MINUTE);
			d2.clear(Calendar.HOUR);
			d2.clear(Calendar.HOUR_OF_DAY);
			d2.clear(Calendar.AM_PM);
			if(DEBUG) Log.d(TAG, "checkForAccomplishments d1=" + d1 + " d2=" + d2);
			// A game on the day after the last counted one extends the streak: with the last game
			// on Monday and now Tuesday, the count goes up and Tuesday becomes the last date.
			if(d1.compareTo(d2) == 0)
			{
				if(DEBUG) Log.d(TAG, "checkForAccomplishments d1 = d2");
				accumulatedStatistics.setSevenDaysWeekCount(accumulatedStatistics.getSevenDaysWeekCount() + 1);
				accumulatedStatistics.setLastGameDate(currentTimeMillis);
			}
			else
			{
				// Otherwise d2 is reset to the last game's own day: a second game that same day
				// changes nothing, while a gap, such as Monday then Thursday, sets the count to 0
				// and the date to today.
				d2.setTimeInMillis(accumulatedStatistics.getLastGameDate());
				d2.clear(Calendar.MILLISECOND);
				d2.clear(Calendar.SECOND);
				d2.clear(Calendar.MINUTE);
				d2.clear(Calendar.HOUR);
				d2.clear(Calendar.HOUR_OF_DAY);
				d2.clear(Calendar.AM_PM);
				if(d1.compareTo(d2) != 0)
				{
					accumulatedStatistics.setSevenDaysWeekCount(0);
					accumulatedStatistics.setLastGameDate(currentTimeMillis);
				}
			}
		}
		// The unlock is put only when an id is configured and the count has reached 7.
		achievementId = gameCustom.getAchievementSevenDaysAWeekId();
		if(!Utilites.isEmptyOrNull(achievementId))
			if(accumulatedStatistics.getSevenDaysWeekCount() >= 7) ao.achievementUnlocks.put(achievementId, true);
		// ---- \SevenDaysAWeek
	}

	/**
	 * Both shuffle variants store their seed in gf.shuffleSeed through createShuffleSeed, so a
	 * later START_MODE_RESTART reproduces the same order.
	 */
	public void shuffle(int startMode, byte[] cards)
	{
		int seed = createShuffleSeed(startMode);
		GameUtil.shuffle(seed, cards);
	}

	public void shuffle(int startMode, List< Integer > cards)
	{
		int seed = createShuffleSeed(startMode);
		Collections.shuffle(cards, new Random(seed));
	}

	@Override
	public int getRunningVisibleFazeId()
	{
		return gf.runningVisibleFazeId;
	}

	@Override
	public void setRunningVisibleFazeId(int aRunningVisibleFazeId)
	{
		gf.runningVisibleFazeId = aRunningVisibleFazeId;
	}

	@Override
	public Phase getPreloadedPhases(Billet aBillet)
	{
		Phase item = preloadedPhases.get(aBillet.phaseId);
		// Phases are shared per id, so the instance is rebound to each billet before it runs; an
		// unknown id returns null, which GameThread logs and skips.
		if(item != null) item.setBillet(aBillet);
		return item;
	}

	public void putPreloadedPhases(Phase phase)
	{
		preloadedPhases.put(phase.getId(), phase);
	}

	@Override
	public boolean isSwitchSelected(int srcPack, int targetPack)
	{
		return false;
	}

	/**
	 * The public overloads either fill defaults (animation length from the config, zOrder 3, no
	 * target players, start offset 0) or take actions, zOrdering and start offset from a Move, and
	 * all end in the private version.
	 */
	public void relocatePack(Collection< FlyAction > mActions, final int actionType,
			boolean configFasterAnimate, int soundId)
	{
		relocatePack(mActions, actionType, getGameConfig().getAnimationMove(), configFasterAnimate, soundId);
	}

	public void relocatePack(Collection< FlyAction > mActions, final int actionType, int animate,
			boolean configFasterAnimate, int soundId)
	{
		relocatePack(null, mActions, actionType, animate, 3, configFasterAnimate, soundId);
	}

	public void relocatePack(Collection< Integer > targetPlayers, Collection< FlyAction > mActions,
			final int actionType, int animate, int zOrder, boolean configFasterAnimate, int soundId)
	{
		relocatePack(targetPlayers, mActions, actionType, animate, zOrder, 0, configFasterAnimate, soundId);
	}

	public void relocatePack(Move aMove, final int actionType, int animate, boolean configFasterAnimate,
			int soundId)
	{
		relocatePack(null, aMove.moveActions, actionType, animate, aMove.zOrdering, aMove.startOffset,
				configFasterAnimate, soundId);
	}

	/**
	 * Updates the pack lists first and only then asks the listener to animate the views, so the
	 * model already holds the new positions when the views move.
	 */
	private void relocatePack(Collection< Integer > targetPlayers, Collection< FlyAction > mActions,
			final int actionType, int animate, int zOrder, int aStartOffset,
			boolean configFasterAnimate, int soundId)
	{
		if(DEBUG) Log.d(TAG, "relocatePack");
		RelocateData relocateData = new RelocateData(actionType, mActions.size());
		CContainers cc = getGameListener().getCardContainers();
		for(FlyAction fa : mActions)
		{
			int nRawCard;
			// The card value is read from the source list at fromY; when no source list exists for
			// fromX and fromName, it is read from the target list at toY instead.
			PackList srcCardPlace = cc.getPackList(fa.fromX, fa.fromName);
			PackList targetCardPlace = null;
			if(srcCardPlace == null)
			{
				targetCardPlace = cc.getPackList(fa.toX, fa.toName);
				nRawCard = targetCardPlace.get(fa.toY);
			}
			else
				nRawCard = srcCardPlace.get(fa.fromY);
			// A value of -1 means no card, and that action is left out of the animation.
			if(nRawCard != -1)
			{
				RelocateItem item = new RelocateItem();
				item.flyAction = fa;
				// For actionType 1 only the animation item is added, and neither pack list
				// changes.
				if(actionType == 1)
					relocateData.relocateItems.add(item);
				else
				{
					int packFlags = nRawCard;
					// A nonzero toFace rewrites attribute 8192 of the card value, passing true
					// when toFace is 1 and false otherwise; a toFace of 0 keeps the flags.
					if(fa.toFace != 0)
						packFlags = Pack.setAttr(packFlags, 8192, fa.toFace == 1);
					item.fromPack = nRawCard;
					item.toPack = packFlags;
					if(targetCardPlace == null) targetCardPlace = cc.getPackList(fa.toX, fa.toName);
					// If either list is missing, the item is still animated, but no card moves in
					// the model.
					if(targetCardPlace == null || srcCardPlace == null)
					{
						relocateData.relocateItems.add(item);
						continue;
					}
					// Each list is pointed at its action's column before it is edited.
					srcCardPlace.setColumn(fa.fromX);
					srcCardPlace.remove(fa.fromY);
					targetCardPlace.setColumn(fa.toX);
					// A toY of -1 lets the target list choose the slot, and the index returned by
					// set is written back into the action so the animation uses it.
					if(fa.toY == -1)
						fa.toY = targetCardPlace.set(Integer.valueOf(packFlags));
					else
						targetCardPlace.set(fa.toY, Integer.valueOf(packFlags));
					relocateData.relocateItems.add(item);
				}
			}
		}
		relocateData.startOffset = aStartOffset;
		// Faster animation halves the duration with integer division, e.g. 301 becomes 150.
		int flyAnimate = configFasterAnimate ? animate / 2 : animate;
		relocateData.animate = flyAnimate;
		relocateData.animateAction = new AnimateAction(this);
		relocateData.animateAction.soundResId = soundId;
		relocateData.zOrdering = zOrder;
		getGameListener().relocateCardViews(targetPlayers, relocateData);
		// hasPauseThread is checked only after relocateCardViews has handled the data; when it is
		// true, animateAction.pause() is called on this thread.
		if(relocateData.hasPauseThread) relocateData.animateAction.pause();
		if(DEBUG) Log.d(TAG, "relocatePack end");
	}

	@Override
	public List< Integer > getSubPacks(int aRawPack)
	{
		// Returns the shared subPacks list holding only the given pack; the next call clears it,
		// so a caller that needs it longer must copy it.
		subPacks.clear();
		subPacks.add(aRawPack);
		return subPacks;
	}

	@Override
	public void onSingleTap()
	{
	}

	protected String gameOptionsToString()
	{
		return "level [" + gameConfig.getDifficultyLevel() + "]";
	}

	// ---- WINNING DECK
	protected int nextShuffleWinningSeed()
	{
		// Subclasses can override this to supply seeds for START_MODE_WINNING; the default draws a
		// random seed, like a new game.
		return GameUtil.nextShuffleSeed();
	}

	// ---- /WINNING DECK
	// ---------------------------------- Private----------------------------
	/**
	 * @param startMode
	 *            START_MODE_NEW, START_MODE_CONTINUE, START_MODE_RESTART,
	 *            START_MODE_WINNING
	 */
	private int createShuffleSeed(int startMode)
	{
		int seed = 0;
		// CONTINUE draws a fresh seed just like NEW, RESTART reuses the stored seed, and an
		// unknown mode keeps 0.
		switch(startMode)
		{
			case START_MODE_NEW:
				seed = GameUtil.nextShuffleSeed();
				break;
			case START_MODE_CONTINUE:
				seed = GameUtil.nextShuffleSeed();
				break;
			case START_MODE_RESTART:
				seed = gf.shuffleSeed;
				break;
			case START_MODE_WINNING:
				seed = nextShuffleWinningSeed();
				break;
		}
		// Zero means no seed, e.g. RESTART while gf.shuffleSeed is still 0, so a random seed from
		// 1 to 999999 is drawn; storing the result lets the next RESTART repeat this deal.
		if(seed == 0) seed = GameUtil.nextShuffleSeed();
		gf.shuffleSeed = seed;
		return seed;
	}
}
