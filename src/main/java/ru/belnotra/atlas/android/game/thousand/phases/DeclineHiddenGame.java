/*
 * Handles a refused hidden game. It reuses HiddenGame's setup, sets the decline flag, reveals the
 * mover's cards through the inherited openPlayerCards, and queues REDEALING_PID instead of the
 * widow tender that HiddenGame.run queues.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;

public final class DeclineHiddenGame extends HiddenGame
{
	private static final String TAG = "DeclineHiddenGame";
	
	public DeclineHiddenGame(IActivityController gsc, TPlayMechanics playMechanics)
	{
	    super(gsc, playMechanics);
	}
	
	public int getId() {
	    return TPlayMechanics.DECLINE_HIDDEN_GAME_PID;
	}

	@Override
	public void run() {
	    gs.flags.set(GameSpace.GF_DECLINE_HIDDEN_GAME);
	    openPlayerCards();
	    mPm.pushBilletToStack(new Billet(TPlayMechanics.REDEALING_PID));
	}
}
