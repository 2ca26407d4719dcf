/*
 * Runs one card game as a chain of phases on top of OnlineGameManager, with all game state held in
 * the shared GameSpace gs. Each phase is named by a billet pushed to the stack. Prepare resets gs
 * and queues Dealing. Dealing deals the cards, hands the first move to the holder of a chosen
 * card, collects a stake from each player into the bank and queues Lead. Lead either passes for
 * the player to move, waits for a human move that arrives through move(), or plays a computer move
 * and runs Calculation. Calculation either ends the round or passes the turn on, and Undo and Redo
 * replay gs.moveLog.
 */
package ru.belnotra.atlas.android.game.nine;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.DealingToPlayers;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.OnlineGameManager;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.RateManager;

public final class NineGameManager extends OnlineGameManager {

	/**
	 * Replays logged moves forward. Each step first restores the state saved after that move and
	 * then animates it.
	 */
	private final class Redo extends Phase
	{
		@Override public int getId()
		{
			return REDO_PID;
		}
		
		@Override public void run()
		{
			redo();
		}
		
		public void redo()
		{
			// Hides the move prompt while the replay runs; the prompt comes back for player 0 at
			// the end.
			mGameListener.showTypeYourMove(-1, 0);
			boolean skipMove;
			// Steps forward one logged move at a time until the player to move is 0 again. Passes
			// are logged as moves without actions, so they only restore state and show the pass.
			// If the log runs out, it stops there and re-enables the prompt.
			do
			{
				final Move move = gs.moveLog.getNextMove();
				if(move == null) break;
			
				final FMove phaseMove = new FMove(move);
				skipMove = move.moveActions == null;
				gs.copyFrom((GameSpace.MoveLogStatus) move.futureStatus);
			
				if(skipMove)
				{
					// A pass takes its player from currentStatus, because futureStatus was saved
					// after Calculation had already moved the turn to the next player.
					final GameSpace.MoveLogStatus mls = (GameSpace.MoveLogStatus) move.currentStatus;
					mGameListener.showPass(mls.playerIdMove, gs.playerScore, gs.bank, true);
					mGameListener.setPlayerBar(mls.playerIdMove, gs);
				}
				else phaseMove.run();
			
			}
			while(skipMove || gs.playerIdMove != 0);
			mGameListener.showTypeYourMove(0, 1);
		}
	}
	
	/**
	 * Steps back through the log, restoring the state saved before each move and animating the
	 * reversed move, until it is player 0's turn again.
	 */
	private final class Undo extends Phase
	{
		@Override public int getId()
		{
			return UNDO_PID;
		}
		
		@Override public void run()
		{
			undo();
		}
		
		public void undo()
		{
			mGameListener.showTypeYourMove(-1, 0);
			boolean skipMove;
			do
			{
				final Move move = gs.moveLog.getPrevMove();
				// Unlike Redo, running out of log returns at once, so the closing
				// showTypeYourMove(0, 1) is not reached here.
				if(move == null) return;
			
				final Move backMove = move.createReverse();
				final FMove phaseMove = new FMove(backMove);
				skipMove = move.moveActions == null;
				// After this restore, gs.playerIdMove is the player who made the undone move, so a
				// pass can be shown from gs directly.
				gs.copyFrom((GameSpace.MoveLogStatus) move.currentStatus);
			
				if(skipMove)
				{
					mGameListener.showPass(gs.playerIdMove, gs.playerScore, gs.bank, true);
					mGameListener.setPlayerBar(gs.playerIdMove, gs);
				}
				else phaseMove.run();
			
			}
			while(skipMove || gs.playerIdMove != 0);
			mGameListener.showTypeYourMove(0, 1);
		}
	}
	
	private final class Prepare extends Phase
	{
		/**
		 * Start mode carried by the billet under key 20 and handed on unchanged to Dealing.
		 */
		int mode;
		
		private Prepare(final int typeStart)
		{
			mode = typeStart;
		}
		
		@Override public int getId()
		{
			return PREPARE_PID;
		}
		
		@Override public void run()
		{
			gs.prepare(App.i().isNetworkConnected(), getPlayersSize(), mGameConfig.getCredit());
			setGameInProgress(true);
			gs.setCalculateStatistic(true);
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			mGameListener.setPlayerBar(-1, gs);
			mGameListener.showGameDialog(null);
			// Key 20 passes the start mode to Dealing, which uses it for the first shuffle only.
			pushBilletToStack(new Billet(DEALING_PID).put(20, mode));
		}
	}
	
