/*
 * Game manager that adds multiplayer seat control on top of GameManager, reading per-player flags
 * and responses from the MPGameFields it was built with. In client mode, set by prepareMPClient,
 * the local seat and the player count come from that call's arguments rather than the game fields,
 * so getPlayersSize, getManualPlayer and isManualControl branch on mpClient. Remote and AI checks
 * and response values still use the shared fields.
 */
package ru.belnotra.cardsdk.game;

import android.util.Log;

import ru.belnotra.cardsdk.client.controller.IActivityController;

public abstract class OnlineGameManager extends GameManager implements IMPGamePlayMechanics {
  
  private static final String TAG = "OnlineGameManager";
  /**
   * Static, so the debug flag reflects whichever instance was constructed last.
   */
  private static boolean DEBUG;
	
	protected transient boolean mpServer;
	protected transient RateManager mpRemoteRS;
	
	protected transient boolean mpClient;
	private int clientManualPlayer;
	
  protected transient int mpFaze;
  protected transient int mpPlayerSize;

  private MPGameFields mGf = (MPGameFields) gf;

	public OnlineGameManager(IActivityController gsc, GameFields gf) {
		super(gsc, gf);
		DEBUG = gsc.getController().app.isDebug();
	}

  @Override
  public void prepareMPClient(String participantId, 
      int player, int playersSize) {
    if (DEBUG) {
      Log.d(TAG, "prepareMPClient participantId=" + participantId + " mPlayer=" + player
          + " playersSize=" + playersSize);
    }
    
    doLockUi();
    
    mpClient = true;
    setGameInProgress(true);
    
    clientManualPlayer = player;
    mpPlayerSize = playersSize;
  	
  	// Emptying the move log leaves nothing to undo or redo when client play starts.
  	gf.moveLog.removeAllMoves();
  }

  /**
   * Sets the remote bit and clears the manual and AI bits, so afterwards the seat reports only
   * remote control.
   */
  public void setRemoteControl(int player) {
    mGf.playerFlags[player].set(MPGameFields.PF_R_CONTROL);
    mGf.playerFlags[player].clear(MPGameFields.PF_A_CONTROL);
    mGf.playerFlags[player].clear(MPGameFields.PF_M_CONTROL);
  }

  public void setHumanResponse(int player, int rsValue) {
    mGf.humanResponse[player] = (short) rsValue;
  }

	@Override
	public int getPlayersSize() {
		return (mpClient) ?
  		mpPlayerSize : mGf.playerSize; 
	}

	public void setMpRemoteRM(RateManager mpRemoteRM) {
		this.mpRemoteRS = mpRemoteRM;
	}

	public boolean isMPGame() {
		return mpClient || mpServer;
	}

	public boolean isMpClient() {
		return mpClient;
	}

	public int getManualPlayer() {
		// Outside client mode seat 0 is the manual player.
		return (mpClient) ?
  		clientManualPlayer : 0;
	}

	public boolean isManualControl(int player) {
		return (mpClient) ? 
  		(player == clientManualPlayer) : mGf.playerFlags[player].get(MPGameFields.PF_M_CONTROL);
	}

	public boolean isAIControl(int player) {
		return mGf.playerFlags[player].get(MPGameFields.PF_A_CONTROL);
	}

	public boolean isRemoteControl(int player) {
		return mGf.playerFlags[player].get(MPGameFields.PF_R_CONTROL);
	}

  public void setMpFaze(int mpFaze) {
    this.mpFaze = mpFaze;
  }
}
