/*
 * Runs a three-player card game as a chain of Runnable phases pushed onto the base class's
 * stackFaze and run by its game thread: preparation, a seeded shuffle and deal, each player's
 * lead, the card move, the end-of-move calculation and, at game end, the rating update. All eight
 * smarts live in one TreeMap keyed by id: ids 1–3 are NineSmart players, 4–7 are HomeSmart piles
 * each holding a blank card, and 8 is the deck. smartsList maps player column 0–2 to those same
 * player objects. Non-transient fields form the saved game, and init rebuilds the transient
 * helpers around them. Every card move passes through the referee between two status snapshots, so
 * undo and redo can restore the status.
 */
package ru.belnotra.thousandplus.android.game.nine;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.RateService;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.client.configuration.NineConfig;
import ru.belnotra.thousandplus.client.customization.NineCustom;

public final class NineGameManager extends GameManager
{
	/**
	 * Transient fields are rebuilt by init on every start, restored or not; the fields below them
	 * are written by configOrig.saveGame in onFinallyGameThread.
	 */
	private transient NineConfig configOrig;
	private transient DeckSmart deckSmart;
	private transient HashMap<Integer, NineSmart> smartsList;
	private transient Runnable fLead;
	private transient AnimateAction animateAction;
	private transient FCalculation fCalculation;
	private transient FCalculateTotalScore fCalculateTotalScore;
	private transient NineCustom nineCustom;
	private transient RateManager rm;
	
	/**
	 * Phase to run when startNewRound is called after the round dialog: FDealing, or
	 * fCalculateTotalScore once a player's score has dropped to zero or below.
	 */
	private Runnable nextFaze;
	/**
	 * Last phase marker shown by showTypeYourMove; FRefreshCardCont reuses it to redraw whose turn
	 * it is.
	 */
	private int faze;
	
	private TreeMap<Integer, Smart> smartsMap;
	private Referee referee;
	private MoveLog moveLog;
	private boolean gameInProgress;
	private int roundWonSmart;
	/**
	 * Stays false until move() is called, so FLead logs computer moves and passes only after the
	 * first move made through move(); before that they cannot be undone.
	 */
	private boolean humanMoved;
	/**
	 * Seed of the last shuffle; FDealing reuses it on a restart so the same deal comes back.
	 */
	private long randomSeed;
	/**
	 * Dialog currently on screen, kept so FRefreshCardCont can show it again after a restore; null
	 * when none is open.
	 */
	private GameDialog gameDialog;
	
	private transient NineGameListener gameListener;
	
	private static final long serialVersionUID = 6583329647549471011L;
	private static final String TAG = "NineGameManager";
	
	public static final int PLAYERS_SIZE = 3;
	/**
	 * Smart name values: 1 (COLUMN1) marks a player, 2 a home pile, 3 the deck, and the lookups
	 * below compare getName() with these numbers.
	 */
	public static final int SMART_NAME_DECK = 3;
	public static final int COLUMN1 = 1;
	public static final int FAZE_LEAD = 1;
	
	public NineGameManager()
	{
		Log.v(TAG, "NineGameManager");
	}
	
