/*
 * Shows the full durak statistics from a serialized DurakRateManager stored under "rateManager" in
 * the "data" bundle. Each rate from getRatesAll becomes one row with its position, player name,
 * total games and durak count. The reset button opens a yes/no confirmation dialog that carries
 * the statistics-reset id and is shown under that id as its tag.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.game.durak.DurakRateManager;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment {

	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public StatisticDialog create() {
			StatisticDialog dialog = new StatisticDialog();
			// Attaches the builder's args so that createBuilder can read "data" from them.
			dialog.setArguments(args);

			return dialog;
		}

	}

	@Override
	@SuppressLint("SetTextI18n")
	protected AlertDialog.Builder createBuilder() {

		Activity activity = getActivity();
		// The activity must implement IActivity and return a GameScreenController; otherwise the
		// casts throw ClassCastException.
		GameScreenController gsc = (GameScreenController) ((IActivity) activity).getActivityController(activity);
		Bundle data = getArguments().getBundle("data");
		// The "rateManager" entry must deserialize to a DurakRateManager, or this cast fails.
		DurakRateManager rm = (DurakRateManager) data.getSerializable("rateManager");
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(R.layout.rate_screen, null);
		ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);

		// getRatesAll covers every stored rate, unlike the game-over dialog, which asks only for
		// the current players' ids.
		SortedSet<RateManager.Rate> rateMap = rm.getRatesAll();

		int rateCount = 1;

		CharSequence rateCellTotalGame = getText(R.string.rate_cell_total_game);
		CharSequence rateCellTotalDurak = getText(R.string.durak_rate_cell_total_durak);

		for (RateManager.Rate rate : rateMap) {
			View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
			TextView text0, text1, text2, text3;
			text0 = (TextView) viewRow.findViewById(R.id.cell0);
			text1 = (TextView) viewRow.findViewById(R.id.cell1);
			text2 = (TextView) viewRow.findViewById(R.id.cell2);
			text3 = (TextView) viewRow.findViewById(R.id.cell3);

			// Positions start at 1 and follow the sorted set's order.
			text0.setText(rateCount + ".");
			text1.setText(gsc.getPlayerNameById(rate.id));

			String arg = String.valueOf(rate.totalGame);
			String text = rateCellTotalGame + arg;
			text2.setText(ActivityControllerTools.formatToBold(text, arg));

			arg = String.valueOf(rate.winning);
			text = rateCellTotalDurak + arg;
			text3.setText(ActivityControllerTools.formatToBold(text, arg));

			table.addView(viewRow);
			rateCount++;
		}

		// Layout is requested again once all rows have been added to the table.
		view.requestLayout();

		Button reset = (Button) view.findViewById(R.id.reset_button);
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dialog id 4 asks to confirm the statistics reset
				final String tagRate = String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET);

				AlertDialogFragment rateDialog = new AlertDialogFragment.Builder().setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
						.setMessage(R.string.solit_stats_dialog_reset).setPositiveButton(R.string.dialog_yes)
						.setNegativeButton(R.string.dialog_no).create();

				// getActivity is read when the click happens, so the fragment must still be
				// attached to an activity at that point.
				FragmentManager fm = getActivity().getFragmentManager();
				rateDialog.show(fm, tagRate);
			}
		});

		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);

		return builder;
	}

}
