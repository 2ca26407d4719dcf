/*
 * Steps back through the move log for the visible phase that is running. For phase id 1 it takes
 * one previous move and plays its actions in reverse, refreshing the undo/redo controls first. For
 * phase id 3 it sends a system message, then repeatedly takes the previous move. For each one it
 * restores the game state from the move's LogStatus, redraws the trump and score display, and
 * animates the reversed move. It stops only when the log has no earlier move, and then refreshes
 * the undo/redo controls.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.LogStatus;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.Phase;

public final class Undo extends Phase
{
  private static final String TAG = "Undo";
  private static final boolean DEBUG = App.i().DEBUG; 

  private GameSpace gameSpace;
  private TPlayMechanics mPm;
  private transient TGameListener mGameListener;

  public Undo(IActivityController aGameSpaceController, TPlayMechanics playMechanics)
  {
    super();
    mGameListener = (TGameListener) aGameSpaceController;
    mPm = playMechanics;
    gameSpace = mPm.gs;
  }

  public int getId()
  {
    return TPlayMechanics.UNDO_PID;
  }

  @SuppressWarnings("unused") 
  public void run()
  {
    switch(mPm.getRunningVisibleFazeId())
    {
    case 1:
      {
        Move move = gameSpace.moveLog.getPrevMove();
        if (move != null)
        {
          List<FlyAction> backActions = FlyAction.createReverse(move.moveActions);
          // The controls are refreshed before the animation, using the log state after
          // getPrevMove.
          mGameListener.setEnableUndoRedo(gameSpace.moveLog.isUndo(), false);
          mPm.relocatePack(backActions, 0, false, R.raw.put_card_flip);
        }
      }
      break;
    case 3: 
      {
        Bundle args = prepareArgs(gameSpace.playerMove);
        mGameListener.onSystemMessage(args);
        
        while(true)
        {
        Move move = gameSpace.moveLog.getPrevMove();
        // The only exit from the loop: once no earlier move remains, the controls are refreshed
        // and run returns.
        if (move == null)
        {
          mGameListener.setEnableUndoRedo(gameSpace.moveLog.isUndo(), false);
          return;
        }
        LogStatus as = (LogStatus) move.currentStatus;
        // The game state is restored from the move's logged status before the trump and score
        // display is redrawn, so the display shows the restored values.
        as.copyTo(gameSpace);
        Move backMove = move.createReverse();
        backMove.reverse = true;
        mGameListener.showDeclaringTrump(gameSpace.playerSetTramp, gameSpace.playerSetAceTrump, gameSpace.suitTrump,
            gameSpace.playerScore, true);
        
        mPm.relocatePack(backMove.moveActions, 0, false, R.raw.put_card_flip);
        
        
        }
        
      }
      
    }

  }
}
