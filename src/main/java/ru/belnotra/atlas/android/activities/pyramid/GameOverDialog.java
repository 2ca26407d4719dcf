/*
 * Builds the body of the end-of-game dialog from a serialized Statistic that
 * PyramidActivityController.gameOver puts in the dialog's data bundle. The nested Builder creates
 * this subclass, so the AlertDialogFragment machinery calls the overridden createBuilder.
 * createBuilder inflates a custom layout, fills score, time, record and win-rate rows, and hides
 * or dims rows depending on the statistic's id and values. It then hands the view to the builder
 * from the superclass, which keeps the title and buttons set by the caller.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;

public class GameOverDialog
	extends AlertDialogFragment
{
	
	public static class Builder
		extends AlertDialogFragment.Builder
	{
		
		/**
		 * Returns this subclass rather than a plain AlertDialogFragment, so that the createBuilder
		 * override below fills the custom view; args is the bundle collected by the inherited
		 * setters.
		 */
		@Override
		public GameOverDialog create ()
		{
			GameOverDialog dialog = new GameOverDialog();
			dialog.setArguments(args);
			return dialog;
		}
		
	} // class Builder
	
	@Override
	protected AlertDialog.Builder createBuilder ()
	{
		// The Statistic sits inside the nested "data" bundle, not directly in the arguments.
		Bundle data = getArguments().getBundle("data");
		Statistic statistic = (Statistic) data.getSerializable("statistic");
		
		int score = statistic.getTotalScore();
		int time = statistic.getCurrentTime();
		Context context = getActivity();
		LayoutInflater mInflater = LayoutInflater.from(context);
		// Inflated with no parent because the view is attached later through builder.setView.
		View view = mInflater.inflate(R.layout.solitaire_game_over, null);
		TextView titleScoreView = (TextView) view.findViewById(R.id.title_score);
		TextView scoreView = (TextView) view.findViewById(R.id.score);
		TextView bonusScoreView = (TextView) view.findViewById(R.id.bonus_score);
		TextView totalScoreView = (TextView) view.findViewById(R.id.total_score);
		TableRow bonusContView = (TableRow) view.findViewById(R.id.bonus_score_row);
		TableRow totalScoreContView = (TableRow) view.findViewById(R.id.total_score_row);
		TextView titleTimeView = (TextView) view.findViewById(R.id.title_time);
		TextView timeView = (TextView) view.findViewById(R.id.time);
		TableRow recordContView = (TableRow) view.findViewById(R.id.record_row);
		TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
		TextView recordView = (TextView) view.findViewById(R.id.record);
		TextView totalGameView = (TextView) view.findViewById(R.id.total_game);
		TextView winningView = (TextView) view.findViewById(R.id.winning);
		TextView winningPercentageView = (TextView) view.findViewById(R.id.winning_percentage);
		
		// statistic id 2 has no score
		boolean noScore = statistic.getId() == 2;
		// When there is no score, the title is shown disabled and the value becomes "-"; a zero
		// time is shown the same way.
		titleScoreView.setEnabled(!noScore);
		scoreView.setText(noScore ? "-" : String.valueOf(score));
		titleTimeView.setEnabled(time > 0);
		// For example, 125 seconds is formatted as "02:05".
		timeView.setText(time > 0 ? DateUtils.formatElapsedTime(time) : "-");
		
		// statistic id 0 scores on time and has a bonus
		boolean scoreOnTime = statistic.getId() == 0;
		bonusContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
		totalScoreContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
		// The bonus and total values are always set, but their rows are visible only for id 0.
		bonusScoreView.setText(String.valueOf(statistic.getBonus()));
		totalScoreView.setText(String.valueOf(score));
		
		// For id 0 the score row shows the current score, overwriting the text set above, while
		// the total row carries getTotalScore.
		if (scoreOnTime)
		{
			scoreView.setText(String.valueOf(statistic.getCurrentScore()));
		}
		
		recordContView.setVisibility(noScore ? View.GONE : View.VISIBLE);
		
		// With an empty record list the record views keep their layout defaults; otherwise entry 0
		// supplies both the date in the title and the score.
		if (statistic.getRecordSize() > 0)
		{
			StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
			
			title.append(" (").append(Utilites.getDate(statistic.getRecordAt(0).getData())).append(")");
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
	
}
