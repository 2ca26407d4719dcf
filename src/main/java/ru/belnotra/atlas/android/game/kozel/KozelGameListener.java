/*
 * The listener a Kozel UI implements. Beyond MPGameListener, it is told of per-player action-bar
 * codes, move prompts, trump declarations, player progress and the losing player at game over.
 */
package ru.belnotra.atlas.android.game.kozel;

import ru.belnotra.cardsdk.game.MPGameListener;

/**
 * Adds Kozel's own callbacks to MPGameListener.
 */
public interface KozelGameListener extends MPGameListener {

	void setActionBarItem(int player, int code, boolean remote);

	void initViews(boolean uiTask);

	/** directMoveBlank may be null. */
	void showTypeYourMove(int player, int fazeId, Boolean directMoveBlank);

	void showMoveBlank(boolean show);

	void showDeclaringTrump(int playerSetTrump, int suitTrump);

	void prepareRemoteAgreement();

	void showTapDialog();

	void gameOver(int playerLoser);

	void showPlayerProgress(int player);
}