	/**
	 * Rebuilds the whole card view and the prompt, player bars and any pending dialog from gs.
	 * Nothing in gs is changed except through validateLockUi.
	 */
	private final class RefreshCardCont extends Phase
	{
		@Override public int getId()
		{
			return REFRESH_CARD_CONT_PID;
		}
		
		@Override public void run()
		{
			validateLockUi();
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			final AnimateAction animateAction = new AnimateAction(NineGameManager.this);
			mGameListener.fillCardCont(gs, animateAction);
			animateAction.pause();
			mGameListener.showTypeYourMove(gs.playerIdMove, getRunningVisibleFazeId());
			mGameListener.setPlayerBar(-1, gs);
			mGameListener.showGameDialog(gs.gameDialog);
		}
	}
	
	private final class Dealing extends Phase
	{
		int mode;
		
		Dealing(int mode)
		{
			this.mode = mode;
		}
		
		@Override public int getId()
		{
			return DEALING_PID;
		}
		
		void fillBlanks()
		{
			// Real card codes run 0 to 51, so the blanks get codes from 52 up: blank i gets 52 +
			// i, with attribute bits 12288 set.
			int deck = 52;
			for(int i = 0; i < gs.moveBlanks.length; i++)
				gs.moveBlanks[i] = Pack.setAttr(deck++, 12288, true);
		}
		
		@Override public void run()
		{
			// Первоначальное распределение карт
			final byte[] cards = new byte[36];
			
			// The array holds exactly 36 codes, so this filter must pass no more than 36 of the 52
			// cards, or the write goes out of bounds.
			int k = 0;
			for(byte i = 0; i < 52; i++)
				if(UCard.getValueQKA(i) >= 5)
					cards[k++] = i;
			
			final int playerSize = gs.playerSize;
			
			// A reshuffle keeps the seed, so a restart with it makes the same deal again.
			int shuffleMode = mode;
			do
			{
				shuffle(shuffleMode, cards);
				shuffleMode = START_MODE_RESTART;
			}
			while(isReDealing(cards, playerSize));
			
			// Blanks are refilled before the packs are cleared and redealt.
			fillBlanks();
			
			// -1 marks an empty slot; getPack and createDisableCardNDecks treat -1 as no card.
			Arrays.fill(gs.packs, -1);
			PacksFactory.release();
			final PackList playerList = PacksFactory.getPlayerList(gs.packs);
			
			// Same DealingToPlayers order as in isReDealing, so the hands checked there are
			// exactly the hands dealt here.
			final DealingToPlayers dealingToPlayers = new DealingToPlayers()
			{
				@Override protected void onDeal(int fromRow, int toPlayer, int toPlayerRow)
				{
					int card = cards[fromRow];
					playerList.setColumn(toPlayer);
					// Every dealt card gets attribute 4096; cards of a manually controlled player
					// also get 8192.
					int pack = Pack.setAttr(card, 4096, true);
					if(isManualControl(toPlayer)) pack = Pack.setAttr(pack, 8192, true);
					playerList.set(toPlayerRow, pack);
				}
			};
			dealingToPlayers.start(playerSize, cards.length);
			
			final AnimateAction animateAction = new AnimateAction(NineGameManager.this);
			mGameListener.fillCardCont(gs, animateAction);
			animateAction.pause();
			
			final int nineDiamondCard = UCard.getCard(8, 1);
			// находим игрока у кого 9♦
			FlyAction moveAction = new FlyAction();
			// Fills moveAction with where the card lies; fromX is the column of the player holding
			// it.
			SearchTools.searchPackLocation(gs, moveAction, nineDiamondCard, true);
			// Назначаем первый ход у кого 9♦
			gs.playerIdBeginRound = gs.playerIdMove = moveAction.fromX;
			
			gs.numMove = 0; // обнуляем счетчик ходов
			gs.playerWonRound = -1; // сбрасываем выигравшего игрока
			gs.flags.clear(GameSpace.GF_HUMAN_MOVED);
			
			final int rate = mGameCustom.getRateDefault();
			// With 4 players and a default rate of 10, the bank starts at 40 and each score drops
			// by 10.
			gs.bank = playerSize * rate; // собираем ставку
			for(int i = 0; i < playerSize; i++)
				gs.playerScore[i] -= rate;
			
			// Clearing the log keeps Undo from stepping back into the previous round.
			gs.moveLog.removeAllMoves();
			mGameListener.setEnableUndoRedo(false, false);
			mGameListener.setPlayerBar(-1, gs);
			pushBilletToStack(new Billet(LEAD_FID));
		}
		
