/*
 * Starts a deal by reading a mode from key 20 of its billet and passing it to mPm.onPrepare. It
 * then broadcasts a system message and queues the dealing phase with the same mode under key 20,
 * so Dealing sees the value given to Prepare.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public final class Prepare
extends Phase
{
  private static final String TAG = "Prepare";
  private static final boolean DEBUG = App.i().DEBUG;
  private transient TGameListener mGameListener;
  private TPlayMechanics mPm;

  public Prepare(IActivityController gsc, TPlayMechanics playMechanics)
  {
    mGameListener = (TGameListener) gsc;
    mPm = playMechanics;
  }

  public boolean isInvisible()
  {
    return false;
  }

  public int getId()
  {
    return TPlayMechanics.PREPARE_PID;
  }

  @Override
  public void run()
  {
    // The mode must be stored under key 20 by whoever pushed this billet.
    int mode = getBillet().getInt(20);

    mPm.onPrepare(mode);
    
    Bundle args = prepareArgs();
    mGameListener.onSystemMessage(args);

    Billet b1 = new Billet(TPlayMechanics.DEALING_PID).put(20, mode);

    mPm.pushBilletToStack(b1);
  }
}
