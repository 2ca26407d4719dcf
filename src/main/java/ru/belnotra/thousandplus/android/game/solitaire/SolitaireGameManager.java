/*
 * Runs a single-player solitaire game on top of the GameManager phase thread. Public calls from
 * the UI (start, deck draw, move, undo/redo) build Runnable phases, push them onto stackFaze and
 * wake the game thread, which runs them and drives the SolitaireGameListener to animate. Fourteen
 * smarts share one id space: ids 1-7 are columns, 8-11 home piles, 12 the deck, 13 the face-up
 * deck and 14 the deck used only while dealing. Every recorded move carries Referee status
 * snapshots from before and after, so undo and redo restore score and time together with the
 * cards. The non-transient state is serialized so an unfinished game can be restored through init.
 */
package ru.belnotra.thousandplus.android.game.solitaire;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.controller.SolitaireGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;

/**
 * Smarts, move log, referee and seed are saved with the manager; listener, config, statistics and
 * the three deck references are transient and rebuilt in init.
 */
public final class SolitaireGameManager extends GameManager implements Serializable
{
	private static final String TAG = "SolitaireGameManager";
	
	/**
	 * Ids are handed out in sequence from this value by both createSmarts and initSmarts, so the
	 * two must keep the same order of smart kinds.
	 */
	public static final int FIRST_SMART_ID = 1;
	public static final int COLUMN_SIZE = 7;
	public static final int COLUMN1 = 1;

	/**
	 * Name codes set through setName; move, getCardsAvailableForMove and the game-over checks
	 * branch on them.
	 */
	public static final int SMART_NAME_COLUMN = 1;
	public static final int SMART_NAME_HOME = 2;
	public static final int SMART_NAME_DECK = 3;
	public static final int SMART_NAME_DECKFACE = 4;
	public static final int SMART_NAME_NEWDECK = 5;

	/**
	 * Indexes into statisticList, in the order init adds the four Statistic entries.
	 */
	public static final int STAT_SCORE_ON_TIME = 0;
	public static final int STAT_SCORE = 1;
	public static final int STAT_VEGAS = 2;
	public static final int STAT_NOSCORE = 3;
	
	public static final int MOVE_FAZE_ID = 10;
	public static final int DEALING_FAZE_ID = 1;

	private static final long serialVersionUID = 3;
	/**
	 * Rebuilt from the game screen controller after each restore, since transient fields are null
	 * after deserialization.
	 */
	private transient SolitaireGameListener fazeListener;
	private transient AnimateAction animateAction;
	private boolean gameInProgress = false;
	private transient StatisticList statisticList;
	private transient SolitaireConfig configOrig;
	/**
	 * Set once the auto-finish offer has been shown, so FMove offers it at most once per game;
	 * FPrepare clears it.
	 */
	private boolean autoMoveRequest = false;
	/**
	 * Seed of the last deal, kept so that a restart can deal the same layout again.
	 */
	private long randomSeed = 0;
	private HashMap<Integer, Smart> smartsMap;
	/**
	 * Column smarts only, in column order; FDealing deals into them round-robin.
	 */
	private Vector<SolitaireSmart> columnSmartsList;
	private transient DeckSmart deckSmart;
	private transient DeckFaceSmart deckFaceSmart;
	private transient DeckSmart newDeckSmart;
	private Referee referee;
	private MoveLog moveLog;
	/**
	 * Persisted so a restored manager selects the same statistic bucket as the game being
	 * restored.
	 */
	private int currentStatsId = 0;

	/**
	 * Restores a saved game when one was in progress, otherwise builds fresh smarts, and then
	 * loads or creates the statistic list.
	 */
	public void init(Controller controller, boolean isRestore)
	{
		Log.v(TAG, "init");
		super.init(controller, isRestore);
		SolitaireGameScreenController controllerLoc = (SolitaireGameScreenController) controller.getGameScreenController(2);
		configOrig = (SolitaireConfig) controllerLoc.getGameConfig();
		animateAction = new AnimateAction(this);

		// Any failure while rebinding the restored state drops the saved game, and the block below
		// rebuilds empty smarts instead.
		if(gameInProgress && isRestore)
		{
			try
			{
				referee.init(this, configOrig);
				getPackOfCards().init(configOrig);
				moveLog.init();
				initSmarts();
			}
			catch(Throwable e)
			{
				gameInProgress = false;
				isRestore = false;
				Log.e(TAG, "init error ", e);
			}
		}

		// Runs both for a new game and after a failed restore, because the catch above clears both
		// flags.
		if(!gameInProgress || !isRestore)
		{
			createSmarts();
			initSmarts();
		}

		// When nothing is stored, the four statistics are created in STAT_* order, so their ids
		// match the indexes used by getStatisticAt.
		statisticList = (StatisticList) configOrig.loadStatistic();
		if(statisticList == null)
		{
			statisticList = new StatisticList();
			statisticList.add(new Statistic(STAT_SCORE_ON_TIME));
			statisticList.add(new Statistic(STAT_SCORE));
			statisticList.add(new Statistic(STAT_VEGAS));
			statisticList.add(new Statistic(STAT_NOSCORE));
		}

		statisticList.setCurrentStatsId(currentStatsId);
	}

