package ru.belnotra.atlas.android.game.spider;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * Callbacks the spider game makes on its listener, added to the GameListener ones.
 */
public interface SpiderGameListener
		extends GameListener
{
	/**
	 * Set score.
	 */
	void setScore(int score);
	
	/**
	 * Set count of moves.
	 */
	void setCountMove(int deltaMove);
	
	/**
	 * Game over.
	 */
	void gameOver(Statistic stats);
	
	/**
	 * Show a movement that doesn't match the rules of the game.
	 */
	void showWrongMove (int showTimeout);

	/**
	 * Open new line of cards.
	 *
	 * @param runOnEnd A task to run after opening a new line of cards.
	 */
	int openCardsBar(boolean isAnimated, boolean isForce, Runnable runOnEnd);
}
