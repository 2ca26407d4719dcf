/*
 * Runs the step where the mover gives away two cards, one to each other player. A human mover goes
 * through manualDownCards, which re-enters this phase after each card move until the hand holds
 * eight cards, then offers a finishing dialog. An AI mover gets its two cards from
 * Search.downCards, animates them to the other seats, may have its stake recalculated, and is
 * shown a finishing dialog. Stopwatch slot 2 times the step and feeds the lead statistic.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.DownCard1;
import ru.belnotra.atlas.android.game.thousand.hints.DownCard2;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.Phase;

public final class DownCard extends Phase
{
	private static final String TAG = "DownCard";
	private static final boolean DEBUG = App.i().DEBUG;
	
	private enum DownCardsResult
	{
		READY, START, PROGRESS;
	}
	
	private transient TGameListener mGameListener;
	protected TPlayMechanics mPm;
	protected GameSpace gs;
	private Contract mContract;
	
	public DownCard(IActivityController gsc, TPlayMechanics playMechanics)
	{
	    mGameListener = (TGameListener) gsc;
	    mPm = playMechanics;
	    gs = mPm.gs;
	    mContract = mPm.getContract();
	}
	
	@Override
	public boolean isInvisible() {
	    return false;
	}
	
	@Override
	public int getId() {
	    return TPlayMechanics.DOWN_CARDS1_PID;
	}

	public void run()
	{
		mPm.clearNextPhaseBillets();
		
		int playerMove = gs.playerMove;
		
		Arrays.fill(TPlayMechanics.directMoveBlanks, false);
		
		if (!mPm.isAIControl(playerMove))
		{
			// The result drives stopwatch slot 2. It starts on the first pass (START), stops when
			// the hand is complete (READY), and keeps running through PROGRESS passes.
			final DownCardsResult dcr = manualDownCards(playerMove, TPlayMechanics.directMoveBlanks);
			switch (dcr) {
			    case START:
			        gs.stopwatch.start(2);
			        break;
			    case READY:
			        gs.stopwatch.stop(2);
			        break;
			    default:
			        break;
			}
		}
		else
		{
            mGameListener.showTypeYourMove(gs.playerMove, getId(), TPlayMechanics.directMoveBlanks);
            mPm.refreshScreenMenuButton(2);
            
            gs.stopwatch.start(2);
            
			List<Integer> list = Search.downCards(mPm, gs.packs, playerMove);
			
			// Any other result, including null, goes to the else branch. That branch shows an
			// argument dialog and queues ASSIGN_PID instead of moving cards.
			if (list != null && list.size() == 2)
			{
			    Bundle bundle = prepareArgs(playerMove);
                mGameListener.onSystemMessage(bundle);
	            ArrayList<FlyAction> actions = new ArrayList<FlyAction>();
	            
	            // one card goes to each of the other players
	            for (int i = 0; i < mPm.getPlayersSize(); i++)
	            {
	                if (i != playerMove)
	                {
    	                int pack = list.remove(0);
    	                
    	                FlyAction action = new FlyAction();
    	                
    	                mPm.getPackLocation(action, pack, true);
    	                
    	                action.toName = 1;
                        action.toX = i;
                        action.toY = 0;
                        action.toFace = mContract.hasLimit3() ? 2 : 1;
    	                
    	                actions.add(action);
	                }
	            }
	            
	            mPm.relocatePack(actions, 0, false, R.raw.put_card_flip);
				
				mPm.putDialogBillet(-1, new Billet(TPlayMechanics.MOVE_DOWN_CARDS_PID));
				
		        // Search.stake recalculates the stake only in an ordinary round; in a gold round
		        // or hidden game the tender is left unchanged. The resulting value is then stored
		        // as the mover's own tender.
		        if (!gs.flags.get(GameSpace.GF_GOLD) && !gs.flags.get(GameSpace.GF_HIDDEN_GAME))
		        {
		            gs.valueTender = Search.stake(mPm, playerMove, gs.valueTender, 0);
		        }
		        
		        gs.stopwatch.stop(2);
		        TStatistics.update(gs, playerMove, "long_sum_stopwatch_lead", gs.stopwatch.getTime(2));
				
		        gs.playerValueTender[playerMove] = (short) gs.valueTender;
				
				TGameDialog.DialogDownCardsFinish dialog = new TGameDialog.DialogDownCardsFinish();
				gs.gameDialog = dialog;
				dialog.player = playerMove;
				dialog.newStake = gs.valueTender;
				dialog.isGoldRound = gs.flags.get(GameSpace.GF_GOLD);
				dialog.isHiddenGame = gs.flags.get(GameSpace.GF_HIDDEN_GAME);
				
		        mGameListener.showGameDialog(dialog);
			}
			else
			{
			    gs.stopwatch.stop(2);
			    TStatistics.update(gs, playerMove, "long_sum_stopwatch_lead", gs.stopwatch.getTime(2));
			    gs.gameDialog = new MPPlayArgsDialog(2, playerMove).setArg1(0);
			    mPm.putDialogBillet(-1, new Billet(TPlayMechanics.ASSIGN_PID));
			    mGameListener.showGameDialog(gs.gameDialog);
			}
		}
	}
	
    private DownCardsResult manualDownCards(int playerMove, boolean[] directMoveBlanks)
	{
	    // A banDistribute of 0 enables assignment. Any other value keeps it off in both the dialog
	    // and the menu button state.
	    int banDistribute = ContractExplain.banDistribute(gs, mContract, playerMove);
		boolean isAssign = (banDistribute == 0);
		
		DownCardsResult res = null;
		
		PackList packList = PacksFactory.getPlayerList(gs.packs, playerMove);
		// Eight cards in the mover's list ends the giving-away. Any other count falls to the
		// default branch, which waits for the next card move.
		switch (packList.getPackCount())
		{
			case 8:{
			    gs.gameHint = new DownCard2(playerMove);
			    
			    mPm.refreshScreenMenuButton(2);
				
				// Clearing the move log means undo cannot step back into card moves made before
				// this dialog.
				gs.moveLog.removeAllMoves();
				mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
				
				int maxWord = Tools.getMaxWord(gs, mContract, playerMove);
				// The dialog's answer is resolved through these three keyed billets, so the phase
				// after it is moving the cards down, assignment, or cancelling.
				mPm.putDialogBillet(-1,	new Billet(TPlayMechanics.MOVE_DOWN_CARDS_PID));
				mPm.putDialogBillet(-3, new Billet(TPlayMechanics.ASSIGN_PID));
				mPm.putDialogBillet(-2, new Billet(TPlayMechanics.CANCEL_DOWN_CARDS_PID));
				
				TGameDialog.DialogAfterDownCards dialog = new TGameDialog.DialogAfterDownCards();
				gs.gameDialog = dialog;
				dialog.player = playerMove;
				dialog.currentTenderValue = gs.valueTender;
				dialog.maxTenderValue = maxWord;
				
		        // The stake step is 5 in an ordinary round and 0 in a gold round or hidden game.
		        // This matches the AI branch, which only recalculates the stake in an ordinary
		        // round.
		        int step = 0;
		        if (!gs.flags.get(GameSpace.GF_GOLD) && !gs.flags.get(GameSpace.GF_HIDDEN_GAME))
		        {
		            step = 5;
		        }
				
				dialog.step = step;
				dialog.isAssign = isAssign;
				
				res = DownCardsResult.READY;

				Arrays.fill(directMoveBlanks, false);
				mGameListener.showGameDialog(dialog);
				mGameListener.showTypeYourMove(playerMove, TPlayMechanics.DOWN_CARDS2_PID, directMoveBlanks);
			} break;
			default:{
				if (isAssign)
				{
				    mPm.refreshScreenMenuButton(1);
			        gs.billetUiAction = new Billet(TPlayMechanics.SHOW_DIALOG_ASSIGN_PID);
				}
				else
				{
				    mPm.refreshScreenMenuButton(2);
				}
				
				// A null hint marks the first pass, since Dealing sets gameHint to null. The hint
				// is built once from a copy of gs.packs taken now, the system message is sent
				// once, and later passes return PROGRESS.
				if (gs.gameHint == null)
				{
				    gs.gameHint = new DownCard1(Arrays.copyOf(gs.packs, gs.packs.length), playerMove);
				    
		            Bundle bundle = prepareArgs(playerMove);
		            bundle.putInt("banDistribute", banDistribute);
		            mGameListener.onSystemMessage(bundle);
				    
				    res = DownCardsResult.START;
				}
				else
				{
					res = DownCardsResult.PROGRESS;
				}
				
				// billetAfterMove brings control back to DOWN_CARDS1_PID after each card move.
				// That repeats this count check until the hand reaches eight.
				gs.billetAfterMove = new Billet(TPlayMechanics.DOWN_CARDS1_PID);
				// Every seat except the mover's own is a drop target, so a card can only go to
				// another player.
				for(int i = 0; i < directMoveBlanks.length; i++){
					directMoveBlanks[i] = (i != playerMove);
				}
				mGameListener.showTypeYourMove(playerMove, TPlayMechanics.DOWN_CARDS1_PID, directMoveBlanks);
			}
		}

		return res;
	}
};
