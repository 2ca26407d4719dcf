/*
 * Adds multiplayer listener callbacks for system messages and card containers.
 */
package ru.belnotra.cardsdk.game;

public interface MPGameListener extends GameListener {
  void onSaveSystemMessages();

  void fillCardCont(GameFields gf, Runnable onClick, boolean rotate);
}
