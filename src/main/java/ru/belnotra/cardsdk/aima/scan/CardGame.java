/*
 * Extends Game with a round-opening player, a utility array per state and a hook for ordering
 * actions.
 */
package ru.belnotra.cardsdk.aima.scan;

import aima.core.search.adversarial.Game;

import java.util.Collection;
import java.util.List;

public interface CardGame<STATE, ACTION, PLAYER> extends Game<STATE, ACTION, PLAYER> {

	PLAYER getPlayerBeginRound();

	short[] getUtility(STATE state);

	Collection<ACTION> orderActions(STATE state, List<ACTION> actions);
}
