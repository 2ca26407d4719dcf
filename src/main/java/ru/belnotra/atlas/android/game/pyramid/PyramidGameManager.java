/*
 * Runs one pyramid solitaire game: user input and game events become billets pushed onto a shared
 * stack, and each billet is turned into a Phase that updates the card layout and the UI. Prepare,
 * Dealing, DrawDeck, AutoMove, Undo, Redo and the move phase all change the same GameSpace `gs`
 * and its Referee. Each recorded Move keeps a referee Status from before and after the change, so
 * Undo and Redo can restore either one. Wins are scored in initGameOver. A game that is dropped
 * unwon is counted as a loss by the next Prepare. A one-second CountDownTimer advances the referee
 * clock while the window has focus and the menu is closed.
 */
package ru.belnotra.atlas.android.game.pyramid;

import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.game.PhaseMove;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.game.solitaire.Status;

public final class PyramidGameManager extends GameManager {

	private static final String TAG                   = "PyramidGameManager";
	
	/**
	 * Gates all Log calls in this class.
	 */
	private static final boolean DEBUG                = App.i().DEBUG;
	
	private final GameSpace gs;
	
	/**
	 * Phase id shared by the billet that drawDeck pushes and by DrawDeck.getId, which ties that
	 * billet to the preloaded DrawDeck phase.
	 */
	public static final int DRAW_DECK_FID             = 2;
	
	private StatisticList mStatisticList;
	
	private PyramidConfig mGameConfig;
	
	private PyramidGameListener mGameListener;
	
	/**
	 * The focus flag and the menu flag are always combined into the referee's pauseTimer, never
	 * used alone.
	 */
	private boolean mHasWindowFocus;
	
	private boolean mHasMenuOpen;
	
	private IActivityController mAc;
	
	private CountDownTimer mTimer;
	
	/**
	 * Scratch copy of the layout for AutoMove; its length sets how many entries arraycopy takes,
	 * so gs.packs must hold at least 156.
	 */
	private int[] mClonePacks = new int[156];

	/**
	 * The controller must also be a PyramidGameListener and must supply a PyramidConfig, or the
	 * casts below throw ClassCastException. `gf` is narrowed once to `gs`, and every phase works
	 * through that reference.
	 */
	public PyramidGameManager(IActivityController ac, GameFields gameFields) {
		super(ac, gameFields);

		mAc = ac;
		gs = (GameSpace)gf;
		mGameConfig = (PyramidConfig)ac.getGameConfig();
        
        mGameListener = (PyramidGameListener)ac;
        
        // add preloaded phases
        putPreloadedPhases(new AutoMove());
        putPreloadedPhases(new Undo());
        putPreloadedPhases(new Redo());
		
		putPreloadedPhases(new RefreshCardCont());
		putPreloadedPhases(new DrawDeck());
		
		mStatisticList = (StatisticList)mGameConfig.loadStatistic();
		// load statistics
		if (mStatisticList == null) {
			mStatisticList = new StatisticList();
			mStatisticList.add(new Statistic(0));
	    	mStatisticList.add(new Statistic(1));
	    	mStatisticList.add(new Statistic(2));
    	}
		// initialize referee
		// clamp the stats id to the last level
		if (gs.referee.currentStatsId > 2) {
			gs.referee.currentStatsId = 2;
			
			mStatisticList.setCurrentStatsId(2);
			Statistic statistic = mStatisticList.getStatisticAt(2);
			
			// Slot 2 is replaced by a fresh record when it holds another id, so a later lookup by
			// the current id finds a record whose id matches.
			if (statistic != null && statistic.getId() != 2)
				mStatisticList.statistics.set(2, new Statistic(2));
		}
		// Keeps the list's current id in step with the referee, because initGameOver and the loss
		// count look up the record by this id.
		mStatisticList.setCurrentStatsId(gs.referee.currentStatsId);
	}
	
