package ru.belnotra.thousandplus.client.ui;

import ru.belnotra.cardsdk.client.ui.GameScreen;

/**
 * Сontains the methods by which the interface is notified about the operation of the game.
 * And Carrying out a series of actions on the UI thread at the request of the game.
 */
public interface DurakGameScreen extends GameScreen {

}
