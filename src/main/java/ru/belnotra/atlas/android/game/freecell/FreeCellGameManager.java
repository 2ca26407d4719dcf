/*
 * Drives a FreeCell-style solitaire round on top of the card SDK's GameManager. Each step of play
 * is a Phase subclass, which getPreloadedPhases builds from a Billet and which runs when that
 * billet reaches the game thread. A new game runs Prepare, which pushes Dealing. A player move
 * goes through move, prepareMove and PMove, which may then chain to AutoMove or offer AutoMoveAll,
 * while Undo and Redo replay logged moves through PMove. All phases share the GameSpace (gs, the
 * same object as the inherited gf), the FreeCellConfig, the listener that updates the screen and
 * the Statistic, which is saved when a game is abandoned or won.
 */
package ru.belnotra.atlas.android.game.freecell;

import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.GameDialogList;
import ru.belnotra.atlas.android.game.spider.Status;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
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
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.Statistic;

public final class FreeCellGameManager extends GameManager
{
	private static final String TAG = FreeCellGameManager.class.getSimpleName();
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Same object as the inherited gf, cast to GameSpace so the FreeCell fields (blanks, score,
	 * moveCount, autoMoveRequest) can be reached.
	 */
	private GameSpace gs;
	
	private FreeCellConfig mGameConfig;
	private FreeCellGameListener mGameListener;
	
	private IActivityController mAc;
	
	/**
	 * Scratch copy of the pack array, sized to GameSpace.PACK_SIZE; AutoMove and PMove.getAllMy
	 * copy gs.packs into it and build their search lists from the copy rather than the live
	 * layout.
	 */
	private int[] mClonePacks = new int[GameSpace.PACK_SIZE];
	
	/**
	 * Loaded from the config at construction; a fresh Statistic(0) is used when nothing was saved.
	 */
	private Statistic mStatistic;
	
	public FreeCellGameManager(IActivityController ac, GameFields gs)
	{
		super(ac, gs);
		
		mAc = ac;
		
		// The cast requires gf to be a GameSpace, the type createGameFields builds.
		this.gs = (GameSpace) gf;
		
		this.mGameConfig = (FreeCellConfig) ac.getGameConfig();
		
		// The activity controller must also implement FreeCellGameListener, or this cast throws
		// ClassCastException.
		mGameListener = (FreeCellGameListener) ac;
		
		// These four phases take no arguments, so one instance each is registered; the phases that
		// need billet data are built per call in getPreloadedPhases.
		putPreloadedPhases(new AutoMove());
		putPreloadedPhases(new Undo());
		putPreloadedPhases(new Redo());
		putPreloadedPhases(new RefreshCardCont());
		
		mStatistic = (Statistic) mGameConfig.loadStatistic();
		
		if (mStatistic == null)
		{
			mStatistic = new Statistic(0);
		}
	}
	
	@Override
	protected GameFields createGameFields(IActivityController gsc)
	{
		GameSpace gs = new GameSpace();
		gs.prepare(App.i().isNetworkConnected());
		
		return gs;
	}
	
	public Statistic getStatistic()
	{
		return mStatistic;
	}
	
	@Override
	public GameListener getGameListener()
	{
		return mGameListener;
	}

	@Override
	public Phase getPreloadedPhases(Billet billet)
	{
		Phase phase;
		
		// Each case reads the billet key its producer wrote: 20 carries the start mode (Prepare
		// pushes Dealing with it), 0 the Move (from move) and 10 the action list (from the
		// auto-move dialog in PMove).
		switch (billet.phaseId)
		{
			case Prepare.ID :
				phase = new Prepare(billet.getInt(20));
				break;
			case Dealing.ID :
				phase = new Dealing(billet.getInt(20));
				break;
			case PMove.ID :
				phase = new PMove((Move) billet.get(0));
				break;
			case AutoMoveAll.ID :
				phase = new AutoMoveAll((List<FlyAction>) billet.get(10));
				break;
			default :
				phase = super.getPreloadedPhases(billet);
				break;
		}
		
		return phase;
	}
	
