/*
 * Drives one deal of the Kozel card game as a chain of phases. Each phase does its step and then
 * queues the id of the next one as a Billet on the play mechanics' stack, or parks it behind a
 * game dialog while a human decides. A deal runs dealing, trump choice and the redeal check, then
 * an optional last-trump exchange between partners when four play. After that it repeats Lead,
 * Calc and MoveTrick until MoveLastTrick hands over to Calc2, which scores the round and starts
 * either a new deal or game over. The phases share the GameSpace gs, and each one reads the turn
 * fields (playerMove, playerBeginDrawing, numMove, numCardDrawing, rowMove) that the previous
 * phase left. Argument-free phases are registered once in the constructor, while getPhase builds
 * the others from a billet, with slot 20 carrying an int argument.
 */
package ru.belnotra.atlas.android.game.kozel;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.DealingToPlayers;
import ru.belnotra.atlas.android.game.kozel.Search.SearchTools;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.atlas.android.game.kozel.hints.LastTrumpLead1Hint;
import ru.belnotra.atlas.android.game.kozel.hints.LastTrumpLead2Hint;
import ru.belnotra.atlas.android.game.kozel.hints.LeadHint;
import ru.belnotra.atlas.client.configuration.KozelConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.RateManager;

public final class KozelPhases
{
	/**
	 * Every Log call in this class is guarded by this flag, read once from the application object.
	 */
	public static final boolean DEBUG = App.i().DEBUG;
	private static final String TAG = "KozelPhases";
	
	/**
	 * The activity controller passed to the constructor, cast to KozelGameListener; the phases
	 * send their screen updates, dialogs and system messages through it.
	 */
	private transient KozelGameListener mGameListener;
	private KozelConfig mGameConfig;
	private KozelPlayMechanics mPm;
	/**
	 * Shared game state taken from the play mechanics; phases read and write it to hand turn,
	 * trick and score data to the phase that follows.
	 */
	private GameSpace gs;
	private Contract mContract;
	
	public static final int CHOOSE_TRUMP_PID = 1;
	
	/**
	 * PID - phase identification
	 */
	public static final int LEAD_PID = 3; // ход игрока
	public static final int CALC_PID = 4; // итоги розыгрыша - подсчёт
	public static final int REDEALING_PID = 5; // пересдача - проверка условий
	public static final int CALC2_PID = 6; // завершение раунда 
	public static final int MOVE_TRICK_PID = 8; // ходы в разыграной взятке
	public static final int MOVE_LAST_TRICK_PID = 10; // ходы в разыграной взятке
	
	public static final int LAST_TRUMP_EXCHANGE_PID = 14;
	public static final int LAST_TRUMP_EXCHANGE2_PID = 15;
	public static final int LAST_TRUMP_LEAD1_PID = 16;
	public static final int LAST_TRUMP_LEAD2_PID = 17;
	public static final int GAME_OVER_PID = 13;
	
	/**
	 * Fallback pause in milliseconds before moving a trick when the configured animation time is
	 * zero.
	 */
	private static final int TIME_BEFORE_MOVE_TRICK = 700;
	
	public final static int BIT_REDEALING1 = 1; // мало очков на руках
	public final static int BIT_REDEALING2 = 2; // 4 дамы
	public final static int BIT_REDEALING3 = 3; // 5 карт на масть
	public final static int BIT_REDEALING4 = 4;
	/**
	 * When this bit is set in gs.flags, doGameOver leaves the players' game totals and wins
	 * untouched.
	 */
	public final static int BIT_CALC_1 = 5;
	public final static int BIT_CALC2_2 = 6;
	public final static int BIT_CALC2_4 = 8;
	
	/**
	 * True while a non-AI seat is to move; Dealing, Lead and the two last-trump lead phases pass
	 * it to showTypeYourMove.
	 */
	boolean directMoveBlanks; // показывать бланки и возможность ручных ходов
	
	/**
	 * The controller must also implement KozelGameListener and return a KozelConfig from
	 * getGameConfig, or the casts throw ClassCastException.
	 */
	public KozelPhases(IActivityController gsc, KozelPlayMechanics pm)
	{
		this.mPm = pm;
		this.gs = mPm.gs;
		this.mGameListener = (KozelGameListener) gsc;
		this.mGameConfig = (KozelConfig) gsc.getGameConfig();
		this.mContract = pm.getContract();
		
		// Phases without constructor arguments are created once here and reused; MoveTrick and
		// MoveLastTrick receive their start seat later through getPhase.
		mPm.putPreloadedPhases(new ReDealing());
		mPm.putPreloadedPhases(new Calc());
		mPm.putPreloadedPhases(new Calc2());
		mPm.putPreloadedPhases(new Lead());
		mPm.putPreloadedPhases(new MoveTrick());
		mPm.putPreloadedPhases(new MoveLastTrick());
		mPm.putPreloadedPhases(new Undo());
	}
	
	/**
	 * Builds a fresh instance for ids whose phase needs an argument from the billet; for any other
	 * id the phase argument is returned unchanged.
	 */
	public Phase getPhase(Phase phase, Billet bi) {
		switch(bi.phaseId) {
		case CHOOSE_TRUMP_PID:
			// Slot 20 holds the chosen suit for ChooseTrump and the first shuffle mode for
			// Dealing.
			phase =  new ChooseTrump(bi.getInt(20));
			break;
		case LAST_TRUMP_EXCHANGE_PID:
			phase =  new LastTrumpExchange();
			break;
		case LAST_TRUMP_EXCHANGE2_PID:
			phase =  new LastTrumpExchange2();
			break;
		case LAST_TRUMP_LEAD1_PID:
			phase =  new LastTrumpLead1();
			break;
		case LAST_TRUMP_LEAD2_PID:
			phase =  new LastTrumpLead2();
			break;
		case GameManager.DEALING_PID:
			phase =  new Dealing(bi.getInt(20));
			break;
		case KozelPhases.GAME_OVER_PID:
			phase =  new GameOver();
			break;
		case GameManager.MOVE_PID:
			// Slot 0 carries the Move to replay.
			phase =  new FMove((Move) bi.get(0));
			break;
		// The passed phase is cast here, so it must already be the MoveTrick or MoveLastTrick
		// instance; only its startPlayer is refreshed, from slot 20, which Calc fills with the
		// seat that led the finished trick.
		case KozelPhases.MOVE_TRICK_PID:
			((MoveTrick) phase).startPlayer = bi.getInt(20);
			break;
		case KozelPhases.MOVE_LAST_TRICK_PID:
			((MoveLastTrick) phase).startPlayer = bi.getInt(20);
			break;
		default:
			break;
		}
		return phase;
	}
	