		/**
		 * Returns true to force a reshuffle. At every difficulty level, any player holding more
		 * than three cards of value 0 forces one. At levels 1 and 2 it also counts the manual
		 * player's cards of value 0 and value 5: level 1 rejects a total above 1, level 2 a total
		 * above 3. Example: one value-0 card plus one value-5 card gives 2, which is redealt at
		 * level 1 and kept at level 2.
		 */
		boolean isReDealing(byte[] cards, int playerSize)
		{
			final SparseIntArray playerSix = new SparseIntArray();
			final SparseIntArray playerAce = new SparseIntArray();
			
			final DealingToPlayers dealingToPlayers = new DealingToPlayers()
			{
				@Override
				protected void onDeal(int fromRow, int toPlayer, int toPlayerRow)
				{
					final int card = cards[fromRow];
					if(UCard.getValue(card) == 5)
					{
						int sixCount = playerSix.get(toPlayer, 0);
						playerSix.put(toPlayer, ++sixCount);
					}
					else if(UCard.getValue(card) == 0)
					{
						int aceCount = playerAce.get(toPlayer, 0);
						playerAce.put(toPlayer, ++aceCount);
					}
				}
			};
			dealingToPlayers.start(playerSize, cards.length);
			
			final int level = mGameConfig.getDifficultyLevel();
			int manualPlayerTail = 0;
			final int manualPlayer = getManualPlayer();
			
			// Every player is checked for the value-0 limit; only the manual player's count is
			// added to the tail.
			for(int i = 0; i < playerAce.size(); i++)
			{
				int aceCount = playerAce.valueAt(i);
				if(playerAce.keyAt(i) == manualPlayer) manualPlayerTail += aceCount;
				if(aceCount > 3)
				{
					if(DEBUG) Log.i(TAG, "Пересдача Много тузов aceCount = " + aceCount);
					return true;
				}
			}
			
			// Only the manual player's value-5 count matters, so the loop stops once that key is
			// found.
			for(int i = 0; i < playerSix.size(); i++)
			{
				int n = playerSix.valueAt(i);
				if(playerSix.keyAt(i) == manualPlayer)
				{
					manualPlayerTail += n;
					break;
				}
			}
			
			final boolean reDealing;
			switch(level)
			{
				case 1:
					reDealing = manualPlayerTail > 1;
					break;
				case 2:
					reDealing = manualPlayerTail > 3;
					break;
				default:
					reDealing = false;
					break;
			}
			if(reDealing) if(DEBUG) Log.i(TAG, "Пересдача manualPlayerTail = " + manualPlayerTail);
			return reDealing;
		}
	}
	
	private final class Calculation extends Phase
	{
		@Override public int getId()
		{
			return CALCULATION_FID;
		}
		
		@Override public void run()
		{
			final PackList playerList = PacksFactory.getPlayerList(gs.packs, gs.playerIdMove);
			
			// An empty hand means the mover has laid all their cards and takes the whole bank.
			if(playerList.getPackCount() == 0)
			{
				gs.playerScore[gs.playerIdMove] += gs.bank;
				gs.numRound++;
				
				// Key 20 = 1 is the start mode the next deal will use once the dialog is closed.
				putDialogBillet(-1, new Billet(DEALING_PID).put(20, 1));
				
				boolean roundWonIsGameOver = false;
				// A player at zero or below ends the game after this round, so the total-score
				// phase is queued behind the same dialog.
				for(int i = 0; i < getPlayersSize(); i++)
					if(gs.playerScore[i] <= 0)
					{
						putDialogBillet(-1, new Billet(CALCULATE_TOTAL_SCORE_FID));
						roundWonIsGameOver = true;
						break;
					}
				
				// The log is cleared so the finished round cannot be undone.
				gs.moveLog.removeAllMoves();
				gs.playerWonRound = gs.playerIdMove;
				gs.gameDialog = new MPPlayArgsDialog(ROUND_WON_DID, gs.playerWonRound)
				.setArg1(roundWonIsGameOver);
				mGameListener.showTypeYourMove(-1, 0);
				mGameListener.showGameDialog(gs.gameDialog);
			}
			else
			{
				gs.numMove++;

				// Turn passes in a cycle: with 3 players, player 2 is followed by player 0.
				final int k = getPlayersSize();
				gs.playerIdMove++;
				if(gs.playerIdMove >= k) gs.playerIdMove = 0;
				
				final Move move = gs.moveLog.getCurrentMove();
				// Saves the state after the turn change on the move just made; Redo restores
				// exactly this futureStatus.
				if(move != null) move.futureStatus = gs.createMoveLogStatus();
				pushBilletToStack(new Billet(LEAD_FID));
			}
		}
	}