	/*
	 * ********************* ******* Phases ******* *********************
	 */
	
	private final class Prepare extends Phase
	{
		public static final int ID = 68;

		int mode;

		private Prepare(int typeStart)
		{
			mode = typeStart;
		}

		@Override
		public int getId()
		{
			return ID;
		}

		@Override
		public void run()
		{
			// If the previous game is still being counted (the flag set below and cleared in
			// initGameOver on a win), it is recorded as a loss before the board is reset;
			// RESURRECTION_FORCE_MODE skips this, so restarting that way records no loss.
			if (gs.hasCalculateStatistic() && mode != Dealing.RESURRECTION_FORCE_MODE)
			{
				calculateStatistic();
				mGameConfig.saveStatistic(mStatistic);
			}
			
			gs.prepare(App.i().isNetworkConnected());
			
			setGameInProgress(true);
			
			// From here an abandoned game counts as a loss at the next Prepare, unless
			// initGameOver clears the flag on a win.
			gs.setCalculateStatistic(true);
			
			boolean winningDeal = (mode == Dealing.RANDOM_WINNING_MODE);

			// In other modes, such as RESURRECTION_FORCE_MODE, the winning-deal flag is not
			// changed here.
			if (winningDeal || mode == Dealing.DEFAULT_MODE)
			{
				// flag 3 marks a randomly chosen winning deal
				gs.flags.set(GameFields.GF_WINNING_DEAL, winningDeal);
			}
			
			mGameListener.setEnableUndoRedo(gf.moveLog.isUndo(), gf.moveLog.isRedo());
			
			mGameListener.setScore(gs.score);
			mGameListener.setCountMove(gs.moveCount);
			
			// Dealing runs as its own phase with the same mode, which it passes to shuffle.
			pushBilletToStack(new Billet(Dealing.ID).put(20, mode));
		}
		
		/**
		 * Loss works as a losing streak: after a win (lastResult true) it restarts at 1, otherwise
		 * it grows, e.g. a loss of 2 after two abandoned games becomes 3, while a win in between
		 * would make it 1.
		 */
		private void calculateStatistic()
		{
			mStatistic.setTotalGame(mStatistic.getTotalGame() + 1);

			if (mStatistic.getTotalGame() == 1)
			{
				mStatistic.setLoss(mStatistic.getLoss() + 1);
			}
			else
			{
				mStatistic.setLoss(mStatistic.isLastResult() ? 1 : mStatistic.getLoss() + 1);
				mStatistic.setLastResult(false);
			}
		}
	}
	
	private final class Dealing extends Phase
	{
		public static final int ID = 69;

		public static final int DEFAULT_MODE = 0;
		public static final int RESURRECTION_FORCE_MODE = 2;
		public static final int RANDOM_WINNING_MODE = 3;

		int mode;

		public Dealing(int mode)
		{
			this.mode = mode;
		}

		@Override
		public int getId()
		{
			return ID;
		}

