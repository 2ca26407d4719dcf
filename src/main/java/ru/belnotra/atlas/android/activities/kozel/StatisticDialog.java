/*
 * Shows a rating table in an alert dialog fragment, built from a RateManager deserialized from the
 * nested "data" argument Bundle. createBuilder inflates one row per Rate, in the iteration order
 * of the SortedSet returned by getRatesAll, and fills it with a rank counted from 1, the player's
 * name from the activity controller, the total games and the wins. A reset button on the layout
 * opens a separate yes/no dialog that uses the DIALOG_STATSTIC_RESET constant as both its id and
 * its fragment tag; this class only shows that dialog and reacts to no answer.
 */
package ru.belnotra.atlas.android.activities.kozel;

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
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment
{
    public static class Builder extends AlertDialogFragment.Builder
    {
        @Override
        public StatisticDialog create()
        {
            StatisticDialog dialog = new StatisticDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected AlertDialog.Builder createBuilder()
    {
        Activity activity = getActivity();
        IActivityController gsc = ((IActivity) activity).getActivityController(activity);
            Bundle data = getArguments().getBundle("data");
            RateManager rateManager = (RateManager) data.getSerializable("rateManager");
        LayoutInflater mInflater = LayoutInflater.from(activity);
        View view = mInflater.inflate(R.layout.rate_screen, null);
        ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);
        SortedSet<RateManager.Rate> rateMap = rateManager.getRatesAll();
        int rateCount = 1;
        View viewRow;
        TextView text0;
        TextView text1;
        TextView text2;
        TextView text3;
        String arg;
        StringBuilder sb;
        // Both label texts are fetched once outside the loop and then prefixed to each row's
        // number.
        CharSequence rateCellTotalGame = getText(R.string.rate_cell_total_game);
        CharSequence rateCellTotalKozel = getText(R.string.kozel_rate_cell_total_kozel);
        for (RateManager.Rate rate : rateMap)
        {
            viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
            text0 = (TextView) viewRow.findViewById(R.id.cell0);
            text1 = (TextView) viewRow.findViewById(R.id.cell1);
            text2 = (TextView) viewRow.findViewById(R.id.cell2);
            text3 = (TextView) viewRow.findViewById(R.id.cell3);
            // The rank comes only from the iteration position, so the row order and numbering
            // follow the SortedSet's ordering of rates.
            text0.setText(rateCount + ".");
            text1.setText(gsc.getPlayerNameById(rate.id));
            arg = String.valueOf(rate.totalGame);
            sb =  new StringBuilder().append(rateCellTotalGame).append(arg);
            // formatToBold receives both the full cell text and the number string that ends it.
            text2.setText(ActivityControllerTools.formatToBold(sb.toString(), arg));
            arg = String.valueOf(rate.winning);
            sb =  new StringBuilder().append(rateCellTotalKozel).append(arg);
            text3.setText(ActivityControllerTools.formatToBold(sb.toString(), arg));
            table.addView(viewRow);
            rateCount++;
        }

        Button resetButton = (Button) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialogFragment dialog = new AlertDialogFragment.Builder()
                        .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
                        .setMessage(R.string.solit_stats_dialog_reset)
                        .setPositiveButton(R.string.dialog_yes)
                        .setNegativeButton(R.string.dialog_no).create();
                // The fragment manager is fetched at click time through getActivity() instead of
                // from the activity captured when the view was built.
                FragmentManager fm = getActivity().getFragmentManager();
                dialog.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
            }
        });
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }
}
