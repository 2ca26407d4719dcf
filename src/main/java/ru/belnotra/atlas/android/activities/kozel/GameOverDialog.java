/*
 * Builds the content view of the game-over dialog from a layout and fills it from the fragment
 * arguments and the current activity controller. The title shows the win or loss text depending on
 * the "mPlayer" value in the "data" bundle. For a game that is neither a multiplayer server nor a
 * client, one table row is added per rate that the rate manager returns for all player ids. The
 * nested Builder only makes create() return this subclass carrying the builder's arguments. The
 * finished view is set on the builder from the parent class.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.RateManager;

public class GameOverDialog extends AlertDialogFragment {
  public static class Builder extends AlertDialogFragment.Builder {
    @Override
    public GameOverDialog create() {
      GameOverDialog dialog = new GameOverDialog();
      dialog.setArguments(args);
      return dialog;
    }
  }
  
  @Override
  @SuppressLint("SetTextI18n")
  protected AlertDialog.Builder createBuilder() {
    // The arguments must hold a "data" bundle; if it is absent, getBundle returns null and the
    // next line throws.
    Bundle data = getArguments().getBundle("data");
    int player = data.getInt("mPlayer");
    Activity activity = getActivity();
    // The hosting activity must implement IActivity, or this cast throws ClassCastException.
    IActivityController gameScreenController = ((IActivity) activity).getActivityController(activity);
    LayoutInflater mInflater = LayoutInflater.from(activity);

    View view = mInflater.inflate(R.layout.nine_game_over, null);
    TableLayout table = (TableLayout) view.findViewById(R.id.rate_rows);
    table.setVisibility(View.VISIBLE);
    
    TextView titleView = (TextView) view.findViewById(R.id.gameOverYuoWon);
    String titleText;
    // Any nonzero player value selects the win title; only 0 selects the loss title.
    if (player != 0) {
      titleText = getString(R.string.kozel_game_dialog_game_over_win_title);
    } else {
      titleText = getString(R.string.kozel_game_dialog_game_over_lost_title);
    }
    
    titleView.setVisibility(View.VISIBLE);
    titleView.setText(titleText);
    
    // In a multiplayer game, as server or client, the table is still made visible but gets no
    // rows.
    if (!gameScreenController.isMPServer() && !gameScreenController.isMPClient()) {
      IGamePlayMechanics gamePlayMechanics = gameScreenController.getGamePlayMechanics();
      int playersSize = gamePlayMechanics.getPlayersSize();
      // The ids cover every seat from 0 to playersSize - 1, so 4 players give [0, 1, 2, 3].
      ArrayList<Integer> ids = new ArrayList<>();
      for (int i = 0; i < playersSize; i++) {
        ids.add(i);
      }
      
      RateManager rateManager = gamePlayMechanics.getRateManager();
      SortedSet<RateManager.Rate> rateMap = rateManager.getRates(ids);
      
      // Row numbers start at 1 and follow the SortedSet's iteration order, so the shown rank is
      // the Rate ordering.
      int row = 1;
      CharSequence rateCellTotalGame = getText(R.string.rate_cell_total_game);
      CharSequence rateCellTotalKozel = getText(R.string.kozel_rate_cell_total_kozel);
      
      for (RateManager.Rate rate : rateMap) {
        String ratingString;
        
        // A rating is appended on a second line only when it is positive; a zero or negative
        // rating adds nothing.
        if (rate.rating > 0) {
          ratingString = "\n" + activity.getString(R.string.dialog_game_over_rating) + " " + rate.rating;
        } else {
          ratingString = "";
        }
        
        View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
        TextView textView0 = (TextView) viewRow.findViewById(R.id.cell0);
        TextView textView1 = (TextView) viewRow.findViewById(R.id.cell1);
        TextView textView2 = (TextView) viewRow.findViewById(R.id.cell2);
        TextView textView3 = (TextView) viewRow.findViewById(R.id.cell3);
        
        textView0.setText(row + ".");
        textView1.setText(gameScreenController.getPlayerNameById(rate.id) + ratingString);
        
        // Each cell reads label plus count, for example the total-game label followed by "12", and
        // the count string is also passed separately to formatToBold.
        String data_tmp = String.valueOf(rate.totalGame);
        StringBuilder base = new StringBuilder();
        base.append(rateCellTotalGame).append(data_tmp);
        textView2.setText(ActivityControllerTools.formatToBold(base.toString(), data_tmp));
    
        data_tmp = String.valueOf(rate.winning);
        base = new StringBuilder();
        base.append(rateCellTotalKozel).append(data_tmp);
        textView3.setText(ActivityControllerTools.formatToBold(base.toString(), data_tmp));
        
        table.addView(viewRow);
        row++;
      }
    }
    
    // The parent builder is created first, and then the filled view replaces its content.
    AlertDialog.Builder b = super.createBuilder();
    b.setView(view);
    
    return b;
  }
}
