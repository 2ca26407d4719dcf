/*
 * Builds the end-of-game dialog from a Statistic passed as the "statistic" entry of the "data"
 * bundle in the fragment arguments. It fills score, time, best record and game totals into the
 * solitaire_game_over layout. The statistic's id changes what is shown: id 3 hides scoring and the
 * record row, while id 0 adds the bonus and total rows. The nested Builder creates the fragment
 * and hands it the base builder's args.
 */
package ru.belnotra.atlas.android.activities.solitaire;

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

public class GameOverDialog extends AlertDialogFragment {
	
	@Override
    protected AlertDialog.Builder createBuilder() {
		// Throws if the arguments lack the "data" bundle; a missing "statistic" entry fails at
		// getTotalScore below.
		Bundle data = getArguments().getBundle("data");

		Statistic statistic = (Statistic)data.getSerializable("statistic");

		int score = statistic.getTotalScore();
		int time = statistic.getCurrentTime();

		Context context = getActivity();
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.solitaire_game_over, null);

		TextView titleScoreView = (TextView)view.findViewById(R.id.title_score);
		TextView scoreView = (TextView)view.findViewById(R.id.score);
		TextView bonusScoreView = (TextView)view.findViewById(R.id.bonus_score);
		TextView totalScoreView = (TextView)view.findViewById(R.id.total_score);
		TableRow bonusContView = (TableRow)view.findViewById(R.id.bonus_score_row);
		TableRow totalScoreContView = (TableRow)view.findViewById(R.id.total_score_row);

		TextView titleTimeView = (TextView)view.findViewById(R.id.title_time);
		TextView timeView = (TextView)view.findViewById(R.id.time);

		TableRow recordContView = (TableRow)view.findViewById(R.id.record_row);
		TextView titleRecordView = (TextView)view.findViewById(R.id.title_record);
		TextView recordView = (TextView)view.findViewById(R.id.record);

		TextView totalGameView = (TextView)view.findViewById(R.id.total_game);
		TextView winningView = (TextView)view.findViewById(R.id.winning);
		TextView winningPercentageView = (TextView)view.findViewById(R.id.winning_percentage);

		// With id 3 the score reads "-" and its title is disabled.
		boolean noScore = statistic.getId() == 3;

		titleScoreView.setEnabled(!noScore);
		scoreView.setText(noScore ? "-" : String.valueOf(score));

		titleTimeView.setEnabled(time > 0);
		// A time of 0 or less shows "-"; otherwise it is formatted as elapsed seconds, so 125
		// becomes "02:05".
		timeView.setText(time > 0 ? DateUtils.formatElapsedTime(time) : "-");

		boolean scoreOnTime = statistic.getId() == 0;

		bonusContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
		totalScoreContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
		// The bonus and total texts are always filled but are visible only when the id is 0.
		bonusScoreView.setText(String.valueOf(statistic.getBonus()));
		totalScoreView.setText(String.valueOf(score));

		if (scoreOnTime) {
			// For id 0 the score row shows the current score and the total row the total score,
			// replacing the score text set above.
			scoreView.setText(String.valueOf(statistic.getCurrentScore()));
		}

		recordContView.setVisibility(noScore ? View.GONE : View.VISIBLE);

		// Only the first record is shown, with its date added to the title; with no records the
		// row keeps the layout's own texts.
		if (statistic.getRecordSize() > 0) {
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
	
	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public GameOverDialog create() {
			GameOverDialog dialog = new GameOverDialog();
			dialog.setArguments(args);
			return dialog;
		}
		
	}

}
