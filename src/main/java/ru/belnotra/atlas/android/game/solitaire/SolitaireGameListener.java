/*
 * Extends GameListener with solitaire callbacks for time and score setup, screen info values, deal
 * control and game over statistics.
 */
package ru.belnotra.atlas.android.game.solitaire;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

public interface SolitaireGameListener extends GameListener {

	void initTimeScore(boolean visTime, boolean visScore, int scoring);

	void setScreenInfoOnUiThread(int colum, int value);
	
	void setEnableDealCross(boolean enable);

	void gameOver(Statistic stat);
}
