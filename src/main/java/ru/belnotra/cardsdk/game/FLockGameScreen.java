/*
 * Runnable that locks or unlocks the card area and the action bar together: run asks the game
 * manager for its listener and, when one is set, passes the same lock flag for both.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;

public class FLockGameScreen implements Runnable, Serializable {

	private static final long serialVersionUID = -8995060632594201312L;

	private GameManager gameManager = null;
	private boolean lock;
	
	public FLockGameScreen(GameManager gameManager, boolean lock) {
		this.gameManager = gameManager;
		this.lock = lock;
	}

	@Override
	public void run() {
		GameListener listener = gameManager.getGameListener();
		
		if (listener != null) {
			listener.onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, lock, lock);
		}
	}

}
