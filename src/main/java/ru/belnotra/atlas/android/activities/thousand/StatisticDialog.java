/*
 * Shows the players' ranking from a serialized RateManager passed in the "data" argument bundle.
 * Each rate gets one inflated row with its position, player name and total score, in the order of
 * getRatesAll's sorted set. The mode button closes this dialog, sets "keyStatisticsMode" to true
 * in the game config and asks the controller to show the statistics screen. The reset button opens
 * a yes/no confirmation dialog identified by DIALOG_STATSTIC_RESET.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.RateManager;

/**
 * Статистика Тысячи.
 */
public class StatisticDialog extends AlertDialogFragment {
    /**
     * Фабрика, для создания диалоговых окон.
     */
    public static class Builder extends AlertDialogFragment.Builder {

        @Override
        public StatisticDialog create() {
            // The arguments set here carry the "data" bundle that createBuilder reads the
            // RateManager from.
            StatisticDialog fragment = new StatisticDialog();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    protected AlertDialog.Builder createBuilder() {
        Activity activity = getActivity();
        // The activity must implement IActivity or this cast throws. The controller is final so
        // both click listeners can capture it.
        final IActivityController gsc = ((IActivity) activity).getActivityController(activity);
        Bundle data = this.getArguments().getBundle("data");
        RateManager rm = (RateManager) data.getSerializable("rateManager");
        final LayoutInflater mInflater = LayoutInflater.from(activity);

        View view = mInflater.inflate(R.layout.thousand_rate_screen, null);

        Button mode = (Button) view.findViewById(R.id.mode);
        mode.setText(R.string.statistic_new);
        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before showStatisticScreen is called, so it is already set
                // when that call runs.
                StatisticDialog.this.dismiss();
                gsc.getGameConfig().putBoolean("keyStatisticsMode", true);
                gsc.showStatisticScreen(-1);
            }
        });

        ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);
        SortedSet<RateManager.Rate> rateMap = rm.getRatesAll();
        Iterator<RateManager.Rate> iterator = rateMap.iterator();
        // Positions count from 1 and follow the sorted set's iteration order, so the first rate
        // shown is ranked "1.".
        int i = 1;
        while (iterator.hasNext()) {
            RateManager.Rate rate = iterator.next();
            // Each row is inflated without a parent and then added to the table, one row for each
            // rate.
            View viewRow = mInflater.inflate(R.layout.rate_row, null);
            ((TextView) viewRow.findViewById(R.id.cell0)).setText(i + ".");
            ((TextView) viewRow.findViewById(R.id.cell1)).setText(gsc.getPlayerNameById(rate.id));
            ((TextView) viewRow.findViewById(R.id.cell2)).setText(String.valueOf(rate.totalScore));
            table.addView(viewRow);
            i++;
        }

        Button resetButton = (Button) view.findViewById(R.id.reset_button);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation uses DIALOG_STATSTIC_RESET as both its id and its fragment tag.
                // This listener only shows the dialog and clears nothing itself.
                AlertDialogFragment fragment = new AlertDialogFragment.Builder()
                        .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
                        .setMessage(R.string.solit_stats_dialog_reset)
                        .setPositiveButton(R.string.dialog_yes)
                        .setNegativeButton(R.string.dialog_no)
                        .create();

                // The fragment manager is taken from the activity at click time, not when the
                // dialog was built.
                FragmentManager fm = StatisticDialog.this.getActivity().getFragmentManager();
                fragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
            }
        });

        // The base builder supplies the rest of the dialog's setup; only the custom view is added
        // here.
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }
}
