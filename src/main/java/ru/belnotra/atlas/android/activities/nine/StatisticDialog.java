/*
 * Shows a ranking dialog built from a RateManager passed in the fragment arguments. The Builder
 * produces this subclass with the accumulated arguments. createBuilder inflates one table row per
 * rate, then installs a reset button that opens a yes/no confirmation dialog.
 */
package ru.belnotra.atlas.android.activities.nine;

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
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment {

	public static class Builder extends AlertDialogFragment.Builder {
		@Override
		public StatisticDialog create() {
			StatisticDialog dialog = new StatisticDialog();
			dialog.setArguments(args);
			return dialog;
		}
	}

	@Override
	protected AlertDialog.Builder createBuilder() {
		Activity activity = getActivity();
		// The hosting activity must implement IActivity; its controller turns rate ids into player
		// names.
		IActivityController gsc = ((IActivity) activity).getActivityController(activity);

		// Expects the arguments to hold a "data" bundle with a serialized RateManager under
		// "rateManager".
		Bundle bundle = getArguments().getBundle("data");
		RateManager rm = (RateManager) bundle.getSerializable("rateManager");

		LayoutInflater mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(R.layout.rate_screen, null);

		ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);

		SortedSet<RateManager.Rate> rateMap = rm.getRatesAll();
		int rateCount = 1;

		// Rows follow the sorted set's iteration order and are numbered from 1. The score is shown
		// as "$" plus totalScore, so a score of 120 appears as "$120".
		for (RateManager.Rate rate : rateMap) {
			View viewRow = mInflater.inflate(R.layout.rate_row, null);
			((TextView) viewRow.findViewById(R.id.cell0)).setText(rateCount + ".");
			((TextView) viewRow.findViewById(R.id.cell1)).setText(gsc.getPlayerNameById(rate.id));
			((TextView) viewRow.findViewById(R.id.cell2)).setText("$" + String.valueOf(rate.totalScore));
			table.addView(viewRow);
			rateCount++;
		}

		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation is a separate dialog fragment that uses DIALOG_STATSTIC_RESET
				// as both its id and its tag; this click handler performs no reset itself.
				AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder().setId(AndroidActivityController.DIALOG_STATSTIC_RESET).setMessage(R.string.solit_stats_dialog_reset)
						.setPositiveButton(R.string.dialog_yes).setNegativeButton(R.string.dialog_no).create();

				FragmentManager fm = getActivity().getFragmentManager();
				dialogFragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
			}
		});

		// The base builder is taken only after the table is filled and receives it through
		// setView.
		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);

		return builder;
	}
}
