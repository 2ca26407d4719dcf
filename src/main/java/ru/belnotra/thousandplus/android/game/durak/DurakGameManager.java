/*
 * Runs one table of a card game with attack and defence: it sets up the card containers, deals a
 * shuffled 36-card pack, steps through each attack and defence turn, refills hands and records the
 * result when the game ends. Every step is a Runnable phase object. UI callbacks such as move,
 * playerResponse and startNextFaze push these phases onto the inherited stackFaze and wake the
 * game thread, and the game thread runs them. The phases share the referee's DurakStatus, the
 * smartsMap of containers, the faze value and the move log. A new game pushes FPrepare and
 * FDealing. FDealing pushes FRedealing, which pushes the sorting phase and FLead. FLead re-pushes
 * itself after every step until checkFinishRound hands over to FDeal, which pushes FLead again for
 * the next round.
 */
package ru.belnotra.thousandplus.android.game.durak;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;
import ru.belnotra.thousandplus.client.customization.DurakCustom;

/**
 * The fields that are not transient are saved with the game through durakConfig.saveGame(this) in
 * onFinallyGameThread. The transient ones are rebuilt in init and initSmarts after a restore.
 */
public final class DurakGameManager extends MultiPlayerGameManager {

	private static final long serialVersionUID = 3L;
	private static final String TAG = "DurakGameManager";
	
	/**
	 * Values passed to setName for the deck and discard containers. Player containers get name 1
	 * and both table containers get name 2, and the code elsewhere picks out roles by these
	 * numbers.
	 */
	public static final int SMART_NAME_DECK = 100;
	public static final int SMART_NAME_TRASH = 101;

	public static final int COLUMN1 = 1;
	
	/**
	 * The value of faze while FLead runs. The other phases set faze to 0. Move logging and undo
	 * only act while faze equals this value.
	 */
	public static final int FAZE_LEAD = 1;
	/**
	 * The transient fields below are rebuilt on every init, because they are not kept in the saved
	 * game.
	 */
	private transient DurakConfig durakConfig;
	private transient DurakCustom durakCustom;
	/**
	 * Set true by FPrepare. Set false at game over and when a restore throws. init and onStart use
	 * it to choose between resuming the saved game and starting a new one.
	 */
	private boolean gameInProgress;
	
	private transient DurakGameListener gameListener;
	private transient FDealing fDealing;
	private transient FRedealing fRedealing;
	private transient FLead fLead;
	private transient FDeal fDeal;
	private transient FSortedCards fSortedCards;
	private transient AnimateAction animateAction;
	
	/**
	 * Maps each container id to its container. Players take ids 1..n, followed by the attack
	 * table, the defence table, the deck and the discard pile. For example, with 4 players the ids
	 * are 1-4, then 5, 6, 7 and 8.
	 */
	private HashMap <Integer, Smart> smartsMap;

	/**
	 * Either 0 or FAZE_LEAD. It is stored in logged moves and read by undo.
	 */
	private int faze;
	
	/**
	 * Set from the id layout in initSmarts: attack table = players + 1, defence table = players +
	 * 2.
	 */
	private transient int attackHomeSmartId;
	private transient int defenseHomeSmartId;
	private transient DeckSmart deckSmart;
	private transient DeckSmart trashSmart;
	
	/**
	 * Player container ids in column order. Passed to the listener for the player bar and the
	 * move-direction display.
	 */
	private transient ArrayList <Integer> playerSmartsId;
	
	/**
	 * Becomes true on the first human drag. Until then, computer moves and responses are not
	 * logged, so undo cannot step into moves made before the human acted. It is reset after
	 * dealing and at the end of each round.
	 */
	private boolean humanMoved;
	private MoveLog moveLog;

	private Referee referee;

	/**
	 * The last action-bar code sent to the listener. Each logged move stores it so that undo can
	 * put the same button back.
	 */
	private int screenMenuButtonCode;
	
	/**
	 * Continuations held while the UI waits. startNextFaze pushes one of the first three. move
	 * pushes nextFazeMove and startNextFazeScreenMenu pushes nextFazeScreenMenu. Each is set to
	 * null once it has been used.
	 */
	private Runnable nextFazePositive;
	private Runnable nextFazeNeutral;
	private Runnable nextFazeNegative;
	private Runnable nextFazeMove;
	private Runnable nextFazeScreenMenu;
	
	private transient DurakRateManager rm;
	
	/**
	 * Kept so that FRefreshCardCont can show the same dialog or toast again after the screen is
	 * rebuilt.
	 */
	private GameDialog gameDialog;
	private GameDialog gameToast;
	
	/**
	 * Seed of the last shuffle. It is saved with the game so that a restart (type 2) deals the
	 * same order again.
	 */
	private long randomSeed;

