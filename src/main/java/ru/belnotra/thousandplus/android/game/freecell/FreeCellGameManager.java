/*
 * Runs a FreeCell deal on top of GameManager. It builds a fixed layout of smarts in smartsMap,
 * keyed by consecutive ids, and moves the game forward through phase objects (Runnables) that are
 * queued with pushFaze and run on the game thread. startGame queues FPrepare and FDealing, undo
 * and redo queue FUndoRedo, which replays through FMove, and onResume queues FRefreshCardCont to
 * redraw. The phases share smartsMap, moveLog, randomSeed, gameInProgress and statistic, and each
 * one blocks on AnimateAction.pause until the listener finishes its animation. Transient fields
 * are rebuilt in init after the manager is loaded.
 */
package ru.belnotra.thousandplus.android.game.freecell;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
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
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.controller.FreeCellGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.game.solitaire.Referee;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;

public final class FreeCellGameManager extends GameManager {

	private static final String TAG = "FreeCellGameManager";

	public final static int DEALING_FAZE_ID = 1;
	public final static int MOVE_FAZE_ID = 10;

	private static final long serialVersionUID = -4931387552619822774L;

	/**
	 * The eight column smarts in column order, which dealing uses for its round-robin. The field
	 * is not transient, so it is saved with the game.
	 */
	private Vector<FreeCellSmart> columnSmartsList;
	/**
	 * Transient fields are not saved with the game; init and initSmarts set them again after
	 * loading.
	 */
	private transient FreeCellSmart newDeckSmart;
	private transient AnimateAction animateAction;
	private MoveLog moveLog;
	private transient Statistic statistic;
	private transient FreeCellConfig configOrig;
	private transient FreeCellGameListener gameListener;
	/**
	 * A value below 1 makes FDealing seed from the clock. The seed is also shown to the player as
	 * the deal number.
	 */
	private long randomSeed = 0;
	/**
	 * Set true once dealing finishes and false on game over or in FPrepare. On load it decides
	 * between restoring smarts and building new ones, and in FPrepare it decides whether the
	 * abandoned deal counts as a loss.
	 */
	private boolean gameInProgress = false;
	/**
	 * Once an auto-move has been offered in a deal, FMove does not offer it again until FPrepare
	 * clears this flag.
	 */
	private boolean autoMoveRequest = false;

	public final static int COLUMN_SIZE = 8;

	public final static int FIRST_SMART_ID = 1;

	public final static int SMART_NAME_COLUMN = 1;
	public final static int SMART_NAME_STORE = 2;
	public final static int SMART_NAME_HOME = 3;
	public final static int SMART_NAME_NEWDECK = 4;

	/**
	 * Ordered by id, so every loop over values() visits columns, then homes, then stores, then the
	 * new-deck smart.
	 */
	private TreeMap<Integer, Smart> smartsMap;

	/**
	 * Restores a saved deal only when load is requested and the saved state says a game was
	 * running. Any Throwable during the restore clears both flags, so the block below builds a
	 * fresh layout instead. Statistic falls back to a zeroed object when the config holds none.
	 */
	@Override
	public void init(Controller controller, boolean load) {
		Log.v(TAG, "init");

		super.init(controller, load);

		FreeCellGameScreenController gameController = (FreeCellGameScreenController)controller.getGameScreenController(5);
		configOrig = (FreeCellConfig)gameController.getGameConfig();

		animateAction = new AnimateAction(this);

		if (gameInProgress && load) {
			try {
				getPackOfCards().init(configOrig);
				moveLog.init();
				initSmarts();
			} catch (Throwable e) {
				gameInProgress = false;
				load = false;
				Log.e(TAG, "init error ", e);
			}
		}

		if ((!gameInProgress) || (!load)) {
			createSmarts();
			initSmarts();
		}

		statistic = (Statistic)configOrig.loadStatistic();
		if (statistic == null) {
			statistic = new Statistic(0);
		}
	}

