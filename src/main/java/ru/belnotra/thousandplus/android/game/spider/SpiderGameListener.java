package ru.belnotra.thousandplus.android.game.spider;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * Spider Game Listener
 *
 */
public interface SpiderGameListener extends GameListener {

    /**
     * Show count move
     *
     * @param countMove count moves
     */
    public void setCountMove(int countMove);

    /**
     * Show score
     *
     * @param score count score
     */
    public void setScore(int score);

    /**
     * Show Statistic when Game Over
     *
     * @param statistic Statistic
     */
    public void gameOver(Statistic statistic);

    /**
     * No contract is documented here. Both flags and the runnable go to the implementation
     * unchanged, and the implementation decides whether and when the runnable runs.
     */
    public void openCardsBar(boolean wrongType, boolean supremacy,
                             Runnable wrongUserRunnable);

    /**
     * Show a wrong move
     */
    public void showWrongMove(int playerId);
}
