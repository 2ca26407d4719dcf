/*
 * Callbacks beyond GameListener for the nine game: game end, a player's pass with scores, move
 * prompt.
 */
package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.game.GameListener;

public interface NineGameListener extends GameListener {
	void gameOver(int winnerId);

	void showPass(int playerId, short[] playerScore, int round, boolean isGameOver);

	void showTypeYourMove(int playerId, int numMove);
}
