/*
 * Builds the body of the spider game-over dialog. createBuilder reads a serialized Statistic from
 * the "statistic" entry of the "data" argument bundle, inflates spider_game_over, fills the score,
 * move, record, game-count and winning views, and sets that view on the parent's builder. The
 * nested Builder creates this dialog with the accumulated args, so the caller must store the
 * Statistic in them before create.
 */
package ru.belnotra.atlas.android.activities.spider;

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

public class GameOverDialog extends AlertDialogFragment {

    @Override
    protected AlertDialog.Builder createBuilder() {
        Bundle data = getArguments().getBundle("data");
        Statistic statistic = (Statistic) data.getSerializable("statistic");

        int score = statistic.getTotalScore();
        // The moves field shows the value of getCurrentTime.
        int moves = statistic.getCurrentTime();

        Context context = getActivity();
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.spider_game_over, null);
        TextView scoreView = (TextView) view.findViewById(R.id.score);
        TextView movesView = (TextView) view.findViewById(R.id.moves);
        TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
        TextView recordView = (TextView) view.findViewById(R.id.record);
        TextView totalGameView = (TextView) view.findViewById(R.id.total_game);
        TextView winningView = (TextView) view.findViewById(R.id.winning);
        TextView winningPercentageView = (TextView) view.findViewById(R.id.winning_percentage);

        scoreView.setText(String.valueOf(score));
        movesView.setText(String.valueOf(moves));
        // The record title and value are set only when at least one record exists; with none, the
        // layout's own texts for those views stay unchanged.
        if (statistic.getRecordSize() > 0) {
            StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
            // Record 0 supplies both the date appended in parentheses, as in "title (date)", and
            // the score shown below it.
            String dateFormat = Utilites.getDate(statistic.getRecordAt(0).getData());
            title.append(" (").append(dateFormat).append(")");
            titleRecordView.setText(title.toString());
            recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
        }
        totalGameView.setText(String.valueOf(statistic.getTotalGame()));
        winningView.setText(String.valueOf(statistic.getWinning()));
        winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

        // Only the content view is set here; the rest of the builder comes from the parent class.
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
