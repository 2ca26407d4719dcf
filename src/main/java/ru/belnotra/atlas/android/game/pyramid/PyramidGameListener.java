package ru.belnotra.atlas.android.game.pyramid;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * Pyramid-specific callbacks added on top of the generic game listener.
 */
public interface PyramidGameListener extends GameListener {

	void initTimeScore(boolean visTime, boolean visScore, int scoring);

	void setScreenInfoOnUiThread(int time, int score);

	void setEnableDealCross(boolean enable);

	void gameOver(Statistic statistic);

	/**
	 * No pair, king or deck pass is left: ask whether to start a new game.
	 */
	void requestHasMoves();
}
