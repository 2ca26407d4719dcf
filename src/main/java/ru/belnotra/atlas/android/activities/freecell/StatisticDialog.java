/*
 * Shows FreeCell statistics, created by FreeCellActivityController.showStatisticScreen through the
 * nested Builder. createBuilder reads the Statistic from the "data" bundle and fills in the best
 * record, game and win counts, win percentage, and maximum profit and loss. The reset button opens
 * a yes/no dialog with id DIALOG_STATSTIC_RESET. The controller's onClick handles that answer and,
 * on yes, resets and saves the statistic and reopens this screen.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;

public class StatisticDialog extends AlertDialogFragment
{

	@Override
	protected AlertDialog.Builder createBuilder()
	{
		final Bundle data = getArguments().getBundle("data");
		final Statistic statistic = (Statistic)data.getSerializable("statistic");

		final Context context = getActivity();
		final LayoutInflater mInflater = LayoutInflater.from(context);
		final View view = mInflater.inflate(R.layout.freecell_statistic, null);

		final TextView recordView = (TextView)view.findViewById(R.id.record);
		final TextView titleRecordView = (TextView)view.findViewById(R.id.title_record);

		// With a record, its date is added to the title in parentheses; without one, the value
		// shows "-" under the plain title.
		if(statistic.getRecordSize() > 0) {
			StringBuffer title = new StringBuffer(getString(R.string.solit_stats_record));
			String dateFormat = Utilites.getDate(statistic.getRecordAt(0).getData());
			title.append(" (").append(dateFormat).append(")");
			titleRecordView.setText(title.toString());
			recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
		}
		else {
			recordView.setText("-");
			titleRecordView.setText(R.string.solit_stats_record);
		}

		// A profit or loss of zero is shown as "-", so a loss of 0 gives "-" and a loss of 40
		// gives "40".
		int profit = statistic.getProfit();
		int loss = statistic.getLoss();

		((TextView)view.findViewById(R.id.solit_stats_total_game)).setText(String.valueOf(statistic.getTotalGame()));
		((TextView)view.findViewById(R.id.solit_stats_winning)).setText(String.valueOf(statistic.getWinning()));
		((TextView)view.findViewById(R.id.solit_stats_winning_percentage)).setText(String.valueOf(statistic.getWinningPercentage()));

		((TextView)view.findViewById(R.id.solit_stats_max_profit)).setText(profit == 0 ? "-" : String.valueOf(profit));
		((TextView)view.findViewById(R.id.solit_stats_max_loss)).setText(loss == 0 ? "-" : String.valueOf(loss));

		Button resetButton = (Button)view.findViewById(R.id.reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The id lets the answer reach the activity controller's onClick, and the fragment
				// tag is that same id as a string.
				AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
				.setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
				.setMessage(R.string.solit_stats_dialog_reset)
				.setPositiveButton(R.string.dialog_yes)
				.setNegativeButton(R.string.dialog_no)
				.create();
				
				final FragmentManager fm = getActivity().getFragmentManager();
				dialogFragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
			}
		});

		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);
		return builder;
	}
	
	public static class Builder extends AlertDialogFragment.Builder
	{
		@Override
		public StatisticDialog create()
		{
			StatisticDialog dialog = new StatisticDialog();
			// The arguments set through the base Builder become the fragment's arguments, which
			// createBuilder reads back as "data".
			dialog.setArguments(args);
			return dialog;
		}
	}
}
