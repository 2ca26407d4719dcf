/*
 * Runs one game of Spider solitaire on top of GameManager: ten column piles, eight home piles and
 * one deck pile, all kept as Smart objects keyed by id in smartsMap. Public entry points such as
 * startGame, move, deckDraw and onUndoRedo don't change the piles directly; they build Runnable
 * phases, push them onto stackFaze and wake the game thread, which runs them. FPrepare resets the
 * pack, log and score, and FDealing shuffles and deals. Each player action becomes an FMove over a
 * MoveLog that is recorded in moveLog, so FUndoRedo can replay it or reverse it. FMove also sends
 * finished sequences home, keeps score and detects the end of the game.
 */
package ru.belnotra.thousandplus.android.game.spider;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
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
import ru.belnotra.thousandplus.android.controller.SpiderGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.game.solitaire.Referee;
import ru.belnotra.thousandplus.client.configuration.SpiderConfig;

public final class SpiderGameManager extends GameManager {
	private static final long serialVersionUID = 874917818969095420L;
	public static final int FIRST_SMART_ID = 1;
	
	/**
	 * Values returned by Smart.getName(); FMove uses them to tell columns, home piles and the deck
	 * apart when it picks animations and checks for a win.
	 */
	public static final int SMART_NAME_COLUMN = 1;
	public static final int SMART_NAME_HOME = 2;
	public static final int SMART_NAME_DECK = 3;
	
	/* Идентификаторы фаз */
	public static final int DEALING_FAZE_ID = 1;
	public static final int MOVE_FAZE_ID = 10;
	
	/* Идентификаторы причин неправильного хода */
	public static final int WRONG_MOVE1_ID = 1;
	
	private static final String TAG = "SpiderGameManager";
	
	/**
	 * Number of column piles; it also caps the cards one deck draw hands out, one per column.
	 */
	public static final int COLUMN_SIZE = 10;
	
	public static final int STAT_BEGINNER = 0;
	public static final int STAT_DILETTANT = 1;
	public static final int STAT_PROFESSIONAL = 2;
	
	private transient SpiderConfig configOrig;
	/**
	 * Seed of the last shuffle; it is serialized, so a restart can deal the same layout again.
	 */
	private long randomSeed = 0;
	private transient StatisticList statisticList;
	private transient SpiderGameListener gameListener;
	private transient GameManager.AnimateAction animateAction;
	/**
	 * Becomes true on the first move or deck draw and false after a win or a new deal; FPrepare
	 * counts a restart as a loss only while it is true.
	 */
	private boolean gameInProgress = false;
	private transient DeckSmart deckSmart;
	/**
	 * The same ten SpiderSmart objects that are stored in smartsMap under ids 1 to 10, kept in
	 * column order.
	 */
	private Vector<SpiderSmart> columnSmartsList;
	/**
	 * Starts at 500 in FPrepare, drops by one for each plain column move and rises by 100 for each
	 * sequence sent home.
	 */
	private int score;
	private MoveLog moveLog;
	/**
	 * Ids 1 to 10 are columns, 11 to 18 are home piles and 19 is the deck; a TreeMap makes
	 * values() iterate in that id order.
	 */
	private TreeMap<Integer, Smart> smartsMap;
	private boolean autoMoveRequest = false;
	private int countMove;
	
	/**
	 * When a saved game is loaded, the pack, log and smarts are re-initialized from it; any
	 * failure drops to a fresh set of smarts. Transient fields (config, animation helper,
	 * statistics) are always rebuilt here, and one statistic is created per difficulty level when
	 * none are saved.
	 */
	public void init(Controller controller, boolean load) {
		Log.v(TAG, "init");
		super.init(controller, load);
		configOrig = (SpiderConfig) ((SpiderGameScreenController) controller.getGameScreenController(4)).getGameConfig();
		animateAction = new AnimateAction(this);
		if (gameInProgress && load) {
			try {
				getPackOfCards().init(configOrig);
				moveLog.init();
				initSmarts();
			} catch(Throwable e) {
				gameInProgress = false;
				load = false;
				Log.e(TAG, "init error ", e);
			}
		}
		if (!gameInProgress || !load) {
			createSmarts();
			initSmarts();
		}
		
		statisticList = (StatisticList) configOrig.loadStatistic();
		if (statisticList == null) {
			statisticList = new StatisticList();
			statisticList.add(new Statistic(STAT_BEGINNER));
			statisticList.add(new Statistic(STAT_DILETTANT));
			statisticList.add(new Statistic(STAT_PROFESSIONAL));
		}
		statisticList.setCurrentStatsId(configOrig.getDifficultyLevel());
	}
	