		@Override
		public void run()
		{
			/*
			 * Prepare
			 */
			fillBlanks();
			
			// Every slot is cleared to -1 before the deck list is filled, and PacksFactory.release
			// is called before any list is requested from it.
			Arrays.fill(gf.packs, -1);
			PacksFactory.release();

			/*
			 * Dealing
			 */
			int currentCard;
			int currentPack;

			int currentDealCol = 0;

			Move move;
			FlyAction dealAction;

			int cardSize = 52;

			PackList deckList = PacksFactory.getDeckList(gf.packs);
			
			// Each of the 52 card ids is stored with attribute 4096 set, and shuffle then reorders
			// the deck list according to the mode.
			for (currentCard = 0; currentCard < cardSize; currentCard++)
			{
				currentPack = Pack.setAttr(currentCard, 4096, true);
				deckList.set(currentCard, currentPack);
			}
			
			shuffle(mode, deckList);
			
			AnimateAction action = new AnimateAction(FreeCellGameManager.this);
			// The card container is rebuilt from the shuffled layout and paused before the deal
			// animation runs.
			mGameListener.fillCardCont(gf, action);
			action.pause();
			
			move = new Move();

			move.moveActions = new ArrayList<FlyAction>();

			move.startOffset = 80;
			
			currentDealCol = 0;

			// deal the deck one card per column in turn
			for (currentCard = 0; currentCard < cardSize; currentCard++)
			{
				// Each action flies deck card currentCard (location code 2) to column
				// currentDealCol (code 6, the code getTargetActions uses for columns); with 8
				// columns card i lands in column i % 8, so 52 = 6 x 8 + 4 gives columns 0-3 seven
				// cards and columns 4-7 six.
				dealAction = new FlyAction(0, currentCard, currentDealCol++, -1, 2, 6);
				move.moveActions.add(dealAction);
				
				if (currentDealCol >= GameSpace.COLUMN_COUNT)
				{
					currentDealCol = 0;
				}
			}

			// Dealing does not go through prepareMove, so it makes no move-log entry and no score
			// change.
			relocatePack(move, 0, mGameConfig.getAnimationDealing(), false, R.raw.put_card_flip);

			if (mGameConfig.isIlluminationMoves())
			{
				mGameListener.refreshCardIllumination();
			}
			
			pushBilletToStack(new Billet(UNLOCK_UI_PID));
		}
		
		/**
		 * Blank ids continue after the 52 card ids: stores and homes interleave (store 0 = 52,
		 * home 0 = 53, ..., home 3 = 59) and columns take 60 to 67; homeBlanks is indexed by the
		 * storeBlanks length, so both arrays must be the same size.
		 */
		void fillBlanks()
		{
			int blankCounter = 52;
			int i;
			
			for (i = 0; i < gs.storeBlanks.length; i++)
			{
				gs.storeBlanks[i] = Pack.setAttr(blankCounter++, 12288, true);
				gs.homeBlanks[i] = Pack.setAttr(blankCounter++, 12288, true);
			}
			
			for (i = 0; i < gs.columnBlanks.length; i++)
			{
				gs.columnBlanks[i] = Pack.setAttr(blankCounter++, 12288, true);
			}
		}
	}

	private final class RefreshCardCont extends Phase
	{
		public static final int ID = 70;
		
		@Override
		public int getId()
		{
			return ID;
		}
		
		@Override
		public void run()
		{
			// Redraws score, move count, undo/redo state and cards from gs, and shows again
			// whatever dialog is stored in gs.gameDialog.
			validateLockUi();
			
			mGameListener.setScore(gs.score);
			mGameListener.setCountMove(gs.moveCount);
			
			mGameListener.setEnableUndoRedo(gf.moveLog.isUndo(), gf.moveLog.isRedo());
			
			AnimateAction action = new AnimateAction(FreeCellGameManager.this);

			mGameListener.fillCardCont(gf, action);
			
			action.pause();
			
			mGameListener.showGameDialog(gs.gameDialog);

			if (mGameConfig.isIlluminationMoves())
			{
				mGameListener.refreshCardIllumination();
			}
		}
	}

	private final class PMove extends PhaseMove
	{
		public static final int ID = 73;

		public PMove(Move move)
		{
			super(move);
		}

