/*
 * Orders tap-to-move target moves so that the preferred destination comes first in a sorted set.
 */
package ru.belnotra.atlas.android.game.freecell;

import java.util.Comparator;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

public class TapToMoveComparator implements Comparator<FlyAction> {

	@Override
	public int compare(FlyAction raw1, FlyAction raw2) {
		// Sorts by descending rate minus toX: a home pile at x 0 (4000) precedes x 3 (3997), which
		// precedes an occupied column (2000 - x). Ties return -1, never 0.
		return getRate(raw1.toY, raw1.toName) - raw1.toX < getRate(raw2.toY, raw2.toName)
				- raw2.toX ? 1 : -1;
	}

	/**
	 * Empty store 0, empty column 1000, occupied column 2000; every home target and occupied store
	 * cell gets 4000.
	 */
	private int getRate(int toY, int toName) {
		int res = 4000;
		if (toY < 0) {
			switch (toName) {
			// store
			case 4:
				res = 0;
				break;

			// home
			case 5:
				break;

			// column
			case 6:
				res = 1000;
				break;
			}
		} else {
			if (toName == 6)
				res = 2000;
		}
		return res;
	}

}