	/**
	 * Lets the undo id resolve to a phase; running it changes nothing.
	 */
	public final class Undo extends Phase
	{

		@Override
		public int getId() {
			return GameManager.UNDO_PID;
		}

		@Override
		public void run() {
		}
	}
	
	public final class Dealing extends Phase
	{
		/**
		 * Start mode for the first shuffle of this deal; every reshuffle after a failed redeal
		 * check uses the restart mode instead.
		 */
		int mode;
		
		public Dealing(int mode)
		{
			this.mode = mode;
		}
		
		@Override
		public boolean isInvisible() {
			return false;
		}
		
		@Override
		public int getId() {
			return GameManager.DEALING_PID;
		}

		/**
		 * Resets per-deal state, deals, fixes the dealer in round zero, points every turn field at
		 * the dealer and then settles the trump in postDealing.
		 */
		@Override
		public void run() {
			mPm.refreshScreenMenuButton(2);
			
			// сброс флагов игроков
			for(int i=0; i<gs.playerSize; i++)
				gs.playerFlags[i].clear(GameSpace.PF_ISTRICK);
			
			// With this flag cleared, the first LastTrumpExchange run of the deal examines the
			// dealer instead of advancing to the next seat.
			gs.flags.clear(GameSpace.GF_LAST_TRUMP_EXCHANGE);
			gs.lastTrick.reset();
			gs.gameHint = null;
			
			Arrays.fill(gs.playerScore, (short)0); // очистка очков игроков
			Arrays.fill(gs.playerTrick, (byte)0); // очистка взяток
			Arrays.fill(gs.humanResponse, (short) -1); // очистка ответов человека игрока
			Arrays.fill(gs.excludedCards, (byte)0);
			
			dealing();
			// Only the first round takes the dealer from the deal; later rounds keep the dealer
			// that Calc2 rotated with nextPlayer.
			if(gs.numRound == 0)
			{
				// первым раздаёт игрок, у которого оказалась эта карта
				int packs;
				// Which card marks the first dealer depends on getGeneral3; the seat holding it
				// comes back in the action's fromX.
				if(mContract.getGeneral3() == 1)
					packs = UCard.getCard(0, 1);
				else
					packs = UCard.getCard(10, 0);
				
				FlyAction action = new FlyAction();
				mPm.getPackLocation(action, packs, true);
				
				gs.playerDealing = action.fromX;
			}
			
			// Row zero of the move list takes the first trick, and the dealer both begins the
			// round and leads the first trick.
			gs.rowMove = 0;
			gs.playerBeginRound = gs.playerDealing;
			gs.playerMove = gs.playerDealing;
			gs.playerBeginDrawing = gs.playerDealing;
			gs.numMove = 0; // обнуляем
			// The trump stays undecided at -1 until the contract value is read below.
			gs.suitTrump = -1;
			
			AnimateAction animateAction = new AnimateAction(mPm);
			mGameListener.fillCardCont(gs, animateAction);
			animateAction.pause();
			
			mGameListener.setPlayerBar(-1, gs);
			
			directMoveBlanks = false;
			mGameListener.showTypeYourMove(gs.playerBeginRound, getId(), directMoveBlanks);
			
			// The contract's fixed trump; a value of -1 makes postDealing treat the trump as still
			// to be declared.
			gs.suitTrump = mContract.getTrump1();
			
			postDealing();
			
			Bundle b = prepareArgs();
			mGameListener.onSystemMessage(b);
		}
		
		/**
		 * Settles the trump when the contract gave none, then queues the redeal check; o is the
		 * dealer because run has just set playerMove to it.
		 */
		private void postDealing() {
			boolean isRedeclaring = gs.suitTrump == -1; 
			int o = gs.playerMove;
			if(gs.numRound == 0)
			{
				// In round 0, a human chooser gets the trump dialog. The method returns before
				// queuing REDEALING_PID, so ChooseTrump queues it once the trump is chosen.
				if(isRedeclaring)
				{
					if(!mPm.isAIControl(o))
					{
						mGameListener.showDeclaringTrump(gs.playerDealing, gs.suitTrump);
						gs.gameDialog = new MPPlayDialog(5, o);
						mPm.putDialogBillet(-1, new Billet(CHOOSE_TRUMP_PID).
								put(20, 0));
						mGameListener.showGameDialog(gs.gameDialog);
						return;
					}
					// An AI chooser picks the suit at once and falls through to the shared
					// announce-and-queue steps.
					gs.suitTrump = SearchTools.chooseTrump(gs, mContract, o);
				}
			}
			else
			{
				if(isRedeclaring)
				{
					// устанавливаем козырь с последней полученой карты
					PackList pl = PacksFactory.getPlayerList(gs.packs, o);
					// From round one on, the trump is the suit of the last card in the dealer's
					// column, so no dialog is needed.
					int p = pl.get(pl.getPackCount() - 1);
					
					gs.suitTrump = UCard.getSuit(Pack.getCard(p));
				}
			}
			
			// Both automatic paths end here; the human path reaches the same two steps in
			// ChooseTrump.
			mGameListener.showDeclaringTrump(gs.playerDealing, gs.suitTrump);
			
			mPm.pushBilletToStack(new Billet(REDEALING_PID));
		}
		
