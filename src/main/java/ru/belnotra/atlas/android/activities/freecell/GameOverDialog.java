/*
 * Shows the end-of-game summary for FreeCell, created by FreeCellActivityController.gameOver
 * through the nested Builder. createBuilder reads the Statistic stored under "statistic" in the
 * "data" bundle, inflates the game-over layout, fills in the score, moves, record, game count and
 * win figures, and sets the view on the base class's dialog builder.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;

public class GameOverDialog extends AlertDialogFragment
{

	@Override
	protected AlertDialog.Builder createBuilder()
	{
		// The "data" bundle and its "statistic" entry must be present; gameOver provides them
		// through setData.
		final Bundle data = getArguments().getBundle("data");
		final Statistic statistic = (Statistic)data.getSerializable("statistic");

		final int score = statistic.getTotalScore();
		// The figure displayed as moves comes from getCurrentTime.
		final int moves = statistic.getCurrentTime();

		final Context context = getActivity();
		final LayoutInflater mInflater = LayoutInflater.from(context);
		final View view = mInflater.inflate(R.layout.spider_game_over, null);

		final TextView scoreView = (TextView)view.findViewById(R.id.score);
		final TextView movesView = (TextView)view.findViewById(R.id.moves);
		final TextView titleRecordView = (TextView)view.findViewById(R.id.title_record);
		final TextView recordView = (TextView)view.findViewById(R.id.record);
		final TextView totalGameView = (TextView)view.findViewById(R.id.total_game);
		final TextView winningView = (TextView)view.findViewById(R.id.winning);
		final TextView winningPercentageView = (TextView)view.findViewById(R.id.winning_percentage);

		scoreView.setText(String.valueOf(score));
		movesView.setText(String.valueOf(moves));

		// The record row is filled only when at least one record exists; otherwise the layout's
		// own text stays.
		if(statistic.getRecordSize() > 0) {
			StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
			String dateFormat = Utilites.getDate(statistic.getRecordAt(0).getData());
			title.append(" (").append(dateFormat).append(")");
			titleRecordView.setText(title.toString());
			recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
		}

		totalGameView.setText(String.valueOf(statistic.getTotalGame()));
		winningView.setText(String.valueOf(statistic.getWinning()));
		winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);
		return builder;
	}
	
	public static class Builder extends AlertDialogFragment.Builder
	{
		@Override
		public GameOverDialog create()
		{
			GameOverDialog dialog = new GameOverDialog();
			// The arguments gathered by the base Builder's setters become the fragment's
			// arguments, which createBuilder reads back.
			dialog.setArguments(args);
			return dialog;
		}
	}
}
