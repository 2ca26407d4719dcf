/*
 * Returns gameConfig.isTranslated(). When translated2() is also true, the result is false for
 * round 0 and true for later rounds.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.atlas.client.configuration.DurakConfig;

public class ContractManager {
	public static boolean hasTranslated(DurakConfig gameConfig, int numRound) {
		boolean hasTranslated = gameConfig.isTranslated();
		if (hasTranslated && gameConfig.translated2())
			hasTranslated = numRound != 0;
		return hasTranslated;
	}
}