	/**
	 * Binds each existing smart to its id, manager, column index and name, in the same id order
	 * that createSmarts uses. If a cast or lookup throws, for example when a loaded map holds the
	 * wrong types, the catch rebuilds the smarts with createSmarts and the loop tries again, so it
	 * exits only after a pass completes without throwing.
	 */
	private void initSmarts() {
		boolean error = true;
		while (error) {
			error = false;
			int id = FIRST_SMART_ID;
			int i=0;
			try {
				for (i=0;i<COLUMN_SIZE; i++) {
					final SpiderSmart smart = (SpiderSmart) smartsMap.get(id);
					smart.init(id, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_COLUMN);
					id++;
				}
				for (i=0;i<8; i++) {
					final HomeSmart smart = (HomeSmart) smartsMap.get(id);
					smart.init(id, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_HOME);
					id++;
				}
				// The deck takes the single id left after the 10 columns and 8 homes, which is 19.
				deckSmart = (DeckSmart) smartsMap.get(id);
				deckSmart.init(id, this);
				deckSmart.initOrigCard();
				deckSmart.setColumn(0);
				deckSmart.setName(SMART_NAME_DECK);
			} catch(Throwable e) {
				if (!error) {
					error = true;
					createSmarts();
				} else
					Log.e(TAG, "initSmarts error ", e);
			}
		}
	}
	
	/**
	 * Fills new maps with empty smarts and assigns ids from FIRST_SMART_ID upward; initSmarts must
	 * run afterwards to configure them.
	 */
	private void createSmarts() {
		int id = FIRST_SMART_ID;
		int i=0;
		smartsMap = new TreeMap<Integer, Smart>();

		columnSmartsList = new Vector<SpiderSmart>(COLUMN_SIZE);
		for (i=0;i<COLUMN_SIZE; i++) {
			final SpiderSmart smart = new SpiderSmart();
			smartsMap.put(id, smart);
			columnSmartsList.add(smart);
			id++;
		}

		for (i=0;i<8; i++) {
			final HomeSmart smart = new HomeSmart();
			smartsMap.put(id, smart);
			id++;
		}
		deckSmart = new DeckSmart();
		smartsMap.put(id, deckSmart);
	}
	
	public boolean isGameInProgress() {
		return gameInProgress;
	}
	
	public StatisticList getStatisticList() {
		return statisticList;
	}

	@Override
	public GameConfig getGameConfig() {
		return configOrig;
	}

	public void setGameListener(GameListener fazeListener) {
		gameListener = (SpiderGameListener) fazeListener;
	}

	public GameListener getGameListener() {
		return gameListener;
	}

	/**
	 * Queues a preparation phase and then a dealing phase under the stackFaze lock, so the game
	 * thread wakes only once both are queued. A typeStart of 2 marks a restart, which lets
	 * FDealing reuse the previous seed.
	 */
	public void startGame(int typeStart) {
		Log.v(TAG, "startGame");
		animateAction.setBanAnimate(true);
		stackFaze.clear();
		
		/* Подготовительная фаза */
		FPrepare prepare = new FPrepare();
		synchronized (stackFaze) {
			pushFaze(prepare);
			/* Раздача */
			FDealing fDealing = new FDealing();
			fDealing.restart = (typeStart == 2);
			pushFaze(fDealing);

			notifyGameThread();
		}
		super.startGameThread();
	}
	