	private void initSmarts()
	{
		// on failure the smarts are recreated once and initialisation is retried
		boolean isCreateSmarts = false, isError = true;
		do
		{
			try
			{
				isError = false;
				// Ids must match createSmarts: 7 columns, 4 homes, deck, face-up deck, new deck. A
				// missing or wrongly typed entry throws, which triggers the single
				// recreate-and-retry.
				int smartId = FIRST_SMART_ID;
				for(int i = 0; i < COLUMN_SIZE; i++)
				{
					SolitaireSmart smart = (SolitaireSmart) smartsMap.get(smartId);
					smart.init(smartId, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_COLUMN);
					smartId++;
				}
				for(int i = 0; i < 4; i++)
				{
					HomeSmart smart = (HomeSmart) smartsMap.get(smartId);
					smart.init(smartId, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_HOME);
					smartId++;
				}

				deckSmart = (DeckSmart) smartsMap.get(smartId);
				deckSmart.init(smartId, this);
				deckSmart.initOrigCard();
				deckSmart.setColumn(0);
				deckSmart.setName(SMART_NAME_DECK);
				smartId++;

				deckFaceSmart = (DeckFaceSmart) smartsMap.get(smartId);
				deckFaceSmart.init(smartId, this);
				deckFaceSmart.initOrigCard();
				deckFaceSmart.setColumn(1);
				deckFaceSmart.setName(SMART_NAME_DECKFACE);
				smartId++;

				newDeckSmart = (DeckSmart) smartsMap.get(smartId);
				newDeckSmart.init(smartId, this);
				newDeckSmart.initOrigCard();
				newDeckSmart.setColumn(2);
				newDeckSmart.setName(SMART_NAME_NEWDECK);
			}
			catch(Throwable e)
			{
				if(!isCreateSmarts)
				{
					isCreateSmarts = true;
					isError = true;
					createSmarts();
				}
				else
				{
					Log.e(TAG, "initSmarts error ", e);
				}
			}
		}while(isError);
	}

	/**
	 * Replaces the whole smart map with empty smarts. It is called when there is no restored
	 * state, and by initSmarts when rebinding fails.
	 */
	private void createSmarts()
	{
		int smartId;
		smartId = FIRST_SMART_ID;
		smartsMap = new HashMap<Integer, Smart>();
		columnSmartsList = new Vector<SolitaireSmart>(COLUMN_SIZE);
		for(int i = 0; i < COLUMN_SIZE; i++)
		{
			SolitaireSmart smart = new SolitaireSmart();
			smartsMap.put(smartId, smart);
			columnSmartsList.add(smart);
			smartId++;
		}
		for(int i = 0; i < 4; i++)
		{
			HomeSmart smart = new HomeSmart();
			smartsMap.put(smartId, smart);
			smartId++;
		}

		deckSmart = new DeckSmart();
		smartsMap.put(smartId, deckSmart);
		smartId++;
		deckFaceSmart = new DeckFaceSmart();
		smartsMap.put(smartId, deckFaceSmart);
		smartId++;
		newDeckSmart = new DeckSmart();
		smartsMap.put(smartId, newDeckSmart);
	}

	@Override
	public void cancelGameThread()
	{
		Log.v(TAG, "cancelGameThread");
		if(referee != null)
			referee.cancelTimer();
		super.cancelGameThread();
	}

	public boolean isGameInProgress()
	{
		return gameInProgress;
	}

	public int getTakeCard()
	{
		return configOrig.getTakeCard();
	}

	public StatisticList getStatisticList()
	{
		return statisticList;
	}

	public void setGameListener(GameListener fazeListener)
	{
		this.fazeListener = (SolitaireGameListener) fazeListener;
	}

	public SolitaireGameListener getGameListener()
	{
		return fazeListener;
	}

