/*
 * Opens the distribution confirmation for the player to move. It first discards any pending
 * next-phase billets and the whole billet stack, and clears the shared directMoveBlanks array
 * before the move prompt reads it. ASSIGN and DOWN_CARDS1 billets are then registered as dialog
 * billets under keys -1 and -2. The confirmation dialog is shown only after that, so the billets
 * are in place when it is answered.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import java.util.Arrays;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

public final class ShowDialogAssign extends Phase
{
	private static final String TAG = "Dealing";
  private static final boolean DEBUG = App.i().DEBUG;
	private GameSpace gameSpace;
	private TPlayMechanics mPm;
	private transient TGameListener mGameListener;

	public ShowDialogAssign(IActivityController aGameSpaceController, TPlayMechanics playMechanics)
	{
		super();
		mGameListener = (TGameListener) aGameSpaceController;
		mPm = playMechanics;
		gameSpace = mPm.gs;
	}

	public boolean isInvisible()
	{
		return false;
	}

	public int getId()
	{
		return TPlayMechanics.SHOW_DIALOG_ASSIGN_PID;
	}

	@Override
	public void run()
	{
		mPm.clearNextPhaseBillets();
		mPm.getBilletStack().clear();
		// directMoveBlanks is a static array shared with other phases, so it is cleared here
		// before showTypeYourMove receives it.
		Arrays.fill(TPlayMechanics.directMoveBlanks, false);
		mGameListener.showTypeYourMove(gameSpace.playerMove, 0, TPlayMechanics.directMoveBlanks);
		mPm.putDialogBillet(-1, new Billet(TPlayMechanics.ASSIGN_PID));
		mPm.putDialogBillet(-2, new Billet(TPlayMechanics.DOWN_CARDS1_PID));
		gameSpace.gameDialog = new TGameDialog.DialogDistributionConfirm(gameSpace.playerMove);
		mGameListener.showGameDialog(gameSpace.gameDialog);
	}
}
