package ru.belnotra.thousandplus.client.ui;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * Сontains the methods by which the interface is notified about the operation of the game.
 * And Carrying out a series of actions on the UI thread at the request of the game.
 */
public interface SpiderGameScreen extends GameScreen {

    /**
     * Sending the number of moves to the interface side for further rendering.
     *
     * @param count Number of moves.
     */
    void setCountMoveOnUiThread(final String count);

    /**
     * Sending the score to the interface side for further rendering.
     *
     * @param score Score.
     */
    void setScoreOnUiThread(final String score);
}
