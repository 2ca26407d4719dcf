/*
 * Phase that, when run, asks the game listener to lock or unlock the card area and the action bar.
 */
package ru.belnotra.cardsdk.game;

public class PhaseLockUi extends Phase {
	private IGamePlayMechanics mGameManager;
	private boolean mLockCards;
	private boolean mLockActionBar;
	private int mId;

	public PhaseLockUi(IGamePlayMechanics gameManager, boolean lockCards, boolean lockActionBar, int id) {
	  mGameManager = gameManager;
		mLockCards = lockCards;
		mLockActionBar = lockActionBar;
		mId = id;
	}

	/**
	 * Uses one value for both the cards and the action bar.
	 */
	public PhaseLockUi(IGamePlayMechanics gameManager, boolean lock, int id) {
    mGameManager = gameManager;
		mLockCards = lock;
		mLockActionBar = lock;
		mId = id;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void run() {
		GameListener gameListener = mGameManager.getGameListener();
	  // With no listener attached the phase does nothing.
	  if(gameListener != null){
	  	gameListener.onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, mLockCards, mLockActionBar);
	  }
	}
}
