/*
 * Runnable that builds and shows the end-of-game dialog for a durak game. The title is title1
 * followed by the name of the player with the given id, or title2 when the id is 0. Only when the
 * game is neither a multiplayer server nor a client does it fill a table with the rates of smarts
 * whose getName() is 1. That table has the rank, name, total games and the getWinning count, and
 * the given player's row is coloured. The buttons depend on the mode: a server may only continue,
 * a client only acknowledges, and a local game may continue or exit.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.SortedSet;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.durak.DurakRateRow;

public class ShowGameOverDurakUiTask implements Runnable {
	private int smartId;
	private GameScreenController gameScreenController;

	public ShowGameOverDurakUiTask(GameScreenController gameScreenController, int smartId) {
		this.smartId = smartId;
		this.gameScreenController = gameScreenController;
	}

	public void run() {
		Controller controller = this.gameScreenController.getController();
		DisplayManager dm = controller.getDisplayManager();
		Context context = (Context) this.gameScreenController.getGameScreen();
		Resources res = context.getResources();
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.nine_game_over, null);
		TableLayout table = (TableLayout) view.findViewById(R.id.rate_rows);
		table.setVisibility(0);
		TextView titleView = (TextView) view.findViewById(R.id.gameOverYuoWon);
		String titleText;
		if (this.smartId != 0) {
			String loserName = this.gameScreenController.getPlayerNameById(this.smartId);
			titleText = new StringBuilder().append(res.getString(R.string.durak_game_dialog_game_over_title1)).append(loserName)
					.toString();
		} else titleText = res.getString(R.string.durak_game_dialog_game_over_title2);
		titleView.setVisibility(0);
		titleView.setText(titleText);
		// Rate rows are added only for a game running on this device; in multiplayer the dialog
		// shows just the title.
		if (!this.gameScreenController.isMPServer() && !this.gameScreenController.isMPClient()) {
			GameManager gameManager = this.gameScreenController.getGameManager();
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (Smart smart : gameManager.getSmartsMap().values())
				if (smart.getName() == 1) ids.add(Integer.valueOf(smart.getId()));
			RateManager rs = gameManager.getRateManager();
			// getRates receives only the ids collected above, so smarts whose getName() is not 1
			// get no row.
			SortedSet<RateManager.Rate> rateMap = rs.getRates(ids);
			int rateCount = 1;
			for (RateManager.Rate rate : rateMap) {
				// The cast assumes every rate this manager returns is a DurakRateRow, which
				// carries the Statistic read below.
				DurakRateRow durakRate = (DurakRateRow) rate;
				Statistic statistic = durakRate.getStatistic();
				View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
				TextView text0 = (TextView) viewRow.findViewById(R.id.cell0);
				TextView text1 = (TextView) viewRow.findViewById(R.id.cell1);
				TextView text2 = (TextView) viewRow.findViewById(R.id.cell2);
				TextView text3 = (TextView) viewRow.findViewById(R.id.cell3);
				text0.setText(Html.fromHtml(new StringBuilder().append("<b>").append(rateCount).append("</b>").append(".").toString()));
				text1.setText(this.gameScreenController.getPlayerNameById(rate.id));
				text2.setText(Html.fromHtml(res.getText(R.string.rate_cell_total_game) + "<b>"
						+ String.valueOf(statistic.getTotalGame()) + "</b>"));
				text3.setText(Html.fromHtml(res.getText(R.string.durak_rate_cell_total_durak) + "<b>"
						+ String.valueOf(statistic.getWinning()) + "</b>"));
				// Colours the row of the player named in the title; when smartId is 0 no row is
				// coloured.
				if ((this.smartId != 0) && (rate.id == this.smartId)) {
					int color = context.getResources().getColor(R.color.game_screen_pname);
					text0.setTextColor(color);
					text1.setTextColor(color);
					text2.setTextColor(color);
					text3.setTextColor(color);
				}
				table.addView(viewRow);
				rateCount++;
			}
		}
		// Continuing saves the game first and then calls startGame(1) on the same manager.
		Runnable continueGameAction = new Runnable() {
			public void run() {
				ShowGameOverDurakUiTask.this.gameScreenController.saveGame();
				ShowGameOverDurakUiTask.this.gameScreenController.getGameManager().startGame(1);
			}
		};
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setView(view);
		// On a server the dialog cannot be cancelled, so continuing is the only way to close it.
		if (this.gameScreenController.isMPServer()) {
			creator.setPositiveButton(res.getText(R.string.dialog_continue), continueGameAction);
			creator.setCancelable(false);
		} else if (this.gameScreenController.isMPClient()) {
			creator.setPositiveButton(res.getText(R.string.dialog_ok), null);
			creator.setCancelable(true);
		} else {
			// Exiting unlocks the game screen before finishing the activity.
			Runnable exitAction = new Runnable() {
				public void run() {
					ShowGameOverDurakUiTask.this.gameScreenController.setLockGameScreen(false);
					ShowGameOverDurakUiTask.this.gameScreenController.getGameScreen().finish();
				}
			};
			creator.setNegativeButton(res.getText(R.string.dialog_exit), exitAction);
			creator.setPositiveButton(res.getText(R.string.dialog_continue), continueGameAction);
			creator.setCancelable(false);
		}
		dm.showDialog(this.gameScreenController.getGameScreen(), creator);
	}
}