	/**
	 * Queues preparation and dealing and starts the game thread. FDealing relies on the pack, move
	 * log and referee that FPrepare sets up. Animation stays banned until FPrepare lifts the ban.
	 */
	public void startGame(int restart)
	{
		Log.v(TAG, "startGame");
		animateAction.setBanAnimate(true);
		stackFaze.clear();
		FPrepare fPrepare = new FPrepare();
		FDealing fDealing;

		synchronized(stackFaze)
		{
			pushFaze(fPrepare);
			fDealing = new FDealing();
			// Only restart value 2 marks a replay; FDealing then reuses randomSeed instead of
			// drawing a new one.
			fDealing.restart = restart == 2;
			pushFaze(fDealing);
			notifyGameThread();
		}
		super.startGameThread();
	}

	/**
	 * With a game in progress the thread is only woken to continue; otherwise a fresh game is
	 * dealt.
	 */
	public void onStart()
	{
		if(App.i().DEBUG) Log.v(TAG, "onStart");
		super.onStart();
		if(gameInProgress)
		{
			notifyGameThread();
		}
		else
			startGame(0);

		super.startGameThread();
	}

	/**
	 * Queues a full redraw, because the listener's views may have been rebuilt while the activity
	 * was paused.
	 */
	public void onResume()
	{
		if(App.i().DEBUG) Log.v(TAG, "onResume");
		super.startGameThread();
		pushFaze(new FRefreshCardCont());
		notifyGameThread();
		super.onResume();
	}

	public void onPause()
	{
		if(App.i().DEBUG) Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(referee != null)
			referee.setPauseTimer(!hasFocus);
	}

	/**
	 * The first draw of a game starts the referee timer, exactly as the first move does.
	 */
	public void deckNext()
	{
		if(!gameInProgress)
		{
			if(referee == null)
				return;
			referee.startTimer();
			gameInProgress = true;
		}
		// The screen is locked here and unlocked by the phase pushed after the draw, so input
		// stays blocked until the draw has been shown.
		if(referee.isAvailableViewDeck())
		{
			runLockGameScreen();
			FDrawDeck fDeck = new FDrawDeck();

			synchronized(stackFaze)
			{
				pushFaze(fDeck);
				pushFazeUnlockGameScreen();
				notifyGameThread();
			}
		}
	}

