/*
 * Connects a FreeCell game manager to its Android screen. The constructor registers this
 * controller under game id 5 and takes the saved game from the FreeCell config, or a new manager
 * when none loads. It then initializes that manager and sets this controller as its listener.
 * Callbacks then update the deal and card-count labels, ask whether to auto-move cards and report
 * game over. Menus are built as lists of numbered ListMenuItem entries, and statistics and
 * game-over results appear as dialogs through the display manager.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameListener;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellGameManager;
import ru.belnotra.thousandplus.client.configuration.FreeCellConfig;
import ru.belnotra.thousandplus.client.ui.FreeCellGameScreen;

public final class FreeCellGameScreenController extends AndroidGameScreenController implements
		FreeCellGameListener {
	/**
	 * Same object as the manager handed to setGameManager, kept with its FreeCell type for
	 * statistic access.
	 */
	protected FreeCellGameManager gameManager;
	/**
	 * FreeCell config found by getGameId; it supplies the saved game and stores reset statistics.
	 */
	private FreeCellConfig config;
	private AndroidDisplayManager dm;
	/**
	 * Typed copy of the screen so the FreeCell label setters can be called; setFreeCellGameScreen
	 * keeps it in step with the superclass.
	 */
	private FreeCellGameScreen gameScreen;
	private final Configuration configuration;
	private Controller controller;
	private Resources res;

	public FreeCellGameScreenController(Controller c, FreeCellGameScreen gameScreen) {
		super(c, gameScreen);
		// Registration runs before any field is set, which works only because getGameId returns a
		// constant and reads no instance state.
		c.putGameScreenController(getGameId(), this);
		// The screen must also be an Android Context, or this cast throws ClassCastException.
		res = ((Context) gameScreen).getResources();

		this.controller = c;
		setFreeCellGameScreen(gameScreen);
		configuration = c.getConfiguration();
		dm = (AndroidDisplayManager) c.getDisplayManager();
		config = (FreeCellConfig) configuration.getGameConfig(getGameId());
		// A null result means no game was loaded, so a fresh manager is created below; both paths
		// then go through the same init and listener setup.
		gameManager = (FreeCellGameManager) config.loadGame();
		if (gameManager == null)
			gameManager = new FreeCellGameManager();
		gameManager.init(c, true);
		setGameManager(gameManager);
		gameManager.setGameListener(this);
	}

	@Override
	public int getGameId() {
		// Used both as the registration key and as the config lookup key, so both refer to the
		// same game.
		return 5;
	}

	public void setFreeCellGameScreen(FreeCellGameScreen gameScreen) {
		this.gameScreen = gameScreen;
		super.setGameScreen(gameScreen);
	}

	@Override
	public void setDealNumber(int dealNumber) {
		// For example, deal 123 is shown as "#123".
		gameScreen.setDealNumber("#"+String.valueOf(dealNumber));
	}

	@Override
	public void setRemainsCards(int cards) {
		gameScreen.setRemainsCards(String.valueOf(cards));
	}

	@Override
	public List<ListMenuItem> getActionBarItems() {
		// Capacity matches the four items added. Entry 1000 has no title and no icon, and the same
		// entry also sits between the groups of the app menu.
		ArrayList<ListMenuItem> list = new ArrayList<ListMenuItem>(4);
		list.add(new ListMenuItem(1000, null, 0));
		list.add(new ListMenuItem(10, null, R.drawable.ic_menu_undo).setClickAnimated(true));
		list.add(new ListMenuItem(11, null, R.drawable.ic_menu_redo).setClickAnimated(true));
		list.add(new ListMenuItem(12, null, R.drawable.ic_menu).setClickAnimated(true));
		return list;
	}

	@Override
	public List<ListMenuItem> getAppMenuItems() {
		// Seven fixed entries come first, then the game entries that getMenuGameItems writes into
		// a separate list for this game id.
		ArrayList<ListMenuItem> list = new ArrayList<ListMenuItem>(16);
		list.add(new ListMenuItem(1, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		list.add(new ListMenuItem(2, res.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		list.add(new ListMenuItem(3, res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		list.add(new ListMenuItem(8, res.getString(R.string.settings_appearence_tabindicator),R.drawable.ic_menu_appearence));
		list.add(new ListMenuItem(1000, null, 0));
		list.add(new ListMenuItem(4, res.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
		list.add(new ListMenuItem(5, res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		list.add(new ListMenuItem(6, res.getString(R.string.menu_about), R.drawable.ic_menu_about));
		ArrayList<ListMenuItem> list2 = new ArrayList<ListMenuItem>();
		getMenuGameItems((Context) getGameScreen(), list2, null, getGameId());
		list.addAll(list2);
		return list;
	}

	@Override
	public void showSettingScreen() {
		// Opens screen 1015 from the current game screen.
		controller.showScreen(getGameScreen(), 1015);
	}

	@Override
	public void showStatisticScreen() {
		Context context = (Context) getGameScreen();
		final View view = LayoutInflater.from(context).inflate(
				R.layout.freecell_statistic, null);

		// The reset handler captures this same Statistic object. A confirmed reset therefore
		// clears it in place, refreshes the open dialog's views and saves it through the config.
		final Statistic s = gameManager.getStatistic();
		fillStatisticViews(view, s);

		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		// Reset asks for confirmation in a second dialog; its "no" button has no action, so the
		// statistics stay unchanged.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Runnable yesAction = new Runnable() {
					@Override
					public void run() {
						s.reset();
						fillStatisticViews(view, s);
						config.saveStatistic(s);
					}
				};
				AlertDialogCreator dialog = new AlertDialogCreator();
				dialog.setMessage(res.getText(R.string.solit_stats_dialog_reset));
				dialog.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
				dialog.setNegativeButton(res.getText(R.string.dialog_no), null);
				dialog.setCancelable(true);
				dm.showDialog(getGameScreen(), dialog);
			}
		});

		AlertDialogCreator dialog = new AlertDialogCreator();
		dialog.setTitle(res.getText(R.string.menu_stats));
		dialog.setTitleIcon(R.drawable.icon_19_piediagram);
		dialog.setView(view);
		dialog.setCancelable(true);
		dm.showDialog(getGameScreen(), dialog);
	}

	private void fillStatisticViews(View view, Statistic s) {
		// A zero profit or loss is shown as "-": profit 0 gives "-", and profit 15 gives "15".
		int max_profit = s.getProfit(), max_loss = s.getLoss();

		((TextView) view.findViewById(R.id.solit_stats_total_game))
				.setText(String.valueOf(s.getTotalGame()));
		((TextView) view.findViewById(R.id.solit_stats_winning))
				.setText(String.valueOf(s.getWinning()));
		((TextView) view.findViewById(R.id.solit_stats_winning_percentage))
				.setText(String.valueOf(s.getWinningPercentage()));
		((TextView) view.findViewById(R.id.solit_stats_max_profit)).setText(max_profit == 0 ? "-" : String.valueOf(max_profit));
		((TextView) view.findViewById(R.id.solit_stats_max_loss)).setText(max_loss == 0 ? "-" : String.valueOf(max_loss));
	}

	@Override
	public void requestAutoMoveCards(final GameManager.AnimateAction resumeAction) {
		// Presetting 0 means the "no" button, which runs resumeAction directly, resumes with
		// result 0. "Yes" switches the result to 1 before running the same action.
		resumeAction.setResult(0);
		Runnable yesAction = new Runnable() {
			@Override
			public void run() {
				resumeAction.setResult(1);
				resumeAction.run();
			}
		};
		AlertDialogCreator dialog = new AlertDialogCreator();
		dialog.setMessage(res.getText(R.string.solit_game_dialog_auto_move));
		dialog.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
		dialog.setNegativeButton(res.getText(R.string.dialog_no), resumeAction);
		dialog.setCancelable(true);
		dm.showDialog(getGameScreen(), dialog);
	}

	@Override
	public void gameOver(Statistic statistic) {
		// Dialog building is posted through runOnUiThread, so the views are inflated and shown on
		// the UI thread whatever thread reports game over.
		ShowGameOverUiThread showGameOverTask = new ShowGameOverUiThread(this, statistic);
		getGameScreen().runOnUiThread(showGameOverTask);
	}

	@Override
	public void setPlayerBar(Collection<Integer> playersId, Status status) {
	}
	
	/**
	 * Static runnable that gets the controller, localization and display manager through the
	 * GameScreenController it holds, not through an enclosing instance.
	 */
	public static final class ShowGameOverUiThread implements Runnable {
		private Statistic statistic;
		private GameScreenController gameScreenController;

		public ShowGameOverUiThread(GameScreenController gameScreenController, Statistic statistic) {
			this.statistic = statistic;
			this.gameScreenController = gameScreenController;
		}
		
		@Override
		public void run() {
			Controller c = gameScreenController.getController();
			Localization l10n = c.getLocalization();
			DisplayManager dm = c.getDisplayManager();
			
			Context context = (Context) gameScreenController.getGameScreen();
			// Inflated with no parent, since the view is handed to the dialog.
			View view = LayoutInflater.from(context).inflate(R.layout.freecell_game_over, null);

			TextView totalGame = (TextView) view.findViewById(R.id.total_game);
			TextView winning = (TextView) view.findViewById(R.id.winning);
			TextView winning_percentage = (TextView) view.findViewById(R.id.winning_percentage);
			totalGame.setText(String.valueOf(statistic.getTotalGame()));
			winning.setText(String.valueOf(statistic.getWinning()));
			winning_percentage.setText(String.valueOf(statistic.getWinningPercentage()));

			Runnable newGame = new Runnable() {
				@Override
				public void run() {
					// The new game starts through the manager held by the controller.
					gameScreenController.getGameManager().startGame(0);
				}
			};
			Runnable finish = new Runnable() {
				@Override
				public void run() {
					gameScreenController.getGameScreen().finish();
				}
			};
			AlertDialogCreator dialog = new AlertDialogCreator();
			dialog.setView(view);
			dialog.setPositiveButton(l10n.getText(R.string.dialog_new_game), newGame);
			dialog.setNegativeButton(l10n.getText(R.string.dialog_exit), finish);
			// Not cancelable, so the player has to pick a new game or exit. Exit finishes the game
			// screen.
			dialog.setCancelable(false);
			dm.showDialog(gameScreenController.getGameScreen(), dialog);
		}
		
	}

	@Override
	public View getCardsView(View view) {
		// Gives the table_cards child of the given view, or null if that view has no such child.
		return view.findViewById(R.id.table_cards);
	}
}