		@Override
		public void run()
		{
			mGameListener.setEnableUndoRedo(gf.moveLog.isUndo(), gf.moveLog.isRedo());
			
			relocatePack(moveRoot.moveActions, 0, faster, R.raw.put_card_flip);
			
			if (mGameConfig.isIlluminationMoves())
			{
				mGameListener.refreshCardIllumination();
			}
			
			int remainsCards = calculateRemainsCards();
			
			// Every run, including those started by AutoMove, Undo and Redo, takes one point and
			// adds one move; a move to a home already gained 10 in prepareMove, so its net is +9.
			mGameListener.setScore(--gs.score);
			mGameListener.setCountMove(++gs.moveCount);
			
			// Once all 52 cards are home, the game ends before any auto-move offer.
			if (remainsCards <= 0)
			{
				initGameOver();
			}
			else if (!gs.autoMoveRequest)
			{
				// The dialog is offered only when automatic moving is off; with it on, move()
				// pushes AutoMove instead.
				if (!mGameConfig.isAutoMove())
				{
					List<FlyAction> actions = getAllMy();
					
					if (actions != null)
					{
						gs.autoMoveRequest = true;
						
						gs.gameDialog = new GameDialogList.DialogAutoMoveAll();
						
						// Declining only unlocks the UI; accepting runs AutoMoveAll with the
						// precomputed actions.
						putDialogBillet(DialogInterface.BUTTON_NEGATIVE, new Billet(UNLOCK_UI_PID));
						putDialogBillet(DialogInterface.BUTTON_POSITIVE, new Billet(AutoMoveAll.ID).put(10, actions));
						
						mGameListener.showGameDialog(gs.gameDialog);
					}
				}
			}
		}
		
		List<FlyAction> getAllMy()
		{
			List<FlyAction> actions = new ArrayList<FlyAction>();
			ArrayList<PackList> fromPackList = new ArrayList<PackList>();
			
			// The search runs on the scratch copy; gs.packs is used below only to count the cards
			// already home.
			System.arraycopy(gs.packs, 0, mClonePacks, 0, mClonePacks.length);
			
			fromPackList.add(PacksFactory.getColumnList(mClonePacks));
			fromPackList.add(PacksFactory.getStoreList(mClonePacks));
			
			PackList toPackList = PacksFactory.getHomeList(mClonePacks);
			
			ru.belnotra.atlas.android.game.solitaire.SearchTools
				.createAutoActions(fromPackList, toPackList, actions);
			
			PackList moveList = PacksFactory.getHomeList(gs.packs, -1);
			
			// offer the auto move only when it brings every card home
			if (actions.size() == 0 || actions.size() + moveList.getPackCount() != 52)
			{
				// E.g. 40 cards home and 12 found actions give 52 and the list is kept; 40 home
				// and 11 actions give null, so no dialog is shown.
				actions = null;
			}
			
			return actions;
		}
	}
	
	private final class AutoMove extends Phase
	{
		public static final int ID = 75;

		@Override
		public int getId()
		{
			return ID;
		}
		
		@Override
		public void run()
		{
			// Collects every move to a home that SearchTools finds from the columns and stores of
			// the scratch copy.
			List<FlyAction> actions = new ArrayList<FlyAction>();
			ArrayList<PackList> fromPackList = new ArrayList<PackList>();
			
			System.arraycopy(gs.packs, 0, mClonePacks, 0, mClonePacks.length);
			
			fromPackList.add(PacksFactory.getColumnList(mClonePacks));
			fromPackList.add(PacksFactory.getStoreList(mClonePacks));
			
			PackList toPackList = PacksFactory.getHomeList(mClonePacks);
			
			ru.belnotra.atlas.android.game.solitaire.SearchTools
				.createAutoActions(fromPackList, toPackList, actions);
			
			if (actions.size() != 0)
			{
				PMove fMove;
				Move move;
				List<FlyAction> moveActions;
				
				// Each found action becomes its own logged Move through prepareMove and runs at
				// once as a faster PMove on this thread, so each is a separate undo step and goes
				// through PMove's scoring and game-over check.
				for (FlyAction action : actions)
				{
					moveActions = new ArrayList<FlyAction>(1);
					moveActions.add(action);
					
					move = prepareMove(moveActions);
					
					fMove = new PMove(move);
					fMove.faster = true;
					fMove.run();
				}
			}
		}
	}
	
	private final class AutoMoveAll extends Phase
	{
		public static final int ID = 76;
		
		List<FlyAction> actions;
		
		public AutoMoveAll(List<FlyAction> actions)
		{
			this.actions = actions;
		}
		
		@Override
		public int getId()
		{
			return ID;
		}
		