	/**
	 * A game that is still in progress only needs the thread woken; otherwise a new game is
	 * started.
	 */
	public void onStart() {
		if ( App.i().DEBUG )
			Log.v(TAG, "onStart");
		super.onStart();
		if (gameInProgress)
			notifyGameThread();
		else
			startGame(0);
		super.startGameThread();
	}
	
	/**
	 * Queues a phase that pushes score, move count, undo state and every pile back to the screen
	 * after a resume.
	 */
	public void onResume() {
		if ( App.i().DEBUG )
			Log.v(TAG, "onResume");
		super.startGameThread();

		pushFaze(new FRefreshCardCont());
		notifyGameThread();
		super.onResume();
	}

	public void onPause() {
		if ( App.i().DEBUG )
			Log.v(TAG, "onPause");
		super.onPause();
	}
	
	/**
	 * Saves the whole manager, including its serializable phases and move log, when the game
	 * thread finishes.
	 */
	protected void onFinallyGameThread() {
		if ( App.i().DEBUG )
			Log.v(TAG, "onFinallyGameThread");
		configOrig.saveGame(this);
		super.onFinallyGameThread();
	}
	
	/**
	 * Locks the screen first and queues an unlock phase after the undo, so input stays blocked
	 * until the replay ends.
	 */
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();
		final FUndoRedo undo = new FUndoRedo(redo);
		synchronized ( stackFaze ) {
			pushFaze(undo);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	private final class FUndoRedo implements Runnable, Serializable {
		private static final long serialVersionUID = 5659481795110909976L;
		private boolean redo;

		public FUndoRedo(boolean redo) {
			this.redo = redo;
		}
		
		/**
		 * A redo replays the next logged move as it was. An undo builds the inverse: each recorded
		 * move is swapped from source to target, and the sub-moves of a composite are reversed in
		 * order, so a trailing flip is undone before the fly it followed. The score is restored
		 * from the saved status before FMove runs, and FMove then applies its own score changes.
		 * The reversed move is not added to moveLog, so the log position alone tracks undo and
		 * redo.
		 */
		@Override
		public void run() {		
			if (redo) {
				final Move move = moveLog.getNextMove();
				if (move == null)
					return;
				final Status futureStatus = move.getFutureStatus();
				if (futureStatus != null)
					score = futureStatus.getScore();
				final FMove fMove = new FMove(move);
				fMove.run();
			} else {
				final Move move = moveLog.getPrevMove();
				if (move == null)
					return;
				FMove fMove = null;
				if (move instanceof MoveLog) {
					final MoveLog moveCont = (MoveLog) move;
					final MoveLog backMoveCont = new MoveLog();

					for (int i=moveCont.size()-1; i > -1; i--) {
						final Move nextMove = moveCont.getMoveAt(i);
						final Move backMove = new Move(nextMove.getTargetSmartId(), 
								nextMove.getSrcSmartId(),
								nextMove.getRevesrCards(getPackOfCards()));
						backMoveCont.add(backMove);
					}
					final Status currentStatus = moveCont.getCurrentStatus();
					if (currentStatus != null)
						score = currentStatus.getScore();
					
					fMove = new FMove(backMoveCont);
				}
				else {
					final Status currentStatus = move.getCurrentStatus();
					if (currentStatus != null)
						score = currentStatus.getScore();
					
					final Move backMove = new Move(move.getTargetSmartId(), 
							move.getSrcSmartId(), 
							move.getRevesrCards(getPackOfCards()));
					fMove = new FMove(backMove);
				}
				fMove.run();
			}
		}
		
	}
	
	private final class FRefreshCardCont implements Runnable, Serializable {
		private static final long serialVersionUID = -7990411542744757438L;
		
		/**
		 * Uses a fresh AnimateAction and pauses on it, so the thread waits until the screen has
		 * been refilled.
		 */
		public void run() {
			Log.v(TAG, "FRefreshCardCont run");
			resumeLockScreen();
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setScore(score);
			gameListener.setCountMove(countMove);
			final AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
		}
	}
	
	/**
	 * Does nothing when the deck is empty; otherwise the screen stays locked until the draw phase
	 * and the unlock phase have run.
	 */
	public void deckDraw() {
		Log.v(TAG, "deckDraw");
		if (!gameInProgress)
			gameInProgress = true;
		if (deckSmart.getCardsSize()<=0)
			return;
		runLockGameScreen();
		final FDrawDeck draw = new FDrawDeck();
		synchronized ( stackFaze ) {
			pushFaze(draw);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	private final class FDrawDeck implements Runnable, Serializable {
		private static final long serialVersionUID = 959894667346232591L;

		/**
		 * Refuses the draw with WRONG_MOVE1_ID while any column is empty. Otherwise it takes cards
		 * from the end of the deck list, one per column in order, until ten cards are taken or the
		 * deck runs out. All of them go into one composite MoveLog, so one undo reverses the whole
		 * draw.
		 */
		public void run() {
			for (SpiderSmart smart : columnSmartsList) {
				Collection<Card> cards = smart.getCards();
				if (cards == null || cards.size() == 0) {
					gameListener.showWrongMove(WRONG_MOVE1_ID);
					return;
				}
			}

			List<Card> vectorCards = (List<Card>) deckSmart.getCards();
			Vector<Smart> smarts = new Vector<Smart>(columnSmartsList);
			int ixSmart = 0;
			int cardsColumn = COLUMN_SIZE - 1;
			
			MoveLog moveCont = new MoveLog();
			
			int ixCard = vectorCards.size()-1;
			while (!vectorCards.isEmpty() && cardsColumn > -1) {
				final Smart smart = smarts.elementAt(ixSmart);
				final Card card = vectorCards.get(ixCard);				
				// Attribute 32 is set on each drawn card before the move is logged, the same
				// attribute FMove sets on cards that leave the deck.
				card.setAttr(32, true);

				ArrayList<Card> cards = new ArrayList<Card>();
				cards.add(card);
				Move move = new Move(deckSmart.getId(), smart.getId(), cards);
				
				moveCont.add(move);
				ixCard--;
				ixSmart++;
				cardsColumn--;
				if (ixSmart >= smarts.size()) {
					ixSmart = 0;
				}
			}
			
			moveLog.add(moveCont);
			final FMove fMove = new FMove(moveCont);
			fMove.run();
		}
		
	}
	
	/**
	 * Records a player move and queues it. When a column move would leave a card without attribute
	 * 2 on top, the move is logged as a composite of the fly and a flip of that card (source and
	 * target both the column). For example, moving 2 of 5 cards checks index 5 - 2 - 1 = 2, the
	 * card that will be exposed.
	 */
	public void move(int srcSmartId, int targetSmartId, List<Card> srcCards, boolean banAnimation) {
		Log.v(TAG, "move ");
		if (!gameInProgress)
			gameInProgress = true;
		
		runLockGameScreen();
		final Smart srcSmart = smartsMap.get(srcSmartId);
		/* Если под перемещаемыми картами осталась закрытая карта, добавляем её переворот */
		if (srcSmart.getName() == SMART_NAME_COLUMN) {
			// A negative index means the whole column moves and nothing is left to flip.
			final int ixLastCard = srcSmart.getCardsSize() - srcCards.size() - 1;
			if (ixLastCard>-1) {
				final Card lastCardSrc = ((List<Card>) srcSmart.getCards())
						.get(ixLastCard);

				if (!lastCardSrc.isAttr(2)) {
					final MoveLog moveCont = new MoveLog();

					final Move move1 = new Move(srcSmartId, targetSmartId, srcCards);
					final Vector<Card> srcCards2 = new Vector<Card>(1);
					srcCards2.add(lastCardSrc);
					final Move move2 = new Move(srcSmartId, srcSmartId, srcCards2);

					moveCont.add(move1);
					moveCont.add(move2);
					moveLog.add(moveCont);

					final FMove fMove = new FMove(moveCont);
					fMove.banAnimation = banAnimation;
					synchronized (stackFaze) {
						pushFaze(fMove);
						pushFazeUnlockGameScreen();
						notifyGameThread();
					}
					return;
				}
			}
		}
		
		final Move move = new Move(srcSmartId, targetSmartId, srcCards);
		final MoveLog moveCont = new MoveLog();
		moveCont.add(move);
		final FMove fMove = new FMove(moveCont);
		fMove.banAnimation = banAnimation;
		moveLog.add(moveCont);
		synchronized (stackFaze) {
			pushFaze(fMove);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	/**
	 * Applies one MoveLog to the piles and the screen, then handles the work that follows every
	 * move: sending sequences home, updating score and count, and checking for a win.
	 */
	private final class FMove implements Runnable, Serializable {
		private static final long serialVersionUID = -2475827744713713299L;

		private MoveLog moveCont;
		private boolean banAnimation = false;

		/**
		 * A lone Move is wrapped in a one-element MoveLog so that run can always loop over
		 * sub-moves.
		 */
		public FMove(Move move) {
			if (move instanceof MoveLog)
				moveCont = (MoveLog) move;
			else {
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}

		public void run() {
			Log.v(TAG, "FMove Run");
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			// This stays false until the first fly out of a smart other than a home pile, so a
			// same-smart move that follows such a fly sets attribute 2 on the card, and one that
			// comes first clears it.
			boolean faseLastSrcCard = false;
			final int animation = configOrig.getAnimationMove();

			boolean isCardBar = false;
			for (int i = 0; i < moveCont.size(); i++) {

				final Move move = moveCont.getMoveAt(i);
				int srcSmartName = smartsMap.get(move.getSrcSmartId()).getName();
				// The cards bar is opened at most once per run, on the first sub-move that touches
				// the deck or a home pile.
				if (!isCardBar) {
					int targetSmartName = smartsMap.get(move.getTargetSmartId()).getName();
					if ((srcSmartName == SMART_NAME_DECK
							|| srcSmartName == SMART_NAME_HOME)
							|| (targetSmartName == SMART_NAME_DECK
							|| targetSmartName == SMART_NAME_HOME)) {
						isCardBar = true;
						final AnimateAction animateAction = new AnimateAction(
								SpiderGameManager.this);
						gameListener.openCardsBar(true, true,
								animateAction);
						animateAction.pause();
					}
				}
				
				if (srcSmartName == SMART_NAME_DECK) {
					final List<Card> vecCards = move.getCards(getPackOfCards());
					for (Card card : vecCards)
						card.setAttr(32, true);
				}

				// A move whose source and target are the same smart is a flip of its last card,
				// not a relocation.
				if (move.getSrcSmartId() == move.getTargetSmartId()) 
					rotateCard(move, faseLastSrcCard, animation);
				else { 
					// banAnimation only speeds up flights; flips still animate.
					flyCard(move, banAnimation? 0 : animation);
					if (srcSmartName != SMART_NAME_HOME)
						faseLastSrcCard = true;
				}
				
			}
			
			// After the moves, each column is asked for a run of cards that can go home. Such a
			// run goes to the empty home pile with the highest column index. Its cards are moved
			// one by one, and each step is appended to the MoveLog at the current log position, so
			// undoing the move also undoes the trip home.
			for (SpiderSmart smart : columnSmartsList) {
				final List<Card> cards = smart.getCardsForMoveHome();
				if (cards != null && cards.size() != 0) {
					Log.v(TAG, "is cards for moved home");
					Smart targetHomeSmart = null;
					for(Smart homeSmart: smartsMap.values()) {
						if (homeSmart.getName() == SMART_NAME_HOME && homeSmart.getCardsSize() <= 0) {
							if (targetHomeSmart == null)
								targetHomeSmart = homeSmart;
							else if (homeSmart.getColumn() > targetHomeSmart.getColumn())
								targetHomeSmart = homeSmart;
						}
					}

					if (!isCardBar) {
						final AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
						gameListener.openCardsBar(true, true, animateAction);
						animateAction.pause();
						isCardBar = true;
					}

					final Vector<Card> cardV = new Vector<Card>(1);
					cardV.add(new Card());
					animateAction.setAnimate(animation);
					animateAction.setBanAnimate(false);
					
					// This assumes the current log entry is a MoveLog, which move and FDrawDeck
					// always add.
					MoveLog lastMoveLog = (MoveLog) moveLog.getCurrentMove();
					for (int i=0; i < cards.size(); i++) {
						Card card = cards.get(i);
						cardV.set(0, card);
						Smart srcSmart = smartsMap.get(card.getWhose());
						srcSmart.removeCard(card);
						targetHomeSmart.addCard(card);
						Move move = new Move(srcSmart.getId(), targetHomeSmart.getId(), cardV);
						lastMoveLog.add(move);
						animateAction.setEndAnimate(false);
						gameListener.relocateCards(srcSmart.getId(), targetHomeSmart.getId(), cardV, -1, animateAction);
						animateAction.pause();
					}
					// The statuses store the score before and after the +100, so undo and redo can
					// restore either value; 500 becomes 600, for example.
					final Status currentStatus = new Status();
					final Status futureStatus = new Status();
					lastMoveLog.setCurrentStatus(currentStatus);
			        lastMoveLog.setFutureStatus(futureStatus);
					currentStatus.setScore(score);
					score+=100;
					futureStatus.setScore(score);
					gameListener.setScore(score);
					
					// If sending the run home exposed a card without attribute 2, a flip is logged
					// and shown with the flag set to true.
					if (smart.getCardsSize()>0) {
						Card card = smart.getLastCard();
						if (!card.isAttr(2)) {
							Vector<Card> cardV1 = new Vector<Card>(1);
							cardV1.add(card);
							Move move = new Move(smart.getId(), smart.getId(), cardV1);
							lastMoveLog.add(move);
							rotateCard(move, true, animation);
						}
					}
				}
			}
			
			// Moves that opened the bar (those involving deck or home) leave score and count
			// unchanged; every other move costs one point and counts as one move.
			if (isCardBar) {
				final AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
				gameListener.openCardsBar(false, false, animateAction);
				animateAction.pause();

				gameListener.setScore(score);
				gameListener.setCountMove(countMove);
			} else {
				gameListener.setScore(--score);
				gameListener.setCountMove(++countMove);
			}

			// The game is won once every pile except the home piles is empty, the deck included.
			boolean gameOver = true;
			for (Smart smart : smartsMap.values()) {
				if (smart.getName() != SMART_NAME_HOME && smart.getCardsSize() > 0) {
					gameOver = false;
					break;
				}
			}
			if (gameOver)
				initGameOver();
			else if (autoMoveRequest) {
			}
		}

		/**
		 * Updates the model before the animation is requested; the -1 index is passed to
		 * relocateCards unchanged.
		 */
		private void flyCard(Move move, int animation) {
			if ( App.i().DEBUG )
				Log.v(TAG, "FMove flyCard");
			final Smart srcSmart = smartsMap.get(move.getSrcSmartId());
			final Smart targetSmart = smartsMap.get(move.getTargetSmartId());
			List<Card> cards = move.getCards(getPackOfCards());
			srcSmart.removeCards(cards);
			targetSmart.addCards(cards);
			
			final AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			animateAction.setAnimate(animation);
			gameListener.relocateCards(srcSmart.getId(), targetSmart.getId(), 
					cards, -1, animateAction);
			animateAction.pause();
		}

		/**
		 * Changes only the last card in the move; its attribute 2 is set to the given flag before
		 * the screen is told to turn it.
		 */
		private void rotateCard(Move move, boolean faseLastSrcCard, int animation) {
			if ( App.i().DEBUG )
				Log.v(TAG, "FMove rotateCard");
			List<Card> cards = move.getCards(getPackOfCards());
		
			final Card lastCard = cards.get(cards.size()-1);
			lastCard.setAttr(2, faseLastSrcCard);
			final AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			animateAction.setAnimate(animation);
			gameListener.rotateCard(lastCard, animateAction);
			animateAction.pause();
		}

		/**
		 * Updates and saves the statistic for the current difficulty, then clears gameInProgress
		 * so the next restart is not counted as a loss.
		 */
		private void initGameOver() {
			final Statistic currentStatistic = statisticList
					.getStatisticAt(statisticList.getCurrentStatsId());
			calculateStatistic(currentStatistic);
			configOrig.saveStatistic(statisticList);

			gameInProgress = false;
			gameListener.gameOver(currentStatistic);
		}

		/* Подсчет статистики после выигрыша */
		private void calculateStatistic(Statistic statistic) {
			statistic.setCurrentScore(score);
			statistic.setTotalScore(score);
			statistic.setCurrentTime(countMove);
			statistic.addRecord(score);
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			statistic.setWinning(statistic.getWinning() + 1);
			if (statistic.getTotalGame() == 1)
				statistic.setProfit(statistic.getProfit() + 1);
			else {
				if (statistic.isLastResult())
					statistic.setProfit(statistic.getProfit() + 1);
				else
					statistic.setProfit(1);
			}
			statistic.setLastResult((true));
		}
	}

	/* Инициализация переменных и их запись в объекты */
	private final class FPrepare implements Runnable, Serializable {
		private static final long serialVersionUID = 1599127675925762216L;

		/**
		 * Runs before dealing: it builds a new pack sized by the difficulty's suit count, empties
		 * the log, re-binds the smarts and resets the score to 500 and the count to 0. The
		 * animation ban that startGame set is lifted here.
		 */
		public void run() {
			Log.v(TAG, "FPrepare run");

			setPackOfCards(new PackOfCards(52, 2, getSuitSize(), Referee.weightCards, configOrig.getDesignDeck(), 0));
			
			moveLog = new MoveLog();
			initSmarts();
			
			score = 500;
			countMove = 0;
			/* Подсчет статистики при рестарте */
			if (gameInProgress) {
				calculateStatistic();
				configOrig.saveStatistic(statisticList);
			}
			
			gameInProgress = false;
			animateAction.setBanAnimate(false);
			
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setScore(score);
			gameListener.setCountMove(countMove);

			statisticList.setCurrentStatsId(configOrig.getDifficultyLevel());

			autoMoveRequest = false;
		}

		/* Подсчет статистики при рестарте */
		private void calculateStatistic() {
			Statistic statistic = statisticList.getStatisticAt(statisticList
					.getCurrentStatsId());
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			if (statistic.getTotalGame() == 1)
				statistic.setLoss(statistic.getLoss() + 1);
			else {
				if (!statistic.isLastResult())
					statistic.setLoss(statistic.getLoss() + 1);
				else
					statistic.setLoss(1);
				statistic.setLastResult((false));
			}
		}
	}

	/* Фаза раздачи карт */
	private final class FDealing implements Runnable, Serializable {
		private static final long serialVersionUID = -1001144555459135681L;

		private boolean restart = false;

		/**
		 * Empties every pile, copies the full pack into a temporary smart with id 0 and moves
		 * random cards from it into the deck until none are left. A restart with a positive saved
		 * seed reuses it, so the same shuffle comes out; any other start takes a new seed from the
		 * clock.
		 */
		public void run() {
			final Cards packOfCards = getPackOfCards();
			packOfCards.release();
			for (Smart smart : smartsMap.values()) {
				smart.removeAllCards();
			}
			deckSmart.removeAllCards();
			
			final SpiderSmart smartTmp = new SpiderSmart();
			smartTmp.init(0, SpiderGameManager.this);
			packOfCards.copyAllInto(smartTmp);
			final ArrayList<Card> cards = new ArrayList<Card>(smartTmp.getCards());

			final MTRandom random = new MTRandom();
			if (!restart || randomSeed < 1)
				randomSeed = System.currentTimeMillis();
			random.setSeed(randomSeed);

			while (!cards.isEmpty()) {
				final int ixCard = Utilites.rnd(random, 0, cards.size() - 1);
				final Card card = cards.get(ixCard);
				deckSmart.addCard(card);
				cards.remove(ixCard);
			}

			animateAction.setAnimate(0);
			animateAction.setEndAnimate(false);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			dealing();
		}

		/**
		 * Deals 54 cards from the end of the deck list, with cardsColumn counting 53 down to 0,
		 * round robin over the ten columns. That gives 6 cards to columns 1 to 4 and 5 cards to
		 * each of the others. The last ten cards dealt, one per column, get attribute 32. With
		 * animation fixed at 0, no card flies and the screen is refilled in one step at the end.
		 */
		private void dealing() {
			final int animation = 0;

			final ArrayList<Card> vectorCards = new ArrayList<Card>(deckSmart.getCards());
			final ArrayList<Card> cardV = new ArrayList<Card>(1);
			cardV.add(new Card());

			final Vector<Smart> smarts = new Vector<Smart>(columnSmartsList);
			int ixSmart = 0;
			int cardsColumn = 53;
			int ixCard = vectorCards.size() - 1;
			
			AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			gameListener.openCardsBar(true, true, animateAction);
			animateAction.pause();
			while (!vectorCards.isEmpty() && cardsColumn > -1) {
				final Smart smart = smarts.elementAt(ixSmart);
				final Card card = vectorCards.get(ixCard);
				// Cards are added to columns without being removed from the deck smart, so the
				// deck is emptied and refilled with the undealt rest after the loop.
				smart.addCard(card);
				card.setWhose(smart.getId());
				card.setWhere(1);
				if (cardsColumn < COLUMN_SIZE)
					card.setAttr(32, true);
				vectorCards.remove(ixCard);
				ixCard--;
				ixSmart++;
				cardsColumn--;
				if (ixSmart >= smarts.size()) {
					ixSmart = 0;
				}
				cardV.set(0, card);
				if (animation > 0 && !animateAction.isBanAnimate()) {
					animateAction.setAnimate(150);
					animateAction.setEndAnimate(false);
					gameListener.relocateCards(deckSmart.getId(),
							smart.getId(), cardV, -1,
							animateAction);
					animateAction.pause();
				}
			}
			
			animateAction = new AnimateAction(SpiderGameManager.this);
			gameListener.openCardsBar(false, false,
					animateAction);
			animateAction.pause();
			
			if (animation <= 0 || animateAction.isBanAnimate()) {
				deckSmart.removeAllCards();
				deckSmart.getCards().addAll(vectorCards);
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				gameListener.fillCardCont(smartsMap.values(), animateAction);
				animateAction.pause();
			} else {
				deckSmart.removeAllCards();
				deckSmart.getCards().addAll(vectorCards);
			}
		}
	}

	/**
	 * Returns null when the target card has no owner (id 0, the id used for the temporary dealing
	 * smart); otherwise it asks the target pile which cards may be placed on it.
	 */
	public List<Card> getCardsAvailableForMove(Card src, Card target) {
		int targetSmartId = target.getWhose();
		if (targetSmartId == 0)
			return null;

		Smart targetSmart = smartsMap.get(targetSmartId);
		return targetSmart.getCardsAvailableForImp(src, target);
	}
	
	/* Возвращает последнюю карту каждой стопки */
	public List<Card> getLastsCardOfSmart() {
		final Vector<Card> cards = new Vector<Card>();
		for (Smart smart : smartsMap.values()) {
			final Card lastCard = smart.getLastCard();
			if (lastCard != null && lastCard.getTag() != null)
				cards.add(lastCard);
		}
		return cards;
	}

	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}

	public MoveLog getMoveLog() {
		return moveLog;
	}
	
	/**
	 * Difficulty 0 gives 1 suit, difficulty 1 gives 2, and any other level gives 4. FPrepare
	 * passes this count to PackOfCards.
	 */
	public int getSuitSize() {
		int suitSize = 4;
		switch (configOrig.getDifficultyLevel()) {
		case 0:
			suitSize = 1;
			break;
		case 1:
			suitSize = 2;
			break;
		}
		
		return suitSize;
	}

}
