/*
 * Clears the hint and the undo history, then animates a card from each of the other two seats of a
 * three-seat table to the player whose move it is. The card turns face up when that player is
 * manually controlled. Once the animation is started, the DOWN_CARDS1 phase is queued.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import java.util.ArrayList;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

/**
 * Откроет пасы.
 *
 */
public final class CancelDownCards extends Phase {
	private static final String TAG = "CancelDownCards";

	private transient TGameListener mGameListener;
	private TPlayMechanics mPm;

	private GameSpace gs;

	public CancelDownCards(IActivityController gsc, TPlayMechanics playMechanics) {
		this.mGameListener = (TGameListener) gsc;
		this.mPm =  playMechanics;

		this.gs = mPm.gs;
	}

	/**
	 * Вернет признак невидимости.
	 *
	 * @return true - невидимая фаза <br>false - видимая фаза
	 */
	@Override
	public boolean isInvisible() {
		return false;
	}

	/**
	 * Вернет уникальный идентификатор фазы.
	 *
	 * @return уникальный идентификатор фазы
	 */
	@Override
	public int getId() {
		return TPlayMechanics.CANCEL_DOWN_CARDS_PID;
	}

	/**
	 * Откроет пасы.
	 */
	@Override
	public void run() {
		gs.gameHint = null;

		// The move log is emptied, so undo and redo are turned off.
		gs.moveLog.removeAllMoves();
		mGameListener.setEnableUndoRedo(false, false);

		int playerMove = gs.playerMove;
		ArrayList <FlyAction> falist = new ArrayList<FlyAction>();								// launch animation
		// The loop assumes exactly three seats and skips the player who receives the cards.
		for(int j = 0; j < 3; j++) {															// завязка на 3-х игроков
			if(j == playerMove) {
				continue;
			}
			FlyAction fa = new FlyAction(j, 0, playerMove, -1, 1, 0);
			if(mPm.isManualControl(playerMove)) {
				// Face up only for a manually controlled receiver.
				fa.toFace = 1;
			}
			falist.add(fa);
		}

		mPm.relocatePack(falist, 0, false, R.raw.get_card_flip);
		// Queued after relocatePack has been started.
		mPm.pushBilletToStack(new Billet(TPlayMechanics.DOWN_CARDS1_PID));
	}
}