		@Override
		public void run()
		{
			/* create auto move */
			
			Move move = new Move();

			move.startOffset = 80;
			move.moveActions = actions;
			
			relocatePack(move, 0, mGameConfig.getAnimationMove(), false, R.raw.put_card_flip);
			
			int remainsCards = calculateRemainsCards();

			// The score gains 9 per card (10 for reaching home less 1 per move), e.g. 12 cards add
			// 108; the batch counts as toHomeCardCount moves but is never added to the move log.
			int toHomeCardCount = actions.size();
			gs.score = gs.score + toHomeCardCount * 10 - toHomeCardCount;
			mGameListener.setScore(gs.score);
			mGameListener.setCountMove(gs.moveCount += toHomeCardCount);
			
			if  (remainsCards <= 0)
			{
				initGameOver();
			}
			else
			{
				// With the log emptied, the undo and redo buttons are refreshed to match.
				gs.moveLog.removeAllMoves();
				mGameListener.setEnableUndoRedo(gf.moveLog.isUndo(), gf.moveLog.isRedo());
			}
		}
	}

	/*
	 * **********************
	 * ******* Tools ******* **********************
	 */

	@Override
	public List<Integer> getSubPacks(int rawPack)
	{
		// Locates rawPack and then refills the shared subPacks list through SearchTools; the same
		// list object is returned each call, so callers should not keep it across calls.
		FlyAction moveAction = new FlyAction();
		
		SearchTools.packLocation(gs, moveAction, rawPack, true);
		
		subPacks.clear();
		SearchTools.getSubPacks(gf.packs, moveAction, rawPack, subPacks);

		return subPacks;
	}

	/**
	 * Create actions to move.
	 * 
	 * @param fromRawPack
	 *            from pack
	 * @param toRawPack
	 *            is grid touch
	 * @param actions
	 *            result
	 */
	@Override
	public void createActionsToMove(int fromRawPack, int toRawPack, List<FlyAction> actions)
	{
		// Does nothing unless a UI move is allowed; actions stays unchanged when no target is
		// found (-1), and destinations are added only when source actions were gathered.
		if (hasOnUiMove())
		{
			FlyAction moveAction = new FlyAction();

			SearchTools.packLocation(gs, moveAction, fromRawPack, true);
			
			int searchToPackLocation = SearchTools.searchToPackLocation(gs, fromRawPack, toRawPack, targetActions, moveAction);

			if (searchToPackLocation != -1)
			{
				if (DEBUG)
					Log.d(TAG, "createActionsToMove moveAction=" + moveAction + " srcPack="
							+ UCard.getCardName(Pack.getCard(fromRawPack)) + " targetPack="
							+ UCard.getCardName(Pack.getCard(searchToPackLocation)));

				SearchTools.getFromPacks(gf.packs, moveAction, actions);

				if (actions.size() > 0)
				{
					SearchTools.getToPacks(gf.packs, moveAction, actions);
				}
			}
		}
	}

	/**
	 * Fills result with one list per column key 0 to 7, reusing and clearing lists already in the
	 * map so a caller can pass the same map each time.
	 */
	public void createDisableCardNDecks(Map<Integer, List<Integer>> result)
	{
		int[] packs = gs.packs;

		for (int col = 0; col < GameSpace.COLUMN_COUNT; col++)
		{
			List<Integer> disableCardNDecks = result.get(col);

			if (disableCardNDecks == null)
			{
				disableCardNDecks = new ArrayList<Integer>();
				result.put(col, disableCardNDecks);
			}
			else
				disableCardNDecks.clear();

			SearchTools.getSubColumnsCardNDeck(packs, col, disableCardNDecks);
		}
	}