	/**
	 * Builds the transient helpers, then either re-binds the restored referee, pack, log and
	 * smarts, or starts with a fresh pack and smarts when nothing is saved or re-binding throws.
	 * Clearing gameIsSaved in the catch makes the second if take the fresh path.
	 */
	@Override
	public void init(Controller controller, boolean gameIsSaved)
	{
		Log.v(TAG, "init");
		super.init(controller, gameIsSaved);
		
		NineGameScreenController gameCont = (NineGameScreenController) controller.getGameScreenController(0);
		configOrig = (NineConfig) gameCont.getGameConfig();
		nineCustom = (NineCustom) gameCont.getGameCustom();
		
		fLead = new FLead();
		fCalculation = new FCalculation();
		fCalculateTotalScore = new FCalculateTotalScore();
		animateAction = new AnimateAction(this);
		
		smartsList = new HashMap<Integer, NineSmart>(PLAYERS_SIZE);

		Context context = (Context) gameCont.getGameScreen();
		rm = new RateManager(context, gameCont.getGameId());
		
		if (gameInProgress && gameIsSaved)
		{
			try
			{
				referee.init(this, configOrig, nineCustom);
				getPackOfCards().init(configOrig);
				moveLog.init();
				initSmarts();
			}
			catch (Throwable t)
			{
				gameInProgress = false;
				gameIsSaved = false;
				Log.e(TAG, "init error ", t);
			}
		}

		if (!gameInProgress || !gameIsSaved)
		{
			setPackOfCards(new PackOfCards(36, Referee.weightCards, configOrig.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}
		
		// When controller.getPrevVersion() is below this threshold, a rating kept by the config is
		// copied into the rate manager before it is initialised and loaded.
		if (controller.getPrevVersion() < 235639)
		{
			try
			{
				RateService rs = (RateService) configOrig.loadRating();
				if (rs != null) rm.copyIntoBase(rs);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "load rate error", t);
			}
		}
		rm.init(1, PLAYERS_SIZE);
		rm.load();
	}
	
	/**
	 * Wires the smarts in smartsMap to this manager and the pack, and refills smartsList with the
	 * three players. If anything throws, for example a missing or wrongly typed entry in a
	 * restored map, smartsMap is rebuilt once with createSmarts and the wiring is retried; a
	 * second failure is only logged.
	 */
	private void initSmarts()
	{
		boolean repeat = false;
		boolean retried = false;
		do
		{
			repeat = false;
			int smartId = 1;
			try
			{
				int i;
				smartsList.clear();
				
				// Ids 1–3 become the players in columns 0–2, and their column index is the key in
				// smartsList.
				for (i = 0; i < PLAYERS_SIZE; i++, smartId++)
				{
					NineSmart notDeck = (NineSmart) smartsMap.get(smartId);
					notDeck.init(smartId, this);
					getPackOfCards().copyCardInto(notDeck);
					smartsList.put(i, notDeck);
					notDeck.setColumn(i);
					notDeck.setName(COLUMN1);
				}
				
				// Blank card ranks for the four home piles in column order, so column 1 gets rank
				// 3 and column 2 gets rank 2.
				int[] rank_home = {1, 3, 2, 4};
				
				for (i = 0; i < 4; i++, smartId++)
				{
					HomeSmart homeSmart = (HomeSmart) smartsMap.get(smartId);
					homeSmart.init(smartId, this);
					getPackOfCards().copyCardInto(homeSmart);
					homeSmart.setColumn(i);
					homeSmart.setName(2);
					
					Card blankCard = new Card(0, rank_home[i], 0, "");
					blankCard.setAttr(64, true);
					blankCard.setComparator(new HomeSmart.BlankCardComparator());
					homeSmart.setBlankCard(blankCard);
				}
				
				// After both loops smartId is 8, matching the deck entry that createSmarts adds
				// last.
				deckSmart = (DeckSmart) smartsMap.get(smartId);
				deckSmart.init(smartId, this);
				getPackOfCards().copyCardInto(deckSmart);
				deckSmart.setColumn(COLUMN1-1);
				deckSmart.setName(SMART_NAME_DECK);
			}
			catch (Throwable t)
			{
				if (!retried)
				{
					repeat = true;
					retried = true;
					createSmarts();
				}
				else
				{
					Log.e(TAG ,"initSmarts error ", t);
				}
			}
		}
		while (repeat);
	}

	/**
	 * Builds a smartsMap with the same id layout initSmarts expects: 3 players, then 4 home piles,
	 * then the deck.
	 */
	private void createSmarts()
	{
		int smartId = 1;
		
		smartsMap = new TreeMap<Integer, Smart>();
		for (int i = 0; i < PLAYERS_SIZE; i++, smartId++) smartsMap.put(smartId, new NineSmart());
		for (int i = 0; i < 4; i++, smartId++) smartsMap.put(smartId, new HomeSmart());
		deckSmart = new DeckSmart();
		smartsMap.put(smartId, deckSmart);
	}
	
	@Override
	public void cancelGameThread()
	{
		Log.v(TAG, "cancelGameThread");
		
		if (referee != null) referee.cancelTimer();
		super.cancelGameThread();
	}

	@Override
	public boolean isGameInProgress()
	{
		return gameInProgress;
	}
	
	@Override
	public void setGameListener(GameListener gameListener)
	{
		this.gameListener = (NineGameListener) gameListener;
	}
	
	@Override
	public NineGameListener getGameListener()
	{
		return gameListener;
	}

	@Override
	public RateManager getRateManager()
	{
		return rm;
	}

	@Override
	public GameConfig getGameConfig()
	{
		return configOrig;
	}
	
	/**
	 * Clears pending phases and queues FPrepare and FDealing. Animation is banned here and
	 * FPrepare lifts the ban, and typeStart 2 makes the deal reuse the saved seed.
	 */
	@Override
	public void startGame(int typeStart)
	{
		Log.v(TAG, "startGame");

		animateAction.setBanAnimate(true);
		stackFaze.clear();
		
		Runnable fPrepare = new FPrepare();
		
		synchronized (stackFaze)
		{
			pushFaze(fPrepare);

			FDealing fStartRound = new FDealing();
			fStartRound.restart = typeStart == 2;
			pushFaze(fStartRound);
			
			notifyGameThread();
		}
		super.startGameThread();
	}
	
	@Override
	public void onStart()
	{
		if (App.i().DEBUG) Log.v(TAG, "onStart");
		super.onStart();
		
		// A running game only needs its view rebuilt, while an idle one starts a new game.
		if (gameInProgress)
		{
			pushFaze(new FRefreshCardCont());
			notifyGameThread();
		}
		else
		{
			startGame(0);
		}
		super.startGameThread();
	}
	
	@Override
	public void onResume()
	{
		super.startGameThread();
		if (isPause())
		{
			synchronized (stackFaze)
			{
				insertToTopFaze(new FRefreshCardCont());
				notifyGameThread();
			}
		}
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		if (App.i().DEBUG) Log.v(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (referee != null) referee.setPauseTimer(!hasFocus);
	}

	@Override
	public void onUndoRedo(boolean isRedo)
	{
		runLockGameScreen();
		Runnable fUndoRedo = new FUndoRedo(isRedo);
		
		synchronized (stackFaze)
		{
			pushFaze(fUndoRedo);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	/**
	 * With no target owner (whose == 0), picks the first home pile whose blank card has the card's
	 * suit; on a non-empty result it writes that pile's id into cardTo, and on an empty one it
	 * returns null. Otherwise it asks the smart named by cardTo's owner.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card card, Card cardTo)
	{
		List<Card> cardsAvailable = null;
		if (cardTo.getWhose() == 0)
		{
			for (Smart smart : smartsMap.values())
			{
				if (smart.getName() == 2 && smart.getBlankCard().getSuit() == card.getSuit())
				{
					cardsAvailable = smart.getCardsAvailableForImp(card, null);
					if (cardsAvailable != null && cardsAvailable.size() > 0)
					{
						cardTo.setWhose(smart.getId());
					}
					else
					{
						cardsAvailable = null;
					}
					break;
				}
			}
		}
		else
		{
			NineSmart smart = (NineSmart) smartsMap.get(cardTo.getWhose());
			cardsAvailable = smart == null ? null : smart.getCardsAvailableForImp(card, cardTo);
		}
		return cardsAvailable;
	}
	
	/**
	 * Перемещение карты
	 */
	@Override
	public void move(int src_smart, int t_smart, List<Card> selectedCards, boolean banAnimation)
	{
		// Called for a move made through the UI; the referee is updated at once and the animation
		// and calculation are queued.
		Log.v(TAG, "move");
		runLockGameScreen();
		
		humanMoved = true;

		Move move = new Move(src_smart, t_smart, selectedCards);
		// The status is copied before and after referee.move so undo can restore the earlier one
		// and redo the later one.
		move.setCurrentStatus(new NineStatus(referee.getStatus()));

		referee.move(src_smart, t_smart);
	
		move.setFutureStatus(new NineStatus(referee.getStatus()));
		FMove fMove = new FMove(move);
		fMove.banAnimation = banAnimation;
		moveLog.add(move);
		
		synchronized (stackFaze)
		{
			pushFaze(fMove);
			pushFaze(fCalculation);
			notifyGameThread();
		}
	}

	/**
	 * Called once the round dialog is dismissed; it resumes with whatever FCalculation stored in
	 * nextFaze.
	 */
	public void startNewRound()
	{
		Log.v(TAG, "startNewRound");
		
		gameDialog = null;
		runLockGameScreen();
		
		synchronized (stackFaze)
		{
			pushFaze(nextFaze);
			notifyGameThread();
		}
	}

	@Override
	public TreeMap<Integer, Smart> getSmartsMap()
	{
		return smartsMap;
	}

	/**
	 * For each home pile: with fewer than two cards it adds the first card only if it exists and
	 * has a tag; otherwise it adds the pile's minimum and maximum card from the pack.
	 */
	@Override
	public List<Card> getLastsCardOfSmart()
	{
		ArrayList<Card> cardsLast = new ArrayList<Card>();
	
		Cards pOfC = getPackOfCards();
		for (Smart smart : smartsMap.values())
		{
			Card maxCard, minCard;
			if (smart.getName() == 2)
			{
				if (smart.getCardsSize() < 2)
				{
					Card lastCard = smart.getFirstCard();
					if (lastCard != null && lastCard.getTag() != null) cardsLast.add(lastCard);
				}
				else
				{
					minCard = pOfC.getMin(0, 0, smart.getId());
					maxCard = pOfC.getMax(0, 0, smart.getId());
					
					if (minCard == null || maxCard == null)
					{
						Log.e(TAG, "getLastsCardOfSmart minCard= " + minCard + " maxCard=" + maxCard);
					}
					cardsLast.add(minCard);
					cardsLast.add(maxCard);
				}
			}
		}//for smartsMap
		return cardsLast;
	}
	
	@Override
	public MoveLog getMoveLog()
	{
		return moveLog;
	}
	
	public int getNumRound()
	{
		return referee.getStatus().getNumRound();
	}
	
	public int getNumMove()
	{
		return referee.getStatus().getNumMove();
	}
	
	/**
	 * Runs when the game thread finishes: stops the referee timer, then saves the whole manager
	 * through the config.
	 */
	@Override
	protected void onFinallyGameThread()
	{
		if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
		
		if (referee != null) referee.cancelTimer();
		configOrig.saveGame(this);
		super.onFinallyGameThread();
	}
	
	/**
	 * Подготовка новой игры
	 */
	private final class FPrepare implements Runnable, Serializable
	{
		private static final long serialVersionUID = 3921508689772484065L;
		
		/**
		 * Nothing shown sets this, so it keeps its initial 0. With 0 every player's score is reset
		 * to the configured credit, and with 0 or 2 the move log and referee are cleared.
		 */
		private int typeStart = 0;
		
		@Override
		public void run()
		{
			referee = new Referee().init(NineGameManager.this, configOrig, nineCustom);
			moveLog = new MoveLog();
			initSmarts();
			animateAction.setBanAnimate(false);
			roundWonSmart = 0;
			humanMoved = false;
			gameInProgress = true;
			
			if (referee != null) referee.cancelTimer();
			
			if (typeStart == 0)
			{
				int credit = configOrig.getCredit();
				for (NineSmart smart : smartsList.values()) smart.setScore(credit);
			}
			if (typeStart == 0 || typeStart == 2)
			{
				moveLog.removeAllMoves();
				referee.release();
			}
			
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			gameListener.setPlayerBar(smartsList.values(), referee.getStatus().getScore());
			
			gameDialog = null;
			gameListener.showGameDialog(null);
		}
	}
	
	/**
	 * Начало нового кона
	 *
	 */
	private final class FDealing implements Runnable, Serializable
	{
		/**
		 * Set by startGame for typeStart 2; a restart with a saved seed of 1 or more replays the
		 * same shuffle.
		 */
		private static final long serialVersionUID = 2863332624841401065L;
		
		private boolean restart = false;

		@Override
		public void run()
		{
			roundWonSmart = 0;
			Cards packOfCards = getPackOfCards();
			packOfCards.release();
			
			for (Smart smart : smartsMap.values()) smart.removeAllCards();
			deckSmart.removeAllCards();
			
			// A temporary smart with id 0 collects every card in the pack so they can be shuffled
			// into the real deck.
			NineSmart deckTmp = new NineSmart();
			deckTmp.init(0, NineGameManager.this);
			packOfCards.copyAllInto(deckTmp);
			
			ArrayList<Card> cards = new ArrayList<Card>(deckTmp.getCards());
			MTRandom random = new MTRandom();
			
			// A new game or a missing seed takes the current time as the seed; it is saved so a
			// later restart can reuse it.
			if (!restart || randomSeed < 1) randomSeed = System.currentTimeMillis();
			random.setSeed(randomSeed);
			
			// Moves a random remaining card to the deck on each pass; for example, with 36 cards
			// the first index is drawn from 0–35, the next from 0–34, and so on until the list is
			// empty.
			while (!cards.isEmpty())
			{
				int ixCard = Utilites.rnd(random, 0, cards.size()-1);
				Card card = cards.get(ixCard);
				
				deckSmart.addCard(card);
				cards.remove(ixCard);
			}

			animateAction.setAnimate(0);
			animateAction.setEndAnimate(false);
			gameListener.fillCardCont(smartsMap.values(), animateAction);
			animateAction.pause();
			
			dealing();
			referee.setDealing(smartsList.values());
			gameListener.setPlayerBar(smartsList.values(), referee.getStatus().getScore());
			
			// FLead is pushed straight onto stackFaze here, and FCalculation does the same, so
			// turns keep running with no UI call in between.
			stackFaze.push(fLead);
		}
		
		/**
		 * Раздача карт
		 */
		private void dealing()
		{
			// Deals from the end of the deck in turn to players at smartsList positions 0, 1, 2, 0
			// and so on; for example, 36 cards give each player 12. The per-card animation branch
			// only runs when minSpeed is above 0, and at 0 one fillCardCont at the end draws the
			// final layout.
			int minSpeed = 0;
			ArrayList<Card> vectorCards = new ArrayList<Card>(deckSmart.getCards());

			ArrayList<Card> cardV = new ArrayList<Card>(1);
			cardV.add(new Card());
			
			int ixSmart = 0, ixCard = vectorCards.size() - 1;
			ArrayList<Smart> smarts = new ArrayList<Smart>(smartsList.values());
			
			while (!vectorCards.isEmpty())
			{
				Smart smart = smarts.get(ixSmart);
				Card card = vectorCards.get(ixCard);
				
				smart.addCard(card);
				card.setWhose(smart.getId());
				card.setWhere(1);
				// Cards dealt to column 0 get attribute 32 set; FLead sets the same attribute on a
				// card a computer plays.
				if (smart.getColumn() == 0) card.setAttr(32, true);
				
				vectorCards.remove(ixCard--);
				++ixSmart;
				if (ixSmart >= smarts.size()) ixSmart = 0;
				
				cardV.set(0, card);
				if (minSpeed > 0 && !animateAction.isBanAnimate())
				{
					animateAction.setAnimate(minSpeed);
					animateAction.setEndAnimate(false);
					gameListener.relocateCards(deckSmart.getId(), smart.getId(), cardV, -1, animateAction);
					animateAction.pause();
				}
			}
			if (minSpeed <= 0 || animateAction.isBanAnimate())
			{
				animateAction.setAnimate(0);
				animateAction.setEndAnimate(false);
				gameListener.fillCardCont(smartsMap.values(), animateAction);
				animateAction.pause();
			}
		}
	}
	
	/**
	 * Plays one turn for the player smartsList gives for referee status getPlayerMove(). A pass is
	 * logged with the player's score before and after referee.addScore, and the calculation is
	 * queued. Another player's card is played at once, and player id 1 gets the screen unlocked so
	 * the move comes through move().
	 */
	private final class FLead implements Runnable, Serializable
	{
		private static final long serialVersionUID = -5323709287303084976L;

		@Override
		public void run()
		{
			faze = FAZE_LEAD;
			NineSmart smart = smartsList.get(referee.getStatus().getPlayerMove());
	
			// The returned flags come from smart.lead; only bit 0 is read here.
			int step = smart.lead(NineGameManager.this);
			// младший бит - пас
			if ((step & 1) != 0)
			{
				Move move = new Move(smart.getId(), 0, new ArrayList<Card>(0));
				
				NineStatus stCur = new NineStatus(referee.getStatus());
				stCur.setScoreSrc(smart.getScore());
				move.setCurrentStatus(stCur);
				
				boolean isAdd = referee.addScore(smart);
				
				NineStatus stFuture = new NineStatus(referee.getStatus());
				stFuture.setScoreSrc(smart.getScore());
				move.setFutureStatus(stFuture);
				if (humanMoved) moveLog.add(move);
				gameListener.showPass(smart, referee.getStatus().getScore(), isAdd);
				
				pushFaze(fCalculation);
			}
			else
			{
				gameListener.showTypeYourMove(smart.getId(), faze);

				boolean isRealSmart = smart.getId() == 1;
				if (!isRealSmart)
				{
					Smart actSmart = null;
					// The card comes from the player's getCardResponse, and its target is the home
					// pile whose blank card compares equal to it.
					Card card = getPackOfCards().getCard(smart.getCardResponse());
					card.setAttr(32, true);
					
					// Поиск целевой масти (дома!)
					for (Smart smartTmp : smartsMap.values())
					{
						if (smartTmp.getName() == 2 && smartTmp.getBlankCard().compare(card) == 0)
						{
							actSmart = smartTmp;
							break;
						}
					}
					Move move = new Move(smart.getId(), actSmart.getId(), card);
					
					NineStatus stCur = new NineStatus(referee.getStatus());
					move.setCurrentStatus(stCur);
					referee.move(smart.getId(), actSmart.getId());
					
					FMove fMove = new FMove(move);
					fMove.banAnimation = false;
					if (humanMoved) moveLog.add(move);
					// FMove and FCalculation run here on the game thread instead of being queued.
					// FCalculation may push the next FLead or open the round dialog.
					fMove.run();
			
					fCalculation.run();
					
					// This status is taken after fCalculation.run, so it already includes the
					// referee's switch to the next move or round.
					NineStatus stFuture = new NineStatus(referee.getStatus());
					move.setFutureStatus(stFuture);
				}
				else
				{
					pushFazeUnlockGameScreen();
				}
			}
		}
	}
	
	/**
	 * Replays one Move or a MoveLog of moves on screen. A move with no cards is a pass and shows
	 * nothing, a move whose source is its target flips its last card, and any other move carries
	 * cards from source to target.
	 */
	private final class FMove implements Runnable, Serializable
	{
		private static final long serialVersionUID = -6640224108174507269L;
		private MoveLog moveCont;
		private boolean banAnimation = false;;
		
		public FMove(Move move)
		{
			// MoveLog can stand in for a Move here; a single Move is wrapped into a one-entry
			// MoveLog so run always loops over a list.
			if (move instanceof MoveLog) moveCont = (MoveLog) move;
			else
			{
				moveCont = new MoveLog();
				moveCont.add(move);
			}
		}

		@Override
		public void run()
		{
			Log.v(TAG, "FMove Run");
			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			// Becomes true after the first card carried in this batch, and any later flip in the
			// batch sets attribute 2 on its card to that value.
			boolean fl = false;
			// скорость анимации перемещения карт
			final int anim = configOrig.getAnimationMove();
			
			for (int i = 0; i < moveCont.size(); i++)
			{
				Move move = moveCont.getMoveAt(i);
				if (move.getCards(getPackOfCards()).size() == 0)
				{
				}
				else if (move.getSrcSmartId() == move.getTargetSmartId())
				{
					rotateCard(move, fl, anim);
				}
				else
				{
					flyCard(move, banAnimation ? 0 : anim);
					fl = true;
				}
			}
		}
	
		/**
		 * Updates both smarts' card lists before asking the listener to animate, then pauses on
		 * the animation object. The index passed is the first moved card's position in the target,
		 * or -1 if it is not found.
		 */
		private void flyCard(Move move, int anim)
		{
			Log.v(TAG, "FMove flyCard");
			int index = -1, i = 0;
			
			Smart src = smartsMap.get(move.getSrcSmartId());
			Smart dst = smartsMap.get(move.getTargetSmartId());
			
			List<Card> cards = move.getCards(getPackOfCards());
			src.removeCards(cards);
			dst.addCards(cards);
			
			Card tmpCard = cards.get(0);
			
			// Ищем index первой перемещённой карты в целевом смарте
			for (Card c : dst.getCards())
			{
				if (tmpCard.equals(c))
				{
					index = i;
					break;
				}
				i++;
			}
			AnimateAction animCont = new AnimateAction(NineGameManager.this);
			animCont.setAnimate(anim);
			gameListener.relocateCards(src.getId(), dst.getId(), cards, index, animCont);
			animCont.pause();
		}
		
		private void rotateCard(Move move, boolean flag, int anim)
		{
			Log.v(TAG, "FMove rotateCard");
			List<Card> cards = move.getCards(getPackOfCards());
			
			Card card = cards.get(cards.size() - 1);
			card.setAttr(2, flag);
			
			AnimateAction animCont = new AnimateAction(NineGameManager.this);
			// A flip uses a fixed 250 whenever move animation is on at all, instead of the
			// configured speed.
			animCont.setAnimate(anim > 0 ? 250 : 0);
			
			gameListener.rotateCard(card, animCont);
			animCont.pause();
		}
	}
	
	private final class FUndoRedo implements Runnable, Serializable
	{
		private boolean isRedo;
		private static final long serialVersionUID = -843840153073486221L;
		
		public FUndoRedo(boolean isRedo)
		{
			this.isRedo = isRedo;
		}
		
		@Override
		public void run()
		{
			if (isRedo) redo();
			else undo();
		}
		
		/**
		 * Возвращает предыдущий ход
		 *
		 */
		public void undo()
		{
			// Pops moves from the log and plays each one back with source and target swapped,
			// restoring that move's earlier status. A compound move is undone entry by entry from
			// last to first. Passes only restore the passing player's score. The loop keeps going
			// while the popped move was a pass or not made by player id 1, so one undo goes back
			// to before the last card played by player 1. If the log runs out, it returns without
			// showTypeYourMove(1, 1).
			Move move;
			Move moveUndo;
			boolean isPass;
			NineSmart smart;
			
			// установка в режим ожидания
			gameListener.showTypeYourMove(1, 0);

			do
			{
				move = moveLog.getPrevMove();
				if (move == null) return;
				
				FMove undo;
				if (move instanceof MoveLog)
				{
					MoveLog moveCont = (MoveLog) move;
					MoveLog moveUndoCont = new MoveLog();
					
					for (int i = moveCont.size()-1; i > -1; i--)
					{
						moveUndo = moveCont.getMoveAt(i);
						moveUndo = new Move(moveUndo.getTargetSmartId(), moveUndo.getSrcSmartId(),
								moveUndo.getRevesrCards(getPackOfCards()));
						
						moveUndoCont.add(moveUndo);
					}
					referee.setStatus(new NineStatus((NineStatus) moveCont.getCurrentStatus()));
					undo = new FMove(moveUndoCont);
				}
				else
				{
					referee.setStatus(new NineStatus((NineStatus) move.getCurrentStatus()));
					moveUndo = new Move(move.getTargetSmartId(), move.getSrcSmartId(),
							move.getRevesrCards(getPackOfCards()));
					
					undo = new FMove(moveUndo);
				}

				smart = (NineSmart) smartsMap.get(move.getSrcSmartId());
				isPass = move.getCards(getPackOfCards()).size() == 0; 
				if (isPass)
				{
					// For a logged pass the status keeps that player's score from before the pass,
					// so the score is restored from it.
					smart.setScore(referee.getStatus().getScoreSrc());
					gameListener.showPass(smart, referee.getStatus().getScore(), true);
				}
				else
				{
					undo.run();
				}
			}
			while (isPass || smart.getId() != 1);
			
			gameListener.showTypeYourMove(1, 1);
		}
		
		/**
		 * Возвращает следующий ход
		 *
		 */
		public void redo()
		{
			// Applies the next logged move with its later status, then peeks with getNextMoveTest
			// and keeps applying moves while the next one is a pass or belongs to a player other
			// than id 1. It stops just before player 1's next card move, mirroring undo.
			Move move = moveLog.getNextMove();
			
			if (move == null) return;
			gameListener.showTypeYourMove(1, 0);

			referee.setStatus(new NineStatus((NineStatus) move.getFutureStatus()));
			FMove fMove = new FMove(move);
			fMove.run();

			move = moveLog.getNextMoveTest();
			boolean isPass = false;
			NineSmart smart = null;

			if (move != null)
			{
				smart = (NineSmart) smartsMap.get(move.getSrcSmartId());
				isPass = move.getCards(getPackOfCards()).size() == 0;
			}
			
			while (move != null && (isPass || smart.getId() != 1))
			{
				move = moveLog.getNextMove();
				if (move == null) return;

				referee.setStatus(new NineStatus((NineStatus) move.getFutureStatus()));
				fMove = new FMove(move);

				smart = (NineSmart) smartsMap.get(move.getSrcSmartId());
				isPass = move.getCards(getPackOfCards()).size() == 0;
				if (isPass)
				{
					smart.setScore(referee.getStatus().getScoreSrc());
					gameListener.showPass(smart, referee.getStatus().getScore(), true);
				}
				else
				{
					fMove.run();
				}
			
				move = moveLog.getNextMoveTest();
				if (move != null)
				{
					isPass = move.getCards(getPackOfCards()).size() == 0;
					smart = (NineSmart) smartsMap.get(move.getSrcSmartId());
				}
			}
			gameListener.showTypeYourMove(1, 1);
		}
	}
	
	/**
	 * Ends a move. When getVolCards for the current player returns 0, the round is scored, the
	 * move log is cleared so undo cannot cross rounds, and the round dialog is shown with the
	 * phase to follow it. Otherwise the referee advances the turn and the next FLead is pushed.
	 */
	private final class FCalculation implements Runnable, Serializable
	{
		private static final long serialVersionUID = 2148644666758310623L;
		
		@Override
		public void run()
		{
			// Если карты закончились, рассчитываем очки следующим образом:
			Cards pOfC = getPackOfCards();
			NineSmart s = smartsList.get(referee.getStatus().getPlayerMove());
			
			// делаем подсчёт величины выигрыша или проигрыша
			if (pOfC.getVolCards(0, 0, 1, s.getId()) == 0)
			{
				referee.getScore(s);
				referee.nextRound();
				
				nextFaze = new FDealing();
				boolean isGameOver = false;
				/*
				 * После общего подсчёта по смартам( сложение/вычетание очков)
				 * проверяем игру на конец.
				 */
				for (NineSmart smart : smartsList.values())
				{
					// One player at zero or below is enough to end the game after this round's
					// dialog.
					if (smart.getScore() <= 0)
					{
						nextFaze = fCalculateTotalScore; 
						isGameOver = true;
						break;
					}
				}
				
				moveLog.removeAllMoves();
				roundWonSmart = s.getId();
				
				NineGameDialog.DialogRoundWon dialogRW = new NineGameDialog.DialogRoundWon();
				gameDialog = dialogRW;
				dialogRW.smartId = roundWonSmart;
				dialogRW.isGameOver = isGameOver;
			
				gameListener.showGameDialog(dialogRW);
			}
			else
			{
				referee.nextMove(smartsList.values());
				stackFaze.push(fLead);
			}
		}
	}
	
	/**
	 * Turns each player's final score into the net result for this game and adds it to the stored
	 * rating. For example, credit 100 and a final score of 130 give 30, and a stored total of 50
	 * becomes 80.
	 */
	private final class FCalculateTotalScore implements Runnable, Serializable
	{
		private static final long serialVersionUID = 4239285427436732593L;
		
		@Override
		public void run()
		{
			int score;
			RateManager.Rate rate;
			
			for (NineSmart smart : smartsList.values())
			{
				score = smart.getScore() - configOrig.getCredit();
				smart.setScore(score);
				
				rate = rm.getRate(smart.getId(), null);
				// The rating total adds this game to the stored total. It is this game's result
				// alone when no rate is stored yet.
				score = rate != null ? rate.totalScore + score : score;
				rate = new RateManager.Rate(smart.getId(), score, smart.getScore());
				rm.putRate(rate);
			}

			rm.save();
			
			gameInProgress = false;
			gameListener.gameOver(roundWonSmart);
			// Разблокировка интерфейса пользователя
			runUnlockGameScreen();
		}
	}
	
	/**
	 * Заново создаёт CardContainer смарта или отрисовывает его
	 */
	private final class FRefreshCardCont implements Runnable, Serializable
	{
		/**
		 * Redraws a running game after onStart or onResume: undo and redo state, all card
		 * containers, whose turn it is, the player bar and any dialog that was open, all taken
		 * from the current fields.
		 */
		private static final long serialVersionUID = -3765545427230172616L;

		@Override
		public void run()
		{
			Log.v(TAG, "FRefreshCardCont run");
			resumeLockScreen();

			gameListener.setEnableUndoRedo(moveLog.isAvailableUndo(), moveLog.isAvailableRedo());
			
			AnimateAction animCont = new AnimateAction(NineGameManager.this);
			gameListener.fillCardCont(smartsMap.values(), animCont);
			animCont.pause();
			
			NineSmart smart = smartsList.get(referee.getStatus().getPlayerMove());		
			gameListener.showTypeYourMove(smart.getId(), faze);

			gameListener.setPlayerBar(smartsList.values(), referee.getStatus().getScore());
			
			gameListener.showGameDialog(gameDialog);
		}
	}
}