	private final class CalculateTotalScore extends Phase
	{
		@Override public int getId()
		{
			return CALCULATE_TOTAL_SCORE_FID;
		}

		@Override public void run()
		{
			for(int i = 0; i < getPlayersSize(); i++)
			{
				// The final result is the score minus the starting credit: a score of 130 with a
				// credit of 100 gives 30. The value is then stored as a short.
				int n = (int) (gs.playerScore[i] - mGameConfig.getCredit());
				gs.playerScore[i] = (short) n;
				final RateManager.Rate oldRate = mRm.getRate(i, null);
				// totalScore adds this game's result to any earlier stored total for that player.
				final RateManager.Rate rate = new RateManager.Rate(i, oldRate != null ? (oldRate.totalScore + (int) n) : n, n);
				mRm.putRate(rate);
			}
			
			mRm.save();
			

			// Locking the UI and clearing the billet stack ensures no queued phase runs after the
			// game is over.
			doLockUi();
			gs.billetStack.clear();
			gs.moveLog.removeAllMoves();
			
			gs.setCalculateStatistic(false);
			onFinishGame();
			checkForAccomplishments(-1, -1);
			mGameListener.gameOver(gs.playerWonRound);
		}
	}
	
	private final class Lead extends Phase
	{
		@Override public int getId()
		{
			return LEAD_FID;
		}
		
		@Override public boolean isInvisible()
		{
			return false;
		}
		
		@Override public void run()
		{
			// A null action means the player to move has no card that can be laid.
			final FlyAction action = SearchTools.lead(gs, gs.playerIdMove, mGameConfig.getDifficultyLevel());
			
			if(action == null)
			{
				// Moves are logged only after a human has moved this round (flag set in move(),
				// cleared in Dealing), so earlier computer moves cannot be undone.
				if(gs.flags.get(GameSpace.GF_HUMAN_MOVED))
				{
					final Move move = new Move();
					move.currentStatus = gs.createMoveLogStatus();
					gs.moveLog.add(move);
				}
				
				final boolean isAdd = addScore(gs.playerIdMove);
				
				mGameListener.showPass(gs.playerIdMove, gs.playerScore, gs.bank, isAdd);
				pushBilletToStack(new Billet(CALCULATION_FID));
			}
			else
			{
				mGameListener.showTypeYourMove(gs.playerIdMove, getId());
				
				// A human player gets an unlocked UI, and play continues only when move() is
				// called.
				if(isManualControl(gs.playerIdMove)) pushBilletToStack(new Billet(UNLOCK_UI_PID));
				else
				{
					final Move move = new Move();
					move.moveActions = new ArrayList<>();
					move.moveActions.add(action);
					final FMove phaseMove = new FMove(move);
					
					if(gs.flags.get(GameSpace.GF_HUMAN_MOVED))
					{
						move.currentStatus = gs.createMoveLogStatus();
						gs.moveLog.add(move);
					}
					
					phaseMove.run();
					// A computer move runs Calculation inline instead of queuing it; Calculation
					// then queues the next Lead.
					Calculation calculation = (Calculation) getPreloadedPhases(new Billet(CALCULATION_FID));
					calculation.run();
				}
			}
		}
		
		/**
		 * Takes one default stake from the player into the bank only if their score is above zero,
		 * and returns whether it did. Example: a score of 5 with a rate of 10 becomes -5 and the
		 * bank rises by 10; a score of 0 pays nothing.
		 */
		public boolean addScore(final int player)
		{
			final int rateDefault = gs.playerScore[player] > 0 ? mGameCustom.getRateDefault() : 0;
			final boolean res = rateDefault > 0;
			if(res)
			{
				gs.playerScore[player] -= rateDefault;
				gs.bank += rateDefault;
			}
			return res;
		}
	}
	
	private final class FMove extends PhaseMove
	{
		public FMove(Move nOperatePackLogDataList)
		{
			super(nOperatePackLogDataList);
        }