	@Override
	protected GameFields createGameFields(IActivityController gsc) {
		PyramidConfig gameConfig = (PyramidConfig)gsc.getGameConfig();
		GameSpace gs = new GameSpace();

        gs.prepare(App.i().isNetworkConnected(), gameConfig.getScoring(), 
                gameConfig.isCountTime());

		return gs;
	}

	public StatisticList getStatisticList() { return mStatisticList; }
	
	@Override
	public PyramidGameListener getGameListener() { return mGameListener; }
	
	@Override
	public Phase getPreloadedPhases(Billet billet) {
		Phase p = null;
		switch (billet.phaseId) {
			case PREPARE_PID: {
				p = new Prepare(billet.getInt(20));
				break;
			}
			
			case DEALING_PID: {
				p = new Dealing(billet.getInt(20));
				break;
			}		

			case MOVE_PID: {
				p = new PhaseMoveImp((Move)billet.get(0)); break;
			}
			
			default: {
				p = super.getPreloadedPhases(billet); break;
			}
		}
		return p;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasWindowFocus = hasFocus;
		if (gs.referee != null)
			gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
	}

	@Override
	public void onMenu(boolean open) {
		super.onMenu(open);
		mHasMenuOpen = open;
		if (gs.referee != null)
			gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
	}
	
    /**
     * Does nothing unless the referee allows a deck view with argument 0. The UI is locked, and
     * then the draw, an optional auto-move and the unlock billets are pushed in that order before
     * the game thread is woken.
     */
    public void drawDeck() {
        if (gs.referee.isAvailableViewDeck(0)) {
            doLockUi();

            pushBilletToStack(new Billet(DRAW_DECK_FID));
            if (mGameConfig.isAutoMove()) pushBilletToStack(new Billet(AUTO_MOVE_PID));
            pushBilletToStack(new Billet(UNLOCK_UI_PID));
            notifyGameThread();
        }
    }

    @Override
    public List<Integer> getSubPacks(int rawPack) {
        FlyAction moveAction = new FlyAction();
        int pack = SearchTools.packLocation(gs, moveAction, rawPack, true);

        subPacks.clear();
        SearchTools.getSubPacks(gf.packs, moveAction, pack, subPacks);

        return subPacks;
    }

	@Override
	public Collection<FlyAction> getTargetActions(int srcCard) {
		if (DEBUG) Log.d(TAG, "getTargetActions");
		long time = System.currentTimeMillis();
		// search to columns
		targetActions.clear();
        PackList columnList = PacksFactory.getColumnList(gs.packs);
		for (int i = 0; i < 28; i++) {
			boolean hasAccess = SearchTools.hasAccess(columnList, i);
			if (hasAccess && columnList.get(i, 0) != -1) {
				FlyAction targetAction = new FlyAction(i, 0, i, 0, 6, 6);
				targetActions.add(targetAction);
			}
		}
		
		// search to open deck
        PackList openDeckList = PacksFactory.getOpenDeckList(gs.packs);
		if (openDeckList.get(0, 0) != -1) {
			int openDeckRow = openDeckList.getPackCount()-1;
			FlyAction targetAction = new FlyAction(0, openDeckRow, 0, openDeckRow, 8, 8);
			targetActions.add(targetAction);
		}
		
		// search to home
        PackList homeList = PacksFactory.getHomeList(gs.packs);
		// Home targets its top row, or row -1 when empty; for example, three cards at home give
		// row 2.
		int homeRow = homeList.get(0, 0) == -1 ? -1 : homeList.getPackCount()-1;
		FlyAction targetAction = new FlyAction(0, homeRow, 0, homeRow, 5, 5);
		targetActions.add(targetAction);
		
		if (DEBUG) Log.d(TAG, "getTargetActions end time=" + (System.currentTimeMillis() - time));
		return targetActions;
	}

