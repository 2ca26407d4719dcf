/*
 * Builds the game-over dialog for durak from the "data" bundle in the fragment arguments, which
 * Builder.create attaches. The title names the player whose id is stored under "mPlayer", or uses
 * a second fixed title when that id is -1. In a local game (neither multiplayer server nor
 * client), a table gets one row per player from the rate manager's sorted rates. The inflated view
 * is then handed to the base builder.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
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
			// Copies the builder's args onto the fragment so that createBuilder can read them
			// later through getArguments.
			dialog.setArguments(args);
			return dialog;
		}

	}

	@Override
	@SuppressLint("SetTextI18n")
	protected AlertDialog.Builder createBuilder() {
		// The arguments must hold a "data" bundle; without it getBundle returns null and the next
		// line throws.
		Bundle data = getArguments().getBundle("data");

		int player = data.getInt("mPlayer");

		Activity activity = getActivity();
		IActivityController gameScreenController = ((IActivity) activity).getActivityController(activity);
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(R.layout.nine_game_over, null);
		TableLayout table = (TableLayout) view.findViewById(R.id.rate_rows);
		table.setVisibility(View.VISIBLE);

		TextView titleView = (TextView) view.findViewById(R.id.gameOverYuoWon);
		String titleText;
		// -1 marks no player id, which selects the second title; any other id is looked up for a
		// name.
		if (player != -1) {
			String loserName = gameScreenController.getPlayerNameById(player);
			titleText = getString(R.string.durak_game_dialog_game_over_title1) + loserName;
		} else {
			titleText = getString(R.string.durak_game_dialog_game_over_title2);
		}
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(titleText);

		// Rate rows are added only in a local game; in multiplayer the table is still made visible
		// but stays empty.
		if (!gameScreenController.isMPServer() && !gameScreenController.isMPClient()) {
			IGamePlayMechanics gameManager = gameScreenController.getGamePlayMechanics();
			int playerSize = gameManager.getPlayersSize();
			// The ids run from 0 to playerSize-1, so three players give [0, 1, 2].
			ArrayList<Integer> ids = new ArrayList<Integer>();

			for (int testPlayer = 0; testPlayer < playerSize; testPlayer++) {
				ids.add(testPlayer);
			}

			RateManager rs = gameManager.getRateManager();
			SortedSet<RateManager.Rate> rateMap = rs.getRates(ids);

			// Rows are numbered from 1 in the iteration order of the sorted set.
			int rateCount = 1;

			Typeface typefaceBold = Typeface.create((String) null, Typeface.BOLD);

			CharSequence rateCellTotalGame = getText(R.string.rate_cell_total_game);
			CharSequence rateCellTotalDurak = getText(R.string.durak_rate_cell_total_durak);

			for (RateManager.Rate rate : rateMap) {
				String leaderBoardValue;

				// The rating line is added only for a positive rating; zero or below shows just
				// the name.
				if (rate.rating > 0)
					leaderBoardValue = "\n" + activity.getString(R.string.dialog_game_over_rating) + " " + rate.rating;
				else
					leaderBoardValue = "";

				View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
				TextView text0, text1, text2, text3;
				text0 = (TextView) viewRow.findViewById(R.id.cell0);
				text1 = (TextView) viewRow.findViewById(R.id.cell1);
				text2 = (TextView) viewRow.findViewById(R.id.cell2);
				text3 = (TextView) viewRow.findViewById(R.id.cell3);

				text0.setText(rateCount + ".");
				text1.setText(gameScreenController.getPlayerNameById(rate.id) + leaderBoardValue);
				// The player from the title is set in bold; with -1 no row matches, because ids
				// start at 0.
				if (rate.id == player)
					text1.setTypeface(typefaceBold);

				String arg = String.valueOf(rate.totalGame);
				String text = rateCellTotalGame + arg;
				// formatToBold gets the whole cell text and the number inside it, for example the
				// label followed by "7" with "7" as the part to bold.
				text2.setText(ActivityControllerTools.formatToBold(text, arg));

				arg = String.valueOf(rate.winning);
				text = rateCellTotalDurak + arg;
				text3.setText(ActivityControllerTools.formatToBold(text, arg));

				table.addView(viewRow);
				rateCount++;
			}
		}

		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);

		return builder;
	}

}
