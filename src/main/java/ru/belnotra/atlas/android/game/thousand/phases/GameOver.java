/*
 * Ends the game. run locks the UI, discards every queued billet in the stack, and calls the
 * listener's gameOver with the player who began the last round and a null second argument.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Phase;

public final class GameOver extends Phase
{
	private static final String TAG = "GameOver";

	private static final boolean DEBUG = App.i().DEBUG;
	
	private transient TGameListener mGameListener;
	private TPlayMechanics mPm;
	private GameSpace gs;
	
	
	public GameOver(IActivityController gsc, TPlayMechanics playMechanics)
	{
	    mGameListener = (TGameListener) gsc;
	    mPm = playMechanics;
	    gs = mPm.gs;
	}

	@Override
	public boolean isInvisible() {
	    return false;
	}

	public int getId() {
	    return TPlayMechanics.GAME_OVER_PID;
	}
	
	public void run()
	{
	    mPm.doLockUi();
		
		mPm.getBilletStack().clear();
		
		mGameListener.gameOver(gs.playerBeginRound, null);
    }
}