	public void onUndoRedo(boolean isRedo)
	{
		runLockGameScreen();
		FUndoRedo fUndo = new FUndoRedo(isRedo);

		synchronized(stackFaze)
		{
			pushFaze(fUndo);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	/**
	 * Returns the cards that can be moved with currentCard. When the target card has whose 0, each
	 * home pile is tried in map order. The first pile that accepts the cards is written into
	 * cardSmart.whose, so the caller learns the chosen target.
	 */
	public List<Card> getCardsAvailableForMove(Card currentCard, Card cardSmart)
	{

		if(cardSmart.getWhose() == 0)
		{
			for(Smart smart : smartsMap.values())
			{
				if((smart.getName() != SMART_NAME_HOME))
					continue;
				Card lastCard = null;

				if(smart.getCardsSize() > 0)
					lastCard = (Card) smart.getLastCard();

				List<Card> cards = smart.getCardsAvailableForImp(currentCard, lastCard);

				if(cards != null && cards.size() > 0)
				{
					cardSmart.setWhose(smart.getId());
					return cards;
				}
			}
			return null;
		}

		SolitaireSmart smart = (SolitaireSmart) smartsMap.get(cardSmart.getWhose());
		return smart.getCardsAvailableForImp(currentCard, cardSmart);
	}

	/**
	 * Applies the move to the referee at once, records it in moveLog and queues an FMove that
	 * moves and animates the cards on the game thread.
	 */
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean noAnimation)
	{
		Log.v(TAG, "move ");
		if(!gameInProgress)
		{
			if(referee == null)
				return;
			referee.startTimer();
			gameInProgress = true;
		}
		runLockGameScreen();
		Smart srcSmart = smartsMap.get(srcSmartId);
		Smart targetSmart = smartsMap.get(targetSmartId);
		if(srcSmart.getName() == SMART_NAME_COLUMN)
		{
			// Index of the card left on top of the source column. Example: 5 cards in the column
			// and 2 moved gives 5-2-1 = 2; a column emptied by the move gives -1, which skips this
			// branch.
			int ixLastCard = srcSmart.getCardsSize() - cards.size() - 1;
			if(ixLastCard > -1)
			{
				List<Card> srcCards = (List<Card>) srcSmart.getCards();
				Card lastCardSrc = srcCards.get(ixLastCard);
				// When the exposed card lacks attribute 2, the move is logged together with a
				// second, same-smart move that turns that card. Undo then reverses both as one
				// step.
				if(!lastCardSrc.isAttr(2))
				{
					MoveLog moveCont = new MoveLog();
					Move move1 = new Move(srcSmart.getId(), targetSmart.getId(), cards);
					moveCont.setCurrentStatus(new Status(referee.getStatus()));
					referee.move(srcSmart, targetSmart);
					Vector<Card> vec = new Vector<Card>(1);
					vec.add(lastCardSrc);
					Move move2 = new Move(srcSmart.getId(), srcSmart.getId(), vec);
					// A move from a smart to itself is also passed to the referee, so the score
					// can account for the turned card.
					referee.move(srcSmart, srcSmart);

					moveCont.setFutureStatus(new Status(referee.getStatus()));
					moveCont.add(move1);
					moveCont.add(move2);
					moveLog.add(moveCont);

					FMove fMove = new FMove(moveCont);
					fMove.banAnimation = noAnimation;
					synchronized(stackFaze)
					{
						pushFaze(fMove);
						pushFazeUnlockGameScreen();
						notifyGameThread();
					}
					return;
				}
			}
		}
		// Plain move: status is captured before and after referee.move so that undo and redo can
		// restore the score exactly.
		Move move = new Move(srcSmart.getId(), targetSmart.getId(), cards);
		move.setCurrentStatus(new Status(referee.getStatus()));
		referee.move(srcSmart, targetSmart);
		move.setFutureStatus(new Status(referee.getStatus()));
		FMove fMove = new FMove(move);
		fMove.banAnimation = noAnimation;
		moveLog.add(move);

		synchronized(stackFaze)
		{
			pushFaze(fMove);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	public Map<Integer, Smart> getSmartsMap()
	{
		return smartsMap;
	}

	/**
	 * Collects each smart's top card that has a tag set; smarts that are empty or whose top card
	 * has no tag add nothing.
	 */
	public List<Card> getLastsCardOfSmart()
	{
		Vector<Card> lastCards = new Vector<Card>();
		for(Smart smart : smartsMap.values())
		{
			Card card = smart.getLastCard();
			if(card != null && card.getTag() != null)
				lastCards.add(card);
		}
		return lastCards;
	}

	public MoveLog getMoveLog()
	{
		return moveLog;
	}

	public GameConfig getGameConfig()
	{
		return configOrig;
	}

	/**
	 * Runs when the game thread ends: it stops the timer and saves the whole manager through the
	 * config, which is the state init restores later.
	 */
	protected void onFinallyGameThread()
	{
		if(App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
		if(referee != null)
			referee.cancelTimer();
		configOrig.saveGame(this);
		super.onFinallyGameThread();
	}

	/**
	 * Redraws all smarts from their current contents without animation, restores the time, score
	 * and undo/redo controls, and restarts the timer.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable
	{
		private static final long serialVersionUID = -3778518631615099135L;

		public void run()
		{
			Log.v(TAG, "FRefreshCardCont run");
			fazeListener.initTimeScore(configOrig.isCountTime(), configOrig.getScoring() != 0, configOrig.getScoring());
			fazeListener.setTime(referee.getStatus().getTime());
			fazeListener.setScore(referee.getStatus().getScore());
			fazeListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			GameManager.AnimateAction animateAction = new GameManager.AnimateAction(SolitaireGameManager.this);
			fazeListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();

			fazeListener.setEnableDealCross(deckSmart, !referee.isAvailableViewDeck());
			referee.startTimer();
		}
	}

	/**
	 * Clears every smart, refills the new-deck smart from the pack, shows that layout, and then
	 * deals.
	 */
	private final class FDealing implements Runnable, Serializable
	{
		private static final long serialVersionUID = 8810162846025106149L;
		private boolean restart = false;

		public void run()
		{
			romoveAllCardsFromSmarts();

			animateAction.setAnimate(0);
			animateAction.setEndAnimate(false);
			fazeListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			dealing();
		}

		private void dealing()
		{
			int timeDealing = configOrig.getAnimationDealing();
			List<Card> vecCards = new ArrayList<Card>(newDeckSmart.getCards());
			List<Card> sameCard = new ArrayList<Card>(1);
			sameCard.add(new Card());
			MTRandom rnd = new MTRandom();
			int rnd1;
			// A new deal takes the current time as seed. A restart reuses the stored seed, unless
			// none is stored yet (below 1). The same seed gives the same sequence of random picks.
			if(!restart || randomSeed < 1)
				randomSeed = System.currentTimeMillis();

			Vector<Smart> vecSmarts = new Vector<Smart>(columnSmartsList);
			int ixSmart = 0;
			rnd.setSeed(randomSeed);

			// Round-robin over the columns; a column leaves the rotation once it holds column+1
			// cards. Columns 0..6 therefore get 1..7 cards, 28 in all, and the last card of each
			// gets attribute 32.
			while(!vecSmarts.isEmpty())
			{
				rnd1 = Utilites.rnd(rnd, 0, vecCards.size() - 1);
				Smart smart = vecSmarts.elementAt(ixSmart);
				Card rndCard = vecCards.get(rnd1);

				smart.addCard(rndCard);
				rndCard.setWhose(smart.getId());
				rndCard.setWhere(1);
				if(smart.getColumn() + 1 == smart.getCardsSize())
				{
					rndCard.setAttr(32, true);
					vecSmarts.remove(ixSmart);
					// After a removal the next column slides into ixSmart. Decrementing first
					// cancels the increment below, so that column is not skipped; the index wraps
					// to 0 past the end.
					ixSmart--;
				}
				ixSmart++;
				if(ixSmart >= vecSmarts.size())
					ixSmart = 0;
				vecCards.remove(rnd1);
				sameCard.set(0, rndCard);
				if(timeDealing > 0 && !animateAction.isBanAnimate())
				{
					animateAction.setAnimate(150);
					animateAction.setEndAnimate(false);
					fazeListener.relocateCards(newDeckSmart.getId(), smart.getId(), sameCard, -1, animateAction);
					animateAction.pause();
				}
			}

			// With the 52-card pack from FPrepare, the remaining 24 cards go to the deck in a
			// random order drawn from the same generator.
			while(!vecCards.isEmpty())
			{
				rnd1 = Utilites.rnd(rnd, 0, vecCards.size() - 1);
				Card rndCard = vecCards.get(rnd1);
				vecCards.remove(rnd1);
				deckSmart.addCard(rndCard);
			}

			// When animated, the deck is flown over as a single relocation. Otherwise the new-deck
			// smart is emptied first and every smart is redrawn at once.
			if(timeDealing > 0 && !animateAction.isBanAnimate())
			{
				animateAction.setAnimate(150);
				animateAction.setEndAnimate(false);
				fazeListener.relocateCards(newDeckSmart.getId(), deckSmart.getId(), new ArrayList<Card>(deckSmart.getCards()), -1, animateAction);
				animateAction.pause();
				newDeckSmart.getCards().clear();
			}
			else
			{
				newDeckSmart.getCards().clear();

				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				fazeListener.fillCardCont(smartsMap.values(), animateAction);
				animateAction.pause();
			}
		}

		/**
		 * Releases the pack, empties every smart and refills the new-deck smart with a copy of the
		 * whole pack, which dealing() then draws from.
		 */
		private void romoveAllCardsFromSmarts()
		{
			Cards packCards = getPackOfCards();
			packCards.release();

			Iterator<Smart> iterator = smartsMap.values().iterator();
			while(iterator.hasNext())
			{
				Smart smart = iterator.next();
				smart.removeAllCards();
			}
			newDeckSmart.removeAllCards();
			packCards.copyAllInto(newDeckSmart);
		}
	}

	/**
	 * Sets up a new game: a new pack and move log, statistics for the previous game, a referee
	 * matching the scoring mode, and reset UI controls.
	 */
	private final class FPrepare implements Runnable, Serializable
	{
		private static final long serialVersionUID = -1961686723762513460L;
		private Status status;

		public void run()
		{
			Log.v(TAG, "FPrepare run");
			/* init pack of card */
			setPackOfCards(new PackOfCards(52, Referee.weightCards, configOrig.getDesignDeck(), 0));
			/* init smart */
			moveLog = new MoveLog();
			initSmarts();
			animateAction.setBanAnimate(false);
			if(referee != null)
				referee.cancelTimer();
			animateAction.setBanAnimate(false);
			// Any unfinished game is counted as lost before the new referee replaces the old one,
			// and the statistics are saved right away.
			calculateStatistic();
			configOrig.saveStatistic(statisticList);

			if(referee != null)
				referee.cancelTimer();
			// Scoring 0 uses the plain Referee and a log of Short.MAX_VALUE moves. Scoring 1 and 2
			// cap the log at 1 move and use their own referee types.
			switch(configOrig.getScoring())
			{
			case 0:
				currentStatsId = STAT_NOSCORE;
				statisticList.setCurrentStatsId(currentStatsId);
				moveLog.setMaxLogSize(Short.MAX_VALUE);
				referee = new Referee();
				break;
			case 1:
				currentStatsId = (configOrig.isCountTime()) ? STAT_SCORE_ON_TIME : STAT_SCORE;
				statisticList.setCurrentStatsId(currentStatsId);
				moveLog.setMaxLogSize(1);
				referee = new RefereeStandart();
				break;
			case 2:
				currentStatsId = STAT_VEGAS;
				statisticList.setCurrentStatsId(currentStatsId);
				moveLog.setMaxLogSize(1);
				// An existing Vegas referee is kept and only given the new config; any other
				// referee is replaced.
				if(referee instanceof RefereeVegas)
					referee.setConfig(configOrig);
				else
					referee = new RefereeVegas();
				break;
			}
			referee.init(SolitaireGameManager.this, configOrig);

			// With no stored status, the referee is reset. The game then counts as in progress
			// only in Vegas mode with saved score, so the next FPrepare also records it.
			if(status == null)
			{
				referee.release();
				gameInProgress = configOrig.isScoreSaved() && configOrig.getScoring() == 2;
			}
			else
			{
				referee.setStatus(status);
				referee.startTimer();
			}

			fazeListener.initTimeScore(configOrig.isCountTime(), configOrig.getScoring() != 0, configOrig.getScoring());
			fazeListener.setTime(referee.getStatus().getTime());
			fazeListener.setScore(referee.getStatus().getScore());
			fazeListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			fazeListener.setEnableDealCross(deckSmart, !referee.isAvailableViewDeck());
			autoMoveRequest = false;
		}

		/**
		 * Counts an abandoned game as a loss in the current bucket. In Vegas, loss keeps the
		 * lowest score seen. Elsewhere, loss is a losing streak: it restarts at 1 after a win and
		 * otherwise grows by one.
		 */
		private void calculateStatistic()
		{
			if(status == null)
			{
				if(gameInProgress && statisticList != null && referee != null)
				{
					Statistic statistic = statisticList.getStatisticAt(statisticList.getCurrentStatsId());
					statistic.setTotalGame(statistic.getTotalGame() + 1);
					statistic.setTotalScore(referee.getStatus().getScore());
					statistic.addRecord(referee.getStatus().getScore());
					boolean isVegas = statistic.getId() == SolitaireGameManager.STAT_VEGAS;
					if(isVegas)
					{
						int score = referee.getStatus().getScore();
						if(score > 0)
							statistic.setProfit(Math.max(statistic.getProfit(), score));
						else
							statistic.setLoss(Math.min(statistic.getLoss(), score));
					}
					else if(statistic.getTotalGame() == 1)
						statistic.setLoss(statistic.getLoss() + 1); // that first game lose
					else
					{
						if(!statistic.isLastResult()) statistic.setLoss(statistic.getLoss() + 1);
						else statistic.setLoss(1);
						statistic.setLastResult(false);
					}
				}
			}
		}
	}

	/**
	 * Redo replays the next logged move and sets the referee to that move's after-status. Undo
	 * builds the inverse move and sets the referee to the before-status.
	 */
	private final class FUndoRedo implements Runnable, Serializable
	{
		private static final long serialVersionUID = 7919755999877605731L;
		private boolean isRedo;

		public FUndoRedo(boolean isRedo)
		{
			this.isRedo = isRedo;
		}

		public void run()
		{
			if(isRedo)
			{
				Move moveCur = moveLog.getNextMove();
				if(moveCur != null)
				{
					referee.copyFrom(moveCur.getFutureStatus());
					FMove faze = new FMove(moveCur);
					faze.run();
				}
			}
			else
			{
				Move moveCur = moveLog.getPrevMove();
				if(moveCur != null)
				{
					FMove faze;
					// A compound move is inverted in reverse order: each move gets source and
					// target swapped. For move-plus-turn, the turn comes first. Since no fly has
					// run yet in that FMove, rotateCard sets attribute 2 to false before the cards
					// fly back.
					if(moveCur instanceof MoveLog)
					{
						MoveLog moveContCur = (MoveLog) moveCur;
						MoveLog moveCont = new MoveLog();
						for(int i = moveContCur.size() - 1; i > -1; i--)
						{
							Move move = moveContCur.getMoveAt(i);
							Move invMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
							moveCont.add(invMove);
						}
						referee.copyFrom(moveContCur.getCurrentStatus());
						faze = new FMove(moveCont);
					}
					else
					{
						referee.copyFrom(moveCur.getCurrentStatus());
						Move move = new Move(moveCur.getTargetSmartId(), moveCur.getSrcSmartId(), moveCur.getRevesrCards(getPackOfCards()));
						faze = new FMove(move);
					}

					faze.run();
				}
			}
		}
	}

	/**
	 * Draws from the deck into the face-up pile. When the deck has no cards to give, the face-up
	 * pile goes back to the deck; either way the action is logged as one undoable move.
	 */
	private final class FDrawDeck implements Runnable, Serializable
	{
		private static final long serialVersionUID = 4057268350528328873L;

		public void run()
		{
			if(referee.isAvailableViewDeck())
			{
				List<Card> deckResponseCard = deckSmart.getResponseToClick(null);
				List<Card> desckFaceCards = (List<Card>) deckFaceSmart.getCards();

				// The face-up cards are collected from top to bottom, so after the move back the
				// deck holds them in their original order.
				if(deckResponseCard == null && !desckFaceCards.isEmpty())
				{
					Vector<Card> cards = new Vector<Card>(desckFaceCards.size());
					for(int i = desckFaceCards.size() - 1; i > -1; i--)
						cards.add((Card) desckFaceCards.get(i));
					Move move = new Move(deckFaceSmart.getId(), deckSmart.getId(), cards);
					move.setCurrentStatus(new Status(referee.getStatus()));
					referee.move(deckFaceSmart, deckSmart);
					move.setFutureStatus(new Status(referee.getStatus()));
					move.setReversCards(true);
					moveLog.add(move);

					FMove faze = new FMove(move);
					faze.run();
				}
				else if(deckResponseCard != null)
				{
					Move move = new Move(deckSmart.getId(), deckFaceSmart.getId(), deckResponseCard);
					// Only the draw that empties the deck is reported to the referee through
					// viewDeck, which can change whether more passes are allowed; the deal cross
					// is updated to match.
					if((deckSmart.getCardsSize() - deckResponseCard.size()) <= 0)
					{
						move.setCurrentStatus(new Status(referee.getStatus()));
						referee.viewDeck();
						move.setFutureStatus(new Status(referee.getStatus()));
						fazeListener.setEnableDealCross(deckSmart, !referee.isAvailableViewDeck());
					}
					else
					{
						// A draw that leaves cards in the deck does not change status, so one
						// snapshot serves as both before and after.
						Status status = new Status(referee.getStatus());
						move.setCurrentStatus(status);
						move.setFutureStatus(status);
					}
					move.setReversCards(true);
					moveLog.add(move);
					FMove faze = new FMove(move);
					faze.run();
				}
			}
		}
	}

	/**
	 * Shows one logged move or a group of them on the game thread, then checks for a win and may
	 * offer to finish automatically.
	 */
	private final class FMove implements Runnable, Serializable
	{
		private static final long serialVersionUID = 2620984516014599742L;
		private MoveLog moveCont;
		private boolean banAnimation = false;

		/**
		 * A single move is wrapped in a one-entry MoveLog, so run() always iterates a list.
		 */
		public FMove(Move move)
		{
			if(move instanceof MoveLog)
			{
				moveCont = (MoveLog) move;
			}
			else
			{
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}

		public void run()
		{
			Log.v(TAG, "FMove Run");
			fazeListener.setScore(referee.getStatus().getScore());
			fazeListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			boolean faseLastSrcCard = false;
			int timeAnimation = configOrig.getAnimationMove();

			for(int i = 0; i < moveCont.size(); i++)
			{
				Move move = moveCont.getMoveAt(i);
				if(move.getSrcSmartId() == move.getTargetSmartId()) // turn card
				{
					rotateCard(move, faseLastSrcCard, timeAnimation);
				}
				else	// move smart to smart
				{
					// animation none for automatic movements
					flyCard(move, banAnimation ? 0 : timeAnimation);
					faseLastSrcCard = true;
				}
			}

			// The game is won once every smart other than the home piles is empty.
			boolean gameOver = true;
			for(Smart smart : smartsMap.values())
				if(smart.getName() != SMART_NAME_HOME && smart.getCardsSize() > 0)
				{
					gameOver = false;
					break;
				}
			if(gameOver)
				initGameOver();
			else if(!autoMoveRequest)
			{
				// Offered once per game, and only if the face-up smart reports cards for
				// auto-moving. The listener's answer arrives through animateAction.getResult().
				List<Card> autoMoveCards = deckFaceSmart.createAutoMoveCards();
				if(autoMoveCards == null || autoMoveCards.size() == 0)
					return;
				Log.v(TAG, "requestAutoMove");
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				fazeListener.requestAutoMoveCards(animateAction);
				animateAction.pause();
				autoMoveRequest = true;

				// Auto-moved cards go straight between smarts and through the referee without
				// entries in moveLog.
				if(animateAction.getResult() == 1)
				{
					Log.v(TAG, "isAutoMove");
					int cardsPerSmartId = 1;
					ArrayList<Card> cardV = new ArrayList<Card>(cardsPerSmartId);
					cardV.add(new Card());
					animateAction.setAnimate(timeAnimation / 2);
					animateAction.setBanAnimate(false);
					int autoMoveCardsSize = autoMoveCards.size();
					for(int i = 0; i < autoMoveCardsSize; i++)
					{
						Card card = autoMoveCards.get(i);
						cardV.set(0, card);
						Smart srcSmart = smartsMap.get(card.getWhose());
						Smart targetSmart = smartsMap.get(card.getTargetWhose());
						srcSmart.removeCard(card);
						targetSmart.addCard(card);
						animateAction.setEndAnimate(false);
						fazeListener.relocateCards(srcSmart.getId(), targetSmart.getId(), cardV, -1, animateAction);
						animateAction.pause();
						referee.move(srcSmart, targetSmart);
						fazeListener.setScore(referee.getStatus().getScore());
					}

					gameOver = true;
					for(Smart smart : smartsMap.values())
						if(smart.getName() != SMART_NAME_HOME && smart.getCardsSize() > 0)
						{
							gameOver = false;
							break;
						}
					if(gameOver)
						initGameOver();
					return;
				}
			}
		}

		/**
		 * Moves the cards in the model first and then animates them. action.pause() blocks the
		 * game thread until the listener finishes, so the next step sees the finished state.
		 */
		private void flyCard(Move move, int timeAnimation)
		{
			if(App.i().DEBUG) Log.v(TAG, "FMove flyCard");
			Smart srcSmart = (Smart) smartsMap.get(move.getSrcSmartId());
			Smart targetSmart = (Smart) smartsMap.get(move.getTargetSmartId());
			List<Card> cards = move.getCards(getPackOfCards());
			srcSmart.removeCards(cards);
			targetSmart.addCards(cards);
			GameManager.AnimateAction action = new GameManager.AnimateAction(SolitaireGameManager.this);
			action.setAnimate(timeAnimation);
			fazeListener.relocateCards(srcSmart.getId(), targetSmart.getId(), cards, -1, action);
			action.pause();
		}

		/**
		 * Turns the top card of the move. Attribute 2 is set only if an earlier step in the same
		 * FMove moved cards between smarts.
		 */
		private void rotateCard(Move move, boolean faseLastSrcCard, int timeAnimation)
		{
			if(App.i().DEBUG) Log.v(TAG, "FMove rotateCard");
			List<Card> cards = move.getCards(getPackOfCards());
			Card card = cards.get(cards.size() - 1);
			card.setAttr(2, faseLastSrcCard);
			GameManager.AnimateAction action = new GameManager.AnimateAction(SolitaireGameManager.this);
			action.setAnimate(timeAnimation);
			fazeListener.rotateCard(card, action);
			action.pause();
		}

		/**
		 * Vegas with saved score keeps gameInProgress true after a win, so the next FPrepare
		 * counts that game again in the statistics.
		 */
		private void initGameOver()
		{
			Statistic statistic = statisticList.getStatisticAt(statisticList.getCurrentStatsId());
			calculateStatistic(statistic);
			configOrig.saveStatistic(statisticList);
			if(configOrig.isScoreSaved() && configOrig.getScoring() == 2)
				gameInProgress = true;
			else
				gameInProgress = false;

			fazeListener.gameOver(statistic);
		}

		/**
		 * Records a win. With STAT_SCORE_ON_TIME, a game longer than 29 time units gets a bonus of
		 * 700000/time; for example, 100 gives 7000. The bonus is added to the recorded score.
		 */
		private void calculateStatistic(Statistic statistic)
		{
			referee.cancelTimer();

			int time = referee.getStatus().getTime();
			int bonusTime = 0;
			boolean isVegas = configOrig.getScoring() == 2;

			if(statistic.getId() == STAT_SCORE_ON_TIME && time > 29)
			{
				bonusTime = 700000 / time;
				if(bonusTime < 0)
					bonusTime = 0;
				statistic.setBonus(bonusTime);
			}
			statistic.setCurrentScore(referee.getStatus().getScore());
			int score = referee.getStatus().getScore() + bonusTime;
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			statistic.setWinning(statistic.getWinning() + 1);

			// In Vegas, profit keeps the highest score. Elsewhere, profit is a winning streak that
			// restarts at 1 after a loss.
			if(isVegas)
			{
				if(score > 0)
					statistic.setProfit(Math.max(statistic.getProfit(), score));
				else
					statistic.setLoss(Math.min(statistic.getLoss(), score));
			}
			else if(statistic.getTotalGame() == 1)
			{
				statistic.setProfit(statistic.getProfit() + 1);
				statistic.setLastResult(true);
			}
			else
			{
				if(statistic.isLastResult()) statistic.setProfit(statistic.getProfit() + 1);
				else statistic.setProfit(1);
				statistic.setLastResult(true);
			}
			statistic.setTotalScore(score);
			statistic.addRecord(score);
			statistic.setCurrentTime(time);
		}
	}
}
