/*
 * Adapts a Freecell board to the search goal test: the board is solved when all four home cells
 * hold kings.
 */
package ru.belnotra.cardsdk.aima.environment.freecell;

import aima.core.search.framework.GoalTest;

public class FreecellGoalTest implements GoalTest {

  @Override
  public boolean isGoalState(Object state) {

    FreecellBoard board = (FreecellBoard) state;

    return board.isGoal();
  }

}
