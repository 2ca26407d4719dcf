/*
 * Starts a hidden game for the current mover. The mover's cards are revealed, the mover becomes
 * widow winner with the contract's starting stake, and the turn passes on before the widow tender
 * phase. openPlayerCards is shared with DeclineHiddenGame and clears the hidden-cards flag that
 * Dealing sets.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.util.Utilites;

public class HiddenGame extends Phase
{
	private static final String TAG = "HiddenGame";
	private static final byte EMPTY = -1;

	private static final boolean DEBUG = App.i().DEBUG;

	private transient TGameListener mGameListener;
	private ThousandConfig mGameConfig;
	private Contract mContract;
	protected TPlayMechanics mPm;
	protected GameSpace gs;
	/**
	 * This list is reused across calls and cleared each time, so only the mover receives the
	 * reveal animation.
	 */
	private ArrayList<Integer> toPlayers = new ArrayList<Integer>();
	
	public HiddenGame(IActivityController gsc, TPlayMechanics playMechanics)
	{
	    mGameListener = (TGameListener) gsc;
	    mGameConfig = (ThousandConfig) gsc.getGameConfig();
	    mPm = playMechanics;
	    gs = mPm.gs;
	    mContract = mPm.getContract();
	}
	
	@Override
	public int getId() {
	    return TPlayMechanics.HIDDEN_GAME_PID;
	}
	
	@Override
	public void run()
	{
	    openPlayerCards();
        
        int playerMove = gs.playerMove;
        
        gs.flags.set(GameSpace.GF_HIDDEN_GAME);
        gs.playerWinWidow = playerMove;
        
        // The contract's stake becomes both the current tender and the mover's recorded tender. It
        // is shown before the turn moves on.
        final int startStake = mContract.getDark4();
        gs.valueTender = startStake;
        gs.playerValueTender[playerMove] = (short) startStake;
        
        mGameListener.showPlayerTenderValue(gs.playerWinWidow, gs.valueTender, gs.flags.get(GameSpace.GF_GOLD),
        		gs.flags.get(GameSpace.GF_HIDDEN_GAME));
        
        // The move count and turn advance before TENDER_WIDOW_PID is queued, so the tender starts
        // with the player after the hidden-game mover.
        gs.numMove++;
        gs.playerMove = Utilites.nextPlayer(gs.playerSize, playerMove);
        mPm.pushBilletToStack(new Billet(TPlayMechanics.TENDER_WIDOW_PID));
	}

    protected void openPlayerCards()
    {
        int playerMove = gs.playerMove;
        
        // The flag is cleared for any mover. Only a non-AI mover gets the animation, with one fly
        // action per occupied slot; EMPTY slots are skipped.
        gs.playerFlags[playerMove].set(GameSpace.PF_HIDDEN_MANUAL_CARDS, false);
        
		if (!mPm.isAIControl(playerMove))
		{
		    ArrayList<FlyAction> actions = new ArrayList<>();
		    PackList packs = PacksFactory.getPlayerList(gs.packs, playerMove);
		    for (int i = 0; i < packs.size(); i++)
		    {
		        if (packs.get(i) != EMPTY)
		        {
		            FlyAction action = new FlyAction(playerMove, 0);
		            action.fromY = i;
		            actions.add(action);
		        }
		    }
		    
            toPlayers.clear();
            toPlayers.add(playerMove);
            mPm.relocatePack(toPlayers, actions, 1, mGameConfig.getAnimationMove(), 3, false, R.raw.get_card_flip);
		}
    }
}
