/*
 * Replays one card move. run refreshes the undo/redo buttons from the move log, then animates the
 * fly actions held in the inherited moveRoot with the card-flip sound. getGameManager gives the
 * PhaseMove base the play mechanics that perform the relocation.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.PhaseMove;

public final class FMove extends PhaseMove
{
	private static final String TAG = "FMove";

	private transient TGameListener mGameListener;
	private TPlayMechanics mPm;
	private GameSpace gs;
	
	public FMove(IActivityController gsc, TPlayMechanics playMechanics)
	{
	    mGameListener = (TGameListener) gsc;
	    mPm = playMechanics;
	    gs = mPm.gs;
	}

	@Override
	public IGamePlayMechanics getGameManager() {
	    return mPm;
	}

	@Override
	public void run()
	{
		mGameListener.setEnableUndoRedo(gs.moveLog.isUndo(), false);
		mPm.relocatePack(moveRoot.moveActions, 0, false, R.raw.put_card_flip);
	}
}
