package aima.core.search.adversarial;

import aima.core.search.framework.Metrics;

/**
 * aima-core 0.11.0's AdversarialSearch with nameStrategy() added; this copy takes the library's
 * place, and every search of the app implements it.
 */
public interface AdversarialSearch<STATE, ACTION>
{
	/** Returns the action the search chooses in state. */
	ACTION makeDecision(STATE state);

	/** Statistics of the last search. */
	Metrics getMetrics();

	/** Name of the search strategy, for logs. */
	String nameStrategy();
}