	@Override
	public Collection<FlyAction> getTargetActions(int srcCard)
	{
		if (DEBUG)
			Log.d(TAG, "getTargetActions");
		
		// targetActions is shared and rebuilt here: all 8 columns (code 6), only empty stores
		// (code 4) and all 4 homes (code 5), with row -1 marking an empty destination.
		targetActions.clear();
		
		FlyAction targetAction;
		PackList columnsList = PacksFactory.getColumnList(gs.packs);
		
		int col;
		
		for (col = 0; col < GameSpace.COLUMN_COUNT; col++)
		{
			int row;
			if (columnsList.get(col, 0) == -1)
			{
				row = -1;
			}
			else
			{
				row = columnsList.getPackCount() - 1;
			}
			
			targetAction = new FlyAction(col, row, col, row, 6, 6);
			targetActions.add(targetAction);
		}
		
		// ---- STORE ---- //
		PackList storeList = PacksFactory.getStoreList(gs.packs);
		
		for (col = 0; col < GameSpace.STORE_COUNT; col++)
		{
			if (storeList.get(col, 0) == -1)
			{
				targetAction = new FlyAction(col, -1, col, -1, 4, 4);
				targetActions.add(targetAction);
			}
		}
		
		// ---- HOME ---- //
		PackList homeList = PacksFactory.getHomeList(gs.packs);

		for (col = 0; col < GameSpace.HOME_COUNT; col++)
		{
			int homeRow;
			
			if (homeList.get(col, 0) == -1)
			{
				homeRow = -1;
			}
			else
			{
				homeRow = homeList.getPackCount() - 1;
			}

			targetAction = new FlyAction(col, homeRow, col, homeRow, 5, 5);
			targetActions.add(targetAction);
		}
		
		return targetActions;
	}

	public boolean hasSelectablePack(int pack)
	{
		// Blank slots are always selectable; a column card (code 6) is selectable when getSubPacks
		// finds packs for it, and a card elsewhere only when flag 8192 is set.
		boolean selectable = true;

		if (!Pack.isBlank(pack))
		{
			FlyAction flyAction = new FlyAction();
			
			SearchTools.packLocation(gs, flyAction, pack, true);
			
			if (flyAction.fromName == 6)
			{
				selectable = (getSubPacks(pack).size() > 0);			
			}
			else
			{
				selectable = Pack.isFlag(pack, 8192);
			}
			
		}
		
		return selectable;
	}
	
	@Override
	public int getPack(int col, int row, int name)
	{
		int result = -1;
		
		PackList packList = PacksFactory.getPackList(gf.packs, col, name);

		// Returns -1 when PacksFactory has no list for that col and name.
		result = (packList == null ? -1 : packList.get(row));

		return result;
	}

	@Override
	protected int nextShuffleWinningSeed()
	{
		// A winning deal uses a seed picked uniformly from the freeCellSeeds resource array; an
		// empty array would make nextInt throw.
		int[] freeCellSeeds = mAc.getActivity().getResources().getIntArray(R.array.freeCellSeeds);
		
		int seedIndex = new Random().nextInt(freeCellSeeds.length);
		
		return freeCellSeeds[seedIndex];
	}

	/*
	 * **************************
	 * ******* GameAction ******* **************************
	 */

	@Override
	public void move(List<FlyAction> actionsForMove, boolean banAnimation)
	{
		if (DEBUG)
			Log.d(TAG, "move");
		
		// The UI is locked at once; the unlock billet is pushed last, after PMove and the optional
		// AutoMove, and the game thread is woken only after all three are pushed.
		doLockUi();

		// is prepared actions to move
		Move move = prepareMove(actionsForMove);

		pushBilletToStack(new Billet(PMove.ID).put(0, move));
		
		if (mGameConfig.isAutoMove())
		{
			pushBilletToStack(new Billet(AutoMove.ID));
		}
		
		pushBilletToStack(new Billet(UNLOCK_UI_PID));
		
		notifyGameThread();
	}
	