		/**
		 * Builds the deck from the 52 card codes whose value the contract lists, reshuffles until
		 * the low-points and four-queens checks pass, and writes each card into its seat's column
		 * of gs.packs.
		 */
		private void dealing() {
			// binarySearch needs these values sorted ascending; the deck holds four cards per
			// value, so nine values give 36 cards.
			int[] facesForPlayers = mContract.deckValues();
			final byte[] cards = new byte[facesForPlayers.length*4];
			
			int j = 0;
			for(byte p=0; p<52; p++)
			{
				int v = UCard.getValue(p);
				if(Arrays.binarySearch(facesForPlayers, v) >= 0)
					cards[j++] = p;
			}
			
			int size = gs.playerSize;
			// Reshuffles until no player's hand triggers the low-points or four-queens rule.
			// Neither check touches gs.packs. A reshuffle keeps the seed, so a restart makes the same deal.
			int shuffleMode = mode;
			do
			{
				mPm.shuffle(shuffleMode, cards);
				shuffleMode = GameManager.START_MODE_RESTART;
			} while(isReDealing1_2(cards, size));

			// -1 marks an empty slot, which later phases test for.
			Arrays.fill(gs.packs, -1); // очистить массив

			PacksFactory.release();
			final PackList pl = PacksFactory.getPlayerList(gs.packs);

			// pack indexes the shuffled cards, o is the receiving seat and p the position in that
			// seat's column.
			DealingToPlayers dtp = new DealingToPlayers() {

				@Override
				protected void onDeal(int pack, int o, int p) {
					int v = cards[pack];

					// хранилище игроков
					pl.setColumn(o);

					// Each stored value combines the card code with attribute bits and the owning
					// seat; readers recover the card with Pack.getCard, and the 8192 bit is added
					// only for manually controlled seats.
					v = Pack.setAttr(v, 4096, true);

					v = Pack.setLinkedPlayer(v, o);

					if (mPm.isManualControl(o))
						v = Pack.setAttr(v, 8192, true);

					pl.set(p, v);
				}
			};
			// Called with the same seat count and deck length as in isReDealing1_2, so that check
			// judged the hands dealt here.
			dtp.start(size, cards.length);
			
			gs.moveBlank = Pack.setAttr(52, 8192, true); 
		}
		
		/**
		 * Проверка условий на пересдачу
		 * 
		 * @param cards перемешанные игральные карты
		 * @param size количество игроков
		 * @return true - если надо пересдать
		 */
		boolean isReDealing1_2(final byte[] cards, int size) {
			boolean retake = false; // правило "Пересдача"
			
			// With neither rule enabled the shuffle is accepted without simulating the deal.
			if(!mContract.hasRetake1() && !mContract.hasRetake2())
				return retake;
			
			// Per-seat queen counts and point totals; a seat appears in playerQueen only after its
			// first value-11 card.
			final SparseIntArray playerQueen = new SparseIntArray();
			final SparseIntArray playerScore = new SparseIntArray();
			DealingToPlayers dtp = new DealingToPlayers() {
				@Override
				protected void onDeal(int pack, int o, int p) {
					int v = cards[pack];
					if(UCard.getValue(v) == 11)
					{
						int q = playerQueen.get(o, 0) + 1;
						playerQueen.put(o, q);
					}
					// The pack parameter is reused here as a scratch running total.
					pack = playerScore.get(o, 0) + mContract.getCardPoint(v);
					playerScore.put(o, pack);
				}
			};
			dtp.start(size, cards.length);

			// проверка "Пересдача"
			if(mContract.hasRetake1())
			{
				// A single seat below the threshold forces a reshuffle; with a threshold of 13, a
				// hand worth 12 points fails.
				int minScore = mContract.getRetake1();
				int score;
				for(int j=0; j<playerScore.size(); j++)
				{
					score = playerScore.valueAt(j);
					if(score < minScore)
					{
						if(DEBUG)
							Log.i(TAG, "Пересдача мало очков = " + score);
						return true;
					}
				}
			}
			if(mContract.hasRetake2())
				// проверка "Четыре дамы"
				for(int j=0; j<playerQueen.size(); j++)
				{
					// Exactly four value-11 cards in one hand force a reshuffle.
					if(playerQueen.valueAt(j) == 4)
					{
						if(DEBUG)
							Log.i(TAG, "Пересдача. Четыре дамы на руках");
						return true;
					}
				}

			return retake;
		}
	}
	
	/**
	 * Проверка пересдачи после раздачи
	 */
	public final class ReDealing extends Phase
	{
		@Override
		public int getId() {
			return REDEALING_PID;
		}

		@Override
		public void run() {
			// This runs only after the trump is settled, because the check counts non-trump cards;
			// a failed check deals again with mode 0, otherwise four seats go to the last-trump
			// exchange and any other count straight to the first lead.
			if(mContract.hasRetake3() && isReDealing3())
			{
				if(DEBUG)
					Log.i(TAG, "Пересдача. 5 простых одной масти");
				mPm.pushBilletToStack(new Billet(GameManager.DEALING_PID).put(20, 0));
			}
			else if(gs.playerSize == 4)
				mPm.pushBilletToStack(new Billet(LAST_TRUMP_EXCHANGE_PID));
			else
				mPm.pushBilletToStack(new Billet(LEAD_PID));
		}
		