        @Override public void run()
        {
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
			// Animates moveRoot with the configured move animation and the card flip sound.
			relocatePack(moveRoot, 0, mGameConfig.getAnimationMove(), false, R.raw.put_card_flip);
		}
	}
	
	private static final String TAG = "NineGameManager";

	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * The transient fields are set in the constructor from the controller.
	 */
	private transient NineConfig mGameConfig;

	private transient NineGameListener mGameListener;

	private transient RateManager mRm;

	private NineCustom mGameCustom;

	/**
	 * The same object as gf, cast once so the game-specific fields can be reached.
	 */
	private GameSpace gs;
	
	/**
	 * Dialog id for the round-won dialog; the FID values are phase ids used in billets.
	 */
	public static final int ROUND_WON_DID = 0;
	public static final int LEAD_FID = 1;
	public static final int CALCULATION_FID = 2;
	public static final int CALCULATE_TOTAL_SCORE_FID = 3;
	
	public NineGameManager(final IActivityController nGSC, final GameFields gf)
	{
		super(nGSC, gf);
		
		gs = (GameSpace) this.gf;
		
		mGameConfig = (NineConfig) nGSC.getGameConfig();
		mGameCustom = (NineCustom) nGSC.getGameCustom();
		mGameListener = (NineGameListener) nGSC;
		
		// Phases without arguments are built once and reused. Prepare, Dealing and FMove take
		// billet arguments, so getPreloadedPhases builds them fresh.
		putPreloadedPhases(new Undo());
		putPreloadedPhases(new Redo());
		putPreloadedPhases(new RefreshCardCont());
		putPreloadedPhases(new Lead());
		putPreloadedPhases(new Calculation());
		putPreloadedPhases(new CalculateTotalScore());
		
		mRm = new RateManager(nGSC.getActivity(), nGSC.getGameId(), 0, getPlayersSize());
		mRm.load();
	}

	/**
	 * Builds the GameSpace prepared with the configured player count and credit.
	 */
	@Override protected GameFields createGameFields(final IActivityController nGSC)
	{
		final GameSpace l_gs = new GameSpace();
		final NineConfig nineConfig = (NineConfig) nGSC.getGameConfig();
		l_gs.prepare(App.i().isNetworkConnected(), nineConfig.getPlayersSize(),
				nineConfig.getCredit());
		return l_gs;
	}
	
	@Override
	public NineGameListener getGameListener()
	{
		return this.mGameListener;
	}

	@Override
	public RateManager getRateManager()
	{
		return this.mRm;
	}

	@Override
	public Phase getPreloadedPhases(final Billet nBillet)
	{
		Phase phase = null;
		switch(nBillet.phaseId)
		{
			case PREPARE_PID:
				phase = new Prepare(nBillet.getInt(20));
				break;
			case DEALING_PID:
				phase = new Dealing(nBillet.getInt(20));
				break;
			case MOVE_PID:
				// Key 0 holds the Move that move() puts into the billet.
				phase = new FMove((Move) nBillet.get(0));
				break;
			default:
				phase = super.getPreloadedPhases(nBillet);
				break;
		}
		return phase;
	}
	
	@Override
	public void createActionsToMove(int srcCard, int destCard, List<FlyAction> output)
	{
		// Only works while UI moves are not locked. The source must be in a hand (fromName 0) of a
		// manually controlled player. A destCard other than -1 tests only that target; otherwise
		// each move blank is tried in turn and the first legal one is used.
		if(hasOnUiMove())
		{
			final FlyAction moveAction = new FlyAction();
			int srcPack = SearchTools.searchPackLocation(gs, moveAction, srcCard, true);
			
			if(moveAction.fromName != 0 || !isManualControl(moveAction.fromX)) return;
			final boolean isTestPack = destCard != -1;
			
			for(int moveBlank : gs.moveBlanks)
			{
				if(isTestPack) moveBlank = destCard;
				SearchTools.searchPackLocation(gs, moveAction, moveBlank, false);
				
				// Any target outside the move area (toName 1) ends the search with no action.
				if(moveAction.toName != 1) return;
				
				final int testRow = isTestPack ? moveAction.toY : -1; 
							
				if(DEBUG) Log.d(TAG,
						"createActionsToMove moveAction=" + moveAction + " srcPack=" + UCard.getCardName(Pack.getCard(srcCard)) 
						+ " targetPack=" + UCard.getCardName(Pack.getCard(moveBlank)));
				
				if(SearchTools.checkLead(gs, srcPack, moveAction.toX, testRow))
				{
					final int card = Pack.getCard(srcPack);
					// The target row comes from the card's value, not from the slot that was
					// tested.
					final int row = SearchTools.calculateMoveRow(UCard.getValueQKA(card));
					
					moveAction.toY = row;
					output.add(moveAction);
					return; // раскладываем на одну доступную карту
				}
				
				if(isTestPack) return;
			}

		}
	}
	