	/**
	 * Prepare move to store in move log.
	 * 
	 * @param actionsForMove
	 *            to move deck
	 * @return move
	 */
	private Move prepareMove(List<FlyAction> actionsForMove)
	{
		// is prepared actions to move
		Move move = new Move();
		// The list is copied, so later changes to the caller's list do not alter the logged move.
		move.moveActions = new ArrayList<FlyAction>(actionsForMove);
		
		gs.moveLog.add(move);
		// currentStatus is taken before the home bonus and futureStatus after it, so Undo restores
		// the score from before the move and Redo the score with the bonus; e.g. at 500, a card
		// sent home logs 500 and 510.
		move.currentStatus = gs.createStatus();

		// Only the first action's destination decides the bonus; an empty list would throw here.
		FlyAction topAction = actionsForMove.get(0);
		
		if (topAction.toName == 5)
		{
			int addPoint = 10;
			
			gs.score += addPoint;  // calculate
		}
		
		move.futureStatus = gs.createStatus();
		
		return move;
	}
	
	private int calculateRemainsCards()
	{
		// Cards left are 52 minus the cards in the home lists; 0 means the game is won.
		int remainsCards = 52;
		
		PackList homeList = PacksFactory.getHomeList(gf.packs, -1);
		remainsCards -= homeList.getPackCount();
		
		return remainsCards;
	}
	
	private void initGameOver()
	{
		doLockUi();
		
		// Clearing the billet stack and the log drops any queued phase and any undo after the win.
		gf.billetStack.clear();
		gs.moveLog.removeAllMoves();
		
		// Record
		int score = calculateStatistic(mStatistic);
		
		// Clearing the flag stops the next Prepare from also counting this won game as a loss.
		gs.setCalculateStatistic(false);
		
		mGameConfig.saveStatistic(mStatistic);
		
		onFinishGame();
		
		// A zero score or a randomly chosen winning deal is reported to checkForAccomplishments as
		// -1.
		if (score == 0 || gs.flags.get(GameFields.GF_WINNING_DEAL))
		{
			score = -1;
		}
		
		checkForAccomplishments(mStatistic.getId(), score);
		
		mGameListener.gameOver(mStatistic);
	}

	/**
	 * Calculate statistic.
	 * @param statistic
	 */
	private int calculateStatistic(Statistic statistic)
	{
		// Records the final score, the move count (as current time) and a win; profit works as a
		// winning streak, restarting at 1 after a loss and growing otherwise, e.g. three wins in a
		// row give 3.
		int score = gs.score;
		
		statistic.setCurrentScore(score);
		statistic.setTotalScore(score);
		
		statistic.setCurrentTime(gs.moveCount);
		
		statistic.addRecord(score);
		
		statistic.setTotalGame(statistic.getTotalGame() + 1);
		statistic.setWinning(statistic.getWinning() + 1);

		if (statistic.getTotalGame() == 1)
		{
			statistic.setProfit(statistic.getProfit() + 1);
			statistic.setLastResult(true);
		}
		else
		{
			statistic.setProfit(statistic.isLastResult() ? (statistic.getProfit() + 1) : 1);
			statistic.setLastResult(true);
		}
		
		return score;
	}
	
	private final class Undo extends Phase
	{
		public static final int ID = 71;
		
		@Override
		public int getId()
		{
			return ID;
		}
		
		@Override
		public void run()
		{
			// Steps the log back, restores the score saved before that move, then plays the
			// reversed actions through PMove, which also refreshes the undo/redo state.
			Move move = gs.moveLog.getPrevMove();
			
			if (move != null)
			{
				Status status = (Status) move.currentStatus;
				
				gs.loadStatus(status);
				
				Move backMove = move.createReverse();
				
				PMove fMove = new PMove(backMove);
				
				fMove.run();
			}
		}
	}

	private final class Redo extends Phase
	{
		public static final int ID = 72;
		
		@Override
		public int getId()
		{
			return ID;
		}
		
		@Override
		public void run()
		{
			// Restores the score saved after the move's bonus, then replays the same move through
			// PMove.
			Move move = gs.moveLog.getNextMove();
			
			if (move != null)
			{
				Status status = (Status) move.futureStatus;
				
				gs.loadStatus(status);
				
				PMove fMove = new PMove(move);
				
				fMove.run();
			}
		}
	}
}