	@Override
	public void init(Controller controller, boolean restore) {
		if (App.i().DEBUG) Log.v(TAG, "init");
		super.init(controller, restore);
		DurakGameScreenController dgsc = (DurakGameScreenController) controller.getGameScreenController(3);
		
		durakConfig = (DurakConfig) dgsc.getGameConfig();
		durakCustom = (DurakCustom) dgsc.getGameCustom();
		
		fDealing = new FDealing();
		fRedealing = new FRedealing();
		fLead = new FLead();
		fDeal = new FDeal();
		fSortedCards = new FSortedCards();
		
		animateAction = new AnimateAction(this);
		
		// In a local game the human always sits in container 1. prepareMPClient overrides this
		// with the id the server assigns.
		manualControlSmartId = 1;

		Context context = (Context) dgsc.getGameScreen();
		rm = new DurakRateManager(context, dgsc.getGameId());

		// A restored manager holds a deserialized referee, pack, log and containers, and only
		// their transient parts need to be initialised again. Any Throwable here drops back to the
		// fresh setup below.
		if(gameInProgress && restore) {
			try {
				referee.init(this, durakConfig);
				getPackOfCards().init(durakConfig);
				moveLog.init();
				initSmarts();
				Log.d(TAG, "init ok");
			} catch (Throwable e) {
				gameInProgress = false;
				restore = false;
				Log.e(TAG, "init error ", e);
			}
		}
		
		// Runs for a new game and also when the restore attempt above failed, because the catch
		// clears both flags. The referee and move log are not created here; FPrepare creates them
		// when the game starts.
		if(!gameInProgress || !restore) {
			setPackOfCards(new PackOfCards(36,
					Referee.weightCards,
					durakConfig.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}
		
		// ratings of older versions are moved into the rate base
		if(controller.getPrevVersion() < 235635) {
			try {
				Object o = durakConfig.loadRating();
				DurakRateService ds = (DurakRateService)o;
				if(ds != null) {
					rm.copyIntoBase(ds);
				}
			} catch (Throwable e) {
				Log.e(TAG, "load rate error", e);
			}
		}
		// The rate manager is initialised and loaded after any migrated ratings have been copied
		// in, so load sees the merged data.
		rm.init(1, durakCustom.getMaxPlayers());
		rm.load();
	}
	
	/**
	 * Network-client setup: it builds local containers and a fresh referee with the pack released,
	 * then rotates the columns so the local seat is column 0. Then it starts the game thread
	 * without pushing any phases.
	 */
	@Override
	public void prepareMPClient(int sessionId, int smartId,
			int playersSize) { // client MP
		if (App.i().DEBUG) Log.d(TAG, "prepareMPClient sessionId="+sessionId+" smartId="+smartId+" playersSize="+playersSize);
		runLockGameScreen();
		mpClient = true;
		gameInProgress = false;

		manualControlSmartId = smartId;
		mpPlayerSize = playersSize;
	
		PackOfCards poc = new PackOfCards(
				36,
				Referee.weightCards,
				durakConfig.getDesignDeck(), 0);
		poc.release();
		setPackOfCards(poc);

		referee = new Referee(this, durakConfig);

		createSmarts();
		initSmarts();

		// Walks the seats from the local id using Util.getNextPlayerId, so column i is the seat i
		// steps after the local player. For example, with 3 players and local id 2, container 2
		// gets column 0 and the next id gets column 1.
		int smartIdSave = manualControlSmartId;
		for (int i = 0; i < playersSize; i++) {
			Smart smart = smartsMap.get(smartIdSave);
			smart.setColumn(i);
			smartIdSave = Util.getNextPlayerId(smartIdSave, playersSize);
		}

		gameListener.initViews(true);
		startGameThread();
	}
	
	@Override
	public int getPlayersSize() {
		return mpClient ? mpPlayerSize : durakConfig.getPlayersSize();
	}
	
	public int getAttackHomeSmartId() {
		return attackHomeSmartId;
	}

	public int getDefenseHomeSmartId() {
		return defenseHomeSmartId;
	}
	
	/**
	 * Gives every container in smartsMap its id, column and role name, then binds each one to both
	 * table containers. If anything throws, smartsMap is rebuilt once with createSmarts and the
	 * whole pass is tried again. repeat starts at 2: the first failure leaves 1 and retries, and a
	 * second failure reaches 0 and throws a RuntimeException. The ids must follow the layout that
	 * createSmarts builds.
	 */
	private void initSmarts() {
		int repeat = 2;
		do {
			try {

				int smartId = 1;

				/**
				 * Создаем сток для игроков
				 */

				int pSize = getPlayersSize();
				playerSmartsId = new ArrayList <Integer>();
				for (int i = 0; i < pSize; i++) {
					PlayerSmart stock = (PlayerSmart) smartsMap.get(smartId);
					// Only the seat equal to manualControlSmartId takes human input. Every seat is
					// marked not remote here.
					stock.setManualControl(manualControlSmartId == smartId);
					stock.setRemoteControl(false);
					stock.init(smartId, this);
					stock.initOrigCard();
					stock.setColumn(i);
					stock.setName(1);
					playerSmartsId.add(smartId);
					smartId++;
				}

				/**
				 * Создаем сток для Home
				 */

				for (int i = 0; i < 2; i++) {
					if(i == 0) // attacker
						attackHomeSmartId = smartId;
					else if(i == 1) // struggle
						defenseHomeSmartId = smartId;

					AttackHomeSmart stock = (AttackHomeSmart) smartsMap.get(smartId);
					stock.init(smartId, this);
					stock.initOrigCard();
					stock.setColumn(i);
					stock.setName(2);
					smartId++;
				}
				
				/**
				 * Создаем сток для колоды
				 */

				deckSmart = (DeckSmart) smartsMap.get(smartId);
				deckSmart.init(smartId, this);
				deckSmart.initOrigCard();
				deckSmart.setColumn(0);
				deckSmart.setName(SMART_NAME_DECK);
				
				smartId++;
				
				/**
				 * Создаем сток для отбоя
				 */
				
				trashSmart = (DeckSmart) smartsMap.get(smartId);
				trashSmart.init(smartId, this);
				trashSmart.initOrigCard();
				trashSmart.setColumn(0);
				trashSmart.setName(SMART_NAME_TRASH);
				
				/**
				 *  binding every smart to the home smarts
				 */
				
				AttackHomeSmart smartAttackHome = (AttackHomeSmart) smartsMap.get(attackHomeSmartId);
				AttackHomeSmart smartStruggleHome = (AttackHomeSmart) smartsMap.get(defenseHomeSmartId);

				// Each container gets both table containers, including the deck, the discard pile
				// and the tables themselves, so each value must be a DurakSmart.
				for (Smart smart : smartsMap.values()) {
					((DurakSmart) smart).bindHomeSmarts(smartAttackHome, smartStruggleHome);
				}
				
				repeat = 0;
			} catch (Throwable t) {
				repeat--;
				Log.e(TAG, "initSmarts error ", t);
				if (repeat <= 0) throw new RuntimeException(t);
				createSmarts();
			}
		} while (repeat > 0);
	}

	/**
	 * Replaces smartsMap with new, empty containers. The ids run from 1: player seats first, then
	 * the attack table, the defence table, the deck and the discard pile. initSmarts depends on
	 * this order.
	 */
	private void createSmarts(){
		int smartId = 1;
		smartsMap = new HashMap<Integer, Smart>();
		/* создадим столы */
		int pSize = getPlayersSize();
		for (int i = 0; i < pSize; i++) {
			PlayerSmart psmart = new PlayerSmart();
			smartsMap.put(smartId, psmart);
			smartId++;
		}
		
		AttackHomeSmart homeSmart = new AttackHomeSmart();
		smartsMap.put(smartId, homeSmart);
		smartId++;
		DefenseHomeSmart strugHomeSmart = new DefenseHomeSmart();
		smartsMap.put(smartId, strugHomeSmart);
		smartId++;
		
		deckSmart = new DeckSmart();
		smartsMap.put(smartId, deckSmart);
		smartId++;
		
		trashSmart = new DeckSmart();
		smartsMap.put(smartId, trashSmart);
	}

	@Override
	public void cancelGameThread() {
		if (App.i().DEBUG) Log.v(TAG, "cancelGameThread");
		// The referee's timer is stopped before the thread is cancelled. referee can still be null
		// before FPrepare has run.
		if(referee != null) referee.cancelTimer();
		super.cancelGameThread();
	}
	
	@Override
	public boolean isGameInProgress() {
		return gameInProgress;
	}

	@Override
	public void setGameListener(GameListener gameListener) {
		this.gameListener = (DurakGameListener) gameListener;
	}

	@Override
	public DurakGameListener getGameListener() {
		return gameListener;
	}

	@Override
	public RateManager getRateManager() {
		return rm;
	}

	@Override
	public GameConfig getGameConfig() {
		return durakConfig;
	}

	public Referee getReferee() {
		return referee;
	}
	
	public int getFaze(){
		return faze;
	}
	
	public DurakSmart getTrashSmart(){
		return trashSmart;
	}
	
	public DurakSmart getDeckSmart(){
		return deckSmart;
	}
	
	/***********************************************************************************
	 * 
	 * Pass commands to the game flow
	 * 
	 ***********************************************************************************/

	@Override
	public void startGame(int type) {
		if (App.i().DEBUG) Log.v(TAG, "startGame");
		
		runLockGameScreen();

		super.startGame(type);
		animateAction.setBanAnimate(true);
		stackFaze.clear();
		super.onStart();
		final FPrepare fPrepare = new FPrepare();
		fPrepare.typeStart = type;

		// Both phases are pushed inside one lock on stackFaze, so the game thread cannot wake up
		// between FPrepare and FDealing.
		synchronized (stackFaze) {
			pushFaze(fPrepare);
			fDealing.restart = (type == 2);
			pushFaze(fDealing);
			notifyGameThread();
		}

		super.startGameThread();
	}
	
	@Override
	public void onStart() {
		if (App.i().DEBUG) Log.v(TAG, "onStart");
		super.onStart();
		// A game already in progress only has its view rebuilt from the model. Without one, a new
		// game is started.
		if (gameInProgress) {
			pushFaze(new FRefreshCardCont());// restore state game
			notifyGameThread();
		} else {
			startGame(0);
		}
		
		super.startGameThread();
	}
	
	@Override
	public void onResume() {
		if (App.i().DEBUG) Log.v(TAG, "onResume");
		super.startGameThread();
		
		if (App.i().DEBUG) Log.v(TAG, "pause=" + isPause());
		// After a pause, the refresh is put at the top of the phase stack so the screen is rebuilt
		// before any pending phase runs.
		if (isPause()) {
			synchronized (stackFaze) {
				insertToTopFaze(new FRefreshCardCont()); // restore state game
				notifyGameThread();
			}
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (App.i().DEBUG) Log.v(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The referee's timer is paused while the window has no focus.
		if(referee != null) referee.setPauseTimer(!hasFocus);
	}

	@Override
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();
		final FUndoRedo fUndoRedo = new FUndoRedo(redo);
		synchronized (stackFaze) {
			pushFaze(fUndoRedo);
			notifyGameThread();
		}
	}

	/**
	 * Finds the cards a dragged card can drop onto. When the hint card has no owner (whose == 0),
	 * the table containers (name 2) are tried in map order, and the first one that returns cards
	 * becomes the hint's owner. Otherwise only the hinted container is asked. The method returns
	 * null for an unknown owner or when no table accepts the card.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card card,
			Card hintCursorCard) {
		List<Card> ret;
		if(hintCursorCard.getWhose() == 0) { // target smart is not known, search the home smarts
			for (Smart smart : smartsMap.values()) {
				if(smart.getName() == 2) {
					ret = smart.getCardsAvailableForImp(card, null);
					if(ret != null && ret.size() > 0) {
						hintCursorCard.setWhose(smart.getId());
						return ret;
					}
				}
			}
		} else {
			DurakSmart smart = (DurakSmart)smartsMap.get(hintCursorCard.getWhose());
			if(smart == null) return null;
			ret = smart.getCardsAvailableForImp(card, hintCursorCard);
			return ret;
		}
		return null;
	}

	/**
	 * Handles a human drag. The cards list must not be empty, because its first card becomes the
	 * response card and carries the target id that FLead.doDefense later reads. The move is marked
	 * as tick-moved, which is where undo stops, and it carries a copy of the status taken before
	 * the move.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
		if (App.i().DEBUG) Log.v(TAG, "move");

		runLockGameScreen();
		humanMoved = true;
		
		DurakMove move = new DurakMove(srcSmartId, targetSmartId, cards);
		move.setTickMoved(true);
		move.setCurrentStatus(new DurakStatus(referee.getStatus()));
		
		final FMove fMove = new FMove(move);
		fMove.banAnimation = banAnimation;
		
		PlayerSmart smart = (PlayerSmart) smartsMap.get(srcSmartId);
		smart.setResponseReady(true);
		Card responseCard = cards.get(0);
		responseCard.setTargetWhose(targetSmartId);
		smart.setResponceCard(responseCard);
		
		move.setCurrentResponseCode(smart.getResponseCode());
		move.setCurrentScreenMenuButtonCode(screenMenuButtonCode);
		// Moves are only logged in local games during the lead phase. Undo relies on this log.
		if(!isMPGame() && faze == FAZE_LEAD) moveLog.add(move);
		
		synchronized (stackFaze) {
			pushFaze(fMove);

			// The waiting FLead continuation is pushed right after the move and then cleared, so a
			// second drag cannot push it twice. A network client never pushes it itself.
			if(!mpClient && nextFazeMove != null) {
				pushFaze(nextFazeMove);
				nextFazeMove = null;
			}
			notifyGameThread();
		}
	}

	/**
	 * Records a seat's answer and marks it ready for FLead. When logging is active, it also logs a
	 * move without cards (target 0) that holds the previous and new codes. Undo uses that entry to
	 * put the old code back.
	 */
	public void playerResponse(int smartId, int response) {
		PlayerSmart smartPlayer = (PlayerSmart) smartsMap.get(smartId);
		int currentResponceCode = smartPlayer.getResponseCode();
		int futureResponceCode = response;
		smartPlayer.setResponseCode(response);
		smartPlayer.setResponseReady(true);
		
		if(!isMPGame() && faze == FAZE_LEAD && humanMoved) {
			DurakMove move = new DurakMove();
			move.setSrcSmartId(smartId);
			move.setCurrentResponseCode(currentResponceCode);
			move.setFutureResponseCode(futureResponceCode);
			move.setCurrentStatus(new DurakStatus(referee.getStatus()));
			move.setCurrentScreenMenuButtonCode(screenMenuButtonCode);
			moveLog.add(move);
		}
	}

	/**
	 * Continues after the action-bar button. A pending code 4, which doAttack sets when the
	 * attacker may still add cards, becomes 3. FLead then passes the turn to the defender instead
	 * of waiting for more cards.
	 */
	public void startNextFazeScreenMenu() {
		if (App.i().DEBUG) Log.v(TAG, "startNextFazeScreenMenu");
		if(nextFazeScreenMenu != null) {
			runLockGameScreen();
			
			DurakStatus status = referee.getStatus();
			int id = status.playerIdMove;

			PlayerSmart smart = (PlayerSmart) smartsMap.get(id);
			smart.setResponseReady(true);
			if(smart.getResponseCode() == 4) {
				smart.setResponseCode(3);
			}

			pushFaze(nextFazeScreenMenu);
			notifyGameThread();
			nextFazeScreenMenu = null;
		}
	}	
	
	/**
	 * Continues after a dialog answer: -1 is positive, -3 neutral and -2 negative, and any other
	 * value counts as positive. The stored dialog and toast are cleared first, so a later screen
	 * refresh does not show them again.
	 */
	public void startNextFaze(int response) {
		if (App.i().DEBUG) Log.v(TAG, "startNextFaze");

		runLockGameScreen();
		
		gameDialog = null;
		gameToast = null;
		
		synchronized (stackFaze) {
			switch(response) {
			case -1: // positive
				pushFaze(nextFazePositive);
				break;
			case -3: // neutral
				pushFaze(nextFazeNeutral);
				break;
			case -2: // negative
				pushFaze(nextFazeNegative);
				break;
			default:
				pushFaze(nextFazePositive);
				break;
			}
			notifyGameThread();
			nextFazePositive = null;
			nextFazeNeutral = null;
			nextFazePositive = null;
		}
	}
	
	/**
	 * Re-sorts and redraws the human's hand on the game thread.
	 */
	public void doSortedCardsOnGameThread() {
		pushFaze(fSortedCards);
		notifyGameThread();
	}
	
	@Override
	public void doRefreshDesignDeckOnGameThread() {
		pushFaze(new FRefreshDesignDeck());
		notifyGameThread();
	}
	
	@Override
	public void doRefreshPlayersBar() {
		Status status = referee.getStatus();
		gameListener.setPlayerBar(playerSmartsId, status);
	}

	@Override
	public Map <Integer, Smart> getSmartsMap() {
		return smartsMap;
	}
	
	/**
	 * Returns the blank cards of the tables that accept a drop in the current turn. On the
	 * defender's turn, that is the defence table, plus the attack table when the defender may pass
	 * the attack on. On an attacker's turn, it is the attack table only.
	 */
	@Override
	public List <Card> getLastsCardOfSmart() {
		List <Card> apply = new ArrayList<Card>(1);
		DurakStatus status = referee.getStatus();
		if(status.playerIdMove == status.playerIdDefense) {
			Card card = smartsMap.get(defenseHomeSmartId).getBlankCard();
			apply.add(card);
			if(status.canTranslated) {
				card = smartsMap.get(attackHomeSmartId).getBlankCard();
				apply.add(card);
			}
		} else {
			Card card = smartsMap.get(attackHomeSmartId).getBlankCard();
			apply.add(card);
		}
		return apply;
	}

	@Override
	public MoveLog getMoveLog() {
		return moveLog;
	}

	@Override
	protected void onFinallyGameThread() {
		if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
		// Only the side that owns the game state saves it. A network client neither saves nor runs
		// the base cleanup.
		if(!mpClient) {
			if(referee != null) referee.cancelTimer();
			durakConfig.saveGame(this);
			super.onFinallyGameThread();
		}
	}

	/**
	 * Reloads the card images for the current deck design and redraws every container except the
	 * discard pile.
	 */
	private final class FRefreshDesignDeck implements Runnable, Serializable {

		private static final long serialVersionUID = 4476452266099095220L;

		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FRefreshDesignDeck Run");
			ArrayList<Smart> smarts = new ArrayList<Smart>();
			smarts.addAll(smartsMap.values());
			smarts.remove(trashSmart);
			getPackOfCards().refreshImagesId(durakConfig.getDesignDeck(), 0);
			gameListener.refreshCardContainer(smarts);
		}
	}
	
	/**
	 * Re-sorts only the human seat's hand and redraws that one container.
	 */
	private final class FSortedCards implements Runnable, Serializable {
		private static final long serialVersionUID = -5894234666088700919L;
		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FSortedCards Run");
			PlayerSmart smartPlayer = (PlayerSmart) smartsMap.get(manualControlSmartId);
			smartPlayer.renewCardsCollection();
			ArrayList<Smart> smarts = new ArrayList<Smart>(1);
			smarts.add(smartPlayer);
			gameListener.refreshCardContainer(smarts);
		}
	}
	
	/**
	 * Rebuilds the whole screen from the model after a restore or resume: card containers, deck
	 * count, undo buttons, turn hints, player bar, stored dialog and toast, action button and
	 * trump display. A network client only refills the containers, because it keeps no local log
	 * or turn state here.
	 */
	private final class FRefreshCardCont implements Runnable, Serializable {
		private static final long serialVersionUID = -3765545427230172616L;
		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FRefreshCardCont run");

			// Uses its own AnimateAction, so the refill does not disturb the shared one that the
			// dealing phases use.
			AnimateAction animateAction = new AnimateAction(DurakGameManager.this);
			gameListener.fillCardCont(new ArrayList<Smart>(smartsMap.values()), animateAction);
			animateAction.pause();

			if(!isMpClient()) {
				if(deckSmart == null || deckSmart.getCards() == null)
					gameListener.setDeckCount(0);
				else
					gameListener.setDeckCount(deckSmart.getCardsSize());
				
				gameListener.setEnableUndoRedo(
						moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

				DurakStatus status = referee.getStatus();
				PlayerSmart smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
				gameListener.showTypeYourMove(smartMove.getId(),
						faze, smartMove.getId() != status.playerIdDefense, status.canTranslated);

				gameListener.setPlayerBar(playerSmartsId, status);
				
				gameListener.showGameDialog(gameDialog);
				gameListener.showGameToast(gameToast);
				gameListener.showDirectionMove(playerSmartsId, status);

				refreshScreenMenuButton(screenMenuButtonCode);
				
				gameListener.setDeclaringTrump(status);
			}
		}
	}

	/**
	 * Shuffles and deals a new hand of the game, then picks who attacks first and who defends.
	 * restart is set by startGame for type 2, so the saved seed is reused.
	 */
	private final class FDealing implements Runnable, Serializable {

		private static final long serialVersionUID = 2863332624841401065L;
		private boolean restart = false;

		@Override
		public void run() {
			faze = 0;
			final Cards packOfCards = getPackOfCards();
			// Every container is emptied. The whole pack is copied into a temporary seat (id 0)
			// only to get a list of all the cards to shuffle.
			packOfCards.release();

			for (Smart smart : smartsMap.values()) {
				smart.removeAllCards();
			}

			deckSmart.removeAllCards();
			PlayerSmart smartTmp = new PlayerSmart();
			smartTmp.init(0, DurakGameManager.this);
			
			packOfCards.copyAllInto(smartTmp);
			ArrayList<Card> cards = new ArrayList<Card>(smartTmp.getCards());
			
			// a restarted round keeps the previous seed and gets the same shuffle
			MTRandom randomSequence = new MTRandom();
			// A new seed is taken from the clock unless this is a restart with a seed already set.
			// Because the seed is saved, a replay draws the same sequence from MTRandom.
			if(!restart || randomSeed < 1) {
				randomSeed = System.currentTimeMillis();
			}
			randomSequence.setSeed(randomSeed);

			// Draws a random index each time and moves that card into the deck until the list is
			// empty, which builds the deck in shuffled order.
			while (!cards.isEmpty()) {
				int ixCard = Utilites.rnd(randomSequence, 0, cards.size() - 1);
				final Card card = cards.get(ixCard);
				deckSmart.addCard(card);
				cards.remove(ixCard);
			}
			
			int time = 0; // time animate dealing (ms)
			animateAction.setAnimate(time);
			animateAction.setEndAnimate(false);
			gameListener.fillCardCont(new ArrayList<Smart>(smartsMap.values()), animateAction);
			animateAction.pause();
			
			dealing();
			
			DurakStatus status = referee.getStatus();

			// The trump suit is the suit of the deck's first card. dealing takes cards from the
			// end of the list, so this card is the last one left to draw.
			status.suitTrump = deckSmart.getFirstCard().getSuit();
			ArrayList <Card> cardsPlayers = new ArrayList<Card>();
			
			for (Smart smart : smartsMap.values()) {
				if(smart.getName() == 1) {
					cardsPlayers.addAll(smart.getCards());
				}
			}
			// Without a previous loser, the owner of the lowest trump (Util.getTrumpCardMin)
			// leads. If no hand holds a trump, the owner of Util.getCardMin leads. After a loss,
			// learning mode starts from the seat before the loser and normal mode from the seat
			// after.
			if(status.playerIdLastDurak == 0) {
				Card cardTrump = Util.getTrumpCardMin(cardsPlayers,
						status.suitTrump);
				if(cardTrump == null) {
					cardTrump = Util.getCardMin(cardsPlayers, false,
							status.suitTrump); 
				}
				status.playerIdBeginRound = cardTrump.getWhose();
			} else if(durakConfig.isDurakLearn()) {
				status.playerIdBeginRound = Util.getPrevPlayerId(status.playerIdLastDurak, getPlayersSize());
			} else {
				status.playerIdBeginRound = Util.getNextPlayerId(status.playerIdLastDurak, getPlayersSize());				
			}
			status.playerIdMove = status.playerIdBeginRound;
			status.playerIdBeginDrawing = status.playerIdBeginRound;
			
			// The defender is the seat after the first attacker. The move, the round's first
			// attacker and the attack-order start all point at the first attacker.
			status.playerIdDefense = Util.getNextPlayerId(status.playerIdBeginDrawing, getPlayersSize());
			status.numMove = 0;
			status.numRound = 0;
			
			for (Smart smart : smartsMap.values()) {
				if(smart.getName() == 1) {
					PlayerSmart ps = (PlayerSmart) smart;
					ps.clearResponce();
				}
			}
			gameListener.setPlayerBar(playerSmartsId, status);
			gameListener.showDirectionMove(playerSmartsId, status);
			gameListener.setDeclaringTrump(status);
			gameListener.setDeckCount(deckSmart.getCardsSize());
			
			// Undo must not reach back across a new deal, so the log is cleared and both buttons
			// are disabled.
			moveLog.removeAllMoves();
			gameListener.setEnableUndoRedo(false, false);
			humanMoved = false;
			stackFaze.push(fRedealing);
		}

		/**
		 * Deals 6 cards to each seat, round-robin, from the end of the deck list. Containers in
		 * the map that are not seats are skipped without using a card. For example, with 4
		 * players, 24 cards are dealt and 12 stay in the deck.
		 */
		private void dealing() {
			int delay = 0; // time animate dealing (ms)
			ArrayList<Card> vectorCards = new ArrayList<Card>(deckSmart.getCards());
			ArrayList<Card> vectorCards2 = new ArrayList<Card>(1);
			vectorCards2.add(new Card());
			ArrayList<Smart> vectorSmart = new ArrayList<Smart>(smartsMap.values());
			
			int ixSmart = 0;
			int ixCard = vectorCards.size() - 1;
			int countcards = 6 * getPlayersSize();
			
			while(countcards > 0){
				Smart smart = vectorSmart.get(ixSmart);
				
				if(smart.getName() != 1) {
					ixSmart++;
					if (ixSmart >= vectorSmart.size()){
						ixSmart = 0; 
					}
					continue;
				}
				
				final Card card = vectorCards.get(ixCard);
				smart.addCard(card);
				countcards--;
				
				// Cards dealt to the human seat get attribute 32. moveCard sets the same attribute
				// on cards it plays.
				if (smart.getId() == manualControlSmartId) {
					card.setAttr(32, true);
				}
				
				vectorCards.remove(ixCard);
				ixCard--;
				ixSmart++;
				
				if (ixSmart >= vectorSmart.size()){
					ixSmart = 0; 
				}
				
				vectorCards2.set(0, card);
				
				if (delay > 0 && !animateAction.isBanAnimate()) {
					animateAction.setAnimate(delay);
					animateAction.setEndAnimate(false);
					gameListener.relocateCards(deckSmart.getId(),
							smart.getId(), vectorCards2, -1,
							animateAction);
					animateAction.pause();
				}
			}
			
			// delay is 0, so no card is animated one at a time. Instead the deck is refilled with
			// exactly the undealt cards and every container is redrawn in one pass.
			if (delay <= 0 || animateAction.isBanAnimate()) {
				deckSmart.removeAllCards();
				deckSmart.getCards().addAll(vectorCards);
				
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				gameListener.fillCardCont(new ArrayList<Smart>(smartsMap.values()), animateAction);
				animateAction.pause();
			}

		}
	}

	/**
	 * Runs after dealing. It sets the phase back to 0 and queues the hand sort and the first lead
	 * step.
	 */
	private final class FRedealing implements Runnable, Serializable {
		private static final long serialVersionUID = -9016800515246536094L;
		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FRedealing Run");
			faze = 0;
			stackFaze.push(fSortedCards);
			stackFaze.push(fLead);
		}
	}