	/**
	 * Only cards in the column layout (name 6) can be blocked, through hasAccess. A card in any
	 * other location is reported selectable.
	 */
	public boolean hasSelectablePack(int pack) {
        FlyAction flyAction = new FlyAction();
        SearchTools.packLocation(gs, flyAction, pack, true);
        
        boolean r = true;
        if (flyAction.fromName == 6) {
            PackList cl = PacksFactory.getColumnList(gs.packs);
            r = SearchTools.hasAccess(cl, flyAction.fromX);
        }
        
        return r;
	}
	
	@Override
	public int getPack(int x, int y, int name) {
        PackList packList = PacksFactory.getPackList(gs.packs, x, name);
        return packList == null ? -1 : packList.get(y);
	}

    @Override
    protected int nextShuffleWinningSeed() {
        Resources res = mAc.getActivity().getResources();
        int scoring = mGameConfig.getScoring();
        
        int[] seeds;
        switch (scoring) {
        	case 0: {
        		seeds = res.getIntArray(R.array.pyramidSeeds0);
        		break;
        	}
        	
        	default: {
        		seeds = res.getIntArray(R.array.pyramidSeeds1);
        		break;
        	}
        }

        Random r = new Random();
        int i = r.nextInt(seeds.length);

        return seeds[i];
    }

    @Override
    protected String gameOptionsToString() {
    	String level = String.valueOf(mGameConfig.getScoring());

		return "level [" + level + "]";
    }
    
    @Override
    public void move(List<FlyAction> actionsForMove, boolean banAnimation) {
        doLockUi();

        boolean autoMove = mGameConfig.isAutoMove();

        Move move = new Move();
        move.zOrdering = 3;
        move.moveActions = new ArrayList<FlyAction>(actionsForMove);
        move.currentStatus = gs.referee.createStatus();
        gs.referee.move(actionsForMove, 1);
        move.futureStatus = gs.referee.createStatus();

        gs.moveLog.add(move);
        
        pushBilletToStack(new Billet(MOVE_PID).put(0, move));
        
        if (autoMove) pushBilletToStack(new Billet(AUTO_MOVE_PID));
        pushBilletToStack(new Billet(UNLOCK_UI_PID));
        notifyGameThread();
    }

    @Override
    public void createActionsToMove(int fromRawPack, int toRawPack, List<FlyAction> actions) {
    	long time = System.currentTimeMillis();

        if (hasOnUiMove()) {
            FlyAction moveAction = new FlyAction();
            SearchTools.packLocation(gs, moveAction, fromRawPack, true);

            int targetPack = SearchTools.searchToPackLocation(gs, fromRawPack, toRawPack, targetActions, moveAction);
            if (targetPack != -1) {
            	
                if (DEBUG) Log.d(TAG, "createActionsToMove moveAction=" + moveAction + " srcPack=" + UCard.getCardName(Pack.getCard(fromRawPack)) + " targetPack=" + UCard.getCardName(Pack.getCard(targetPack)));
                
                SearchTools.getFromPacks(gf.packs, moveAction, actions);
                if (actions.size() > 0)
                    SearchTools.getToPacks(gf.packs, moveAction, actions);
                
                if (DEBUG) Log.d(TAG, "createActionsToMove time=" + (System.currentTimeMillis() - time));
            }
        }
    }