		/**
		 * Проверка правила пересдачи
		 * 
		 * @return true - если надо пересдать
		 */
		boolean isReDealing3() {
			// Checks each suit for every seat and returns at the first seat with five non-trump
			// cards of that suit; empty -1 slots are skipped.
			PackList pl = PacksFactory.getPlayerList(gs.packs);
			
			int p, v;
			for (int s = 0; s < 4; s++) {
				for (int o = 0; o < gs.playerSize; o++) {
					pl.setColumn(o);

					int c = 0; // карт одной масти
					
					for (int i = 0; i < pl.size(); i++) {
						p = pl.get(i);
						if (p == -1)
							continue;
						
						v = Pack.getCard(p);

						if (s != UCard.getSuit(v))
							continue;

						if(mContract.isTrump(v, gs.suitTrump))
							continue;
						
						// Counting stops at five, so a longer suit returns as soon as its fifth
						// card is seen.
						if(++c >= 5)
							return true;
					}
				}
			}

			return false;
		}
	}
	
	/**
	 * Выбор козыря
	 */
	public final class ChooseTrump extends Phase
	{
		int suitTrump;
		
		public ChooseTrump(int suitTrump)
		{
			this.suitTrump = suitTrump;
		}
		
		@Override
		public int getId() {
			return CHOOSE_TRUMP_PID;
		}

		/**
		 * Stores the human's suit and continues with the same announce and REDEALING steps
		 * postDealing uses for automatic choices.
		 */
		@Override
		public void run() {

			gs.suitTrump = suitTrump; // запоминаем выбор КОЗЫРЯ
			
			mGameListener.showDeclaringTrump(gs.playerDealing, gs.suitTrump);
			
			mPm.pushBilletToStack(new Billet(REDEALING_PID)); // проверка пересдачи
		}
	}
	
	/**
	 * Ход игрока
	 */
	private final class Lead extends Phase {
		
		@Override
		public boolean isInvisible() {
			return false;
		}
		
		@Override
		public int getId() {
			return LEAD_PID;
		}
		
		/**
		 * Handles one seat per run and re-queues itself; when numCardDrawing reaches the seat
		 * count, every seat has played and CALC is queued instead.
		 */
		@Override
		public void run() {
			directMoveBlanks = false;
			int size = gs.playerSize; // кол-во играюших

			PackList pl = PacksFactory.getMovesList(gs.packs);

			// если все игроки походили в этом рауде - идём дальше, иначе - к следующему игроку
			if(gs.numCardDrawing >= size)
			{
				// всё готово - начинаем сравнивать взятки
				mPm.pushBilletToStack(new Billet(CALC_PID));
				if(DEBUG)
					Log.d(TAG, "Lead 3");
			}
			else
			{
				int o = gs.playerMove;
				
				directMoveBlanks = !mPm.isAIControl(o);
				if(!mPm.isAIControl(o))
				{
					// Slots are laid out row by row: a trick's cards sit at rowMove*size+seat, so
					// with four seats the third trick (row 2) puts seat 3 at slot 11.
					int p = pl.get(gs.rowMove * size + o);
					
					// An empty slot means the human has not played yet: the hint and the billet to
					// run afterwards are set and the phase stops until the move arrives.
					if(Pack.getCard(p) == -1)
					{
						gs.gameHint = new LeadHint();
						gs.billetAfterMove = new Billet(LEAD_PID);
						mGameListener.showTypeYourMove(gs.playerMove, getId(), directMoveBlanks);
						if (DEBUG)
							Log.d(TAG, "Lead 5");
						return; // ждём реакции человека
					}
					else
					{
						// A filled slot means the human's card is already in place, so it is
						// counted and the turn passes on.
						gs.numCardDrawing++;
						gs.numMove++;
						gs.playerMove = mContract.nextPlayer(o);
						mPm.pushBilletToStack(new Billet(LEAD_PID));
						if (DEBUG)
							Log.d(TAG, "Lead 2");
						return;
					}
				}

				mGameListener.showTypeYourMove(o, getId(), directMoveBlanks);
				
				// The AI's card is searched within the time from getTimeLeadScan and flown to this
				// seat's slot in the current row.
				int v = SearchTools.searchLead(gs, mContract, mPm.getTimeLeadScan());
				
				FlyAction action = new FlyAction();
				mPm.getPackLocation(action, v, true);
				action.toName = 1;
				action.toX = 0;
				action.toY = gs.rowMove * size + o;
				action.toFace = 1;

				Move moves = new Move();
				moves.moveActions = new ArrayList<FlyAction>(1);

				moves.moveActions.add(action);
				FMove fMove = new FMove(moves);
				// Run inline rather than queued, so the card is placed before the counters
				// advance.
				fMove.run();

				gs.numCardDrawing++;
				gs.numMove++;
				gs.playerMove = mContract.nextPlayer(gs.playerMove);

				mPm.pushBilletToStack(new Billet(LEAD_PID));
				if (DEBUG)
					Log.d(TAG, "Lead 6");
			}
		}
	}
	
	/**
	 * Выполнение хода картой
	 */
	private final class FMove extends PhaseMove
	{
		private FMove(Move moves)
		{
			super(moves);
		}

		@Override
		public IGamePlayMechanics getGameManager() {
			return mPm;
		}
		
		@Override
		public void run() {
			// Undo availability is refreshed before the move's cards are relocated.
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
			mPm.relocatePack(moveRoot.moveActions, 0, false, R.raw.put_card_flip);
		}
	}
	
	/**
	 * Завершение взятки
	 */
	private final class Calc extends Phase {

		@Override
		public boolean isInvisible() {
			return false;
		}
		
		@Override
		public int getId() {
			return CALC_PID;
		}
		
