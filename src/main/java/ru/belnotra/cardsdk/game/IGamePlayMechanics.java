/*
 * Declares the contract a game controller fulfils for the card SDK: Android lifecycle callbacks
 * (create, pause, resume, focus, destroy), user input such as undo/redo, menu, dialog results and
 * single taps, and network availability notices. Card motion is expressed as lists of FlyAction
 * objects that createActionsToMove fills for a pair of packs and that move plays, optionally fast.
 * The game thread, a stack of Runnable actions and a stack of Billet data are exposed so callers
 * can queue phases, and getPreloadedPhases turns a Billet into a Phase. prepareMPClient switches
 * the controller into multiplayer-client mode for one participant.
 */
package ru.belnotra.cardsdk.game;

import java.util.Collection;
import java.util.List;
import java.util.Stack;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;

public interface IGamePlayMechanics {
	GameConfig getGameConfig();

	void onUndoRedo(boolean undo);

	void onMenu(boolean announcement);

	void onDialogAction(int resourceId);

	void onDialogAction(int resourceId, int alternativeValue);

	void onWindowFocusChanged(boolean hasFocus);

	void onPause();

	void onResume();

	void onNetConnected();

	void onNetNotAvailable();

	void onDestroy();

	boolean getLockUiFlag(int aLockName);

	void setLockUiFlag(int lockAll, int lockUi, boolean vAll, boolean vUI);

	GameListener getGameListener();

	Collection<FlyAction> getTargetActions(int pack);

	void move(List<FlyAction> listFlyActions, boolean fastRun);

	AccomplishmentsOutbox getOutbox();

	void onCreate();

	public boolean isSwitchSelected(int srcPack, int targetPack);

	public int getRunningVisibleFazeId();

	public boolean hasOnUiMove();

	public Stack<Runnable> getStackActions();

	public Stack<Billet> getBilletStack();

	public GameThread getGameThread();

	public void setRunningVisibleFazeId(int visibleRunningFazeId);

	public void cancelGameThread();

	public void startGame(int startMode);

	public Phase getPreloadedPhases(Billet phaseData);

	public RateManager getRateManager();

	public void doRefreshPlayersBar();

	public int getPack(int col, int row, int name);

	public List<Integer> getSubPacks(int pack);

	public void onSingleTap();

	public void doDealing();

	public int getPlayersSize();

	public int getManualPlayer();

	public void createActionsToMove(
			int bsFrom, int bsWhere, List<FlyAction> target);

	public void notifyGameThread();
	
	public boolean isGameInProgress();
    public void setGameInProgress(boolean isGameInProgress);
    
    void onStartGameThread();
    void onFinallyGameThread();
    
    public void onPermitGameManager();

	void prepareMPClient(
			String participantId, 
			int player,
			int playersSize);
}
