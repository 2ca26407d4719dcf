/*
 * Reuses the Solitaire statistics dialog and only changes the three values its constructor sets:
 * Pyramid's spinner entries, its no-score id, and a Vegas id of -1.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.pyramid.RefereePyramid;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;

/**
 * The Solitaire statistics dialog with Pyramid's stats ids: 0 timed, 1 untimed, 2 no score; no
 * Vegas.
 */
public class StatisticDialog extends ru.belnotra.atlas.android.activities.solitaire.StatisticDialog {

	public StatisticDialog() {
		mLevels = R.array.pyramid_statistic_score;
		mNoScoreId = RefereePyramid.STAT_NOSCORE;
		// With stats ids 0 to 2, -1 matches none of them, so the Vegas labels never appear.
		mVegasId = -1;
	}

	public static class Builder extends AlertDialogFragment.Builder {

		/**
		 * Overridden so the builder creates this subclass with the builder's args.
		 */
		@Override
		public StatisticDialog create() {
			StatisticDialog dio = new StatisticDialog();
			dio.setArguments(args);
			return dio;
		}

	}

}