	/**
	 * Binds each smart in smartsMap to its id and this manager, then sets its column index and
	 * role name. The ids must match those used in createSmarts. If any step throws, for example
	 * because an entry is missing or has the wrong type, the layout is rebuilt with createSmarts
	 * and the whole pass runs again.
	 */
	private void initSmarts() {
		boolean repeatInit;
		do {
			repeatInit = false;
			try {
				int smartId = FIRST_SMART_ID;

				for (int i = 0; i < COLUMN_SIZE; i++, smartId++) {
					FreeCellSmart smart = (FreeCellSmart)smartsMap.get(smartId);
					smart.init(smartId, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_COLUMN);
				}

				for (int i = 0; i < 4; i++, smartId++) {
					HomeSmart smart = (HomeSmart)smartsMap.get(smartId);
					smart.init(smartId, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_HOME);
				}

				for (int i = 0; i < 4; i++, smartId++) {
					StoreSmart smart = (StoreSmart)smartsMap.get(smartId);
					smart.init(smartId, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(SMART_NAME_STORE);
				}

				// The single deck smart takes the id after the last store: 1+8+4+4 = 17.
				newDeckSmart = (FreeCellSmart)smartsMap.get(smartId);
				newDeckSmart.init(smartId, this);
				newDeckSmart.initOrigCard();
				newDeckSmart.setColumn(0);
				newDeckSmart.setName(SMART_NAME_NEWDECK);
			} catch (Throwable e) {
				if (!repeatInit) {
					repeatInit = true;
					createSmarts();
				} else {
					Log.e(TAG, "initSmarts error ", e);
				}
			}
		} while (repeatInit);
	}

	/**
	 * Lays out ids in the order initSmarts expects. Columns get ids 1–8, homes 9–12, stores 13–16,
	 * and the new-deck smart gets 17. Replacing the map and list discards any previous smarts.
	 */
	private void createSmarts() {
		int smartId = FIRST_SMART_ID;

		smartsMap = new TreeMap<Integer, Smart>();
		columnSmartsList = new Vector<FreeCellSmart>(COLUMN_SIZE);
		for (int i = 0; i < COLUMN_SIZE; i++, smartId++) {
			FreeCellSmart smart = new FreeCellSmart();
			smartsMap.put(smartId, smart);
			columnSmartsList.add(smart);
		}

		for (int i = 0; i < 4; i++, smartId++) {
			HomeSmart smart = new HomeSmart();
			smartsMap.put(smartId, smart);
		}

		for (int i = 0; i < 4; i++, smartId++) {
			StoreSmart smart = new StoreSmart();
			smartsMap.put(smartId, smart);
		}

		newDeckSmart = new FreeCellSmart();
		smartsMap.put(smartId, newDeckSmart);
	}

	@Override
	public boolean isGameInProgress() {
		return gameInProgress;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	@Override
	public GameConfig getGameConfig() {
		return configOrig;
	}

	public void setRandomSeed(final int seed) {
		randomSeed = seed;
	}

	@Override
	public void setGameListener(final GameListener listener) {
		gameListener = (FreeCellGameListener)listener;
	}

	@Override
	public GameListener getGameListener() {
		return gameListener;
	}

	/**
	 * Resets the table for a new deal with a fresh 52-card pack and an empty move log. If the
	 * previous deal was still running, it is recorded as a loss and saved first. It then clears
	 * the in-progress and auto-move flags and refreshes the counters shown to the player.
	 */
	private final class FPrepare implements Runnable, Serializable {

		private static final long serialVersionUID = -482285213759265191L;

		@Override
		public void run() {
			Log.v(TAG, "FPrepare run");
			setPackOfCards(new PackOfCards(52, Referee.weightCards, configOrig.getDesignDeck(), 0));

			moveLog = new MoveLog();

			initSmarts();
			if (gameInProgress) {
				calculateStatistic();
				configOrig.saveStatistic(statistic);
			}

			gameInProgress = false;
			animateAction.setBanAnimate(false);
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setRemainsCards(52);

			autoMoveRequest = false;
		}

		/**
		 * Loss holds the current losing streak. After a win (lastResult true) it restarts at 1;
		 * after a loss it grows. For example, win, loss, loss gives 1 and then 2.
		 */
		private void calculateStatistic() {
			if (gameInProgress) {
				statistic.setTotalGame(statistic.getTotalGame() + 1);
				if (statistic.getTotalGame() == 1) {
					statistic.setLoss(statistic.getLoss() + 1);
				} else {
					statistic.setLoss((!statistic.isLastResult()) ? statistic.getLoss() + 1 : 1);
					statistic.setLastResult(false);
				}
			}
		}
	}

	/**
	 * Drops pending phases and bans animation, then queues FPrepare and FDealing inside one lock
	 * on stackFaze, so the game thread sees both phases together. typeStart 2 marks a restart,
	 * which keeps randomSeed and replays the same deal.
	 */
	@Override
	public void startGame(final int typeStart) {
		Log.v(TAG, "startGame");
		animateAction.setBanAnimate(true);

		stackFaze.clear();

		final FPrepare fPrepare = new FPrepare();
		synchronized (stackFaze) {
			pushFaze(fPrepare);

			FDealing fDealing = new FDealing();
			fDealing.restart = typeStart == 2;

			pushFaze(fDealing);

			notifyGameThread();
		}
		super.startGameThread();
	}

	@Override
	public void onStart() {
		if (App.i().DEBUG) {
			Log.v(TAG, "onStart");
		}

		super.onStart();

		// A saved running game just wakes the thread; otherwise a new deal is started with
		// typeStart 0, which uses a fresh seed.
		if (gameInProgress) {
			notifyGameThread();
		} else {
			startGame(0);
		}

		super.startGameThread();
	}

	@Override
	public void onResume() {
		if (App.i().DEBUG) {
			Log.v(TAG, "onResume");
		}

		super.startGameThread();

		// After resume the view is rebuilt from the current smarts rather than kept as it was.
		pushFaze(new FRefreshCardCont());
		notifyGameThread();

		super.onResume();
	}

	@Override
	public void onPause() {
		if (App.i().DEBUG) {
			Log.v(TAG, "onPause");
		}

		super.onPause();
	}

	/**
	 * Saves the whole manager when the game thread ends, so the non-transient fields are what
	 * survive to the next init.
	 */
	@Override
	protected void onFinallyGameThread() {
		if (App.i().DEBUG) {
			Log.v(TAG, "onFinallyGameThread");
		}

		configOrig.saveGame(this);

		super.onFinallyGameThread();
	}

	/**
	 * Redraws the whole table and its counters from the model, using its own AnimateAction so the
	 * shared one's state is left untouched.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable {

		private static final long serialVersionUID = 4368709681433964071L;

		@Override
		public void run() {
			Log.v(TAG, "FRefreshCardCont run");

			resumeLockScreen();

			gameListener.setDealNumber((int)randomSeed);
			gameListener.setRemainsCards(calculateRemainsCards());
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			AnimateAction animateAction = new AnimateAction(FreeCellGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
		}

	}

	/**
	 * Locks the screen, then queues the undo/redo phase followed by an unlock phase under one
	 * lock, so input stays blocked until the move has been replayed.
	 */
	@Override
	public void onUndoRedo(final boolean undoRedo) {
		runLockGameScreen();

		FUndoRedo fUndoRedo = new FUndoRedo(undoRedo);

		synchronized (stackFaze) {
			pushFaze(fUndoRedo);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	/**
	 * Redo replays the next logged move forward. Undo builds the inverse of the previous move by
	 * swapping source and target and taking the reversed cards. A compound move is inverted step
	 * by step from last to first, so sub-moves A then B are undone as B' then A'.
	 */
	private final class FUndoRedo implements Runnable, Serializable {
		
		private static final long serialVersionUID = 5659481795110909976L;

		private boolean redo;

		public FUndoRedo(final boolean redo) {
			this.redo = redo;
		}

		@Override
		public void run() {
			if (redo) {
				Move move = moveLog.getNextMove();
				if (move != null) {
					FMove fMove = new FMove(move);
					fMove.run();
				}
			} else {
				Move move = moveLog.getPrevMove();
				if (move != null) {
					FMove fMove;
					if (move instanceof MoveLog) {
						MoveLog moveCont = (MoveLog)move;
						MoveLog backMoveCont = new MoveLog();
						for (int i = moveCont.size() - 1; i > -1; i--) {
							Move nextMove = moveCont.getMoveAt(i);
							Move backMove = new Move(nextMove.getTargetSmartId(), nextMove.getSrcSmartId(), nextMove.getRevesrCards(getPackOfCards()));
							backMoveCont.add(backMove);
						}
						fMove = new FMove(backMoveCont);
					} else {
						Move backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
						fMove = new FMove(backMove);
					}
					fMove.run();
				}
			}
		}

	}

	/**
	 * A target card whose owner id is 0 means no target was chosen. In that case the home smarts
	 * are tried in id order, 9 to 12, and the first one that accepts the card wins. Its id is
	 * written back into targetCard as a side effect, and null is returned when no home accepts. An
	 * empty home is queried with a null target card.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(final Card card, final Card targetCard) {
		if (App.i().DEBUG) {
			Log.d(TAG, "getCardsAvailableForMove");
		}
		int targetSmartId = targetCard.getWhose();
		List<Card> availableCards;
		if (targetSmartId == 0) {
			// автоматический поиск смарта для целевой карты
			for (Smart smart : smartsMap.values()) {
				if (smart.getName() == SMART_NAME_HOME) {
					if (smart.getCardsSize() == 0) {
						availableCards = smart.getCardsAvailableForImp(card, null);
					} else {
						availableCards = smart.getCardsAvailableForImp(card, smart.getLastCard());
					}
					if ((availableCards != null) && (availableCards.size() > 0)) {
						targetCard.setWhose(smart.getId());
						return availableCards;
					}
				}
			}
			return null;
		}
		Smart targetSmart = smartsMap.get(targetSmartId);
		availableCards = targetSmart.getCardsAvailableForImp(card, targetCard);
		
		return availableCards;
	}

	/**
	 * Applies one move or a compound MoveLog to the model and the view, then checks for a win and
	 * may offer auto-moving the remaining cards.
	 */
	private final class FMove implements Runnable, Serializable {

		private static final long serialVersionUID = -3228183173133617268L;

		private MoveLog moveCont;
		private boolean banAnimation = false;

		/**
		 * A single move is wrapped in a one-element MoveLog so run can iterate both cases the same
		 * way.
		 */
		public FMove(final Move move) {
			if (move instanceof MoveLog) {
				moveCont = (MoveLog)move;
			} else {
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}

		@Override
		public void run() {
			Log.v(TAG, "FMove Run");

			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			boolean faseLastSrcCard = false;
			int animation = configOrig.getAnimationMove();
			for (int i = 0; i < moveCont.size(); i++) {
				Move move = moveCont.getMoveAt(i);
				// Equal source and target mean the move turns a card over instead of relocating
				// it. The flag passed to rotateCard becomes true after the first relocation in
				// this move.
				if (move.getSrcSmartId() == move.getTargetSmartId()) {
					rotateCard(move, faseLastSrcCard, animation);
				} else {
					flyCard(move, (banAnimation) ? 0 : animation);
					faseLastSrcCard = true;
				}
			}

			// Cards still in play are 52 minus the cards in the home smarts. For example, 40 cards
			// at home leaves 12.
			int remainsCards = 52;
			for (Smart smart : smartsMap.values()) {
				if (smart.getName() == SMART_NAME_HOME) {
					remainsCards -= smart.getCardsSize();
				}
			}
			gameListener.setRemainsCards(remainsCards);

			if (remainsCards <= 0) {
				initGameOver();
				return;
			}

			// The offer is made at most once per deal. The listener answers through animateAction,
			// and result 1 means the player accepted.
			if (!autoMoveRequest) {
				List<Card> availableCards = FreeCellSmart.createAutoMoveCards(FreeCellGameManager.this);
				if ((availableCards != null) && (availableCards.size() != 0)) {
					Log.v(TAG, "requestAutoMove");
					
					animateAction.setAnimate(0);
					animateAction.setEndAnimate(false);
					gameListener.requestAutoMoveCards(animateAction);
					animateAction.pause();
					
					autoMoveRequest = true;
					if (animateAction.getResult() == 1) {
						Log.v(TAG, "isAutoMove");
						Vector<Card> cardV = new Vector<Card>(1);
						cardV.add(new Card());
						// Each accepted card is moved on its own at half the configured move
						// speed. The displayed counter counts down from the number of auto-moved
						// cards.
						animateAction.setAnimate(animation / 2);
						animateAction.setBanAnimate(false);
						remainsCards = availableCards.size();
						Card card;
						Smart target;
						Smart srcSmart;
						for (int i = 0; i < availableCards.size(); i++) {
							card = availableCards.get(i);
							cardV.set(0, card);
							srcSmart = smartsMap.get(card.getWhose());
							target = smartsMap.get(card.getTargetWhose());
							srcSmart.removeCard(card);
							target.addCard(card);
							
							animateAction.setEndAnimate(false);
							gameListener.relocateCards(srcSmart.getId(), target.getId(), cardV, -1, animateAction);
							animateAction.pause();

							remainsCards--;
							gameListener.setRemainsCards(remainsCards);
						}

						// The deal is won only when every non-home smart, including stores and the
						// deck, is empty.
						boolean gameOver = true;
						for (Smart smart : smartsMap.values()) {
							if ((smart.getName() != SMART_NAME_HOME) && (smart.getCardsSize() > 0)) {
								gameOver = false;
								break;
							}
						}
		
						if (gameOver) {
							initGameOver();
						}
					}
				}
			}
		}

		/**
		 * Updates the model first, then waits on pause until the flight animation finishes, so the
		 * next step sees the new layout.
		 */
		private void flyCard(final Move move, final int animation) {
			if (App.i().DEBUG) {
				Log.v(TAG, "FMove flyCard");
			}
			Smart srcSmart = smartsMap.get(move.getSrcSmartId());
			Smart target = smartsMap.get(move.getTargetSmartId());
			List<Card> cards = move.getCards(getPackOfCards());
			srcSmart.removeCards(cards);
			target.addCards(cards);

			AnimateAction animateAction = new AnimateAction(FreeCellGameManager.this);
			animateAction.setAnimate(animation);
			gameListener.relocateCards(srcSmart.getId(), target.getId(), cards, -1, animateAction);
			animateAction.pause();
		}

		/**
		 * Only the last card of the move is turned over, with attribute 2 set from checkLastCard
		 * before the listener animates it.
		 */
		private void rotateCard(final Move move, final boolean checkLastCard, final int animation) {
			if (App.i().DEBUG) {
				Log.v(TAG, "FMove rotateCard");
			}
			List<Card> cards = move.getCards(getPackOfCards());
			Card lastCard = cards.get(cards.size() - 1);
			lastCard.setAttr(2, checkLastCard);

			AnimateAction animateAction = new AnimateAction(FreeCellGameManager.this);
			animateAction.setAnimate(animation);
			gameListener.rotateCard(lastCard, animateAction);
			animateAction.pause();
		}

		/**
		 * Records the win and saves it, then clears gameInProgress so the next FPrepare does not
		 * also count a loss.
		 */
		private void initGameOver() {
			calculateStatistic(statistic);
			configOrig.saveStatistic(statistic);

			gameListener.gameOver(statistic);

			gameInProgress = false;
		}
		
		/**
		 * Profit holds the current winning streak. After a loss (lastResult false) it restarts at
		 * 1. For example, loss, win, win gives 1 and then 2.
		 */
		private void calculateStatistic(final Statistic statistic) {
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			statistic.setWinning(statistic.getWinning() + 1);
			if (statistic.getTotalGame() == 1) { // first game
				statistic.setProfit(statistic.getProfit() + 1);
			} else {
				statistic.setProfit((statistic.isLastResult()) ? statistic.getProfit() + 1 : 1);
			}
			statistic.setLastResult(true);
		}
	}

	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}

	@Override
	public List<Card> getLastsCardOfSmart() {
		if (App.i().DEBUG) {
			Log.d(TAG, "getLastsCardOfSmart");
		}

		// Collects the top card of every smart that has one with a non-null tag.
		ArrayList<Card> cards = new ArrayList<Card>();
		Card card;
		for (Smart smart : smartsMap.values()) {
			card = smart.getLastCard();
			if ((card != null) && (card.getTag() != null)) {
				cards.add(card);
			}
		}
		return cards;
	}

	/**
	 * Same count as in FMove: 52 minus the cards already in home smarts.
	 */
	private int calculateRemainsCards() {
		int result = 52;
		for (Smart smart : smartsMap.values()) {
			if (smart.getName() == SMART_NAME_HOME) {
				result -= smart.getCardsSize();
			}
		}
		return result;
	}

	@Override
	public TreeMap<Integer, Smart> getSmartsMap() {
		return smartsMap;
	}

	/**
	 * Shuffles the pack into the new-deck smart and then deals it out to the columns.
	 */
	private final class FDealing implements Runnable, Serializable {

		private static final long serialVersionUID = -2254071159349172635L;

		private boolean restart = false;

		@Override
		public void run() {
			// Empties the pack and every smart, then copies all cards into a temporary smart with
			// id 0, only to read them back as a list.
			Cards packOfCards = getPackOfCards();

			packOfCards.release();
			
			for (Smart smart : smartsMap.values()) {
				smart.removeAllCards();
			}
			
			newDeckSmart.removeAllCards();
			
			FreeCellSmart smartTmp = new FreeCellSmart();
			smartTmp.init(0, FreeCellGameManager.this);

			packOfCards.copyAllInto(smartTmp);

			ArrayList<Card> cards = new ArrayList<Card>(smartTmp.getCards());
			
			MTRandom random = new MTRandom();
			// A fresh start resets the seed so the clock chooses it; a restart keeps the previous
			// seed and reproduces the same deal.
			if (!restart) {
				randomSeed = 0;
			}
			if (randomSeed < 1) {
				randomSeed = System.currentTimeMillis();
			}
			random.setSeed(randomSeed);
			
			int ixCard;
			Card card;
			// Picks a random remaining card and removes it each time, so each card is placed
			// exactly once. The deck order comes entirely from randomSeed.
			while (!cards.isEmpty()) {
				ixCard = Utilites.rnd(random, 0, cards.size() - 1);
				card = cards.get(ixCard);
				newDeckSmart.addCard(card);

				cards.remove(ixCard);
			}

			animateAction.setAnimate(0);
			animateAction.setEndAnimate(false);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();

			dealing();
		}
		
		/**
		 * Deals from the end of the deck to columns 0–7 in turn. With 52 cards (6×8+4), columns
		 * 0–3 get 7 cards and 4–7 get 6. The seed is narrowed to int for the deal-number display.
		 */
		private void dealing() {
			int ixSmart = 0;			

			int animation = configOrig.getAnimationDealing();
			Smart smart;
			ArrayList<Card> cards = new ArrayList<Card>(newDeckSmart.getCards());
			ArrayList<Card> cardV = new ArrayList<Card>(1);
			cardV.add(new Card());

			gameListener.setDealNumber((int)randomSeed);
			int ixCard = cards.size() - 1;
			Vector<Smart> smarts = new Vector<Smart>(columnSmartsList);
			Card card;
			while (!cards.isEmpty()) {
				smart = smarts.elementAt(ixSmart);
				card = cards.get(ixCard);
				smart.addCard(card);
				card.setWhose(smart.getId());
				card.setWhere(1);
				card.setAttr(32, true);

				cards.remove(ixCard);
				ixSmart++;
				ixCard--;
				if (ixSmart >= smarts.size()) {
					ixSmart = 0;
				}
				cardV.set(0, card);

				// Each card gets a fixed 150 flight only when dealing animation is configured and
				// not banned. Otherwise the block after the loop draws the finished table at once.
				if ((animation > 0) && !animateAction.isBanAnimate()) {
					animateAction.setAnimate(150);
					animateAction.setEndAnimate(false);
					gameListener.relocateCards(newDeckSmart.getId(), smart.getId(), cardV, -1, animateAction);
					animateAction.pause();
				}
			}
			newDeckSmart.removeAllCards();
			// The deal now counts as running, so leaving it before it is won will be recorded as a
			// loss in FPrepare.
			gameInProgress = true;

			if ((animation <= 0) || animateAction.isBanAnimate()) {
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				gameListener.fillCardCont(smartsMap.values(), animateAction);
				animateAction.pause();
			}
		}

	}

}
