/*
 * Base for runnable game phases identified by getId, optionally carrying a Billet of data and
 * building an argument Bundle that describes the phase.
 */
package ru.belnotra.cardsdk.game;

import android.os.Bundle;

public abstract class Phase implements Runnable {
  
  private Bundle args;
  private Billet mBillet;

  public abstract int getId();
  
  public IGamePlayMechanics getGameManager() {
    return null;
  }
  
  public boolean isInvisible() {
    return true;
  }
  
  public String toString() {
    return getClass().getSimpleName();
  }
  
  public Bundle prepareArgs() {
    return prepareArgs(-1, -1);
  }

  public Bundle prepareArgs(int player) {
    return prepareArgs(-1, player);
  }

  /**
   * One Bundle is reused and cleared on every call, so a Bundle returned earlier changes with the
   * next call; passing -1 for fazeBit or player leaves that key out.
   */
  public Bundle prepareArgs(int fazeBit, int player) {
    if (args == null) {
      args = new Bundle();
    }
    args.clear();
    args.putInt("faze", getId());
    if (fazeBit > -1) {
      args.putInt("fazeBit", fazeBit);
    }
    if (player > -1) {
      args.putInt("player", player);
    }
    return args;
  }

	public void setBillet(Billet billet) {
		mBillet = billet;
	}
	
	public Billet getBillet() {
		return mBillet;
	}

	/**
	 * Copies the positive, negative and neutral button billets out of the given billet into the
	 * manager.
	 */
	public static void putDialogBillets(GameManager gm, Billet billet) {
		gm.putDialogBillet(Billet.BILLET_BUTTON_POSITIVE, (Billet) billet.get(Billet.BILLET_BUTTON_POSITIVE));
		gm.putDialogBillet(Billet.BILLET_BUTTON_NEGATIVE, (Billet) billet.get(Billet.BILLET_BUTTON_NEGATIVE));
		gm.putDialogBillet(Billet.BILLET_BUTTON_NEUTRAL, (Billet) billet.get(Billet.BILLET_BUTTON_NEUTRAL));
	}
}
