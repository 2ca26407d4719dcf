/*
 * Moves the widow to the player on move and chooses what follows. It builds one FlyAction for each
 * of source columns 0, 1 and 2, each aimed at the mover's column, and relocates them in one call.
 * With retake6 in the contract, it pushes a RESHUFFLE_6 billet whose branches are a DEALING billet
 * under -1 and DOWN_CARDS1 under -2 and -4. Otherwise DOWN_CARDS1 is pushed directly.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import java.util.ArrayList;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public final class WidowMove extends Phase
{
	private static final boolean DEBUG = App.i().DEBUG;
	private static final String TAG = "WidowMove";

	private TPlayMechanics mPm;
	private GameSpace gameSpace;
	private transient TGameListener mGameListener;
	private Contract mContract;

	public WidowMove(IActivityController gsc, TPlayMechanics playMechanics)
	{
		super();
		mGameListener = (TGameListener) gsc;
		mPm = playMechanics;
		gameSpace = mPm.gs;
		mContract = mPm.getContract();
	}

	@Override
	public boolean isInvisible()
	{
		return false;
	}

	@Override
	public int getId()
	{
		return TPlayMechanics.WIDOW_MOVE_PID;
	}

	@Override
	public void run()
	{
    int targetCol = gameSpace.playerMove;
    ArrayList<FlyAction> moveActions = new ArrayList<>();
    for (int srcCol = 0; srcCol < 3; srcCol++)
    {
      FlyAction openAction = new FlyAction(srcCol, 0, targetCol, -1, 1, 0);
      moveActions.add(openAction);
    }
    mPm.relocatePack(moveActions, 0, false, R.raw.get_card_flip);

    gameSpace.gameHint = null;
    Billet billetDownCards1 = new Billet(TPlayMechanics.DOWN_CARDS1_PID);
    if(mContract.hasRetake6())
    {
      Billet billetDealing = new Billet(TPlayMechanics.DEALING_PID);
      // Entry 20 is set to 1 on the DEALING billet that Reshuffle6 can hand to its dialog.
      billetDealing.put(20, 1);
      Billet billet1 = new Billet(TPlayMechanics.RESHUFFLE_6_PID);
      billet1.put(-1, billetDealing);
      billet1.put(-2, billetDownCards1);
      // Reshuffle6 pushes the -4 branch when no player qualifies, so the round goes on to
      // DOWN_CARDS1 just as it would without retake6.
      billet1.put(-4, billetDownCards1);
      mPm.pushBilletToStack(billet1);
    }
    else
      mPm.pushBilletToStack(billetDownCards1);
  }
}