		/**
		 * Scores the finished trick, hands the lead to its winner, records it as the last trick
		 * and queues MOVE_TRICK or MOVE_LAST_TRICK with the trick's leader in slot 20.
		 */
		@Override
		public void run() {
			if(DEBUG)
				Log.d(TAG, "numRound=" + gs.numRound + " gs.playerBeginRound=" + gs.playerBeginRound);
			
			gs.moveBlank = Pack.setAttr(gs.moveBlank, 4096, false);
			mGameListener.showMoveBlank(false);

			int size = gs.playerSize; // кол-во играющих
			int o = gs.playerBeginDrawing; // кто начинал эту взятку

			// Total cards dealt; with 32 cards and four seats, rows 0 to 7 all pass the row check
			// below.
			int lastRowMove = mContract.deckValues().length*4;

			// Defaults to ending the round, which is also kept after a kocherga.
			int billetID = MOVE_LAST_TRICK_PID;
			if(gs.rowMove * size < lastRowMove)
			{
				int p = SearchTools.whsTrick(gs, mContract);// кто имеет старшую карты

				SearchTools.updateExcludedCards(gs, mContract);
				
				gs.playerFlags[p].set(GameSpace.PF_ISTRICK);
				
				int v = calTrick();
				// A trick worth maxKocherga or more ends the round at once: every seat is reset to
				// minKocherga and the winner gets the trick value.
				boolean isKocherga = v >= mContract.maxKocherga();
				if(isKocherga)
				{
					if (DEBUG)
						Log.i(TAG, "Is Kocherga. Point=" + v);

					Arrays.fill(gs.playerScore, (short)mContract.minKocherga());
					gs.playerScore[p] = (short) v;

					mGameListener.showToast(R.string.kozel_kocherga_takes, 0);
				}
				else
				{
					gs.playerScore[p] += v; // начисляем очки
				}
				
				gs.playerTrick[p]++; // начисляем количество взяток

				// Partners share one total: the winner's points and trick count are copied to the
				// teammate, so either seat of a side shows the side's total.
				int o1 = mContract.nextTeamPlayer(p);
				gs.playerScore[o1] = gs.playerScore[p];
				gs.playerTrick[o1] = gs.playerTrick[p];
				
				// The winner leads the next trick, whose card count starts again from zero.
				gs.playerMove = p;
				gs.playerBeginDrawing = p; // с этого игрока начинаем ходить
				gs.numCardDrawing = 0;
				gs.numMove++;
				
				mGameListener.setPlayerBar(-1, gs);
				fixingLastTrick(o, p, gs.suitTrump, true);
				
				Bundle b = prepareArgs(5, p);
				b.putInt("valueTrick", v);
				mGameListener.onSystemMessage(b);
				
				// была ли кочерга?
				if(!isKocherga && (gs.rowMove + 1) * size < lastRowMove)
				{
					// Another trick follows only without a kocherga and when the next row lies
					// inside the deck: with 32 cards and four seats, row 6 gives 28 < 32 and
					// continues, row 7 gives 32 and ends.
					billetID = MOVE_TRICK_PID;
					if(DEBUG)
						Log.d(TAG, "calc 2");
				}
				
				if(DEBUG)
					Log.d(TAG, "calc 3");
			}
			
			// With the trick-finish dialog enabled, the next phase waits for a tap; otherwise the
			// thread sleeps briefly and queues it directly.
			if(mGameConfig.isDialogTrickFinish())
			{
				mPm.putDialogBillet(-1, new Billet(billetID).put(20, o));
				gs.flags.set(GameSpace.GF_VISIBLE_TAP_DIALOG);
				mGameListener.showTapDialog();
				mGameListener.showPlayerProgress(-1);
			}
			else
			{
				pauseBeforeMoveTrick();
				mPm.pushBilletToStack(new Billet(billetID).put(20, o));
			}
		}
		
