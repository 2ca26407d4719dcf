/*
 * Resets bidding for a new round and applies the redeal rules before bidding starts. Under retake2
 * it sums each eligible player's card weights; a sum below getRetake2 lets the AI decide through
 * Search.reshuffle, while a human is always offered the choice with a hint. On a redeal it shows a
 * dialog that holds a Dealing billet and a TenderWidow billet, then returns. Otherwise it queues
 * TenderWidow directly, or behind a RESHUFFLE_6 confirmation under retake4 or retake6.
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

public final class Reshuffle
extends Phase
{
  private static final String TAG = "Reshuffle";
  private static final boolean DEBUG = App.i().DEBUG;
  private transient TGameListener mGameListener;
  private ThousandConfig mGameConfig;
  private GameSpace gs;
  private Contract mContract;
  private TPlayMechanics mPm;
  private static final byte EMPTY = -1;

  public Reshuffle(IActivityController gsc, TPlayMechanics playMechanics)
  {
    mGameListener = (TGameListener) gsc;
    mGameConfig = (ThousandConfig) gsc.getGameConfig();
    mPm = playMechanics;
    gs = mPm.gs;
    mContract = mPm.getContract();
  }

  public boolean isInvisible()
  {
    return false;
  }

  public int getId()
  {
    return TPlayMechanics.REDEALING_PID;
  }

  public void run()
  {
    gs.playerMove = gs.playerBeginRound;
    gs.playerWinWidow = -1;
    // The opening bid is 120 in a gold round and 100 otherwise, credited to the round's first
    // player.
    gs.valueTender = gs.flags.get(GameSpace.GF_GOLD) ? 120 : 100;
    gs.playerValueTender[gs.playerMove] = (short) gs.valueTender;
    gs.countPass = 0;

    // With retake5 only the round's first player is checked, and the others are skipped with a
    // debug log.
    boolean redealingOnly100 = mContract.hasRetake5();
    boolean redealingEnable;
    PackList playerList = PacksFactory.getPlayerList(gs.packs);

    if(mContract.hasRetake2())
    {
      int value = 0;
      for(int p = 0, count = mGameConfig.getPlayersSize(); p < count; p++)
      {
        if(!redealingOnly100 || (p == gs.playerBeginRound))
        {
          // Players flagged PF_HIDDEN_MANUAL_CARDS are never checked, and their cards are not
          // added to the sum.
          if(!gs.playerFlags[p].get(GameSpace.PF_HIDDEN_MANUAL_CARDS))
          {
            playerList.setColumn(p);

            for(int i = 0; i < playerList.size(); i++)
            {
              int pack = playerList.get(i);
              // A -1 entry is an empty slot and adds no weight.
              if(pack != -1)
              {
                value += UCard.getThousandWeight(Pack.getCard(pack));
              }
            }

            int retake2_int = mContract.getRetake2();
            // For example, a limit of 14 and a hand summing to 13 qualifies, while a sum of 14
            // does not. The sum is reset below only after a non-qualifying check.
            if(value < retake2_int)
            {
              boolean real = mPm.isAIControl(p);
              redealingEnable = true;
              if(real)
              {
                redealingEnable = Search.reshuffle(mPm, p, "reshuffle2");
              }
              else
              {
                // A human player always gets redealingEnable true, so the dialog is shown and the
                // human decides through it.
                gs.gameHint = new ReshuffleHint(p, "reshuffle2");
              }

              if(redealingEnable)
              {
                // Only an AI player's cards are animated away here; a human's cards stay until the
                // dialog is answered.
                if(real)
                {
                  ArrayList<FlyAction> list = new ArrayList<FlyAction>();
                  for(int i = 0; i < playerList.size(); i++)
                  {
                    int pack = playerList.get(i);
                    if(pack != -1)
                    {
                      FlyAction flyAction = new FlyAction(p, 0);
                      flyAction.fromY = i;
                      list.add(flyAction);
                    }
                  }

                  mPm.relocatePack(null, list, 1, mGameConfig.getAnimationMove(), 3, false, R.raw.get_card_flip);
                }

                gs.playerReshuffle = p;

                Billet dealing = new Billet(TPlayMechanics.DEALING_PID);
                dealing.put(20, 1);
                Billet tenderWidow = new Billet(TPlayMechanics.TENDER_WIDOW_PID);
                mPm.putDialogBillet(-1, dealing);
                mPm.putDialogBillet(-2, tenderWidow);
                TGameDialog.DialogReshuffle dialog = new TGameDialog.DialogReshuffle();
                gs.gameDialog = dialog;
                dialog.player = p;
                dialog.key = "reshuffle2";
                dialog.manual = !real;
                dialog.value = retake2_int;
                mGameListener.showGameDialog(dialog);

                Bundle args = prepareArgs(2, p);
                args.putInt("retake2_int", retake2_int);
                mGameListener.onSystemMessage(args);

                // The first qualifying player ends the scan; nothing is pushed, so the dialog
                // billets decide what runs next.
                return;
              }
            }

            value = 0;
          }
        }
        else
        {
          if(DEBUG)
            Log.d(TAG, "FRedealing redealingOnly100");
        }
      }
    }

    Billet tenderWidow = new Billet(TPlayMechanics.TENDER_WIDOW_PID);
    if(mContract.hasRetake4() || mContract.hasRetake6())
    {
      Billet dealing = new Billet(TPlayMechanics.DEALING_PID);
      dealing.put(20, 1);
      Billet BRedealingConfirmation = new Billet(TPlayMechanics.RESHUFFLE_6_PID);
      // EMPTY is -1, so the layout matches MoveDownCards: dealing under -1, and the follow-up
      // phase under -2 and -4.
      BRedealingConfirmation.put(EMPTY, dealing);
      BRedealingConfirmation.put(-2, tenderWidow);
      BRedealingConfirmation.put(-4, tenderWidow);
      mPm.pushBilletToStack(BRedealingConfirmation);
    }
    else
    {
      mPm.pushBilletToStack(tenderWidow);
    }
  }

}
