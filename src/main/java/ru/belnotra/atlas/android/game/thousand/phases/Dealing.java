/*
 * Sets up a new deal. It counts the deal in each player's statistics, resets the per-deal fields
 * of the shared GameSpace, deals through dealing(), then animates the table and queues
 * REDEALING_PID as the next phase. dealing() keeps part of the deck, has TPlayMechanics shuffle it
 * with a seed from this phase's billet, and writes seven hand cards plus one moves-list card per
 * player into gs.packs. The hidden-cards player flag set here is cleared later by
 * HiddenGame.openPlayerCards.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.ContractExplain;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public class Dealing extends Phase
{
	private static final String TAG = "Dealing";

	private static final boolean DEBUG = App.i().DEBUG;

	private static final byte EMPTY = -1;
	
	private transient TGameListener mGameListener;
	private TPlayMechanics mPm;
	private GameSpace gs;
	private Contract mContract;
	
	public Dealing(IActivityController gsc, TPlayMechanics playMechanics)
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

	public int getId() {
	    return TPlayMechanics.DEALING_PID;
	}

	@Override
	public void run() {
	    if (DEBUG) Log.d(TAG, "Run phase Dealing");
		
		mPm.refreshScreenMenuButton(2);
		
		for (int player = 0; player < gs.playerSize; player++) {
			TStatistics.update(gs, player, "sum_deals", 1);
		}
		// This must run before playerReshuffle is reset to EMPTY below. Otherwise the player who
		// asked for the reshuffle would never be counted.
		if (gs.playerReshuffle != -1) TStatistics.update(gs, gs.playerReshuffle, "sum_reshuffles", 1);
		
		gs.rowMove = 0;
		gs.playerBeginRound = gs.playerDealing;
		gs.playerMove = gs.playerBeginRound;
		gs.playerSetAceTrump = EMPTY;
		gs.playerSetTramp = EMPTY;
		gs.playerWinWidow = EMPTY;
		gs.playerReshuffle = EMPTY;
		gs.numMove = 0;
		gs.suitTrump = EMPTY;
		
		for (int player = 0; player < gs.playerSize; player++) {
		    gs.playerFlags[player].clear(16, 18);
		}
		
		gs.flags.clear(GameSpace.GF_ALLMY);
		gs.flags.clear(GameSpace.GF_IGNORE_ALLMY);
		gs.flags.clear(GameSpace.GF_DISTRIBUTION);
		gs.flags.clear(GameSpace.GF_HIDDEN_GAME);
		gs.flags.clear(GameSpace.GF_DECLINE_HIDDEN_GAME);
		gs.hiddenCards.reset();
		gs.gameHint = null;
		
		// The gold flag is decided only when numRound is 0, from the contract, and GF_END_GOLD is
		// cleared at the same time. Later deals keep whatever gold state the game already holds.
		if (gs.numRound == 0)
		{
		    gs.flags.set(GameSpace.GF_GOLD, mContract.hasDark1());
		    gs.flags.set(GameSpace.GF_END_GOLD, false);
		}
		
		Arrays.fill(gs.playerScore, (short) 0);
		Arrays.fill(gs.playerValueTender, (short) -1);
		Arrays.fill(gs.humanResponse, (short) -1);
		Arrays.fill(gs.excludedSuits, (byte) 0);
        
        dealing();
		
		AnimateAction aa = new AnimateAction(mPm);
		mGameListener.fillCardCont(gs, aa);
		aa.pause();
		
        mGameListener.setPlayerBar(-1, gs);
        
        Arrays.fill(TPlayMechanics.directMoveBlanks, false);
        
        mGameListener.showTypeYourMove(gs.playerBeginRound, getId(), TPlayMechanics.directMoveBlanks);
        
        Bundle bundle = prepareArgs();
        bundle.putBoolean("isGoldRound", gs.flags.get(GameSpace.GF_GOLD));
        mGameListener.onSystemMessage(bundle);
        
        // Every deal ends by pushing this billet, so REDEALING_PID is the phase that follows each
        // deal.
        mPm.pushBilletToStack(new Billet(TPlayMechanics.REDEALING_PID));
	}
	
	private void dealing()
	{
		// The array holds 24 cards, which is 3 x 7 hand cards plus 3 moves-list cards when three
		// players take part. j walks it in order.
		byte[] toShuffle = new byte[24];
	    
	    int j = 0;
		
		// keep only the cards whose value is outside 1..7
		for (byte i = 0; i < 52; i++)
		{
		    int card = UCard.getValue(i);
			if (card > 0 && card < 8) continue;
			toShuffle[j] = i;
			j++;
		}
		
		int cntPlayers = gs.playerSize;
		
		int seedN = getBillet().getInt(0x14);
		
		// mPm.shuffle reorders the kept cards in place. It uses the integer read from this phase's
		// billet as the seed.
		mPm.shuffle(seedN, toShuffle);
		
        // The old layout is wiped to -1 and PacksFactory is released before new lists are
        // requested, so nothing from the previous deal survives. j restarts at 0 to read the
        // shuffled cards from the first slot.
        Arrays.fill(gs.packs, -1);
	    PacksFactory.release();
	    j = 0;

	    PackList packs = PacksFactory.getPlayerList(gs.packs);
		
		for (int player = 0; player < cntPlayers; player++)
		{
     		boolean isManualHidden = false;

     		// Only players outside AI control can get a hidden hand. The check is skipped entirely
     		// in a gold round, and it is given the previous round's index.
     		if (!mPm.isAIControl(player))
     		{
                boolean state = !gs.flags.get(GameSpace.GF_GOLD) &&
                        ContractExplain.hasHiddenGame(gs, mContract, gs.numRound - 1, player);
     			if (state)
     			{
     			    isManualHidden = true;
     				gs.playerFlags[player].set(GameSpace.PF_HIDDEN_MANUAL_CARDS, true);
     			}
     		}
 
     		for (int i = 0; i < 7; i++)
     		{
                packs.setColumn(player);
                // Every dealt card gets attribute 4096. Attribute 8192 is added only for a
                // manually controlled player whose hand is not hidden.
                int card = Pack.setAttr(toShuffle[j], 4096, true);
     			if (!isManualHidden && mPm.isManualControl(player))	card = Pack.setAttr(card, 8192, true);
                packs.set(i, card);
     			j++;
     		}
		}
		
		// After the hands, the next shuffled cards go one per player to slot 0 of the moves list.
		// Each moveBlanks entry gets 52 + player, which is past the 0..51 range scanned above, and
		// is tagged with 8192.
		PackList moves = PacksFactory.getMovesList(gs.packs);
    	for (int player = 0; player < cntPlayers; player++)
        {
    	    moves.setColumn(player);
            moves.set(0, Pack.setAttr(toShuffle[j], 4096, true));
    		gs.moveBlanks[player] = 52 + player;
    		gs.moveBlanks[player] = Pack.setAttr(gs.moveBlanks[player], 8192, true);
    		j++;		
    	}
	}
	
};
