/*
 * Shows spider game statistics in a dialog. A spinner picks one level's Statistic from the
 * serialized StatisticList in the arguments, and each selection refills the record, totals, win
 * rate, profit and loss views. The reset button opens a yes/no confirmation dialog that carries
 * the selected spinner position, and the reset itself is left to whatever handles
 * DIALOG_STATSTIC_RESET. The nested Builder returns this dialog type with the arguments its base
 * collected.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.util.Utilites;

public class StatisticDialog extends AlertDialogFragment {
	
	@Override
	protected AlertDialog.Builder createBuilder() {
		// The arguments must hold a Bundle under "data" that contains a serialized StatisticList
		// under "statisticList".
		Bundle data = getArguments().getBundle("data");
		
		final StatisticList statisticList = (StatisticList) data.getSerializable("statisticList");

		final Context context = getActivity();
		final View view = LayoutInflater.from(context).inflate(R.layout.spider_statistic, null);
		
		final Spinner scoreSpinner = (Spinner) view.findViewById(R.id.score_select);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.spider_statistic_level, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scoreSpinner.setAdapter(spinnerAdapter);
		
		// A missing "index" gives -1, and any value of -1 or less falls back to the list's current
		// stats id.
		int index = data.getInt("index", -1);
		if (index <= -1)
			index = statisticList.getCurrentStatsId();
		
		// The selection is set before the listener is attached; the spinner still reports its
		// selection once laid out, which fills the views on first display.
		scoreSpinner.setSelection(index);
		
		final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner position is used directly as the list index, so the order of the
				// spider_statistic_level array must match the order of the StatisticList.
				Statistic st = statisticList.getStatisticAt(position);
				
			    // Record
				TextView recordView = (TextView) view.findViewById(R.id.record);
				TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
			    // Only the first record is shown. The title becomes the record label followed by
			    // its formatted date in parentheses, and with no records the value shows "-" under
			    // the plain label.
			    if (st.getRecordSize() > 0) {
			    	StringBuffer title = new StringBuffer(getString(R.string.solit_stats_record));
			    	String dateFormat = Utilites.getDate(st.getRecordAt(0).getData());
			    	title.append(" (").append(dateFormat).append(")");
			    	titleRecordView.setText(title.toString());
			    	
			    	recordView.setText(String.valueOf(st.getRecordAt(0).getScore()));
			    } else {
			    	recordView.setText("-");
			    	titleRecordView.setText(R.string.solit_stats_record);
			    }
	
			    // Total game
				((TextView) view.findViewById(R.id.solit_stats_total_game))
					.setText(String.valueOf(st.getTotalGame()));
				
			    // Winning
				((TextView) view.findViewById(R.id.solit_stats_winning))
					.setText(String.valueOf(st.getWinning()));
				
			    // Winning percentage
				((TextView) view.findViewById(R.id.solit_stats_winning_percentage))
					.setText(String.valueOf(st.getWinningPercentage()));
			    		    
			    // Max profit
				((TextView) view.findViewById(R.id.solit_stats_max_profit_prefix))
					.setText(R.string.solit_stats_wins_row);
				
			    // Max loss
				((TextView) view.findViewById(R.id.solit_stats_max_loss_prefix))
					.setText(R.string.solit_stats_loss_row);
	
			    // Current profit
				((TextView) view.findViewById(R.id.solit_stats_current_profit_prefix))
					.setText(R.string.solit_stats_current_score);
			    
			    // A value of zero is shown as "-", so zero and no data look the same.
			    final int profit = st.getProfit();
			    final int loss = st.getLoss();
				((TextView) view.findViewById(R.id.solit_stats_max_profit))
					.setText(profit == 0 ? "-" : String.valueOf(profit));
				((TextView) view.findViewById(R.id.solit_stats_max_loss))
					.setText(loss == 0 ? "-" : String.valueOf(loss));
			    
			    // Current profit
				View currentProfit = view.findViewById(R.id.current_profit_row);
				// The current profit row is always hidden, even though its prefix text is set
				// above.
				currentProfit.setVisibility(View.GONE);
			}
	
			public void onNothingSelected(AdapterView<?> arg0) {}
		};
		
		scoreSpinner.setOnItemSelectedListener(itemSelectedListener);
		
		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				// The selected level's position travels with the confirmation so its handler knows
				// which statistic to reset.
				data.putInt("position", scoreSpinner.getSelectedItemPosition());
				AlertDialogFragment dio = new AlertDialogFragment.Builder().setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
						.setMessage(R.string.solit_stats_dialog_reset).setPositiveButton(R.string.dialog_yes)
						.setNegativeButton(R.string.dialog_no).setData(data).create();
				FragmentManager fm = getActivity().getFragmentManager();
				// The confirmation is tagged with its dialog id as a string.
				dio.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
			}
		});

		// The base builder is obtained after the view is fully wired, and the view is then
		// attached to it.
		AlertDialog.Builder builder = super.createBuilder();

		builder.setView(view);

		return builder;
	}

	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public StatisticDialog create() {
			StatisticDialog dio = new StatisticDialog();
			// The arguments collected by the base builder, including "data", are what
			// createBuilder later reads.
			dio.setArguments(args);
			return dio;
		}

	}

}