		/**
		 * Чуть паузы перед следующим шагом
		 */
		void pauseBeforeMoveTrick() {
			// Waits twice the configured animation time, 600 ms for 300, or 700 ms when that time
			// is zero; the calling thread is blocked meanwhile.
			try
			{
				int t = mGameConfig.getAnimationMove() * 2;
				if(t == 0)
					t = TIME_BEFORE_MOVE_TRICK;
				Thread.sleep(t);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Подсчёт очков взятки
		 * @return очки взятки
		 */
		private int calTrick()
		{
			int v;
			int r = 0;
			
			// собираем последнюю взятку
			PackList pl = PacksFactory.getMovesList(gs.packs);
			
			int size = gs.playerSize; // кол-во играющих

			// se is the seat that played the suit-0 card of value 6 or 5 and he the seat with
			// suit-0 value 11; when both are in the trick and he is not se's partner, the trick is
			// worth maxKocherga, which run then treats as a kocherga.
			int se = -1;
			int he = -1;
			
			for (int o = 0; o < size; o++)
			{
				// получить карту игрока
				v = Pack.getCard(pl.get(gs.rowMove * size + o));

				int s = UCard.getSuit(v);
				int value = UCard.getValue(v);
				
				if(s == 0)
				{
					if(value == 6 || value == 5)
						se = o;
					else if(value == 11)
						he = o;
				}

				r += mContract.getCardPoint(v);
			}
			
			if(se != -1 && he != -1)
				if(mContract.nextTeamPlayer(se) != he)
					r = mContract.maxKocherga();
			
			return r;
		}
		
		/**
		 * Запоминает последнюю взятку
		 */
		void fixingLastTrick(int playerBeginDrawing, int playerWinTrick, int suitTrump, boolean noticed)
		{
			// Copies the trick into gs.lastTrick seat by seat in playing order from the leader;
			// with noticed set, each card in the move list also gets the 131072 attribute written
			// back.
			gs.lastTrick.playerBeginDrawing = playerBeginDrawing;
			gs.lastTrick.playerWinTrick = playerWinTrick;
			gs.lastTrick.suitTrump = suitTrump;
			
			PackList pl = PacksFactory.getMovesList(gs.packs);
			int size = gs.playerSize;
			
			int o = playerBeginDrawing;
			for (int i = 0; i < size; i++)
			{
				int row = gs.rowMove * size + o;
				int p = pl.get(row);
				if(noticed)
				{
					p = Pack.setAttr(p, 131072, true);
					pl.set(row, p);
				}
				gs.lastTrick.setValueAt(o, p);
				o = mContract.nextPlayer(o);
			}
		}
	}
	
	private final class Calc2 extends Phase {

		@Override
		public boolean isInvisible() {
			return false;
		}
		
		@Override
		public int getId() {
			return CALC2_PID;
		}

		/**
		 * Turns the round's points into game points, then either ends the game or rotates the
		 * dealer and shows the round result, with the next deal parked behind that dialog.
		 */
		@Override
		public void run() {
			mGameListener.setPlayerBar(-1, gs);
			mGameListener.showPlayerProgress(-1);

			int packScore = calculateGameScore();
			
			if(hasGameOver())
				doGameOver(packScore);
			else
			{
				gs.numRound++;
				gs.playerDealing = mContract.nextPlayer(gs.playerDealing); // готовимся в след. раз раздавать следующему
			
				gs.gameDialog = new MPPlayArgsDialog(7, -1).setArg1(packScore);
				mPm.putDialogBillet(-2, new Billet(GameManager.DEALING_PID).put(20, 0));
				mGameListener.showGameDialog(gs.gameDialog);
				
				Bundle b = prepareArgs(8, gs.playerBeginRound);
				b.putShortArray("playerScore", gs.playerScore);
				mGameListener.onSystemMessage(b);
			}
		}
		
		/**
		 * Seats 0 and 1 are compared as the two sides; the lower one gets 6 game points with zero
		 * or fewer points, 4 under 30, else 2, so 25 against 95 gives seat 0 four, and a tie gives
		 * nobody points and returns 0.
		 */
		int calculateGameScore()
		{
			int v = 0;
			
			int s0 = gs.playerScore[0];
			int s1 = gs.playerScore[1];
			
			if(s0 != s1)
			{
				// проигравшая команда
				int p = s0 < s1 ? 0 : 1;
					
				if(gs.playerScore[p] <= 0) // без очков - получает 6
					v = 6;
				else if(gs.playerScore[p] < 30) // получает 4
					v = 4;
				else // получает 2
					v = 2;

				gs.playerGameScore[p] += v;

				// The returned value packs the side and its points for the round dialog.
				v = Util.packScore(p, v);
			}
			
			return v;
		}
		
		/**
		 * @return true, если игра закончена
		 */
		boolean hasGameOver() {
			// In this class game points are only added to a round's losing side, and the game ends
			// once either side reaches 12.
			return gs.playerGameScore[0] >= 12 || gs.playerGameScore[1] >= 12;
		}
		
		private void doGameOver(int packScore)
		{
			// сохраняем статистику для игроков внесёных в список
			RateManager rm = mPm.mRm;

			// команда с большим счётом
			int playerKozel = gs.playerGameScore[0] > gs.playerGameScore[1] ? 0 : 1;

			// всех игроков проверяем
			for (int o = 0; o < gs.playerSize; o++)
			{
				// Every seat gets a Rate record, created when missing; playerKozel is the side
				// with more game points, side 1 on a tie, and that seat and its teammate get a win
				// counted.
				RateManager.Rate rate = rm.getRate(o, null);

				if (rate == null)
				{
					rate = new RateManager.Rate(o);
					rm.putRate(rate);
				}

				// Game totals and wins change only while BIT_CALC_1 is clear in gs.flags.
				if(!gs.flags.get(KozelPhases.BIT_CALC_1))
				{
					rate.totalGame++;
					rate.totalGameAlt++;
					
					if(o == playerKozel || o == mContract.nextTeamPlayer(playerKozel))
						rate.winning++;
				}
			}

			// Statistics are saved locally only outside multiplayer games.
			if(!mPm.isMPGame())
				rm.save();

			gs.setCalculateStatistic(false);
			mPm.onFinishGame();
			
			// GAME_OVER runs only after the final score dialog.
			mPm.putDialogBillet(-2, new Billet(GAME_OVER_PID));
			
			gs.gameDialog = new MPPlayArgsDialog(7, -1).setArg1(packScore);
			mGameListener.showGameDialog(gs.gameDialog);
			
			Bundle b = prepareArgs(6, gs.playerBeginRound);
			mGameListener.onSystemMessage(b);
		}
	}
	
	/**
	 * Вход - параметр billet - номер игрока, с которого делаем взятку
	 * (последняя взятка)
	 */
	private final class MoveLastTrick extends MoveTrick
	{
		@Override
		public int getId() {
			return MOVE_LAST_TRICK_PID;
		}
		
		@Override
		protected void postRun() {
			mPm.pushBilletToStack(new Billet(CALC2_PID));
		}
	}
	
	/**
	 * Вход - параметр billet - номер игрока, с которого делаем взятку
	 */
	private class MoveTrick extends Phase {
		
		public int startPlayer; // с кого начинаем ход
		
		@Override
		public boolean isInvisible() {
			return false;
		}
		
		@Override
		public int getId() {
			return MOVE_TRICK_PID;
		}
		
		@Override
		public void run() {
			// Flies every card of the current row to the seat in playerBeginDrawing, which Calc
			// has already set to the winner, in playing order from startPlayer; postRun then
			// chooses what follows.
			int destX = gs.playerBeginDrawing;

			ArrayList<FlyAction> actions = new ArrayList<FlyAction>();

			int size = gs.playerSize;
			int start = startPlayer;
			
			FlyAction flyAction;
			for (int i = 0, o = start; i < size; i++, o = mContract.nextPlayer(o))
			{
				flyAction = new FlyAction(0, gs.rowMove * size + o,
						destX, -1, 1, 9);
				
				actions.add(flyAction);
			}
			
			Move move = new Move();
			move.moveActions = actions;
			move.zOrdering = 3;
			
			mPm.relocatePack(move, 0, mGameConfig.getAnimationMove(), false, R.raw.get_card_flip);
			
			postRun();
		}
		
		protected void postRun() {
			// Advancing the row before LEAD makes the next trick fill fresh slots.
			gs.rowMove++;
			mPm.pushBilletToStack(new Billet(LEAD_PID)); // продолжаем делать взятки
		}
	}
	
	private final class GameOver extends Phase {
		
		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public int getId() {
			return GAME_OVER_PID;
		}

		@Override
		public void run() {
			// The UI is locked and the billet stack emptied so no queued phase runs after the game
			// ends; the side reported is picked like playerKozel, side 1 on a tie.
			mPm.doLockUi();
			
			mPm.getBilletStack().clear();

			int team = (gs.playerGameScore[0] <= gs.playerGameScore[1]) ? 1 : 0;
			mGameListener.gameOver(team);
		}
	}
	
	/**
	 * Обмен последним козырем
	 */
	private final class LastTrumpExchange extends Phase {
		
		@Override
		public int getId() {
			return LAST_TRUMP_EXCHANGE_PID;
		}
		
		/**
		 * Visits each seat once, starting at the dealer: the first run of a deal examines the
		 * current seat without advancing, later runs move numMove and playerBeginDrawing on by one
		 * seat. With four seats, runs one to four examine seats and the fifth sees numMove reach
		 * 4, returns the lead to the dealer and queues LEAD.
		 */
		@Override
		public void run() {
			if(gs.flags.get(GameSpace.GF_LAST_TRUMP_EXCHANGE))
			{
				// переходим к следующему игроку
				gs.numMove++;
				gs.playerBeginDrawing = mContract.nextPlayer(gs.playerBeginDrawing);
				gs.playerMove = gs.playerBeginDrawing;
			}
			
			gs.flags.set(GameSpace.GF_LAST_TRUMP_EXCHANGE);
			
			int size = gs.playerSize;
			if(gs.numMove >= size)
			{
				// завершение обмена козырей
				gs.numMove = 0;
				gs.playerMove = gs.playerBeginDrawing = gs.playerDealing;
				
				mPm.pushBilletToStack(new Billet(LEAD_PID));
				if(DEBUG)
					Log.d(TAG, "LastTrumpExchange finish");
			}
			else
			{
				int o = gs.playerMove;
				
				// The exchange is offered only when calculateTrumpCard returns 1; any other result
				// re-queues this phase, which moves to the next seat.
				int v = SearchTools.calculateTrumpCard(gs, mContract, o, gs.suitTrump);
	    		
	    		if(v == 1)
	    		{
	    			// есть один козырь
	    			
	    			if(mPm.isAIControl(o))
	    			{
	    				// An AI seat with an AI partner exchanges without asking and announces it
	    				// with a toast; with a human partner, LAST_TRUMP_EXCHANGE2 asks that
	    				// partner.
	    				int o1 = mContract.nextTeamPlayer(o);
	    				
	    				if(mPm.isAIControl(o1))
	    				{
	    					gs.gameToast = new MPPlayDialog(0, o);
	    					mGameListener.showGameToast(gs.gameToast);
	    					
	    					mPm.pushBilletToStack(new Billet(LAST_TRUMP_LEAD1_PID));
	    				}
	    				else
	    				{ 
	    					mPm.pushBilletToStack(new Billet(LAST_TRUMP_EXCHANGE2_PID));
	    				}
	    			}
	    			else
	    			{
	    				// играет человек - он должен получить диалог
	    				mPm.putDialogBillet(-1, new Billet(LAST_TRUMP_EXCHANGE2_PID));
	    				// The human's dialog carries two follow-ups: EXCHANGE2 under -1 and this
	    				// phase under -2, which moves on to the next seat.
	    				mPm.putDialogBillet(-2, new Billet(LAST_TRUMP_EXCHANGE_PID));
	    				
	    				gs.gameDialog = new MPPlayDialog(1, o);
	    				mGameListener.showGameDialog(gs.gameDialog);
	    			}
	    		}
	    		else
	    		{
	    			mPm.pushBilletToStack(new Billet(LAST_TRUMP_EXCHANGE_PID));
	    			if(DEBUG)
	    				Log.d(TAG, "LastTrumpExchange loop");
	    		}
	    	}
		}
	}
	
	private final class LastTrumpExchange2 extends Phase {
		
		@Override
		public int getId() {
			return LAST_TRUMP_EXCHANGE2_PID;
		}
		
		@Override
		public void run() {
			int p = gs.playerMove;
			int p2 = mContract.nextTeamPlayer(p);
			
			// An AI partner goes straight to the card laying; a human partner gets a dialog whose
			// -1 follow-up starts it and whose -2 follow-up moves to the next seat.
			if(mPm.isAIControl(p2))
			{
				mPm.pushBilletToStack(new Billet(LAST_TRUMP_LEAD1_PID));
			}
			else
			{
				// партнёр - человек, он должен получить диалог
				mPm.putDialogBillet(-1, new Billet(LAST_TRUMP_LEAD1_PID));
				mPm.putDialogBillet(-2, new Billet(LAST_TRUMP_EXCHANGE_PID));
				
				gs.gameDialog = new MPPlayDialog(2, p);
				mGameListener.showGameDialog(gs.gameDialog);
			}
		}
	}
	
	/**
	 * Первый игрок выкладывает карту для обмена
	 */
	private final class LastTrumpLead1 extends Phase {
		
		@Override
		public int getId() {
			return LAST_TRUMP_LEAD1_PID;
		}
		
		@Override
		public boolean isInvisible() {
			return false;
		}
		
		/**
		 * Works like Lead for one seat: a human with an empty slot in the current row is waited
		 * for, while a filled slot or an AI's placed card goes on to finish; the card is placed
		 * with toFace 2 instead of Lead's 1.
		 */
		@Override
		public void run() {
			int size = gs.playerSize; // кол-во играюших
			int p = gs.playerMove;
			
			directMoveBlanks = !mPm.isAIControl(p);
			
			// Breaking out of this labelled block skips the AI branch once a human's card is
			// found.
			goto1:
			{
				if(!mPm.isAIControl(p))
				{
					PackList pl = PacksFactory.getMovesList(gs.packs);
					int pack = pl.get(gs.rowMove * size + p);

					if (Pack.getCard(pack) != -1)
					{
						finish(p);
						break goto1;
					}
					else
					{
						gs.gameHint = new LastTrumpLead1Hint();
						gs.billetAfterMove = new Billet(LAST_TRUMP_LEAD1_PID);
						mGameListener.showTypeYourMove(gs.playerMove, getId(), directMoveBlanks);
						return; // ждём реакции человека
					}
				}

				mGameListener.showTypeYourMove(p, getId(), directMoveBlanks);
				
				int v = SearchTools.searchLastTrumpLead1(gs, mContract);
				
				FlyAction fa = new FlyAction();
				mPm.getPackLocation(fa, v, true);
				fa.toName = 1;
				fa.toX = 0;
				fa.toY = gs.rowMove * size + p;
				fa.toFace = 2;

				Move moves = new Move();
				moves.moveActions = new ArrayList<FlyAction>(1);

				moves.moveActions.add(fa);
				FMove fMove = new FMove(moves);
				fMove.run();

				finish(p);
			}
		}
		
		/**
		 * The partner lays the second card next; changing playerMove here leaves the seat loop
		 * intact, because LastTrumpExchange resets playerMove from playerBeginDrawing when it
		 * advances.
		 */
		private void finish(int p)
		{
			gs.playerMove = mContract.nextTeamPlayer(p);
			mPm.pushBilletToStack(new Billet(LAST_TRUMP_LEAD2_PID));
		}
	}
	
	/**
	 * Партнёр выкладывает карту для обмена
	 */
	private final class LastTrumpLead2 extends Phase {
		
		@Override
		public int getId() {
			return LAST_TRUMP_LEAD2_PID;
		}
		
		@Override
		public boolean isInvisible() {
			return false;
		}
		
		/**
		 * p2 is the partner now laying a card and p3 its teammate, the seat that laid the first
		 * one.
		 */
		@Override
		public void run() {
			int size = gs.playerSize; // кол-во играюших
			int p2 = gs.playerMove;
			int p3 = mContract.nextTeamPlayer(p2);
			
			directMoveBlanks = !mPm.isAIControl(p2);
			
			goto1:
			{
				if(!mPm.isAIControl(p2))
				{
					PackList pl = PacksFactory.getMovesList(gs.packs);
					int pack = pl.get(gs.rowMove * size + p2);

					if (Pack.getCard(pack) != -1)
					{
						finish(size, p2, p3);
						break goto1;
					}
					else
					{
						gs.gameHint = new LastTrumpLead2Hint();
						gs.billetAfterMove = new Billet(LAST_TRUMP_LEAD2_PID);
						mGameListener.showTypeYourMove(gs.playerMove, getId(), directMoveBlanks);
						return; // ждём реакции человека
					}
				}

				mGameListener.showTypeYourMove(p2, getId(), directMoveBlanks);
				
				int v = SearchTools.searchLastTrumpLead2(gs, mContract);
				
				FlyAction fa = new FlyAction();
				mPm.getPackLocation(fa, v, true);
				fa.toName = 1;
				fa.toX = 0;
				fa.toY = gs.rowMove * size + p2;
				fa.toFace = 2;

				Move moves = new Move();
				moves.moveActions = new ArrayList<FlyAction>(1);

				moves.moveActions.add(fa);
				FMove fMove = new FMove(moves);
				fMove.run();

				finish(size, p2, p3);
			}
		}
		
		// обмен выложенными картами между партнёрами
		private void finish(int size, int p1, int p2)
		{
			// Each laid card is relinked to the other seat and flown into its hand, face up only
			// for a manually controlled receiver; here p1 is the partner and p2 the first seat, as
			// run passes them.
			Move moves = new Move();
			moves.moveActions = new ArrayList<FlyAction>(2);
			
			PackList pl = PacksFactory.getMovesList(gs.packs);
			int pack;
			
			pack = pl.get(gs.rowMove * size + p1);
			pl.set(gs.rowMove * size + p1, Pack.setLinkedPlayer(pack, p2));
			FlyAction action = new FlyAction(0, gs.rowMove * size + p1, p2, -1, 1, 0);
			if(mPm.isManualControl(p2))
				action.toFace = 1;
			
			pack = pl.get(gs.rowMove * size + p2);
			pl.set(gs.rowMove * size + p2, Pack.setLinkedPlayer(pack, p1));
			FlyAction action2 = new FlyAction(0, gs.rowMove * size + p2, p1, -1, 1, 0);
			if(mPm.isManualControl(p1))
				action2.toFace = 1;

			moves.moveActions.add(action2);
			moves.moveActions.add(action);
			moves.zOrdering = 3;
			mPm.relocatePack(moves, 0, mGameConfig.getAnimationMove(), false, R.raw.get_card_flip);
			
			Bundle b = prepareArgs(p2);
			mGameListener.onSystemMessage(b);
			
			// Returning to LAST_TRUMP_EXCHANGE moves on to the next seat because the exchange flag
			// is already set.
			mPm.pushBilletToStack(new Billet(LAST_TRUMP_EXCHANGE_PID));
		}
	}
}
