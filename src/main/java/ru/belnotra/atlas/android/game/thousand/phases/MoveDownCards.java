/*
 * Starts trick play once the widow winner is known. It records a human or remote winner's bid from
 * humanResponse, broadcasts the bid, and animates one card from every other player. It then wipes
 * the undo log and resets the trick counters that Lead relies on. Finally it queues Lead, either
 * directly or behind a RESHUFFLE_6 confirmation when the contract has hasRetake6.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public final class MoveDownCards
extends Phase
{
  private static final String TAG = "MoveDownCards";
  private static final boolean DEBUG = App.i().DEBUG;
  private transient TGameListener mGameListener;
  private GameSpace gs;
  private Contract mContract;
  private TPlayMechanics mPm;

  public MoveDownCards(IActivityController gsc, TPlayMechanics playMechanics)
  {
    mGameListener = (TGameListener) gsc;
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
    return TPlayMechanics.MOVE_DOWN_CARDS_PID;
  }

  public void run()
  {
    int playerWin = gs.playerWinWidow;

    if(mPm.isManualControl(playerWin) || mPm.isRemoteControl(playerWin))
    {
      // A human or remote winner's answer is taken from humanResponse and then reset to -1, so the
      // same answer is not read twice; an AI winner's valueTender is used as already set.
      gs.valueTender = gs.humanResponse[playerWin];
      gs.playerValueTender[playerWin] = (short) gs.valueTender;
      gs.humanResponse[playerWin] = -1;
      mGameListener.showPlayerTenderValue(playerWin, gs.valueTender, gs.flags.get(GameSpace.GF_GOLD),
        gs.flags.get(GameSpace.GF_HIDDEN_GAME));
    }

    Bundle args = prepareArgs(playerWin);
    args.putInt("valueTender", gs.valueTender);
    mGameListener.onSystemMessage(args);

    ArrayList<FlyAction> list = new ArrayList<FlyAction>();

    boolean limit3 = mContract.hasLimit3();

    PackList movesList = PacksFactory.getMovesList(gs.packs);

    // The winner is skipped, so each of the other players contributes exactly one fly action.
    for(int p = 0; p < mPm.getPlayersSize(); p++)
    {
      if(p != playerWin)
      {
        FlyAction flyAction = new FlyAction(p, 0, p, -1, 1, 0);
        if(mPm.isManualControl(p))
        {
          // Only manually controlled players get toFace set on their card.
          flyAction.toFace = 1;
        }
        list.add(flyAction);

        // Without the limit3 rule, attribute bit 131072 is set on the first entry of each
        // non-winner's moves column.
        if(!limit3)
        {
          movesList.setColumn(p);
          int pack = movesList.get(0);
          pack = Pack.setAttr(pack, 131072, true);
          movesList.set(0, pack);
        }
      }
    }

    mPm.relocatePack(list, 0, false, R.raw.get_card_flip);

    // Trick play starts with no undo history and with both undo and redo disabled.
    gs.moveLog.removeAllMoves();
    mGameListener.setEnableUndoRedo(false, false);

    // Zeroing numCardDrawing makes the first Lead run use its dialog or play branch instead of
    // ending the round.
    gs.numCardDrawing = 0;
    gs.numMove = 0;
    gs.gameHint = null;

    Billet bLead = new Billet(TPlayMechanics.LEAD_PID);
    // The confirmation billet carries a dealing billet with key 20 set to 1 under key -1, and Lead
    // under keys -2 and -4, the same layout Reshuffle uses with TenderWidow.
    if(mContract.hasRetake6())
    {
      Billet dealing = new Billet(TPlayMechanics.DEALING_PID);
      dealing.put(20, 1);
      Billet bRedealingConfirmation = new Billet(TPlayMechanics.RESHUFFLE_6_PID);
      bRedealingConfirmation.put(-1, dealing);
      bRedealingConfirmation.put(-2, bLead);
      bRedealingConfirmation.put(-4, bLead);
      mPm.pushBilletToStack(bRedealingConfirmation);
    }
    else
    {
      mPm.pushBilletToStack(bLead);
    }
  }

}
