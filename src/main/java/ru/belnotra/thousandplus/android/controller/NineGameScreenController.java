/*
 * Connects the nine card game's manager to its Android screen. The constructor restores or creates
 * a NineGameManager and registers this object as its listener. The listener callbacks (showPass,
 * showGameDialog, setPlayerBar, showTypeYourMove, gameOver) copy their data into Runnable tasks
 * and post them with runOnUiThread. Those tasks read the per-player bars that initViews stores in
 * playersBars, keyed by smart id, and the bank and your-move views, so they expect initViews to
 * have run first. A bar's running toast timer is kept in its toast view's tag, so a later message
 * can cancel it. The showCustomDialog flag is true while a round-won panel is showing.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.nine.NineGameDialog;
import ru.belnotra.thousandplus.android.game.nine.NineGameListener;
import ru.belnotra.thousandplus.android.game.nine.NineGameManager;
import ru.belnotra.thousandplus.android.game.nine.NineSmart;
import ru.belnotra.thousandplus.android.widget.PlayerBarView;
import ru.belnotra.thousandplus.client.configuration.NineConfig;
import ru.belnotra.thousandplus.client.customization.NineCustom;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public class NineGameScreenController extends AndroidGameScreenController implements NineGameListener {
	protected NineGameManager gameManager;
	private NineGameScreen gameScreen;
	private HashMap<Integer, PlayerBarView> playersBars;
	private final Configuration configuration;
	private final Controller controller;
	private final DisplayManager dm;
	private Resources res;
	private final NineConfig nineConfig;
	/**
	 * One shared instance is reused for every your-move update, so it shows whatever text was last
	 * assigned when the UI thread runs it.
	 */
	private ShowYoreMoveTextUiTask showYoreMoveTextUiTask;
	private TextView bankView;
	private TextView yourMoveView;
	/**
	 * Set true on the UI thread when a round-won panel is shown; cleared by DismissGameDialog or
	 * by the round-won button.
	 */
	private boolean showCustomDialog;
	private final NineCustom nineCustom;

	/**
	 * The id 0 is the key for this controller's registration, its NineConfig and its NineCustom,
	 * and the id passed to the game menu items.
	 */
	public int getGameId() {
		return 0;
	}

	public NineGameScreenController(Controller controller, NineGameScreen gameScreen) {
		super(controller, gameScreen);
		this.playersBars = new HashMap<Integer, PlayerBarView>(3);
		this.showYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
		// The controller is registered under the game id before any of this object's other fields
		// are set.
		controller.putGameScreenController(getGameId(), this);
		this.res = ((Context) gameScreen).getResources();
		this.controller = controller;
		this.gameScreen = gameScreen;
		setGameScreen(gameScreen);
		this.configuration = controller.getConfiguration();
		this.dm = controller.getDisplayManager();
		this.nineConfig = (NineConfig) this.configuration.getGameConfig(getGameId());
		// A saved game is reused only if it is a NineGameManager; null or any other type starts a
		// fresh manager.
		Object savedGame = this.nineConfig.loadGame();
		if (savedGame instanceof NineGameManager) this.gameManager = ((NineGameManager) savedGame);
		else this.gameManager = new NineGameManager();
		// The manager is initialised before it is handed to the base class and before this object
		// becomes its listener, so no callback comes from an uninitialised manager.
		this.gameManager.init(controller, true);
		setGameManager(this.gameManager);
		this.gameManager.setGameListener(this);
		this.nineCustom = ((NineCustom) controller.getCustomization().getGameCustom(getGameId()));
		String[] names = this.res.getStringArray(R.array.nine_name_smart);
		// Profile slot 0 gets the whole array of default smart names from the nine_name_smart
		// resource.
		setDefaultProfiles(new int[] { 0 }, new Object[] { names });
	}

	public boolean isShowCustomDialog() {
		return this.showCustomDialog;
	}

	/**
	 * Builds the overflow menu: fixed entries with ids 1 to 6 and 8, an entry 1000 with no title
	 * or icon, then whatever game items getMenuGameItems adds for this game id.
	 */
	public List<ListMenuItem> getAppMenuItems() {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		items.add(new ListMenuItem(1, this.res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(2, this.res.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		items.add(new ListMenuItem(3, this.res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		items.add(new ListMenuItem(8, this.res.getString(R.string.settings_appearence_tabindicator),
				R.drawable.ic_menu_appearence));
		items.add(new ListMenuItem(1000, null, 0));
		items.add(new ListMenuItem(4, this.res.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(5, this.res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		items.add(new ListMenuItem(6, this.res.getString(R.string.menu_about), R.drawable.ic_menu_about));
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems((Context) getGameScreen(), gameItems, null, getGameId());
		items.addAll(gameItems);
		return items;
	}

	/**
	 * Action bar entries: a hidden item 1000, then undo (10), redo (11) and menu (12), which
	 * animate when clicked.
	 */
	public List<ListMenuItem> getActionBarItems() {
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		items.add(new ListMenuItem(1000, null, 0).setVisible(false));
		items.add(new ListMenuItem(10, null, R.drawable.ic_menu_undo).setClickAnimated(true));
		items.add(new ListMenuItem(11, null, R.drawable.ic_menu_redo).setClickAnimated(true));
		items.add(new ListMenuItem(12, null, R.drawable.ic_menu).setClickAnimated(true));
		return items;
	}

	public void showSettingScreen() {
		this.controller.showScreen(getGameScreen(), 1001);
	}

	/**
	 * Builds the leaderboard as a dialog, one row per rate in the RateManager's sorted order. Each
	 * row holds its rank, the player name looked up through the rate's smart, and the total score
	 * with a dollar sign.
	 */
	public void showStatisticScreen() {
		Context context = (Context) getGameScreen();
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.rate_screen, null);
		ViewGroup table = (ViewGroup) view.findViewById(R.id.rate_rows);
		RateManager rm = this.gameManager.getRateManager();
		SortedSet<RateManager.Rate> rateMap = rm.getRatesAll();
		SortedMap<Integer, Smart> smarts = this.gameManager.getSmartsMap();
		// Ranks start at 1 and follow the set's iteration order, so the first rate shown is rank
		// "1.".
		int rateCount = 1;
		for (RateManager.Rate rate : rateMap) {
			Smart smart = (Smart) smarts.get(Integer.valueOf(rate.id));
			View viewRow = mInflater.inflate(R.layout.rate_row, null);
			((TextView) viewRow.findViewById(R.id.cell0)).setText(new StringBuilder().append(rateCount).append(".").toString());
			((TextView) viewRow.findViewById(R.id.cell1)).setText(getPlayerNameById(smart.getId()));
			((TextView) viewRow.findViewById(R.id.cell2)).setText("$" + String.valueOf(rate.totalScore));
			table.addView(viewRow);
			rateCount++;
		}
		Button resetButton = (Button) view.findViewById(R.id.reset_button);
		ResetRateClickListener resetRateClickListener = new ResetRateClickListener();
		resetButton.setOnClickListener(resetRateClickListener);
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(this.res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.icon_03_awards_0001);
		creator.setView(view);
		creator.setCancelable(true);
		// The id returned by showDialog is stored in the listener so a confirmed reset can close
		// this dialog after opening a fresh one.
		resetRateClickListener.dialogId = this.dm.showDialog(getGameScreen(), creator);
	}

	/**
	 * Asks whether to restart after settings change; "yes" calls startGame(2), and "no" or
	 * cancelling leaves the game as it is.
	 */
	public void showDialogAfteChangeOtions() {
		Runnable yesAction = new Runnable() {
			public void run() {
				gameManager.startGame(2);
			}
		};
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setMessage(this.res.getText(R.string.settings_dialog_confirm_restart));
		creator.setPositiveButton(this.res.getText(R.string.dialog_yes), yesAction);
		creator.setNegativeButton(this.res.getText(R.string.dialog_no), null);
		creator.setCancelable(true);
		this.dm.showDialog(getGameScreen(), creator);
	}

	public void setGameScreen(NineGameScreen gameScreen) {
		super.setGameScreen(gameScreen);
		this.gameScreen = gameScreen;
	}

	public NineGameScreen getGameScreen() {
		return this.gameScreen;
	}

	/**
	 * Shows the your-move text only when faze is 1 and the smart's id is 1. Any other faze, or any
	 * other smart, hides the text. For example, faze 1 for smart 1 shows nine_game_your_move,
	 * while faze 2 for smart 1 or faze 1 for smart 2 both hide it.
	 */
	public void showTypeYourMove(int smartId, int faze) {
		Smart smart = (Smart) this.gameManager.getSmartsMap().get(Integer.valueOf(smartId));
		if ((faze != 0) && (smart.getId() == 1)) {
			switch (faze) {
			case 1:
				this.showYoreMoveTextUiTask.text = this.res.getString(R.string.nine_game_your_move);
				break;
			default:
				this.showYoreMoveTextUiTask.text = null;
				break;
			}
			this.gameScreen.runOnUiThread(this.showYoreMoveTextUiTask);
		} else {
			this.showYoreMoveTextUiTask.text = null;
			this.gameScreen.runOnUiThread(this.showYoreMoveTextUiTask);
		}
	}

	/**
	 * A new task is made for each call, so passes reported in quick succession do not overwrite
	 * each other's data before the UI thread runs them.
	 */
	public void showPass(NineSmart smart, int bank, boolean refreshScoreBar) {
		ShowPassUiTask showPassUiTask = new ShowPassUiTask();
		showPassUiTask.smart = smart;
		showPassUiTask.bank = bank;
		showPassUiTask.refreshScoreBar = refreshScoreBar;
		this.gameScreen.runOnUiThread(showPassUiTask);
	}

	/**
	 * A null dialog hides every player's toast panel. Only dialog id 0 (round won) has a UI task;
	 * any other id posts nothing.
	 */
	public void showGameDialog(GameDialog dialog) {
		if (dialog == null) this.gameScreen.runOnUiThread(new DismissGameDialog());
		else {
			Runnable runnableUiTask = null;

			switch (dialog.getId()) {
			case 0:
				NineGameDialog.DialogRoundWon gameDialog = (NineGameDialog.DialogRoundWon) dialog;
				ShowRoundWonUiTask uiTask = new ShowRoundWonUiTask();
				uiTask.smartId = gameDialog.smartId;
				uiTask.isGameOver = gameDialog.isGameOver;
				runnableUiTask = uiTask;
			}
			if (runnableUiTask != null) {
				// The flag and onCustomDialog are set on the UI thread, in order with any queued
				// hide task, just before the UI task runs, so the screen learns of the dialog
				// before it is drawn.
				final Runnable showTask = runnableUiTask;
				this.gameScreen.runOnUiThread(new Runnable() {
					public void run() {
						showCustomDialog = true;
						gameScreen.onCustomDialog(showCustomDialog);
						showTask.run();
					}
				});
			}
		}
	}

	/**
	 * Posts a refresh of the bank and of each given smart's score and name; smarts not in the
	 * collection keep their current text.
	 */
	public void setPlayerBar(Collection<NineSmart> smarts, int bank) {
		SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
		barUiTask.smarts = smarts;
		barUiTask.bank = bank;
		this.gameScreen.runOnUiThread(barUiTask);
	}

	/**
	 * This overload is left empty; the display is refreshed through the collection-and-bank
	 * overload.
	 */
	public void setPlayerBar(Collection<Integer> smartsId, Status status) {}

	/**
	 * The game-over dialog is built on the UI thread from this controller and the round winner's
	 * id.
	 */
	public void gameOver(int roundWonSmart) {
		ShowGameOverUiTask showGameOverTask = new ShowGameOverUiTask(this, roundWonSmart);
		getGameScreen().runOnUiThread(showGameOverTask);
	}

	/**
	 * Builds a PlayerBarView for each smart whose getName() is 1, and resets the bank and
	 * your-move views. View ids are looked up by name with the smart's column as suffix; for
	 * column 2 the name view is "namePlayer_2".
	 */
	public void initViews() {
		View mainView = this.gameScreen.getMainView();
		Context context = (Context) getGameScreen();
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		for (Smart smart : this.gameManager.getSmartsMap().values()) {
			if (smart.getName() != 1) continue;
			PlayerBarView bar = new PlayerBarView();
			int nameResId = res.getIdentifier("namePlayer_" + smart.getColumn(), "id", packageName);
			int scoreResId = res.getIdentifier("scorePlayer_" + smart.getColumn(), "id", packageName);
			int wordTitleResId = res.getIdentifier("wordTitlePlayer_" + smart.getColumn(), "id", packageName);
			int wordBodyResId = res.getIdentifier("wordBodyPlayer_" + smart.getColumn(), "id", packageName);
			int wordButtonResId = res.getIdentifier("wordPlayerButton_" + smart.getColumn(), "id", packageName);
			int wordContResId = res.getIdentifier("wordPlayerCont_" + smart.getColumn(), "id", packageName);
			bar.nameView = ((TextView) mainView.findViewById(nameResId));
			bar.scoreView = ((TextView) mainView.findViewById(scoreResId));
			bar.tostTextView = ((TextView) mainView.findViewById(wordTitleResId));
			bar.wordBodyView = ((TextView) mainView.findViewById(wordBodyResId));
			bar.wordButton1View = ((Button) mainView.findViewById(wordButtonResId));
			bar.tostPlayerContView = ((ViewGroup) mainView.findViewById(wordContResId));
			// Bars are keyed by smart id, which is how every UI task finds a player's views later.
			this.playersBars.put(Integer.valueOf(smart.getId()), bar);
			// Each bar's button gets its own listener bound to that bar, so tapping it hides only
			// that bar's panel before the next round starts.
			RoundWonClickListener roundWonClickListener = new RoundWonClickListener();
			roundWonClickListener.bar = bar;
			bar.wordButton1View.setOnClickListener(roundWonClickListener);
		}
		this.bankView = ((TextView) mainView.findViewById(R.id.bankScore));
		this.yourMoveView = ((TextView) mainView.findViewById(R.id.text_your_move));
	}

	// Puts each character of the string on its own line.
	private String getVerticalString(String src) {
		// Strings shorter than two characters come back unchanged. For "$12", len becomes 2, the
		// loop appends "$\n1\n", and the last char gives "$\n1\n2" with no trailing newline.
		int len = src.length();
		if (len >= 2) {
			len--;
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < len; i++) {
				char ch = src.charAt(i);
				builder.append(ch).append("\n");
			}
			builder.append(src.charAt(len));
			src = builder.toString();
		}
		return src;
	}

	/**
	 * Renames the first smart under manual control in its bar, then lets the base class handle the
	 * name too; if no smart is manual, only the base class is told.
	 */
	public void setManualPlayerName(String newName) {
		for (Smart smart : this.gameManager.getSmartsMap().values()) {
			if (!smart.isManualControl()) continue;
			PlayerBarView bar = (PlayerBarView) this.playersBars.get(Integer.valueOf(smart.getId()));
			bar.nameView.setText(newName);
			break;
		}
		super.setManualPlayerName(newName);
	}

	private final class DismissGameDialog implements Runnable {
		private DismissGameDialog() {}

		public void run() {
			for (PlayerBarView playerBarView : NineGameScreenController.this.playersBars.values()) {
				// 8 is View.GONE, so the panels take no space; the flag is cleared here without
				// calling onCustomDialog.
				playerBarView.tostPlayerContView.setVisibility(8);
			}
			NineGameScreenController.this.showCustomDialog = false;
		}
	}

	/**
	 * Writes the bank with the normal bank style, which removes the raised style that a pass may
	 * have set.
	 */
	private final class SetPlayerBarUiTask implements Runnable {
		private Collection<NineSmart> smarts;
		private int bank;

		private SetPlayerBarUiTask() {}

		public void run() {
			NineGameScreenController.this.bankView.setText("$" + this.bank);
			NineGameScreenController.this.bankView.setTextAppearance((Context) NineGameScreenController.this.getGameScreen(), R.style.TextBankNorm);
			for (NineSmart smart : this.smarts) {
				PlayerBarView bar = (PlayerBarView) NineGameScreenController.this.playersBars.get(Integer.valueOf(smart.getId()));
				String scoreStr = "$" + smart.getScore();
				String nameStr = NineGameScreenController.this.getPlayerNameById(smart.getId());
				// Bars for smarts with a column above 0 are drawn vertically, one character per
				// line, for both score and name.
				if (smart.getColumn() > 0) {
					scoreStr = NineGameScreenController.this.getVerticalString(scoreStr);
					nameStr = NineGameScreenController.this.getVerticalString(nameStr);
				}
				bar.scoreView.setText(scoreStr);
				bar.nameView.setText(nameStr);
			}
		}
	}

	/**
	 * Shows a "pass" toast on one player's bar for the NineCustom pass period. When
	 * refreshScoreBar is set it also updates that player's score and shows the bank in the raised
	 * TextBankUp style.
	 */
	private final class ShowPassUiTask implements Runnable {
		private NineSmart smart;
		private int bank;
		private boolean refreshScoreBar;

		private ShowPassUiTask() {}

		public void run() {
			PlayerBarView bar = (PlayerBarView) NineGameScreenController.this.playersBars.get(Integer.valueOf(this.smart.getId()));
			// A timer still running from an earlier toast on this bar is cancelled, so its
			// onFinish cannot hide the new message early.
			CountDownTimer tPrev = (CountDownTimer) bar.tostTextView.getTag();
			if (tPrev != null) tPrev.cancel();
			bar.tostPlayerContView.setVisibility(0);
			bar.tostTextView.setVisibility(0);
			bar.tostTextView.setText(R.string.nine_game_pass);
			// The body text and button belong to the round-won panel, so they are hidden for a
			// plain pass.
			bar.wordBodyView.setVisibility(8);
			bar.wordButton1View.setVisibility(8);
			if (this.refreshScoreBar) {
				String scoreStr = "$" + this.smart.getScore();
				if (this.smart.getColumn() > 0) scoreStr = NineGameScreenController.this.getVerticalString(scoreStr);
				bar.scoreView.setText(scoreStr);
				NineGameScreenController.this.bankView.setText("$" + this.bank);
				NineGameScreenController.this.bankView.setTextAppearance((Context) NineGameScreenController.this.getGameScreen(), R.style.TextBankUp);
			}
			int period = NineGameScreenController.this.nineCustom.getShowPassPeriod();
			// With a period of 2000 ms the tick interval is 1000 ms; each tick puts the bank back
			// to the normal style, and onFinish hides the panel and clears the stored timer.
			CountDownTimer t = new CountDownTimer(period, period / 2) {
				public void onTick(long millisUntilFinished) {
					NineGameScreenController.this.bankView.setTextAppearance(
							(Context) NineGameScreenController.this.getGameScreen(), R.style.TextBankNorm);
				}

				public void onFinish() {
					bar.tostPlayerContView.setVisibility(8);
					bar.tostTextView.setTag(null);
				}
			};
			t.start();
			// The timer is stored on the toast view so the next pass or round-won task on this bar
			// can find and cancel it.
			bar.tostTextView.setTag(t);
		}
	}

	/**
	 * Opens the round-won panel on the winner's bar: the winner's name, a body line, and the
	 * button that starts the next round. When isGameOver is set, the body uses the game-over text
	 * and the won-player style.
	 */
	private final class ShowRoundWonUiTask implements Runnable {
		private int smartId;
		private boolean isGameOver;

		private ShowRoundWonUiTask() {}

		public void run() {
			PlayerBarView bar = (PlayerBarView) NineGameScreenController.this.playersBars.get(Integer.valueOf(this.smartId));
			CountDownTimer tPrev = (CountDownTimer) bar.tostTextView.getTag();
			if (tPrev != null) tPrev.cancel();
			bar.tostPlayerContView.setVisibility(0);
			bar.tostTextView.setVisibility(0);
			bar.tostTextView.setText(NineGameScreenController.this.getPlayerNameById(this.smartId));
			bar.wordBodyView.setVisibility(0);
			bar.wordBodyView.setText(this.isGameOver ? R.string.nine_game_bank_is_my_game_over : R.string.nine_game_bank_is_my);
			bar.wordButton1View.setVisibility(0);

			Context context = (Context) NineGameScreenController.this.getGameScreen();
			if (this.isGameOver) bar.wordBodyView.setTextAppearance(context, R.style.TextWordBodyWonPlayer);
			else bar.wordBodyView.setTextAppearance(context, R.style.TextWordBodyPlayer);
		}
	}

	private final class ShowYoreMoveTextUiTask implements Runnable {
		private String text;

		private ShowYoreMoveTextUiTask() {}

		public void run() {
			// 4 is View.INVISIBLE, so the text disappears but keeps its layout space.
			if (this.text == null) NineGameScreenController.this.yourMoveView.setVisibility(4);
			else {
				NineGameScreenController.this.yourMoveView.setVisibility(0);
				NineGameScreenController.this.yourMoveView.setText(this.text);
			}
		}
	}

	/**
	 * Confirms a leaderboard reset; dialogId is filled in by showStatisticScreen once its dialog
	 * is shown.
	 */
	private final class ResetRateClickListener implements View.OnClickListener {
		int dialogId;

		private ResetRateClickListener() {}

		public void onClick(View v) {
			Runnable yesAction = new Runnable() {
				public void run() {
					RateManager rm = NineGameScreenController.this.gameManager.getRateManager();
					rm.reset();
					rm.save();
					// The leaderboard is rebuilt as a new dialog from the reset rates, and only
					// then is the old one dismissed by its stored id.
					NineGameScreenController.this.showStatisticScreen();
					NineGameScreenController.this.dm.dismissDialog(NineGameScreenController.this.getGameScreen(),
							NineGameScreenController.ResetRateClickListener.this.dialogId);
				}
			};
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(NineGameScreenController.this.res.getText(R.string.leaderboard_dialog_reset));
			creator.setPositiveButton(NineGameScreenController.this.res.getText(R.string.dialog_yes), yesAction);
			creator.setNegativeButton(NineGameScreenController.this.res.getText(R.string.dialog_no), null);
			creator.setCancelable(true);
			NineGameScreenController.this.dm.showDialog(NineGameScreenController.this.getGameScreen(), creator);
		}
	}

	/**
	 * Hides the bound bar's panel, asks the manager for a new round, and clears showCustomDialog.
	 */
	private final class RoundWonClickListener implements View.OnClickListener {
		private PlayerBarView bar;

		private RoundWonClickListener() {}

		public void onClick(View v) {
			this.bar.tostPlayerContView.setVisibility(8);
			NineGameScreenController.this.gameManager.startNewRound();
			NineGameScreenController.this.showCustomDialog = false;
		}
	}
}
