/*
 * Redraws the table from the current GameSpace without pushing any billet. In a multiplayer game
 * only the card container and the turn indicator are refreshed. Otherwise it also restores the
 * undo state, scoresheet, player bar, menu button, the tap dialog when its flag is set, and the
 * stored gs.gameDialog.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.game.Phase;

public final class RefreshCardCont
extends Phase
{
  private static final String TAG = "WidowMove";
  private static final boolean DEBUG = App.i().DEBUG;
  private TPlayMechanics mPm;
  private GameSpace gs;
  private transient TGameListener mGameListener;

  public RefreshCardCont(IActivityController gsc, TPlayMechanics playMechanics)
  {
    mGameListener = (TGameListener) gsc;
    mPm = playMechanics;
    gs = mPm.gs;
  }

  public int getId()
  {
    return TPlayMechanics.REFRESH_CARD_CONT_PID;
  }

  public void run()
  {
    if(mPm.isMPGame())
    {
      AnimateAction anim = new AnimateAction(mPm);
      mGameListener.fillCardCont(gs, anim, false);
      anim.pause();

      // The turn indicator uses the id of the running visible phase, so it matches whatever phase
      // is active rather than this one.
      mGameListener.showTypeYourMove(gs.playerMove, mPm.getRunningVisibleFazeId(), null);
    }
    else
    {
      AnimateAction anim = new AnimateAction(mPm);
      mGameListener.fillCardCont(gs, anim);
      anim.pause();

      // Undo availability is read back from the move log, so a restored game shows the same state
      // it had.
      mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
      mGameListener.fillScoresheet(gs.scoreSheet, gs.numRound, gs.numGoldRound);
      mGameListener.setPlayerBar(-1, gs);
      mPm.refreshScreenMenuButton(gs.screenMenuButtonCode);

      // The tap dialog is shown again only when its flag is stored in gs.flags.
      if(gs.flags.get(GameSpace.GF_VISIBLE_TAP_DIALOG))
      {
        mGameListener.showTapDialog();
      }

      mGameListener.showTypeYourMove(gs.playerMove, mPm.getRunningVisibleFazeId(), null);
      mGameListener.showGameDialog(gs.gameDialog);
    }
  }

}
