/*
 * Collects a finished trick. It builds one fly action per player, starting at
 * gs.playerBeginDrawing and walking the seats with nextPlayer. Every card is sent to the column of
 * that starting player. The move is logged for undo when the log is non-empty, the cards are
 * animated, rowMove advances, and Lead is queued for the next trick.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.MoveTrickLogStatus;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.Phase;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Фаза отвоза взятки.
 */
public final class MoveTrick
extends Phase
{
  private static final String TAG = "MoveTrick";
  private static final boolean DEBUG = App.i().DEBUG;
  private GameSpace gs;
  private TPlayMechanics mPm;

  public MoveTrick(TPlayMechanics playMechanics)
  {
    mPm = playMechanics;
    gs = mPm.gs;
  }

  public boolean isInvisible()
  {
    return false;
  }

  public int getId()
  {
    return TPlayMechanics.MOVE_TRICK_PID;
  }

  public void run()
  {
    Move move = new Move();
    int from = gs.playerBeginDrawing;
    // to is fixed at the starting player and never changes, while from walks the seats.
    int to = from;
    int size = gs.playerSize;

    move.moveActions = new ArrayList<FlyAction>(size);
    for(int i = 0; i < size; i++)
    {
      FlyAction flyAction = new FlyAction(from, gs.rowMove, to, -1, 1, 9);
      move.moveActions.add(flyAction);
      from = Utilites.nextPlayer(size, from);
    }

    // As in Lead, nothing is logged while the move log is empty.
    if(gs.moveLog.size() > 0)
    {
      move.currentStatus = new MoveTrickLogStatus(gs);
      gs.moveLog.add(move);
    }
    mPm.relocatePack(move.moveActions, 0, false, R.raw.get_card_flip);

    // Later Lead runs place cards in the next row; checkTramp's rowMove > 0 test also depends on
    // this counter.
    gs.rowMove++;
    mPm.pushBilletToStack(new Billet(TPlayMechanics.LEAD_PID));
  }
}