	/**
	 * Resets the table for a new game. It creates a new referee and move log, builds the
	 * containers again, decides whether this device serves remote players and redraws the bars and
	 * buttons. The last loser is carried over only for typeStart 1, so that FDealing can choose
	 * the first attacker from it.
	 */
	private final class FPrepare implements Runnable, Serializable {

		private static final long serialVersionUID = 3921508689772484065L;
		private int typeStart = 0;

		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FPrepare run");

			manualControlSmartId = 1;
			mpClient = false;
			faze = 0;
			screenMenuButtonCode = 16;

			int playerIdDurak = 0;
			if (typeStart == 1 && referee != null) {
				DurakStatus status = referee.getStatus();
				playerIdDurak = status.playerIdLastDurak;
			}

			referee = new Referee(DurakGameManager.this, durakConfig);
			referee.getStatus().playerIdLastDurak = playerIdDurak;
			moveLog = new MoveLog();

			createSmarts();
			initSmarts();

			mpServer = gameListener.prepareRemoteClient();
			if (mpServer)
				gameListener.prepareRemoteProfiles();

			animateAction.setBanAnimate(false);
			humanMoved = false;
			gameInProgress = true;
			if(referee != null) referee.cancelTimer();
			
			// New games (0) and replays (2) clear the log and reset the referee. Only a new game
			// picks a random dealer between 1 and the player count.
			if (typeStart == 0 || typeStart == 2) {
				moveLog.removeAllMoves();
				referee.release();
			}

