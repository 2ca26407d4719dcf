/*
 * Builds a statistics dialog. createBuilder inflates the layout and fills a spinner with the
 * entries of mLevels; each selection copies that Statistic's totals, record and profit or loss
 * into the view. The reset button opens a confirmation dialog that carries the selected position,
 * and the activity controller does the reset. A subclass changes the three protected ids in its
 * constructor, so they are set before createBuilder reads them. The nested Builder creates the
 * dialog with its arguments.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.game.solitaire.RefereeSolitaire;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.util.Utilites;

public class StatisticDialog extends AlertDialogFragment {

	/**
	 * Spinner entries (one per stats id, in order), the stats id without score and the Vegas
	 * stats id; the Pyramid dialog sets its own.
	 */
	protected int mLevels = R.array.solitaire_statistic_score;
	protected int mNoScoreId = RefereeSolitaire.STAT_NOSCORE;
	protected int mVegasId = 2;

	@Override
	protected AlertDialog.Builder createBuilder() {
		// The arguments must hold a "data" bundle with a serialized "statisticList";
		// Builder.create passes them in.
		Bundle data = getArguments().getBundle("data");

		final StatisticList statisticList = (StatisticList) data.getSerializable("statisticList");

		final Context context = getActivity();
		final View view = LayoutInflater.from(context).inflate(R.layout.solitaire_statistic, null);

		final Spinner scoreSpinner = (Spinner) view.findViewById(R.id.score_select);
		// The spinner entries are read from whatever array mLevels holds when this runs, so a
		// subclass changes them by reassigning the field.
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context,
				mLevels, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scoreSpinner.setAdapter(spinnerAdapter);

		// A missing or negative index falls back to the list's current stats id.
		int index = data.getInt("index", -1);
		if (index <= -1)
			index = statisticList.getCurrentStatsId();
		// Example: with no "index" in data and a current stats id of 1, the second entry is
		// selected.
		scoreSpinner.setSelection(index);

		scoreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner position is used directly as the index into statisticList, so the
				// order of the spinner entries and of the list must match.
				Statistic st = statisticList.getStatisticAt(position);
				// In Vegas profit and loss are the best and worst money; otherwise win and loss
				// streaks. Vegas and no-score statistics have no record row.
				boolean vegas = st.getId() == mVegasId;
				// Example: with the Solitaire defaults, a statistic of id 2 counts as Vegas and
				// hides the row. In Pyramid, mVegasId of -1 never matches, so only the no-score
				// statistic hides it.
				view.findViewById(R.id.record_row).setVisibility(
						vegas || st.getId() == mNoScoreId ? View.GONE : View.VISIBLE);

				TextView recordView = (TextView) view.findViewById(R.id.record);
				TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
				// Only the first record is shown, with its date added to the title.
				if (st.getRecordSize() > 0) {
					titleRecordView.setText(getString(R.string.solit_stats_record) + " ("
							+ Utilites.getDate(st.getRecordAt(0).getData()) + ")");
					recordView.setText(String.valueOf(st.getRecordAt(0).getScore()));
				} else {
					recordView.setText("-");
					titleRecordView.setText(R.string.solit_stats_record);
				}

				((TextView) view.findViewById(R.id.solit_stats_total_game))
					.setText(String.valueOf(st.getTotalGame()));
				((TextView) view.findViewById(R.id.solit_stats_winning))
					.setText(String.valueOf(st.getWinning()));
				((TextView) view.findViewById(R.id.solit_stats_winning_percentage))
					.setText(String.valueOf(st.getWinningPercentage()));

				((TextView) view.findViewById(R.id.solit_stats_max_profit_prefix))
					.setText(vegas ? R.string.solit_stats_max_profit : R.string.solit_stats_wins_row);
				((TextView) view.findViewById(R.id.solit_stats_max_loss_prefix))
					.setText(vegas ? R.string.solit_stats_max_loss : R.string.solit_stats_loss_row);
				((TextView) view.findViewById(R.id.solit_stats_current_profit_prefix))
					.setText(vegas ? R.string.solit_stats_current_profit : R.string.solit_stats_current_score);

				// A zero profit or loss is shown as "-".
				final int profit = st.getProfit();
				final int loss = st.getLoss();
				((TextView) view.findViewById(R.id.solit_stats_max_profit))
					.setText(profit == 0 ? "-" : String.valueOf(profit));
				((TextView) view.findViewById(R.id.solit_stats_max_loss))
					.setText(loss == 0 ? "-" : String.valueOf(loss));

				// This row stays hidden for every statistic, even though its label is set above.
				view.findViewById(R.id.current_profit_row).setVisibility(View.GONE);
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		view.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				// The controller's onClick case 4 resets the statistic at "position".
				data.putInt("position", scoreSpinner.getSelectedItemPosition());
				// The dialog id is also the fragment tag, which lets the activity controller tell
				// this confirmation apart from other dialogs.
				AlertDialogFragment dio = new AlertDialogFragment.Builder().setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
						.setMessage(R.string.solit_stats_dialog_reset).setPositiveButton(R.string.dialog_yes)
						.setNegativeButton(R.string.dialog_no).setData(data).create();
				FragmentManager fm = getActivity().getFragmentManager();
				dio.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
			}
		});

		// The base builder is built from the arguments first, and the statistics view is then set
		// on it as the content.
		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);
		return builder;
	}

	public static class Builder extends AlertDialogFragment.Builder {

		/**
		 * Creates this class rather than a plain AlertDialogFragment; the args must include the
		 * "data" bundle that createBuilder reads.
		 */
		@Override
		public StatisticDialog create() {
			StatisticDialog dio = new StatisticDialog();
			dio.setArguments(args);
			return dio;
		}

	}

}