	/**
	 * Reports the player's cards that cannot be laid on any of the four columns, so they can be
	 * shown as disabled.
	 */
	@Override public void createDisableCardNDecks(final int player, final Collection<Integer> output)
	{
		final PackList playerList = PacksFactory.getPlayerList(gs.packs, player);
		for(int i = 0; i < playerList.size(); i++)
		{
			final int pack = playerList.get(player, i);
			if(pack == -1) continue;
			boolean add = true;
			for(int k = 0; k < 4; k++)
				if(SearchTools.checkLead(gs, pack, k, -1))
				{
					add = false;
					break;
				}
			if(add) output.add(Pack.getCardNDeck(pack));
		}
	}
	
	@Override
	public List<Integer> getSubPacks(int srcPack)
	{
		subPacks.clear();
		FlyAction action = new FlyAction();
		SearchTools.searchPackLocation(gs, action, srcPack, true);
		if(action.fromName == 0 && action.fromX == getManualPlayer())
			subPacks.add(srcPack);
		return subPacks;
	}
	
	@Override
	public Collection<FlyAction> getTargetActions(int srcCard)
	{
		targetActions.clear();
		final PackList moveList = PacksFactory.getMoveList(gs.packs);
		for(int k = 0; k < 4; k++)
		{
			fillTargetActions(moveList, k, targetActions);
		}
		return targetActions;
	}
	
	/**
	 * Adds the drop targets for one column. An empty column gives row -1, and a column with one
	 * card gives the row calculateMoveRow(8). Longer columns offer their lowest card unless its
	 * value is 5 and their highest card unless its value is 0.
	 */
	private void fillTargetActions(PackList moveList, int column, Collection<FlyAction> output)
	{
		final int len = moveList.setColumn(column).getPackCount();
		if(len < 2)
		{
			int row = -1;
			if(len == 1) row = SearchTools.calculateMoveRow(8);
			FlyAction action = new FlyAction(column, row, column, row, 1, 1);
			output.add(action);
		}
		else
		{
			final int minOfRow = SearchTools.indexOfMinCard(moveList);
			int minCard = moveList.get(minOfRow);
			if(UCard.getValue(minCard) != 5)
			{
				FlyAction action = new FlyAction(column, minOfRow, column, minOfRow, 1, 1);
				output.add(action);
			}
			
			final int maxOfRow = SearchTools.indexOfMaxCard(moveList);
			if(UCard.getValue(moveList.get(maxOfRow)) != 0)
			{
				FlyAction action = new FlyAction(column, maxOfRow, column, maxOfRow, 1, 1);
				output.add(action);
			}
		}
	}
	
	@Override
	public int getPack(int column, int row, int name)
	{
		final PackList packlist = PacksFactory.getPackList(gs.packs, column, name);
		return packlist == null ? -1 : packlist.get(row);
	}
	
	@Override
	public void move(final List<FlyAction> nActions, final boolean banAnimation)
	{
		if(DEBUG) Log.v(TAG, "move");
		
		// The UI stays locked until a later phase unlocks it.
		doLockUi();
		gs.flags.set(GameSpace.GF_HUMAN_MOVED);
		final Move move_ = new Move();
		move_.moveActions = new ArrayList<>(nActions);
		// The state is saved before the move is applied, so Undo can restore it.
		move_.currentStatus = gs.createMoveLogStatus();
		gs.moveLog.add(move_);
		// The move phase and then Calculation are queued, and the game thread is woken to run
		// them.
		pushBilletToStack(new Billet(MOVE_PID).put(0, move_));
		pushBilletToStack(new Billet(CALCULATION_FID));
		notifyGameThread();
	}
	
	@Override
	public boolean hasOnUiMove()
	{
		// Lock flag 6 controls moves and flag 7 controls other UI actions.
		return !getLockUiFlag(6);
	}
	
	@Override
	public boolean hasOnUiAction()
	{
		return !getLockUiFlag(7);
	}
}
