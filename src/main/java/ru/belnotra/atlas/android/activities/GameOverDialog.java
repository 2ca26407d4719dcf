/*
 * Builds the content of the game-over dialog from the player id passed as "mPlayer" in the "data"
 * argument bundle. It inflates one row per player from the game's rate manager, showing the name,
 * the round score with a profit or loss label, and the total score. The passed player's name is
 * set in bold, and the "you won" banner and rating row appear only when that player is also the
 * manual player. The nested Builder creates the fragment and attaches its args, which is how
 * createBuilder later finds the "data" bundle.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.RateManager;

public class GameOverDialog extends AlertDialogFragment {
    
    @Override
    protected AlertDialog.Builder createBuilder() {
        // If the fragment has no arguments or no "data" bundle, this line throws a
        // NullPointerException, so dialogs must be made through the nested Builder with data set.
        final Bundle data = getArguments().getBundle("data");
        final int smartId = data.getInt("mPlayer");
        final Activity activity = getActivity();
        // The cast requires the hosting activity to implement IActivity.
        IActivityController gameScreenController = ((IActivity) activity).getActivityController(activity);
        final LayoutInflater mInflater = LayoutInflater.from(activity);
        final View view = mInflater.inflate(R.layout.nine_game_over, null);
        final TableLayout rate_rows = (TableLayout) view.findViewById(R.id.rate_rows);
        rate_rows.setVisibility(View.GONE);
        final ViewGroup gameOverCont = (ViewGroup) view.findViewById(R.id.gameOverCont);
        final TextView gameOverYuoWon = (TextView) view.findViewById(R.id.gameOverYuoWon);
        final IGamePlayMechanics gameManager = gameScreenController.getGamePlayMechanics();
        final RateManager rm = gameManager.getRateManager();
        // The banner is shown only when the passed player id equals the manual player's id.
        gameOverYuoWon.setVisibility((smartId == gameManager.getManualPlayer()) ? View.VISIBLE : View.GONE);
        
        // Player ids are taken as consecutive from the first id, e.g. first id 4 and size 3 gives
        // rows for ids 4, 5 and 6.
        for (int i = 0, id = rm.getFirstSmartId(); i < rm.getPlayerSize(); ++i, ++id) {
            final View playerItem = mInflater.inflate(R.layout.nine_game_over_item, null);
            final TextView nameText = (TextView) playerItem.findViewById(R.id.nameText);
            final TextView titleScore = (TextView) playerItem.findViewById(R.id.titleScore);
            final TextView score = (TextView) playerItem.findViewById(R.id.score);
            final TextView totalScore = (TextView) playerItem.findViewById(R.id.totalScore);
            nameText.setText(gameScreenController.getPlayerNameById(id));
            RateManager.Rate rate = rm.getRate(id, null);
            // A player with no recorded rate still gets a row, filled from a newly built Rate for
            // that id.
            if (rate == null) rate = new RateManager.Rate(id);
            // A score of exactly 0 falls into the loss label, because only positive scores count
            // as profit.
            titleScore.setText((rate.score > 0) ? R.string.nine_game_over_profit : R.string.nine_game_over_loss);
            score.setText(String.valueOf(rate.score));
            totalScore.setText(String.valueOf(rate.totalScore));
            gameOverCont.addView(playerItem);
            if (smartId == id) {
                nameText.setTextAppearance(activity, R.style.TextGameOverWinner_Bold);
                // The rating row stays at its layout default unless the highlighted player is the
                // manual player with a rating above 0.
                if ((id == gameManager.getManualPlayer()) && (rate.rating > 0)) {
                    final TextView rating = (TextView) playerItem.findViewById(R.id.rating);
                    playerItem.findViewById(R.id.rowRating).setVisibility(View.VISIBLE);
                    rating.setText(String.valueOf(rate.rating));
                }
            }
        }
        
        // The superclass builder is taken first and the custom view set on it, so anything the
        // superclass configures is kept.
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }

    public static class Builder extends AlertDialogFragment.Builder {

        @Override
        public GameOverDialog create() {
            GameOverDialog dialog = new GameOverDialog();
            // args is inherited from AlertDialogFragment.Builder and carries the "data" bundle
            // that createBuilder reads.
            dialog.setArguments(args);
            return dialog;
        }
    }
}