	@Override
	public void onStartGameThread() {
		super.onStartGameThread();
    	if (DEBUG) Log.v(TAG, "onStartGameThread");

		// Starts a timer on UI thread
		getGameListener().getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mTimer != null)
					mTimer.cancel();
				mTimer = new Timer(Long.MAX_VALUE, 1000);
				mTimer.start();				
			}
		});
	}

	@Override
	public void cancelGameThread() {
    	if (DEBUG) Log.v(TAG, "cancelGameThread");

		// The timer is stopped before the base class ends the game thread, so no tick reaches a
		// game that is being torn down.
		if (mTimer != null)
			mTimer.cancel();
		super.cancelGameThread();
	}

	@Override
	public void onFinallyGameThread() {
    	if (DEBUG) Log.v(TAG, "onFinallyGameThread");

		if (mTimer != null)
			mTimer.cancel();
		super.onFinallyGameThread();
	}

	/**
	 * Win path. Pending billets and the move log are cleared so the finished game cannot be
	 * undone. The calculate flag is then cleared so the next Prepare does not count this game
	 * again as a loss.
	 */
	private void initGameOver() {
		doLockUi();

		gs.billetStack.clear();
	    gs.moveLog.removeAllMoves();
		
	    // The record for the current level receives the win.
	    Statistic statistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());

		int score = calculateStatistic(statistic);
		
		mGameConfig.saveStatistic(mStatisticList);
		gs.setCalculateStatistic(false);
		onFinishGame();

		// zero score or a winning deal gives -1 for achievements
		if (score == 0 || gs.flags.get(GameFields.GF_WINNING_DEAL)) score = -1;
		checkForAccomplishments(statistic.getId(), score);

        mGameListener.gameOver(statistic);
	}

    /**
     * Stops the clock. Only stats id 0 earns a time bonus, and only when time is over 29: 100
     * seconds gives 700000/100 = 7000. The score is the referee score plus the bonus.
     */
    private int calculateStatistic(Statistic statistic) {
		gs.referee.startTimer = false;
        int bonus = 0;
        int time = gs.referee.time;
        if (statistic.getId() == 0) {
        	if (time > 29) {
		        bonus = 700000 / time;
		        if (bonus < 0) bonus = 0;
        	}
        }
        statistic.setBonus(bonus);
        statistic.setCurrentScore(gs.referee.getScore());
        
        int score = gs.referee.getScore() + bonus;

		// Profit acts as the win streak: it grows after a win and restarts at 1 after a loss.
		statistic.setTotalGame(statistic.getTotalGame() + 1);
        statistic.setWinning(statistic.getWinning() + 1);
        if (statistic.getTotalGame() == 1) {
        	statistic.setProfit(statistic.getProfit() + 1);
        	statistic.setLastResult(true);
        }
        else {
        	statistic.setProfit(statistic.isLastResult() ? statistic.getProfit() + 1 : 1);
        	statistic.setLastResult(true);
        }
        
        statistic.setTotalScore(score);
        statistic.addRecord(score);
        statistic.setCurrentTime(time);
        
        return score;
    }

	/**
	 * Counts on a tick only when the referee exists, the clock has started, a game is in progress,
	 * the clock is not paused and time counting is on. Each counted tick also sends time and score
	 * to the screen.
	 */
	private final class Timer extends CountDownTimer {

		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Referee r = gs.referee;
			if (r != null && r.startTimer && isGameInProgress() && !r.pauseTimer && mGameConfig.isCountTime()) {
		        r.onTick();
		        mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
			}
		}

		@Override
		public void onFinish() { }
	}

	/**
	 * Restores the referee to the state before the previous move, then animates the reverse Move.
	 * The restore comes first so the move phase shows the restored time and score.
	 */
	private final class Undo extends Phase {

		@Override
		public int getId() { return UNDO_PID; }

		@Override
		public void run() {
			Move move = gs.moveLog.getPrevMove();
			if (move != null) {
				Move backMove = move.createReverse();				
				gs.referee.copyFrom((Status)move.currentStatus);
				
				PhaseMoveImp fMove = new PhaseMoveImp(backMove);
				fMove.run();
			}
		}
	}

	/**
	 * Restores the state after the next move and replays that Move forward.
	 */
	private final class Redo extends Phase {

		@Override
		public int getId() {
			return REDO_PID;
		}

		@Override
		public void run() {
			Move move = gs.moveLog.getNextMove();
			if (move != null) {
				gs.referee.copyFrom((Status)move.futureStatus);
				
				PhaseMoveImp fMove = new PhaseMoveImp(move);
				fMove.run();
			}
		}
	}

	private final class PhaseMoveImp extends PhaseMove {
		/**
		 * Set by AutoMove so that its moves skip the no-moves check.
		 */
		boolean skip = false;
		
		public PhaseMoveImp(Move move) {
			super(move);
		}
		
		@Override
		public void run() {
			// Screen info and undo/redo buttons are refreshed first, from the referee state
			// already set by the caller.
			mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
			mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());

            // A root with id 1 is a MoveLog container. Each of its moves is animated one by one
            // with its own sound, and the rest are moved as one.
            if (moveRoot.getId() == 1) {
                MoveLog moveCont = (MoveLog)moveRoot;
                for (int i = 0; i < moveCont.size(); i++) {
                    Move move = moveCont.getMoveAt(i);
                    FlyAction a = move.moveActions.get(0);
                    // an action that stays in its own pack is a reverse move
                    int type = a.fromName == a.toName && a.fromX == a.toX ? 1 : 0;
                    int res = type == 0 ? R.raw.put_card_flip : R.raw.get_card_flip;
                    relocatePack(move, type, mGameConfig.getAnimationMove(), faster, res);
                }
            }
            else {
                relocatePack(moveRoot, 0, mGameConfig.getAnimationMove(), faster, R.raw.put_card_flip);
            }
			
			// The game is won once the first entry of column list 0 is empty.
			boolean gameOver = PacksFactory.getColumnList(gs.packs, 0).get(0) == -1;
			if (gameOver) {
				initGameOver();
			}
			else {
				// The listener is asked about a dead position at most once, since mHasMovesRequest
				// stays set after the first request.
				if (!skip && !gs.mHasMovesRequest) {
					if (!SearchTools.hasMoves(gs.packs, gs.referee.getReturnDeckCount())) {
						gs.mHasMovesRequest = true;
						mGameListener.requestHasMoves();
					}
				}
			}
		}
	}
	
    /**
     * Start phase; its mode comes from billet slot 20 and is passed on to Dealing.
     */
    private final class Prepare extends Phase {
        int mode;

        private Prepare(int typeStart) {
            this.mode = typeStart;
        }

        @Override
        public int getId() { return PREPARE_PID; }

        @Override
        public void run() {
            // A game that is still counting statistics was not won, so it is recorded as a loss
            // before a new deal, except in mode 2.
            if (gs.hasCalculateStatistic() && mode != 2) {
            	calculateStatistic();
            	
            	mGameConfig.saveStatistic(mStatisticList);
            }
            
            gs.prepare(App.i().isNetworkConnected(), mGameConfig.getScoring(), mGameConfig.isCountTime());
            setGameInProgress(true);
            gs.setCalculateStatistic(true);
            
            // Mode 3 marks a winning deal and mode 0 clears the mark. Any other mode keeps the
            // previous flag.
            boolean winningDeal = mode == 3;
            
            if (winningDeal || mode == 0) {
            	gs.flags.set(GameFields.GF_WINNING_DEAL, winningDeal);
            }
            
            mStatisticList.setCurrentStatsId(gs.referee.currentStatsId);
            
            mGameListener.initTimeScore(mGameConfig.isCountTime(), mGameConfig.getScoring() != 0, mGameConfig.getScoring());
            mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
            mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());
            
            // The deal-cross control is on exactly when a deck view with argument 1 is not
            // available.
            boolean dealCross = true;
            if (gs.referee.isAvailableViewDeck(1)) {
            	dealCross = false;
            }
            mGameListener.setEnableDealCross(dealCross);
            
            pushBilletToStack(new Billet(DEALING_PID).put(20, mode));
        }

        /**
         * Loss record: the total grows, the score is stored, and loss works as a losing streak
         * that grows after a loss and restarts at 1 after a win.
         */
        private void calculateStatistic() {
            if (gs.referee != null) {
                Statistic statistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());

                statistic.setTotalGame(statistic.getTotalGame() + 1);
                
                statistic.setTotalScore(gs.referee.getScore());
                statistic.addRecord(gs.referee.getScore());
                if (statistic.getTotalGame() == 1) {
                   	statistic.setLoss(statistic.getLoss() + 1);
                }
                else {
                    boolean lastResult = statistic.isLastResult();
                    statistic.setLoss(!lastResult ? statistic.getLoss() + 1: 1);
                    statistic.setLastResult(false);
                }
            }
        }
    }

    /**
     * Deal phase. It resets the whole layout, fills the closed deck with the 52 card ids, shuffles
     * by mode, redraws the card container, and then flies cards from the closed deck into the
     * layout.
     */
    private final class Dealing extends Phase {
		
        int mode;
        private Dealing(int mode) {
			this.mode = mode;
		}

        @Override
        public int getId() { return DEALING_PID; }

        @Override
        public void run() {
			    // add for correctly animate dealing
                fillBlanks();
			    Arrays.fill(gf.packs, -1);

			    PacksFactory.release();

			    int CARD_COUNT = 52;
			    PackList closedDeckList = PacksFactory.getClosedDeckList(gf.packs);
			    for (int i = 0; i < CARD_COUNT; i++) {
				    int pack = Pack.setAttr(i, 4096, true);
				    closedDeckList.set(i, pack);
			    }
			    shuffle(mode, closedDeckList);

			    AnimateAction aa = new AnimateAction(PyramidGameManager.this);
			    mGameListener.fillCardCont(gf, aa);
			    aa.pause();

                Move move = new Move();
                move.moveActions = new ArrayList<FlyAction>();
                move.startOffset = 80;
                move.zOrdering = 0;
			    int col = 0;
			    int row = CARD_COUNT-1;
			    // Takes the top 28 cards, rows 51 down to 24, into cells 0 to 27: i = 0 moves row
			    // 51 to cell 0, and i = 27 moves row 24 to cell 27.
			    for (int i = 0; i < 28; i++) {
				    FlyAction fa = new FlyAction(col, row--, i, 0, 7, 6);
				    move.moveActions.add(fa);
			    }
                relocatePack(move, 0, mGameConfig.getAnimationDealing(), false, R.raw.put_card_flip);
			    // The UI unlock is queued only after the deal animation has been set up.
			    pushBilletToStack(new Billet(UNLOCK_UI_PID));
		    }
	
		/**
		 * Blank ids start at 52, after the card ids 0 to 51, so they never clash with a card. With
		 * N column blanks, home gets 52+N, the closed deck 53+N and the open deck 54+N.
		 */
		void fillBlanks() {
	    	int i = 52;
	    	
	    	for (int j = 0; j < gs.columnBlanks.length; j++) {
	    		gs.columnBlanks[j] = Pack.setAttr(i++, 4096, false);
	    	}
	    	
	    	gs.homeBlank = Pack.setAttr(i++, 4096, true);
	    	gs.closedDeckBlank = Pack.setAttr(i++, 4096, true);
	    	gs.openDeckBlank = Pack.setAttr(i++, 4096, true);
	    }
    }

    /**
     * Runs only when a deck view with argument 1 is available. If a click yields no draw actions,
     * the open deck is sent back as a reverse Move; otherwise cards are drawn.
     */
    private final class DrawDeck extends Phase {

        @Override
        public int getId() { return DRAW_DECK_FID; }

        @Override
        public void run() {
            if (gs.referee.isAvailableViewDeck(1)) {
            	
                ArrayList<FlyAction> actions = new ArrayList<FlyAction>();
                SearchTools.getResponseToClick(gs.packs, actions);
                // return in deck
                if (actions.size() == 0) {
                    // check for has cards in open deck
                    actions = new ArrayList<FlyAction>();
                    SearchTools.getOpenDeckActions(gs.packs, actions);
                    if (actions.size() != 0) {
                        Move move = new Move();
                        move.reverse = true;
                        move.startOffset = 40;
                        move.moveActions = actions;
                        move.currentStatus = gs.referee.createStatus();
                        gs.referee.move(actions, 1);
                        move.futureStatus = gs.referee.createStatus();
    
                        gs.moveLog.add(move);
                        PhaseMoveImp fMove = new PhaseMoveImp(move);
                        fMove.run();
                    }
                }
                // view card in deck
                else {
                	Move move = new Move();
                	move.moveActions = actions;

                    PackList closedDeckList = PacksFactory.getClosedDeckList(gs.packs);
                    // Cards left after this draw: one card and one action give 0, which calls
                    // viewDeck instead of drawDeck.
                    int count = closedDeckList.getPackCount() - actions.size();
                    if (count <= 0) {
                    	// last deal from the closed deck, so update the draw button
                        move.currentStatus = gs.referee.createStatus();
                        gs.referee.viewDeck();
                        move.futureStatus = gs.referee.createStatus();
                        
                        boolean dealCross = true;
                        if (gs.referee.isAvailableViewDeck(1)) 
                        	dealCross = false;
                        mGameListener.setEnableDealCross(dealCross);
                    }
                    else {
                        move.currentStatus = gs.referee.createStatus();
                        gs.referee.drawDeck();
                        move.futureStatus = gs.referee.createStatus();
                    }
                    move.zOrdering = 3;
                    gs.moveLog.add(move);

                    PhaseMoveImp phaseMoveImp = new PhaseMoveImp(move);
                    phaseMoveImp.run();
                }
            }
        }
    }

    /**
     * Rebuilds the whole screen from the current state: time and score, undo/redo, cards, deal
     * cross and any open dialog. Lock state is checked first, and pauseTimer is recomputed only
     * during a game.
     */
    private final class RefreshCardCont extends Phase {

        @Override
        public int getId() { return REFRESH_CARD_CONT_PID;  }

        @Override
        public void run() {
            validateLockUi();
            
            mGameListener.initTimeScore(mGameConfig.isCountTime(), 
            		mGameConfig.getScoring() != 0, mGameConfig.getScoring());
            mGameListener.setScreenInfoOnUiThread(gs.referee.time, gs.referee.getScore());
            mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), gs.moveLog.isRedo());

            AnimateAction aa = new AnimateAction(PyramidGameManager.this);
            mGameListener.fillCardCont(gs, aa);
            aa.pause();

            mGameListener.setEnableDealCross(!gs.referee.isAvailableViewDeck(1));
            if (isGameInProgress()) gs.referee.pauseTimer = !mHasWindowFocus || mHasMenuOpen;
            mGameListener.showGameDialog(gs.gameDialog);
        }
    }
    
    /**
     * Auto moves are searched on a copy of the layout, so the search cannot change gs.packs. Each
     * action becomes its own logged Move with its own snapshots, so each one is undone singly.
     * Each is animated faster, with the no-moves check skipped.
     */
    private final class AutoMove extends Phase {

		@Override
		public int getId() {
			return AUTO_MOVE_PID;
		}

		@Override
		public void run() {
			List<FlyAction> actions = new ArrayList<FlyAction>();
            System.arraycopy(gs.packs, 0, mClonePacks, 0, mClonePacks.length);
			SearchTools.createAutoActions(mClonePacks, actions);
			
			if (actions.size() != 0) {
				for (int i = 0; i < actions.size(); i++) {
					ArrayList<FlyAction> moveActions = new ArrayList<FlyAction>(1);
					moveActions.add(actions.get(i));
		            Move move = new Move();
		            move.moveActions = moveActions;
		            move.currentStatus = gs.referee.createStatus();
		            gs.referee.move(moveActions, 1);
		            move.futureStatus = gs.referee.createStatus();
		            gf.moveLog.add(move);
	                PhaseMoveImp fMove = new PhaseMoveImp(move);
	                fMove.faster = true;
	                fMove.skip = true;
	                fMove.run();
				}
			}
		}
    }
    
}
