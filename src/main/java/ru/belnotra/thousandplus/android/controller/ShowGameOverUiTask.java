/*
 * Builds and shows the end-of-round dialog for a multi-player game. It inflates a summary layout
 * and appends one row per player with that player's round score and running total. It then picks
 * the buttons by whether this device is a multiplayer server, a client, or playing alone.
 * Everything is read through the GameScreenController it is given, and each call to run() builds a
 * new dialog.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.thousandplus.android.R;

public class ShowGameOverUiTask implements Runnable {

    /**
     * Player this dialog is about: the win line is shown only when it equals
     * getManualControlSmartId(), and only this player's row is highlighted.
     */
    private int smartId;

    private GameScreenController gameScreenController;

    public ShowGameOverUiTask(GameScreenController gameScreenController, int smartId) {
        this.smartId = smartId;
        this.gameScreenController = gameScreenController;

    }

    @Override
    public void run() {
        final Controller controller = gameScreenController.getController();
        final DisplayManager dm = controller.getDisplayManager();
        final Context context = (Context) gameScreenController.getGameScreen();
        final Resources res = context.getResources();
        final LayoutInflater mInflater = LayoutInflater.from(context);
        final View view = mInflater.inflate(R.layout.nine_game_over, null);
        TableLayout rate_rows = (TableLayout) view.findViewById(R.id.rate_rows);
        // The rate table in the layout stays hidden; per-player rows go into gameOverCont instead.
        rate_rows.setVisibility(View.GONE);
        final ViewGroup gameOverCont = (ViewGroup) view.findViewById(R.id.gameOverCont);
        TextView gameOverYuoWon = (TextView) view.findViewById(R.id.gameOverYuoWon);
        final GameManager gameManager = gameScreenController.getGameManager();
        final RateManager rm = gameManager.getRateManager();
        gameOverYuoWon.setVisibility(smartId == gameScreenController.getGameManager()
                .getManualControlSmartId() ? View.VISIBLE : View.GONE);

        // Player ids are taken as consecutive from the first id, so with first id 0 and size 3,
        // rows are built for ids 0, 1 and 2, in that order.
        int id = rm.getFirstSmartId();
        for (int i = 0; i < rm.getSize(); i++) {
            final View playerItem = mInflater.inflate(R.layout.nine_game_over_item, null);
            final TextView nameText = (TextView) playerItem.findViewById(R.id.nameText);
            final TextView titleScore = (TextView) playerItem.findViewById(R.id.titleScore);
            final TextView score = (TextView) playerItem.findViewById(R.id.score);
            final TextView totalScore = (TextView) playerItem.findViewById(R.id.totalScore);
            // Only the row whose id matches smartId gets the highlight color, applied to all five
            // of its text fields.
            if (smartId == id) {
                int color = context.getResources().getColor(R.color.game_screen_pname);
                nameText.setTextColor(color);
                titleScore.setTextColor(color);
                score.setTextColor(color);
                ((TextView) playerItem.findViewById(R.id.titleTotalScore)).setTextColor(color);
                totalScore.setTextColor(color);
            }
            nameText.setText(gameScreenController.getPlayerNameById(id));
            RateManager.Rate rate = rm.getRate(id, null);
            // A player with no rate yet gets a fresh Rate for its id, so its row still shows
            // values.
            if (rate == null) {
                rate = new RateManager.Rate(id);
            }
            // Only a score above zero gets the profit label; a score of 0 or below gets the loss
            // label.
            titleScore.setText((rate.score > 0) ? R.string.nine_game_over_profit : R.string.nine_game_over_loss);
            score.setText(String.valueOf(rate.score));
            totalScore.setText(String.valueOf(rate.totalScore));
            gameOverCont.addView(playerItem);
            id++;
        }

        // Saves the game before calling startGame(0); the server and single-player branches share
        // this action.
        final Runnable newGameAction = new Runnable() {
            public void run() {
                gameScreenController.saveGame();
                gameScreenController.getGameManager().startGame(0);
            }
        };

        final AlertDialogCreator creator = new AlertDialogCreator();
        creator.setView(view);
        // A server can start a new game, a client can only acknowledge with OK (no action), and
        // single play also offers Exit.
        if (gameScreenController.isMPServer()) {
            creator.setPositiveButton(res.getText(R.string.dialog_new_game), newGameAction);
            creator.setCancelable(false);
        } else if (gameScreenController.isMPClient()) {
            creator.setPositiveButton(res.getText(R.string.dialog_ok), null);
            creator.setCancelable(true);
        } else {

            final Runnable exitAction = new Runnable() {
                public void run() {
                    // Unlocks the game screen before finishing its activity.
                    gameScreenController.setLockGameScreen(false);
                    gameScreenController.getGameScreen().finish();
                }
            };
            creator.setNegativeButton(res.getText(R.string.dialog_exit), exitAction);
            creator.setPositiveButton(res.getText(R.string.dialog_new_game), newGameAction);
            creator.setCancelable(false);

        }
        // This call comes after the branches, so the dialog is non-cancelable in every branch,
        // including the client one that set true above.
        creator.setCancelable(false);
        dm.showDialog(gameScreenController.getGameScreen(), creator);

    }

}
