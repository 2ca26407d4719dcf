/*
 * Durak rate manager whose only change is how Rate entries are ordered. RateComparator sorts by
 * totalGame minus winning, largest first. Entries with zero games get key -1 and fall after those
 * with a non-negative key. Ties are broken by ascending id.
 */
package ru.belnotra.atlas.android.game.durak;

import android.content.Context;

import java.io.Serializable;
import java.util.Comparator;

import ru.belnotra.cardsdk.game.RateManager;

public class DurakRateManager
	extends RateManager {
	public static final long serialVersionUID = 1;
	
	public DurakRateManager() {
	}

	public DurakRateManager(Context context, int version, int level, int listSize) {
		super(context, version, level, listSize);
	}

	@Override protected Comparator<Rate> createRateComparator() {
		return new RateComparator();
	}
	
	public static class RateComparator
		implements Comparator<Rate>, Serializable {
		private static final long serialVersionUID = 3046863444086141004L;
		
		public RateComparator() {
			super();
		}

		public int compare(Rate v1, Rate v2) {
			// Equal ids always compare as 0, even if their stats differ; distinct ids never
			// compare as 0.
			if (v1.id == v2.id) return 0;
			int s1 = v1.totalGame == 0 ? -1 : (v1.totalGame - v1.winning);
			int s2 = v2.totalGame == 0 ? -1 : (v2.totalGame - v2.winning);
			// For example, 10 games with 3 won gives 7, which sorts ahead of 5 games with 4 won,
			// which gives 1.
			if (s1 != s2) return s1 < s2 ? 1 : -1;
			return v1.id < v2.id ? -1 : 1;
		}
	}
}
