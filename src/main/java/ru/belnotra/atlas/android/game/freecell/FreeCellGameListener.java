package ru.belnotra.atlas.android.game.freecell;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * Listener, который слушает некоторые события в игре.
 */

public interface FreeCellGameListener extends GameListener
{
  /**
   * Устанавливает текущий счёт
   */
  public void setScore(int score);

  /**
   * Устанавливает номер раздачи
   */
  public void setDealNumber(int number);

  /**
   * Receives the current move count.
   */
  public void setCountMove(int countMove);

  /**
   * Receives the Statistic of the finished game.
   */
  public void gameOver(Statistic statistic);
}