			DurakStatus status = referee.getStatus();
			if (typeStart == 0) {
				MTRandom randomSequence = new MTRandom();
				status.playerIdDealing = Utilites.rnd(randomSequence, 1,
						getPlayersSize());
			}

			gameListener.initViews(true);

			gameListener.setEnableUndoRedo(
					moveLog.isAvailableUndo(), moveLog.isAvailableRedo());

			gameListener.setPlayerBar(playerSmartsId, status);

			refreshScreenMenuButton(screenMenuButtonCode);

			// Clears any dialog or toast left from the previous game, both on screen and in the
			// stored fields.
			showGameDialog(null);
			showGameToast(null);
		}
	}

	/**
	 * One step of a round, run again after every action through pushFaze(fLead). Part 1 reads the
	 * response code of the seat to move and may hand the move to another seat. Part 2 either waits
	 * for the human or makes the computer play. The fields cache the status and containers for the
	 * helper methods in this step.
	 */
	private final class FLead implements Runnable, Serializable {

		private static final long serialVersionUID = -1876607102296055971L;
		DurakStatus status;
		PlayerSmart smartMove;
		Smart attackHomeSmart;
		Smart defenseHomeSmart;
		int maxDefenseHomeCards; // 6 or 5 for the first round

		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FLead Run");
			faze = FAZE_LEAD;

			status = referee.getStatus();
			smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
			
			defenseHomeSmart = (Smart) smartsMap.get(defenseHomeSmartId);
			attackHomeSmart = (Smart) smartsMap.get(attackHomeSmartId);
			
			// The first round can be limited to 5 beaten cards when the config asks for it. Every
			// other round allows 6.
			maxDefenseHomeCards = (durakConfig.isFirst5Cards() && status.numRound == 0) ? 5 : 6;
			
			status.canTranslated = canTranslated();
			gameListener.showTypeYourMove(status.playerIdMove, faze,
					status.playerIdMove != status.playerIdDefense, status.canTranslated);
			
			PlayerSmart smartDefense = (PlayerSmart) smartsMap.get(status.playerIdDefense);

			if(App.i().DEBUG) Log.d(TAG, "smartMove = "+smartMove.getId()+" smartDefense = "+smartDefense.getId()+
					" attackSmart="+status.playerIdBeginDrawing);
			
			if(checkFinishRound()) {
				if (App.i().DEBUG) Log.d(TAG, "Round finished");
				return;
			}
			
			// часть 1
			if(smartMove.getId() == status.playerIdDefense) {
				if(smartMove.getResponseCode() == 5) {
					showGameToast(smartMove, status);
					
					smartMove.clearResponce();
					
					// Passing on: the old defender becomes the round's first attacker and the
					// start of the attack order. The next seat that holds cards becomes both the
					// seat to move and the new defender.
					int idNewPlayerDefense = getPlayerIdTargetTranslated(status.playerIdDefense);
					PlayerSmart smartNewDefense = (PlayerSmart) smartsMap.get(idNewPlayerDefense);
					smartNewDefense.clearResponce();
					
					status.playerIdBeginDrawing = status.playerIdDefense;
					status.playerIdBeginRound = status.playerIdDefense;
					status.playerIdMove = idNewPlayerDefense;
					status.playerIdDefense = idNewPlayerDefense;
					
					pushFaze(fLead);
					return;
				} else if(smartMove.getResponseCode() == 1) {
					showGameToast(smartMove, status);
					
					status.playerIdMove = status.playerIdBeginDrawing;
					pushFaze(fLead);
					return;
				} else if(attackHomeSmart.getCardsSize() == defenseHomeSmart.getCardsSize()) {
					status.playerIdMove = status.playerIdBeginDrawing;
					for (Smart smart : smartsMap.values()) {
						if (smart.getName() == 1
								&& smart.getId() != status.playerIdDefense
								&& smart.getCardsSize() != 0) {
							((PlayerSmart) smart).clearResponce();
						}
					}
					pushFaze(fLead);
					return;
				}
			} else { 
				// The attacker's answer: 1 ends its part and moves to the next attacker. 3 gives
				// the turn to the defender, and an attacker with no cards left is marked 1 so that
				// it counts as finished. 4 keeps the turn but marks it not ready, so a human is
				// asked again.
				if(smartMove.getResponseCode() == 1) {
					// player ended the move
					setNextAttackSmart(smartMove.getId());
					pushFaze(fLead);
					return;
				} else if(smartMove.getResponseCode() == 3) {
					if(smartMove.getCardsSize() == 0) {
						playerResponse(smartMove.getId(), 1);
					} else {
						smartMove.clearResponce();
					}

					status.playerIdMove = status.playerIdDefense;
					pushFaze(fLead);
					return;
				} else if (smartMove.getResponseCode() == 4) {
					smartMove.setResponseReady(false);
				}

			}
			
			// часть 2
			gameListener.showDirectionMove(playerSmartsId, status);
			
			// A human who has not answered yet gets an action button: 15 while defending, 14 when
			// the defender has taken and the table has attack cards, 13 for other attacks with
			// attack cards on the table. A human attacker with nothing to add is answered
			// automatically. FLead is then stored as the continuation for both a drag and a button
			// press, and the step returns to wait.
			if (!smartMove.isSmartControl()) { // player
				if (!smartMove.isResponseReady()) {// waiting for command
					if (smartMove.getId() == smartDefense.getId()) {// defense
						refreshScreenMenuButton(15);
					} else {
						if(smartMove.isAvailableToAttackCards() || mpServer) {
							if (attackHomeSmart.getCardsSize() > 0) {
								if(smartDefense.getResponseCode() == 1) {
									refreshScreenMenuButton(14);
								} else {
									refreshScreenMenuButton(13);
								}
							}
						} else {
							if(smartMove.getResponseCode() == 4) {
								playerResponse(smartMove.getId(), 3);
							} else {
								playerResponse(smartMove.getId(), 1);
							}

							pushFaze(fLead);
							return;
						}
					}
					nextFazeScreenMenu = nextFazeMove = fLead;
					
					showGameToast(smartMove, status);
					
					// The last logged move records the button now shown, so that undo and redo can
					// restore it.
					DurakMove dmove = (DurakMove) moveLog.getLastMove();
					if(dmove != null && humanMoved) {
						dmove.setFutureScreenMenuButtonCode(screenMenuButtonCode);
					}
					return;
				} else {
					showGameToast(null);
					smartMove.setResponseReady(false);
				}
			} else {
				refreshScreenMenuButton(16);
				DurakMove dmove = (DurakMove) moveLog.getLastMove();
				if(dmove != null && humanMoved) {
					dmove.setFutureScreenMenuButtonCode(screenMenuButtonCode);
				}
			}

			if(smartMove.getId() == status.playerIdDefense) { // struggle
				doDefense();
			} else { // Attack
				doAttack();
			}
		}
		
		/**
		 * Ends the round when the defence table is full, when every attacker has answered 1, when
		 * the defender has taken and the attacks reach the limit, or when the defender has no
		 * cards. counterResponseFinish starts at 1 so that the defender counts too. For example,
		 * with 3 players, two attackers with code 1 give 3 ≥ 3.
		 */
		private boolean checkFinishRound() {
			if (App.i().DEBUG) Log.d(TAG, "FLead checkFinishRound");
			int counterResponseFinish = 1;
			// проверяем не закончен ли ход
			for (Smart smart : smartsMap.values()) {
				if(smart.getName() == 1 
						&& smart.getId() != status.playerIdDefense) {
					PlayerSmart ps = (PlayerSmart) smart;
					if(ps.getResponseCode() == 1) {
						counterResponseFinish++;
					}
				}
			}
			
			PlayerSmart smartDefense = (PlayerSmart) smartsMap.get(status.playerIdDefense);
			// The limit is also capped by the cards the defender can still beat with. For example,
			// with a limit of 6, one card already beaten and 2 cards in hand, min(6, 1 + 2) = 3.
			int maxDefenseCards = Math.min(maxDefenseHomeCards,
					defenseHomeSmart.getCardsSize() + smartDefense.getCardsSize());
			
			if(App.i().DEBUG) Log.d(TAG, "maxDefenseCards="+maxDefenseCards);
			
			boolean condition1 = (defenseHomeSmart.getCardsSize() == maxDefenseCards) ? true : false;
			boolean condition2 = (counterResponseFinish >= getPlayersSize()
					&& smartMove.getId() != status.playerIdDefense) ? true : false;
			boolean condition3 = (counterResponseFinish >= getPlayersSize()
					&& status.playerIdBeginDrawing == status.playerIdDefense) ? true : false;
			boolean condition4 = (smartDefense.getResponseCode() == 1
					&& attackHomeSmart.getCardsSize() == maxDefenseCards) ? true : false;
			boolean condition5 = (smartDefense.getCardsSize() == 0) ? true : false; 
			
			if (condition1 || condition2 || condition3 || condition4 || condition5) {
				if(App.i().DEBUG) {
					Log.d(TAG,"Конец раунда "+
							" condition1="+condition1+
							" condition2="+condition2+
							" condition3="+condition3+
							" condition4="+condition4+
							" condition5="+condition5);
				}
				refreshScreenMenuButton(16);
				// The round-finished dialog is shown only while the human still holds cards. It is
				// skipped when the human is the defender who just took, and it needs either no
				// move animation or the config's dialog setting. Otherwise FDeal is pushed
				// straight away.
				if(
					(durakConfig.getAnimationMove() == 0 || durakConfig.showDialogueRoundCompleted()) 
					&& ((Smart) smartsMap.get(manualControlSmartId)).getCardsSize() != 0
					&& (!smartDefense.isManualControl() || smartDefense.getResponseCode() != 1)) {
					
					DurakGameDialog.DialogRoundFinish dialog = new DurakGameDialog.DialogRoundFinish();
					dialog.smartId = status.playerIdDefense;
					dialog.take = smartDefense.getResponseCode() == 1;
					showGameDialog(dialog);
					nextFazePositive = fDeal;
				} else {
					pushFaze(fDeal);
				}
				
				moveLog.removeAllMoves();
				gameListener.setEnableUndoRedo(false, false);
				humanMoved = false;
				return true;
			}
			return false;
		}
		
		/**
		 * Passing the attack on needs all of these: the option is on, another seat with cards
		 * exists, no card has been beaten yet, it is the defender's turn, the target holds more
		 * cards than the attack table, and the attack table holds fewer than 4 cards.
		 */
		private boolean canTranslated() {
			boolean condition1 = durakConfig.isTranslated();
			if(!condition1) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 1 false");
				return false;
			}
			
			int idNewPlayerDefense = getPlayerIdTargetTranslated(status.playerIdDefense);
			if(idNewPlayerDefense == 0) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 2 false");
				return false; // нет цели
			}
				
			boolean condition3 =  (idNewPlayerDefense != status.playerIdDefense) ? true : false;
			if(!condition3) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 3 false");
				return false;
			}
			
			boolean condition4 =  (defenseHomeSmart.getCardsSize() == 0) ? true : false;
			if(!condition4) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 4 false");
				return false; // уже отбивались - нельзя
			}
			
			boolean condition5 = (smartMove.getId() == status.playerIdDefense) ? true : false;
			if(!condition5) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 5 false");
				return false; // должно быть от отбивающего
			}
			
			Smart smartTarget = smartsMap.get(idNewPlayerDefense);
			boolean condition6 = (attackHomeSmart.getCardsSize() <  smartTarget.getCardsSize()) ? true : false;
			if(!condition6) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 6 false");
				return false; // у цели должно быть больше карт, чем карт атаки
			}
			
			boolean condition7 = (attackHomeSmart.getCardsSize() <  4) ? true : false;
			if(!condition7) {
				if(App.i().DEBUG) Log.d(TAG, "canTranslated 7 false");
				return false;
			}
			if(App.i().DEBUG) Log.d(TAG, "canTranslated all true");
			return true;
		}
		
		/**
		 * Steps through the seats after the defender and returns the first one that holds cards.
		 * The breaker ends the walk with 0 when no seat with cards is found within the player
		 * count of steps. The result can equal the defender's own id, which canTranslated rejects
		 * separately.
		 */
		private int getPlayerIdTargetTranslated(int smartIdCurrentDefense) {
			int breaker = getPlayersSize();
			
			do {
				smartIdCurrentDefense = Util.getNextPlayerId(smartIdCurrentDefense, getPlayersSize());
				PlayerSmart smart = (PlayerSmart) smartsMap.get(smartIdCurrentDefense);
				if((breaker--)==0) { // защита на всякий случай
					smartIdCurrentDefense = 0;
					break;
				}
				if(smart.getCardsSize() > 0) {
					break;
				}
			} while (true);
			
			return smartIdCurrentDefense;
		}
		
		/**
		 * Computer attackers play only while the table has room, measured by the same limit as
		 * checkFinishRound. Otherwise they answer 1. A human's card has already been moved by
		 * move(). Without a card, answer 0 becomes 1 and answer 4 becomes 3. After a card, 4 lets
		 * the human add more while there is room and single-move mode is off, and 3 hands the turn
		 * to the defender.
		 */
		public void doAttack() {
			if (App.i().DEBUG) Log.d(TAG, "FLead Attack"); 
			DurakStatus status = referee.getStatus();
			PlayerSmart smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
			Smart defenseHomeSmart = (Smart) smartsMap.get(defenseHomeSmartId);
			Smart attackHomeSmart = (Smart) smartsMap.get(attackHomeSmartId);
			PlayerSmart smartDefense = (PlayerSmart) smartsMap.get(status.playerIdDefense);
			Card responceCard = null;
			
			if(smartMove.isSmartControl()) { // computer
				if(Math.min(maxDefenseHomeCards, defenseHomeSmart.getCardsSize()
						+ smartDefense.getCardsSize()) 
							> attackHomeSmart.getCardsSize()) {
					responceCard = smartMove.leadAttack();
				}

				if(responceCard != null) {
					moveCard(responceCard, smartMove.getId(), attackHomeSmartId);
					responceCard.setTargetWhose(0);
				} else {
					playerResponse(smartMove.getId(), 1);
				}
			} else { // player
				responceCard = smartMove.getResponceCard();
				smartMove.setResponceCard(null);
				
				int response = smartMove.getResponseCode();
				if(responceCard == null) {
					if(response == 0) {
						playerResponse(smartMove.getId(), 1);
						pushFaze(fLead);
						return;
					} else if(response == 4) {
						playerResponse(smartMove.getId(), 3);
						pushFaze(fLead);
						return;
					} 
				} else {
					responceCard.setTargetWhose(0);
				}
				
				if(!durakConfig.isSingleMove() && Math.min(maxDefenseHomeCards, defenseHomeSmart.getCardsSize()
						+ smartDefense.getCardsSize()) > attackHomeSmart.getCardsSize()) {
					
					playerResponse(smartMove.getId(), 4);
				} else {
					playerResponse(smartMove.getId(), 3);
				}
			}
			pushFaze(fLead);
		}

		/**
		 * A human's defence card has already been moved by move(), with its target stored in
		 * targetWhose. A computer card goes to the defence table, or to the attack table when its
		 * answer is already 5. A card that landed on the attack table means the attack is passed
		 * on (code 5). Having no card means taking (code 1).
		 */
		public void doDefense() {
			if (App.i().DEBUG) Log.d(TAG, "FLead Defense"); 
			DurakStatus status = referee.getStatus();
			PlayerSmart smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
			Card responceCard;
			
			// computer
			if(smartMove.isSmartControl()) {
				responceCard = smartMove.leadDefense();	
			} else { // human
				responceCard = smartMove.getResponceCard();				
			}

			smartMove.setResponceCard(null);
			
			if (responceCard != null) {
				if(smartMove.isSmartControl()) {
					int targetHomeId = defenseHomeSmartId;
					if(smartMove.getResponseCode() == 5) {
						targetHomeId = attackHomeSmartId; 
					}
					
					responceCard.setTargetWhose(targetHomeId);
					moveCard(responceCard, smartMove.getId(), targetHomeId);
				}
				
				if(responceCard.getTargetWhose() == attackHomeSmartId) {
					// translated
					if (App.i().DEBUG) Log.d(TAG, "is Translated");
					playerResponse(smartMove.getId(), 5);
					smartMove.setResponceCard(null);
				}
				
				// The target is cleared so that it cannot be read again for a later card.
				responceCard.setTargetWhose(0);

				pushFaze(fLead);
			} else {
				playerResponse(smartMove.getId(), 1);
				pushFaze(fLead);
			}
		}

	}
	
	/**
	 * Ends a round. It clears the table to the defender or the discard pile, refills hands from
	 * the deck, checks whether the game is over, and otherwise picks the next first attacker and
	 * defender before pushing FLead.
	 */
	private final class FDeal implements Runnable, Serializable {

		private static final long serialVersionUID = 2697756079374694383L;

		@Override
		public void run() {
			faze = 0;
			if (App.i().DEBUG) Log.v(TAG, "FDeal Run");

			// Each card moved here is animated for half the configured move time.
			int timeAnimate = durakConfig.getAnimationMove() / 2; // time animate (ms)

			DurakStatus status = referee.getStatus();
			
			gameListener.showTypeYourMove(status.playerIdMove, faze, false, false);
			
			showGameToast(null);
			
			int attackSmartId;
			int attackSmartId2;
			PlayerSmart playerStrugg = (PlayerSmart) smartsMap
					.get(status.playerIdDefense);
			ArrayList<PlayerSmart> playerAttackColec = new ArrayList<PlayerSmart>();
			ArrayList<Card> vectorCards = new ArrayList<Card>(1);
			
			/***********************************************
			 * ходы закончены необходимо отвести карты от бито на свои места
			 ***********************************************/
			
			{		
				// Table cards go to the defender's hand when it took (code 1) and to the discard
				// pile otherwise. Attribute 128 is set to match that choice on each card.
				boolean takeCards = playerStrugg.getResponseCode() == 1;
				Smart targetTmp = takeCards ? playerStrugg : trashSmart;
				
				for (Smart smart : smartsMap.values()) {
					if(smart.getName() != 2) continue;
					while(smart.getCardsSize() > 0) {
						Card card = smart.getLastCard();
						card.setAttr(128, takeCards);
						vectorCards.clear();
						vectorCards.add(card);
						flyCard(smart, targetTmp, vectorCards, timeAnimate);
					}
				}
			}
			
			// Refill order is the round's first attacker, then the other seats in turn apart from
			// the defender, then the defender last. Each hand is topped up to 6 while the deck
			// lasts, and the loop stops once the deck is empty.
			attackSmartId = status.playerIdBeginRound;
			
			playerAttackColec.add((PlayerSmart)smartsMap.get(attackSmartId));
			while((attackSmartId2 = getNextAttackSmartId(attackSmartId, status.playerIdDefense, false)) != status.playerIdBeginRound) {
				attackSmartId = attackSmartId2;
				playerAttackColec.add((PlayerSmart)smartsMap.get(attackSmartId2));
			}
			
			playerAttackColec.add(playerStrugg);

			for (int i = 0; i < playerAttackColec.size(); i++) {
				PlayerSmart playerAttack = playerAttackColec.get(i);
				int sizeAdd = 6 - playerAttack.getCardsSize();

				while (sizeAdd > 0 && deckSmart.getCardsSize() > 0) {
					Card card = deckSmart.getLastCard();
					vectorCards.clear();// очистка
					vectorCards.add(card);

					flyCard(deckSmart, playerAttack, vectorCards, timeAnimate);

					gameListener.setDeckCount(deckSmart.getCardsSize());
					sizeAdd--;
				}
				if(deckSmart.getCardsSize() == 0) break; // deck is empty
			}
			
			/***********************************************
			 * заканчиваем игру в дурака?
			 ***********************************************/

			if (deckSmart.getCardsSize() == 0) {
				int count = 0;
				int playerIdDurak = 0;
				for (Smart smart : smartsMap.values()) {
					if(smart.getName() != 1) continue;
					if(smart.getCardsSize() > 0) {
						count++;
						playerIdDurak = smart.getId();
					}
					
				}
					
				if(count < 2) {
					if(count == 0) {
						playerIdDurak = 0;
						if(App.i().DEBUG) Log.d(TAG, "End game draw");
					}
					for (Smart smart : smartsMap.values()) {
						if(smart.getName() != 1) continue;
						// Every seat's total-game count goes up by one, creating a rate row if the
						// seat has none. The counter named winning goes up only for the seat left
						// holding cards.
						DurakRateRow drr = (DurakRateRow) rm.getRate(smart.getId(), null);
						if(drr == null) {
							drr = new DurakRateRow(smart.getId());
							rm.putRate(drr);
						}
						
						Statistic statistic = drr.getStatistic();
						statistic.setTotalGame(statistic.getTotalGame() + 1);
						if(playerIdDurak != 0 && smart.getId() == playerIdDurak) {
							statistic.setWinning(statistic.getWinning() + 1);
						}
					}
					 
					rm.save();
					gameInProgress = false;
					gameListener.gameOver(playerIdDurak);
					status.playerIdLastDurak = playerIdDurak;
					return;
				}
			}

			/***********************************************
			 * часть 3
			 ***********************************************/

			if (playerStrugg.getResponseCode() == 1) {
				// забрал
				status.playerIdBeginRound = getNextAttackSmartId(playerStrugg.getId(),
						playerStrugg.getId(), true);
				status.playerIdDefense = getNextAttackSmartId(status.playerIdBeginRound, 0, true);
			} else {
				status.playerIdBeginRound = (playerStrugg.getCardsSize() > 0) ? playerStrugg
						.getId() : getNextAttackSmartId(playerStrugg.getId(), 0, true);
				status.playerIdDefense = getNextAttackSmartId(status.playerIdBeginRound, 0, true);
			}

			for (Smart smart : smartsMap.values()) {
				if(smart.getName() != 1) continue;
				PlayerSmart ps = (PlayerSmart) smart;
				ps.clearResponce();
			}
			status.playerIdBeginDrawing = status.playerIdBeginRound;
			status.playerIdMove = status.playerIdBeginRound;
			
			status.numRound++;

			ArrayList<Integer> alSmartId = new ArrayList<Integer>(smartsMap.keySet());
			gameListener.showDirectionMove(alSmartId, status);

			pushFaze(fLead);
			 if (App.i().DEBUG) Log.d(TAG, "end FDeal");
		}

		/**
		 * Steps to the next seat id, skipping idStruggle and, when trueCardCount is set, any seat
		 * with an empty hand.
		 */
		private int getNextAttackSmartId(int playerId, int idStruggle,
				boolean trueCardCount) {
			int playersSize = getPlayersSize();
			playerId = Util.getNextPlayerId(playerId, playersSize);
			Smart playerAttack = smartsMap.get(playerId);
			while (playerId == idStruggle || (trueCardCount && playerAttack.getCardsSize() == 0)) {
				playerId = Util.getNextPlayerId(playerId, playersSize);
				playerAttack = smartsMap.get(playerId);
			}
			
			return playerId;
		}
	}

	/**
	 * Plays one or more logged moves on the game thread. A single Move is wrapped in a new MoveLog
	 * so that both cases share one loop.
	 */
	private final class FMove implements Runnable, Serializable {
		private static final long serialVersionUID = -6640224108174507269L;
		private MoveLog moveCont;
		private boolean banAnimation = false;

		public FMove(Move move) {
			if(move instanceof MoveLog) {
				moveCont = (MoveLog) move;
			} else {
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}
		
		@Override
		public void run() {
			if (App.i().DEBUG) Log.v(TAG, "FMove Run");
			gameListener.setEnableUndoRedo(
					moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			
			boolean fastMove = false;
			int time = durakConfig.getAnimationMove(); // time animate move (ms)
			// Moves with no cards are skipped. A move whose source and target are the same is
			// drawn as a card turning over. After the first card that flies, fastMove is set and
			// passed to every later rotation.
			for(int i=0; i<moveCont.size(); i++) {
				Move move = moveCont.getMoveAt(i);
				if (move.getCards(getPackOfCards()).size() == 0) continue;
				if(move.getSrcSmartId() == move.getTargetSmartId()) {
					rotateCard(move, fastMove, time);
				} else {
					flyCard(move, banAnimation ? 0 : time);
					fastMove = true;
				}
			}
		}
		
		/**
		 * The model is updated before the animation starts. For hands and piles, the index of the
		 * first moved card in the target becomes the landing slot. Table targets use -1.
		 */
		private void flyCard(Move move, int time) {
			if (App.i().DEBUG) Log.v(TAG, "FMove flyCard");
			Smart smartSrc = (Smart) smartsMap.get(move.getSrcSmartId());
			Smart smartTarget = (Smart) smartsMap.get(move.getTargetSmartId());
			List<Card> cards = move.getCards(getPackOfCards());
			smartSrc.removeCards(cards);
			smartTarget.addCards(cards);
			
			int sizeCollation = -1;
			if(smartTarget.getName() != 2) {
				int ix = 0;
				Card cardAdded = cards.get(0);
				for(Card card: smartTarget.getCards()) {
					if(cardAdded.equals(card)) {
						sizeCollation = ix;
						break;	
					}
					ix++;
				}
			}

			AnimateAction local = new AnimateAction(DurakGameManager.this);
			local.setAnimate(time);
			gameListener.relocateCards(smartSrc.getId(), smartTarget.getId(), cards,
					sizeCollation, local);
			local.pause();
			if (App.i().DEBUG) Log.d(TAG, "FMove flyCard ended");
		}
		
		/**
		 * Turns the last card of the move. The turn takes 250 ms, or 0 when move animation is off.
		 */
		private void rotateCard(Move move, boolean fastMove, int time) {
			if (App.i().DEBUG) Log.v(TAG, "FMove rotateCard");
			List<Card> cards = move.getCards(getPackOfCards());
			Card cardRotate = cards.get(cards.size() - 1);
			cardRotate.setAttr(2, fastMove);
			
			AnimateAction local = new AnimateAction(DurakGameManager.this);
			local.setAnimate(time > 0 ? 250 : 0);
			gameListener.rotateCard(cardRotate, local);
			local.pause();
		}
	}
	
	/**
	 * The redo flag skips the undo step. Both paths then re-layout the two tables and refresh the
	 * undo and redo buttons.
	 */
	private final class FUndoRedo implements Runnable, Serializable {
		private boolean redo;
		private static final long serialVersionUID = -843840153073486221L;
		
		public FUndoRedo(boolean redo) {
			this.redo = redo;
		}
		
		@Override
		public void run() {
			if (!redo) {
				undo();
			}
			
			gameListener.relayoutCardContainer(attackHomeSmartId);
			gameListener.relayoutCardContainer(defenseHomeSmartId);
			gameListener.setEnableUndoRedo(
					moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
		}
		
		/**
		 * Works only during the lead phase. It steps back through the log until it has reversed a
		 * move marked as tick-moved, which is a human drag. Response entries restore the stored
		 * status and response code. Card moves restore the status and play the cards back to their
		 * source synchronously.
		 */
		public void undo() {
			if(faze != FAZE_LEAD) return;
			
			DurakMove move;
			while(true) {

				move = (DurakMove) moveLog.getPrevMove();
				if(move == null) return;
				
				if(move.getTargetSmartId() == 0 || move.getCards(getPackOfCards()) == null) { // response without cards
					referee.setStatus(new DurakStatus((DurakStatus) move.getCurrentStatus()));
					
					PlayerSmart srcSmart = (PlayerSmart) smartsMap.get(move.getSrcSmartId());
					srcSmart.setResponseCode(move.getCurrentResponseCode());
					showGameToast(srcSmart, referee.getStatus());
				} else {
					PlayerSmart srcSmart = (PlayerSmart) smartsMap.get(move.getSrcSmartId());
					referee.setStatus(new DurakStatus((DurakStatus) move.getCurrentStatus()));
					
					Move backMove = new Move(move.getTargetSmartId(),
							move.getSrcSmartId(),
							move.getRevesrCards(getPackOfCards()));
					FMove fMove = new FMove(backMove);

					gameListener.showTypeYourMove(srcSmart.getId(), faze,
							srcSmart.getId() != referee.getStatus().playerIdDefense,
							referee.getStatus().canTranslated);
					
					fMove.run();
				}
				refreshScreenMenuButton(move.getCurrentScreenMenuButtonCode());
				if(move.isTickMoved()) break;
			}
		}
	}

	/******************************************************************************
	 * 
	 * Служебные
	 * 
	 ******************************************************************************/
	
	private void flyCard(Smart smartSrc, Smart smartTarget,
			List <Card> cards, int time) {
		smartSrc.removeCards(cards);
		smartTarget.addCards(cards);
		
		int sizeCollation = -1;

		int ix = 0;
		Card cardAdded = cards.get(0);
		for(Card card: smartTarget.getCards()) {
			if(cardAdded.equals(card)) {
				sizeCollation = ix;
				break;	
			}
			ix++;
		}

		AnimateAction local = new AnimateAction(DurakGameManager.this);
		local.setAnimate(time);
		gameListener.relocateCards(smartSrc.getId(), smartTarget.getId(), cards,
				sizeCollation, local);
		local.pause();
	}
	
	/**
	 * Stores the code for undo and sends it to the listener. If the seat to move is not in the
	 * map, it is sent with id 0 and the remote flag set.
	 */
	private void refreshScreenMenuButton(int buttonCode) {
		screenMenuButtonCode = buttonCode;
		DurakStatus status = referee.getStatus();
		PlayerSmart smartMove = (PlayerSmart) smartsMap.get(status.playerIdMove);
		if(smartMove == null) {
			gameListener.setActionBarItem(0,
					screenMenuButtonCode, true);
		} else {
			gameListener.setActionBarItem(smartMove.getId(), screenMenuButtonCode,
					smartMove.isRemoteControl());
		}
	}
	
	private void showGameDialog(GameDialog dialog) {
		gameDialog = dialog;
		gameListener.showGameDialog(dialog);
	}
	
	private void showGameToast(GameDialog toast) {
		if(App.i().DEBUG) Log.d(TAG, "showGameToast toast = "+toast);
		gameToast = toast;
		gameListener.showGameToast(toast);
	}
	
	/**
	 * Picks the toast that matches a seat's state. A seat that has not answered shows a thinking
	 * toast. Code 5 shows that the attack was passed on, and code 1 shows a take only for the
	 * defender. Any other code clears the toast only when the seat is the defender.
	 */
	private void showGameToast(PlayerSmart smartPlayer, DurakStatus status) {
		if(!smartPlayer.isResponseReady()) {
			DurakGameTost.ToastThink toast = new DurakGameTost.ToastThink();
			toast.smartId = smartPlayer.getId();
			showGameToast(toast);
		} else {
			switch(smartPlayer.getResponseCode()) {
			case 5:
				DurakGameTost.ToastTranslated toastTrans = new DurakGameTost.ToastTranslated();
				toastTrans.smartId = smartPlayer.getId();
				showGameToast(toastTrans);
				break;
				
			case 1:
				if(smartPlayer.getId() == status.playerIdDefense) {
					DurakGameTost.ToastTake toastT = new DurakGameTost.ToastTake();
					toastT.smartId = smartPlayer.getId();
					showGameToast(toastT);
				}
				break;
				
			default:
				if(smartPlayer.getId() == status.playerIdDefense) {
					showGameToast(null);
				}
				break;
			}
		}
	}

	/**
	 * A computer move. It snapshots the status for the log, updates the referee, then animates at
	 * once on the game thread. It is logged only when a human has already moved in this round.
	 */
	private void moveCard(Card card, int src, int target) {
		card.setAttr(32, true);

		DurakMove move = new DurakMove(src, target, card);
		move.setCurrentStatus(new DurakStatus(referee.getStatus()));
		move.setCurrentScreenMenuButtonCode(screenMenuButtonCode);
		
		referee.move(src, target);
		FMove fMove = new FMove(move);
		fMove.banAnimation = false;

		if(!isMPGame() && faze == FAZE_LEAD && humanMoved) moveLog.add(move);

		fMove.run();
	}
	
	/**
	 * Gives the move to the next seat after the old attacker that is neither the defender nor
	 * empty-handed. Empty-handed attackers passed over are marked with code 1, so checkFinishRound
	 * counts them as finished. countFail stops the walk after the player count plus one steps. The
	 * seat reached becomes the start of the attack order.
	 */
	private void setNextAttackSmart(int oldAttackSmartId) {
		int pSize = getPlayersSize();
		DurakStatus status = referee.getStatus();
		
		// curent
		status.playerIdMove = Util.getNextPlayerId(oldAttackSmartId, pSize);
		PlayerSmart smartAttack = (PlayerSmart) smartsMap.get(status.playerIdMove);
		int countFail = pSize;
		while(status.playerIdMove == status.playerIdDefense
				|| smartAttack.getCardsSize() == 0) {
			if(countFail < 0) {
				Log.d(TAG, "setNextAttackSmart break");
				status.playerIdMove = smartAttack.getId();
				break;
			}
			
			if(status.playerIdMove != status.playerIdDefense
					&& smartAttack.getCardsSize() == 0) {
				smartAttack.setResponseCode(1);
			}
			
			status.playerIdMove = Util.getNextPlayerId(status.playerIdMove, pSize);
			smartAttack = (PlayerSmart) smartsMap.get(status.playerIdMove);
			countFail--;
		}
		
		status.playerIdBeginDrawing = status.playerIdMove;
	}
}
