/*
 * Checks hands after the deal and offers a redeal to the first player holding four or more cards
 * of value 8. Players are scanned in seat order. When the contract has retake5, only the player
 * who begins the round is checked. A bot decides through Search.reshuffle, and its hand is turned
 * face up if it accepts. A human is always offered the redeal, with a hint. An accepted offer
 * copies this phase's billet branches into the dialog billets, shows the reshuffle dialog and ends
 * the phase. If no player qualifies, the phase continues with the billet stored under key -4.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.ReshuffleHint;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public class Reshuffle6 extends Phase
{
	private static final boolean DEBUG = App.i().DEBUG;
	/**
	 * Marker for an empty hand slot; both hand scans skip such slots.
	 */
	private static final byte EMPTY = -1;

	private TPlayMechanics mPm;
	private GameSpace gameSpace;
	private Contract mContract;
	private transient TGameListener mGameListener;
	private ThousandConfig mGameConfig;
	private static final String TAG = "Reshuffle6";

	public Reshuffle6(IActivityController gsc, TPlayMechanics playMechanics)
	{
		super();
		mGameListener = (TGameListener) gsc;
		mGameConfig = (ThousandConfig) gsc.getGameConfig();
		mPm = playMechanics;
		gameSpace = mPm.gs;
		mContract = mPm.getContract();
	}

	public int getId()
	{
		return TPlayMechanics.RESHUFFLE_6_PID;
	}

	public boolean isInvisible()
	{
		return false;
	}

	@SuppressWarnings("unused")
  @Override
	public void run()
	{
	  int countNine = 0;
	  boolean redealingOnly100 = mContract.hasRetake5();
		PackList playerList = PacksFactory.getPlayerList(gameSpace.packs);
		// setColumn makes playerList read the current player's hand, so the column must be set
		// before either scan of that player.
		for (int player = 0; player < gameSpace.playerSize; player++)
		{
		  playerList.setColumn(player);
			if (redealingOnly100 && player != gameSpace.playerBeginRound)
			{
			  if(DEBUG) Log.d(TAG, "FRedealing redealingOnly100");
				continue;
			}
			// Players flagged PF_HIDDEN_MANUAL_CARDS are never offered a redeal.
			if (gameSpace.playerFlags[player].get(GameSpace.PF_HIDDEN_MANUAL_CARDS))
				continue;
			
			for (int i = 0; i < playerList.size(); i++) 
			{
			  if(playerList.get(i) != EMPTY)
	      {
  			  int pack = playerList.get(i);
          int card = Pack.getCard(pack);
  			  // Only cards whose UCard value equals 8 are counted.
  			  countNine += UCard.getValue(card) == 8? 1: 0;
	      }
      }
			
			// The threshold is four such cards: a count of 3 moves on to the next player, while a
			// count of 4 triggers the offer.
			if (countNine > 3)
			{
			  if(DEBUG) Log.d(TAG, "reshuffle 4 nine on hands");
			  boolean hasReshuffle;
			  boolean bot = mPm.isAIControl(player);
			  // A bot takes the redeal only if the search agrees; a human always gets the offer,
			  // and the hint is stored for the dialog.
			  if(bot)
			    hasReshuffle = Search.reshuffle(mPm, player, "reshuffle6");
			  else
			  {
			    hasReshuffle = true;
	        gameSpace.gameHint = new ReshuffleHint(player, "reshuffle6");
			  }
			  if(hasReshuffle)
			  {
			    if(bot)
			    {
			      // Builds one FlyAction per occupied slot, with fromY set to that slot's index,
			      // so every card of the bot's hand is flipped face up.
			      ArrayList<FlyAction> openActions = new ArrayList<>();
			      for (int i = 0; i < playerList.size(); i++) 
            {
			        if(playerList.get(i) != EMPTY)
  			      {
        			  int pack = playerList.get(i);
        			  FlyAction openAction = new FlyAction(player, 0);
        			  openAction.fromY = i;
        			  openActions.add(openAction);
  	      	}
            }
            mPm.relocatePack(null, openActions, 1, mGameConfig.getAnimationMove(), 3, false, R.raw.get_card_flip);
  			  }
			    // The billet's branches become the dialog billets, so the answer to the dialog
			    // decides which phase runs next.
			    gameSpace.playerReshuffle = player;
			    Billet billet = getBillet();
  			  putDialogBillets(mPm, billet);
  				TGameDialog.DialogReshuffle dialogReshuffle = new TGameDialog.DialogReshuffle();
  				gameSpace.gameDialog = dialogReshuffle;
  				dialogReshuffle.player = player;
  				dialogReshuffle.key = "reshuffle6";
  				dialogReshuffle.manual = !bot;
  				mGameListener.showGameDialog(dialogReshuffle);
  				Bundle args = prepareArgs(4, player);
          mGameListener.onSystemMessage(args);
  				// Returning here stops the scan, so later players are not checked and the -4
  				// branch is not pushed.
  				return;
			  }
			}
			countNine = 0;
		} 
		
		// No player qualified. The phase continues with the billet under key -4; when WidowMove
		// set up this phase, that is the DOWN_CARDS1 billet.
		mPm.pushBilletToStack((Billet) getBillet().get(-4));
	}
}
