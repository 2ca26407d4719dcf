/*
 * Drives the Android screen for the Durak card game: it connects a game manager, which reports
 * events through the listener methods, to the views on the game screen. Each listener call builds
 * or refills a Runnable and posts it to the UI thread, so view changes never run on the caller's
 * thread. In multiplayer, the server forwards most of these calls through the multiplayer
 * controller with a method id, and methodInvocation on the client maps the same ids back to the
 * same listener methods. Shared state includes the per-player bar map built by initViews, the last
 * "think" toast owner, and the custom-dialog flag mirrored to the screen.
 */
package ru.belnotra.thousandplus.android.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.client.controller.Profile;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.durak.DurakGameDialog;
import ru.belnotra.thousandplus.android.game.durak.DurakGameListener;
import ru.belnotra.thousandplus.android.game.durak.DurakGameManager;
import ru.belnotra.thousandplus.android.game.durak.DurakGameTost;
import ru.belnotra.thousandplus.android.game.durak.DurakRateManager;
import ru.belnotra.thousandplus.android.game.durak.DurakRateRow;
import ru.belnotra.thousandplus.android.game.durak.DurakStatus;
import ru.belnotra.thousandplus.android.game.durak.PlayerSmart;
import ru.belnotra.thousandplus.android.widget.DurakPlayerBar;
import ru.belnotra.thousandplus.android.widget.PlayerBarView;
import ru.belnotra.thousandplus.client.configuration.DurakConfig;
import ru.belnotra.thousandplus.client.customization.DurakCustom;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

public class DurakGameScreenController extends AndroidMpGameScreenController implements DurakGameListener
{
	private static final String TAG = "DurakGameScreenController";
	
	/**
	 * Menu item ids handled here; other ids fall through to the superclass in appMenuSelected.
	 */
	public static final int MENU_UNIVERSAL_ID = 2000;
	public static final int MENU_GAME_SETTINGS_ID = 2001;
	
	/**
	 * Action codes passed to setActionBarItem to choose the universal button's icon;
	 * ACTION_BLANK_ID hides the button.
	 */
	public static final int ACTION_PASS_ID = 13;
	public static final int ACTION_OK_ID = 14;
	public static final int ACTION_TAKE_ID = 15;
	public static final int ACTION_BLANK_ID = 16;
	
	private Resources res;
	private AndroidMultiPlayerManager multiPlayerController;
	
	private final Controller controller;
	private final DisplayManager dm;
	private final Configuration configuration;
	private final DurakConfig durakConfig;
	
	private DurakGameManager gameManager;
	private DurakGameScreen gameScreen;
	
	private TextView yourMoveView;
	private ViewGroup gameDialogCont;
	/**
	 * Player bars keyed by smart id, filled only by InitViewsUiTask; it holds only smarts whose
	 * getName() returns 1.
	 */
	private HashMap<Integer, DurakPlayerBar> playersBars = new HashMap<Integer, DurakPlayerBar>(4);
	
	/**
	 * Smart id of the player whose "think" toast was shown last; 0 means none is tracked.
	 */
	private int thinkToastLastSmartId;
	/**
	 * Mirrors whether the in-screen game dialog is open and is passed to gameScreen.onCustomDialog
	 * each time it changes.
	 */
	private boolean showCustomDialog;
	
	/**
	 * These task instances are reused for every call; the calling method writes their fields just
	 * before posting them.
	 */
	private ShowDirectionMoveUiTask showDirectionMoveUiTask = new ShowDirectionMoveUiTask();
	private ShowYoreMoveTextUiTask showYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
	private InitViewsUiTask initViewsUiTask = new InitViewsUiTask();
	
	public DurakGameScreenController(Controller controller, DurakGameScreen gameScreen)
	{
		super(controller, gameScreen);
		
		// The controller is registered under game id 3 before anything else, so lookups by game id
		// find this instance.
		controller.putGameScreenController(getGameId(), this);
		
		setMultiPlayer(true);
		
		// The screen is also an Android Context, so the cast gives access to string arrays and
		// drawables.
		res = ((Context)gameScreen).getResources();
		
		this.controller = controller;
		this.gameScreen = gameScreen;
		
		// Stores the screen both in the superclass and in the typed field, which the UI tasks
		// read.
		setGameScreen(gameScreen);
		
		configuration = controller.getConfiguration();
		dm = controller.getDisplayManager();
		
		durakConfig = (DurakConfig)configuration.getGameConfig(getGameId());
		
		// A saved game is reused only if it deserialises to a DurakGameManager; any other result,
		// including null, starts a fresh manager.
		Object loaded = durakConfig.loadGame();
		
		if (loaded instanceof DurakGameManager) gameManager = (DurakGameManager)loaded;
		else gameManager = new DurakGameManager();
		
		// The manager must be initialised and registered before the listener is set, so that later
		// events reach this controller.
		gameManager.init(controller, true);
		setGameManager(gameManager);
		gameManager.setGameListener(this);
		
		String[] names = res.getStringArray(R.array.durak_name_smart);
		// Default profile for smart id 0 takes its names from the durak_name_smart string array.
		setDefaultProfiles(new int[] {0}, new Object[] {names});
	}
	
	public void setGameScreen(DurakGameScreen gameScreen)
	{
		super.setGameScreen(gameScreen);
		this.gameScreen = (DurakGameScreen)gameScreen;
	}
	
	@Override
	public int getGameId() { return 3; }
	
	@Override
	public void initViews(boolean uiTask)
	{
		// Pass false only when already on the UI thread, as SetPlayerBarUiTask and
		// ShowDirectionMoveUiTask do when they rebuild the bars inline.
		if (uiTask) gameScreen.runOnUiThread(initViewsUiTask);
		else initViewsUiTask.run();
	}

	@Override
	public void showGameToast(GameDialog toast)
	{
		// A null toast is treated as a dismiss toast, so the switch and the server forwarding
		// below always get an object.
		if (toast == null) toast = new DurakGameTost.ToastDismiss();
		
		ShowGameTostUiTask uiTask = null;
		
		switch (toast.getId())
		{
			// "Take" toast: it stays until replaced (period 0). If the same player owned the last
			// think toast, tracking is cleared; for example, a think toast for player 3 followed
			// by a take for player 3 resets thinkToastLastSmartId to 0.
			case 1:
				DurakGameTost.ToastTake gameDialog = (DurakGameTost.ToastTake)toast;
				uiTask = new ShowGameTostUiTask();
				uiTask.smartId = gameDialog.smartId;
				uiTask.text = res.getString(R.string.durak_game_take);
				uiTask.period = 0;
				if (thinkToastLastSmartId == uiTask.smartId) uiTask.lastSmartId = thinkToastLastSmartId = 0;
				break;
				
			case 2:
				// a task without a player hides the toasts of all players
				uiTask = new ShowGameTostUiTask();
				break;
				
			// "Think" toast: the previous think owner is passed as lastSmartId so its toast is
			// hidden. For example, think for player 2 then think for player 3 gives lastSmartId 2,
			// hiding player 2's toast while player 3's shows.
			case 3:
				DurakGameTost.ToastThink gameToast = (DurakGameTost.ToastThink)toast;
				uiTask = new ShowGameTostUiTask();
				uiTask.smartId = gameToast.smartId;
				uiTask.text = res.getString(R.string.durak_game_think);
				uiTask.period = 0;
				if (thinkToastLastSmartId == 0)
				{
					uiTask.lastSmartId = 0;
					thinkToastLastSmartId = uiTask.smartId;
				}
				else
				{
					uiTask.lastSmartId = thinkToastLastSmartId;
					thinkToastLastSmartId = uiTask.smartId;
				}
				break;
				
			// Only the "translated" toast auto-hides, after the period taken from the game
			// customisation.
			case 4:
				DurakGameTost.ToastTranslated toastTranslated = (DurakGameTost.ToastTranslated)toast;
				uiTask = new ShowGameTostUiTask();
				uiTask.smartId = toastTranslated.smartId;
				uiTask.text = res.getString(R.string.durak_game_translated);
				uiTask.period = ((DurakCustom)getGameCustom()).getShowToastPeriod();
				break;
		}
		
		if (uiTask != null) gameScreen.runOnUiThread(uiTask);
		
		// On the server, every toast, including a dismiss, is also sent to the remote side.
		if (isMPServer()) getMultiPlayerController().rmi(0, 8, toast);
	}
	
	@Override
	public AndroidMultiPlayerManager getMultiPlayerController()
	{
		// Created lazily on first use and then reused for the controller's lifetime.
		if (multiPlayerController == null) multiPlayerController = new AndroidMultiPlayerManager(this);
		return multiPlayerController;
	}
	
	@Override
	public boolean appMenuSelected(int itemId)
	{
		boolean handled = true;
		
		switch (itemId)
		{
			// Ignored while the screen is locked. A client asks the server to advance with id
			// 1010, which methodInvocation handles on the server side; a local or server game
			// advances directly.
			case MENU_UNIVERSAL_ID:
				if (!isLockScreen()) 
				{
					if (isMPClient()) getMultiPlayerController().rmi(0, 1010);
					else gameManager.startNextFazeScreenMenu();
				}
				break;
				
			case MENU_GAME_SETTINGS_ID:
				controller.showScreen(getGameScreen(), 1011);
				break;
				
			default:
				handled = super.appMenuSelected(itemId);
		}

		return handled;
	}
	
	@Override
	public List<ListMenuItem> getAppMenuItems()
	{
		// Ids 1 and 3 to 8 are handled by the superclass; the game settings item is handled above.
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		
		items.add(new ListMenuItem(1, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(7, res.getString(R.string.menu_multiplayer), R.drawable.ic_menu_multiplayer));
		items.add(new ListMenuItem(3, res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		items.add(new ListMenuItem(8, res.getString(R.string.settings_appearence_tabindicator), R.drawable.ic_menu_appearence));
		items.add(new ListMenuItem(MENU_GAME_SETTINGS_ID, res.getText(R.string.settings_game_tabindicator), R.drawable.ic_menu_agreement));
		items.add(new ListMenuItem(4, res.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(5, res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		items.add(new ListMenuItem(6, res.getString(R.string.menu_about), R.drawable.ic_menu_about));
		
		// Game-specific menu items are appended after the fixed list.
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems((Context)getGameScreen(), gameItems, null, getGameId());
		items.addAll(gameItems);
		
		return items;
	}
	
	@Override
	public List<ListMenuItem> getActionBarItems()
	{
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		// The universal button starts hidden and disabled; setActionBarItem reveals it and chooses
		// its icon.
		items.add(new ListMenuItem(MENU_UNIVERSAL_ID, null, 0).setVisible(false).setEnable(false));
		items.add(new ListMenuItem(10, null, R.drawable.ic_menu_undo).setClickAnimated(true));
		items.add(new ListMenuItem(11, null, R.drawable.ic_menu_redo).setVisible(false).setEnable(false));
		items.add(new ListMenuItem(12, null, R.drawable.ic_menu));
		return items;
	}
	
	@Override
	public void showSettingScreen()
	{
		controller.showScreen(getGameScreen(), 1010);
	}
	
	@Override
	public void showStatisticScreen()
	{
		Context context = (Context)getGameScreen();
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		
		// Builds a fresh leaderboard view each time it is called; the reset listener calls this
		// method again to show the emptied table.
		ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.rate_screen, null);
		
		ViewGroup table = (ViewGroup)view.findViewById(R.id.rate_rows);
		
		DurakRateManager rm = (DurakRateManager)gameManager.getRateManager();
		
		SortedSet<RateManager.Rate> rateMap = rm.getRatesAll();
		
		// Ranks start at 1 and follow the iteration order of the sorted rate set.
		int rateCount = 1;
		for (RateManager.Rate rate : rateMap)
		{
			DurakRateRow durakRate = (DurakRateRow)rate;
			
			Statistic statistic = durakRate.getStatistic();
			
			View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
			TextView text0 = (TextView)viewRow.findViewById(R.id.cell0);
			TextView text1 = (TextView)viewRow.findViewById(R.id.cell1);
			TextView text2 = (TextView)viewRow.findViewById(R.id.cell2);
			TextView text3 = (TextView)viewRow.findViewById(R.id.cell3);
			
			text0.setText(Html.fromHtml(new StringBuilder().append("<b>").append(rateCount).append("</b>").append(".").toString()));
			text1.setText(getPlayerNameById(rate.id));
			
			text2.setText(Html.fromHtml(res.getText(R.string.rate_cell_total_game) + "<b>" + String.valueOf(statistic.getTotalGame()) + "</b>"));
			// The fourth cell shows the statistic's winning count under the durak-count label.
			text3.setText(Html.fromHtml(res.getText(R.string.durak_rate_cell_total_durak) + "<b>" + String.valueOf(statistic.getWinning()) + "</b>"));
			
			table.addView(viewRow);
			
			rateCount ++;
		}
		
		Button resetButton = (Button)view.findViewById(R.id.reset_button);
		ResetRateClickListener resetRateClickListener = new ResetRateClickListener();
		resetButton.setOnClickListener(resetRateClickListener);
		
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.icon_03_awards_0001);
		creator.setView(view);
		creator.setCancelable(true);
		
		// The returned dialog id is stored so that the reset confirmation can close this dialog
		// later.
		resetRateClickListener.dialogId = dm.showDialog(getGameScreen(), creator);
	}

	@Override
	public void showMultiPlayerDialog()
	{
		getMultiPlayerController().showSelectUserMode();
	}
	
	@Override
	public void showNeedUpdateDialog()
	{
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setMessage(res.getText(R.string.mp_dialog_need_update));
		creator.setPositiveButton(res.getText(R.string.dialog_ok), null);
		
		dm.showDialog(getGameScreen(), creator);
	}
	
	@Override
	protected Profile getProfile(int smartId)
	{
		Profile profile;
		// A local game reads saved profiles from the game config; in a multiplayer game, the
		// remote profile map is used for both server and client.
		if (!isMPClient() && !isMPServer()) profile = (Profile)getGameConfig().loadProfile(smartId);
		else profile = (Profile)getMultiPlayerController().getRemoteProfiles().get(smartId);
		return profile;
	}
	
	@Override
	public void setProfile(int smartId, Profile profile)
	{
		super.setProfile(smartId, profile);
		// The server keeps the remote map in step, so that getProfile finds the profile it just
		// set.
		if (isMPServer()) getMultiPlayerController().getRemoteProfiles().put(smartId, profile);
	}
	
	@Override
	public void setManualPlayerName(String newName)
	{
		// Only the first manually controlled smart whose getName() returns 1 gets its bar renamed;
		// the loop stops at that match.
		for (Smart smart : gameManager.getSmartsMap().values())
		{
			if (smart.getName() == 1)
			{
				if (smart.isManualControl())
				{
					Log.d(TAG, "setManualPlayerName id=" + smart.getId() + " name " + newName + " Thread");
					
					PlayerBarView bar = playersBars.get(smart.getId());
					bar.nameView.setText(newName);
					
					break;
				}
			}
		}
		
		super.setManualPlayerName(newName);
	}
	
	@Override
	public void doSortedCardsOnGameThread()
	{
		gameManager.doSortedCardsOnGameThread();
	}

	@Override
	public void setDeclaringTrump(DurakStatus status)
	{
		SetDeclaringTrumpUiTask rui = new SetDeclaringTrumpUiTask(status);
		gameScreen.runOnUiThread(rui);
		
		// Clients receive the status as id 1006, which also updates their manager's remote status.
		if (isMPServer()) getMultiPlayerController().rmi(0, 1006, status);
	}
	
	@Override
	public void showTypeYourMove(int smartId, int faze, boolean attack, boolean translate)
    {
		Smart smart = gameManager.getSmartsMap().get(smartId);
		if (smart != null)
		{
			if (smart.getName() == 1)
			{
				showYoreMoveTextUiTask.attackHomeSmartId = gameManager.getAttackHomeSmartId();
				showYoreMoveTextUiTask.defenseHomeSmartId = gameManager.getDefenseHomeSmartId();
				showYoreMoveTextUiTask.attackVisible = attack;
				showYoreMoveTextUiTask.translate = translate;
				
				Smart attackHomeSmart = gameManager.getSmartsMap().get(showYoreMoveTextUiTask.attackHomeSmartId);
				Smart defenseHomeSmart = gameManager.getSmartsMap().get(showYoreMoveTextUiTask.defenseHomeSmartId);
				
				// Attribute 1 on each home smart's blank card mirrors the blank-view visibility
				// shown by ShowYoreMoveTextUiTask: attack home when attacking or translating,
				// defense home when not attacking.
				attackHomeSmart.getBlankCard().setAttr(1, attack || translate);
				defenseHomeSmart.getBlankCard().setAttr(1, !attack);
				
		        String s = null;
		        // Text exists only for faze 1; any other faze leaves it null, which hides the text
		        // and locks the screen below.
		        switch (faze)
		        {
		    		case 1:
		    			s = res.getString(R.string.thousand_game_your_move);
		    			break;
		        }
		        
		        // On the server, the text is hidden when a remote player holds the turn, and the
		        // same arguments are forwarded as id 1000. When the client re-runs this method
		        // from methodInvocation, it takes the else branch because it is not the server, so
		        // nothing is forwarded again.
		        if (isMPServer())
		        {
		        	showYoreMoveTextUiTask.text = smart.isRemoteControl() ? null : s;
		        	gameScreen.runOnUiThread(showYoreMoveTextUiTask);
		        	getMultiPlayerController().rmiAndWait(0, 1000, smartId, faze, attack, translate);
		        }
		        else
		        {
		        	showYoreMoveTextUiTask.text = smart.isManualControl() ? s : null;
		        	gameScreen.runOnUiThread(showYoreMoveTextUiTask);
		        }
		        
		        // The screen is locked whenever no move text is shown. For example, on the server
		        // during a remote player's turn, text is null, so local input is locked.
		        setLockGameScreen(showYoreMoveTextUiTask.text == null ? true : false);
			}
		}
    }

	@Override
	public void setActionBarItem(int smartId, int code, boolean remote)
	{
		ListMenuItem menuItem = getActionBarItem(MENU_UNIVERSAL_ID);
		
		if (menuItem != null)
		{
			// The server forwards the request first. If the move belongs to a remote player, the
			// local button is only hidden, because the client decides its own button.
			if (isMPServer())
			{
				getMultiPlayerController().rmiAndWait(0, 1001, smartId, code);
	
				if (remote)
				{
					menuItem.setVisible(false);
					menuItem.setEnable(false);

					updateActionBarOnUiThread(MENU_UNIVERSAL_ID);

					return;
				}
			}
			
			// Smart id 0, code 0 and the blank code all hide the button.
			if (smartId == 0 || code == 0 || code == ACTION_BLANK_ID) 
			{
				menuItem.setVisible(false);
				menuItem.setEnable(false);
				
				updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
				
				return;
			}
			
			menuItem.setVisible(true);
			menuItem.setEnable(true);

			switch (code)
			{
				case ACTION_PASS_ID:
					menuItem.setIcon(R.drawable.ic_menu_pass);
					break;
					
				case ACTION_OK_ID:
					menuItem.setIcon(R.drawable.ic_menu_ok);
					break;
					
				case ACTION_TAKE_ID:
					menuItem.setIcon(R.drawable.ic_menu_take);
					break;
					
				// Unknown codes also hide the button, with the OK icon set as a neutral default.
				default:
					menuItem.setVisible(false);
					menuItem.setEnable(false);
					menuItem.setIcon(R.drawable.ic_menu_ok);
					break;
			}

			updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
		}
	}

	@Override
	public void showGameDialog(GameDialog dialog)
	{
		// A null dialog becomes a dismiss dialog, so the forwarding below always sends an object.
		if (dialog == null) dialog = new DurakGameDialog.DialogDismiss();
		
		Runnable runnableUiTask = null;
		
		switch (dialog.getId())
		{
			case 1:
				DurakGameDialog.DialogRoundFinish dialogDownCardsFinish = (DurakGameDialog.DialogRoundFinish)dialog;
				ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
				uiTask.leftButtonTextId = R.string.dialog_ok;
				uiTask.smartId = dialogDownCardsFinish.smartId;
				// The take flag selects which round-finish text is shown.
				uiTask.bodyText = dialogDownCardsFinish.take ? res.getString(R.string.durak_game_dialog_round_finish_take) : res.getString(R.string.durak_game_dialog_round_finish);
				runnableUiTask = uiTask;
				break;
				
			case 2:
				gameScreen.runOnUiThread(new DismissGameDialog());
				break;
		}
		
		// The flag is raised and passed to the screen before the dialog task is posted, so the
		// screen knows a dialog is pending.
		if (runnableUiTask != null)
		{
			showCustomDialog = true;
			gameScreen.onCustomDialog(showCustomDialog);
			gameScreen.runOnUiThread(runnableUiTask);
		}
		
		// Both show and dismiss dialogs are forwarded to clients as id 1002.
		if (isMPServer()) getMultiPlayerController().rmiAndWait(0, 1002, dialog);
	}

	@Override
	public void setPlayerBar(Collection<Integer> smartsId, Status status)
	{
		SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
		barUiTask.smartsId = smartsId;
		gameScreen.runOnUiThread(barUiTask);
		
		// The collection is cast to Serializable for forwarding, so the caller must pass a
		// serializable collection.
		if (isMPServer()) getMultiPlayerController().rmiAndWait(0, 1005, (Serializable)smartsId, status);
	}

	@Override
	public void showDirectionMove(Collection<Integer> smartsId, DurakStatus status)
	{
		showDirectionMoveUiTask.smartsId = smartsId;
		showDirectionMoveUiTask.status = status;
		
		getGameScreen().runOnUiThread(showDirectionMoveUiTask);
		
		if (isMPServer()) getMultiPlayerController().rmiAndWait(0, 1004, (Serializable)smartsId, status);
	}
	
	@Override
	public void gameOver(int roundWonSmart)
	{
		// The result dialog is built by a separate task class that receives this controller and
		// the winning smart id.
		ShowGameOverDurakUiTask showGameOverTask = new ShowGameOverDurakUiTask(this, roundWonSmart);
		getGameScreen().runOnUiThread(showGameOverTask);
		
		if (isMPServer()) getMultiPlayerController().rmi(0, 1007, roundWonSmart);
	}
	
	@Override
	public void playSound(int soundId)
	{
	}

	/**
	 * Containers without an entry for the id are skipped silently.
	 */
	@Override
	public void relayoutCardContainer(final int smartId)
	{
		gameScreen.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				CardContainer cardContainer = gameScreen.getCardContainers().get(smartId);
	
				if (cardContainer != null)
				{
					cardContainer.relayout();
					cardContainer.invalidate();
				}
			}
		});
	}
	
	@Override
	public void setDeckCount(final int count)
	{
		gameScreen.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View mainView = gameScreen.getMainView();
				View countCont = mainView.findViewById(R.id.deckCountCont);
				TextView countText = (TextView)mainView.findViewById(R.id.deckCountText);

				// The counter shows only while more than one card remains. For example, 1 hides
				// it, the same as 0.
				if (count > 1)
				{
					countText.setText(String.valueOf(count));
					countCont.setVisibility(View.VISIBLE);
				}
				else
				{
					countCont.setVisibility(View.GONE);
				}
			}
		});
		
		if (isMPServer()) getMultiPlayerController().rmi(0, 1009, count);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (App.i().DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
		// Activity results go to the multiplayer controller, which may have started the activity.
		getMultiPlayerController().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public Object methodInvocation(int sessionId, int mId, ObjectInputStream stream) throws IOException
	{
		// The superclass handles shared ids first; its result is kept unless one of the ids below
		// matches, which then returns true.
		Object result = super.methodInvocation(sessionId, mId, stream);
		
		switch (mId)
		{
			// Each case reads one Object[] holding the arguments in the order the server passed
			// them to rmi or rmiAndWait. Any failure is logged and rethrown as a plain
			// IOException.
			case 1000:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int smartId = (int)object[0];
					int faze = (int)object[1];
					boolean attack = (boolean)object[2];
					boolean translate = (boolean)object[3];
					showTypeYourMove(smartId, faze, attack, translate);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1001:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int smartId = (int)object[0];
					int intValue = (int)object[1];
					
					// The client maps the server's code to its own button: only a local manually
					// controlled player sees the code, and anything else gets the blank code.
					// remote is false, so the client's call is not forwarded.
					PlayerSmart playerSmart = (PlayerSmart)gameManager.getSmartsMap().get(smartId);
					if (playerSmart == null) setActionBarItem(smartId, ACTION_BLANK_ID, false);
					else setActionBarItem(smartId, playerSmart.isManualControl() ? intValue : ACTION_BLANK_ID, false);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1002:
				try
				{
					Object[] object = (Object[])stream.readObject();
					GameDialog gameDialog = (GameDialog)object[0];
					showGameDialog(gameDialog);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1004:
				try
				{
					Object[] object = (Object[])stream.readObject();
					@SuppressWarnings("unchecked")
					Collection<Integer> smartsId = (Collection<Integer>)object[0];
					DurakStatus status = (DurakStatus)object[1];
					// The status is stored in the manager before the UI updates, so code that
					// reads the manager sees the new state. Cases 1005 and 1006 do the same.
					gameManager.setRemoteStatus(status);
					showDirectionMove(smartsId, status);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1005:
				try
				{
					Object[] object = (Object[])stream.readObject();
					@SuppressWarnings("unchecked")
					Collection<Integer> smartsId = (Collection<Integer>)object[0];
					DurakStatus status = (DurakStatus)object[1];
					gameManager.setRemoteStatus(status);
					setPlayerBar(smartsId, status);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1006:
				try
				{
					Object[] object = (Object[])stream.readObject();
					DurakStatus declaringTrump = (DurakStatus)object[0];
					gameManager.setRemoteStatus(declaringTrump);
					setDeclaringTrump(declaringTrump);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1007:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int roundWonSmart = (int)object[0];
					gameOver(roundWonSmart);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1009:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int count = (int)object[0];
					setDeckCount(count);
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// Sent by a client's universal button with no arguments, so nothing is read from the
			// stream.
			case 1010:
				try
				{
					gameManager.startNextFazeScreenMenu();
					result = true;
				}
				catch (Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			default:
		}
		
		return result;
	}
	
	@Override
	public void connectionError(MultiPlayerManager.Session session)
	{
		MultiPlayerManager multiPlayerScreenController = getMultiPlayerController();
		// Acts only while a multiplayer game is running: it stops the service, restarts a local
		// game with startGame(0), and tells the user.
		if (multiPlayerScreenController.isMuliplayerGameInProgress())
		{
			multiPlayerScreenController.stopService(0);
			
			gameManager.startGame(0);
			
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(res.getText(R.string.mp_dialog_connection_error));
			creator.setCancelable(true);
			creator.setPositiveButton(res.getText(R.string.dialog_ok), null);
			
			dm.showDialog(getGameScreen(), creator);
		}
	}
	
	/**
	 * Rebuilds the player bar map on the UI thread, looking up views by the smart's column. For
	 * example, column 2 uses tag "namePlayer_2" and id "tostContPlayer_2".
	 */
	private final class InitViewsUiTask implements Runnable
	{
		@Override
		public void run()
		{
			if (App.i().DEBUG) Log.d(TAG, "initViews");
			
			View mainView = gameScreen.getMainView();
			
			Context context = (Context)getGameScreen();
			Resources res = context.getResources();
			String packageName = context.getPackageName();
			
			// Clearing first drops bars of smarts that are no longer in the game.
			playersBars.clear();
			
			for (Smart smart : gameManager.getSmartsMap().values())
			{
				if (smart.getName() == 1)
				{
					DurakPlayerBar bar = new DurakPlayerBar();
					
					int column = smart.getColumn();
					
					bar.nameView = (TextView)mainView.findViewWithTag("namePlayer_" + column);
					bar.directionView = (ImageView)mainView.findViewWithTag("directionMovePlayer_" + column);
					
					// Toast views are found by resource name through getIdentifier, while name and
					// direction views are found by tag.
					int tostContPlayerId = res.getIdentifier("tostContPlayer_" + column, "id", packageName);
					int tostTextPlayerId = res.getIdentifier("tostTextPlayer_" + column, "id", packageName);
					
					bar.tostTextView = (TextView)mainView.findViewById(tostTextPlayerId);
					bar.tostPlayerContView = (ViewGroup)mainView.findViewById(tostContPlayerId);
					
					playersBars.put(smart.getId(), bar);
				}
			}

			yourMoveView = (TextView)mainView.findViewById(R.id.fazePlayer_0);
			gameDialogCont = (ViewGroup)mainView.findViewById(R.id.gameDialogCont);
		}
	}
	
	/**
	 * Hides the in-screen dialog and clears the custom-dialog flag on the screen.
	 */
	private final class DismissGameDialog implements Runnable
	{
		@Override
		public void run()
		{
			gameDialogCont.setVisibility(View.GONE);
			gameDialogCont.removeAllViews();
			
			showCustomDialog = false;
			gameScreen.onCustomDialog(showCustomDialog);
		}
	}
	
	/**
	 * Shows or hides one player's toast. Fields are set by showGameToast before posting, and a
	 * task with smartId 0 hides every toast.
	 */
	private final class ShowGameTostUiTask implements Runnable
	{
		String text;
		int smartId = 0;
		int period = 0;
		int lastSmartId = 0;
		
		@Override
		public void run()
		{
			if (App.i().DEBUG) Log.d(TAG, "ShowGameTostUiTask run smartId = " + smartId);
			
			// A missing or unknown smart id hides every bar's toast by starting a 200 ms timer
			// after cancelling any pending one.
			if (smartId == 0 || !playersBars.containsKey(smartId))
			{
				for (DurakPlayerBar bar : playersBars.values())
				{
					CountDownTimer tPrev = (CountDownTimer)bar.tostPlayerContView .getTag();
					if (tPrev != null) tPrev.cancel();
					startCountDownTimer(bar, 200);
				}
				
				return;
			}
				
			DurakPlayerBar bar = playersBars.get(smartId);
			
			// A pending hide timer is kept in the container's tag; cancelling it stops an older
			// timer from hiding this new toast.
			CountDownTimer tPrev = (CountDownTimer)bar.tostPlayerContView .getTag();
			if (tPrev != null) tPrev.cancel();
			
			if (lastSmartId != 0 && lastSmartId != smartId && playersBars.containsKey(lastSmartId))
			{
				DurakPlayerBar lastBar = playersBars.get(lastSmartId);
				lastBar.tostPlayerContView.setVisibility(View.GONE);
				lastBar.tostPlayerContView.setTag(null);
			}
			
			// The manually controlled player never sees its own toast, so the container is hidden
			// instead.
			if (smartId == gameManager.getManualControlSmartId())
			{
				bar.tostPlayerContView.setVisibility(View.GONE);
				bar.tostPlayerContView.setTag(null);
			}
			else
			{
				bar.tostPlayerContView.setVisibility(View.VISIBLE);
				bar.tostTextView.setVisibility(View.VISIBLE);
				
				bar.tostTextView.setText(text);
				
				// Period 0 leaves the toast visible until a later task replaces or hides it.
				if (period != 0) startCountDownTimer(bar, period);
			}
		}
		
		private void startCountDownTimer(final DurakPlayerBar bar, final long millisInFuture)
		{
			// Only onFinish matters; the tick interval of half the duration is never used.
			CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2)
			{
				@Override
				public void onTick(long millisUntilFinished) {}
				
				@Override
				public void onFinish()
				{
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
			}.start();
			
			bar.tostPlayerContView.setTag(t);
		}
	}
	
	private final class SetPlayerBarUiTask implements Runnable
	{
		Collection<Integer> smartsId;
		
		@Override
		public void run()
		{
			// Rebuilds the bars when their count differs from the configured player count. Because
			// this task already runs on the UI thread, it rebuilds inline.
			if (durakConfig.getPlayersSize() != playersBars.size()) initViews(false);
			
			// Ids without a bar are skipped.
			for (int id : smartsId)
			{
				DurakPlayerBar bar = playersBars.get(id);
				if (bar != null) bar.nameView.setText(getPlayerNameById(id));
			}
		}
	}
	
	private final class ShowDirectionMoveUiTask implements Runnable
	{
		Collection<Integer> smartsId;
		DurakStatus status;
		
		@Override
		public void run()
		{
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			
			if (durakConfig.getPlayersSize() != playersBars.size()) initViews(false);
			
			// Only the drawing starter and the defender get an arrow; the starter is checked
			// first, and everyone else's arrow is hidden.
			for (int id : smartsId)
			{
				Smart smart = smartsMap.get(id);
				if (smart.getName() == 1)
				{
					PlayerSmart playerSmart = (PlayerSmart)smart;
					int smartId = smart.getId();
					DurakPlayerBar bar = playersBars.get(smartId);
					
					if (status.getPlayerIdBeginDrawing() == smartId)
					{
						bar.directionView.setVisibility(View.VISIBLE);
						// Arrows point the other way for the manual player: green up when the
						// manual player starts, green down for others, and red in the reverse
						// directions for the defender.
						bar.directionView.setImageResource(playerSmart.isManualControl() ? R.drawable.nav_up_green_small : R.drawable.nav_down_green_small);
					}
					else
					{
						if (status.getPlayerIdDefense() == smartId)
						{
							bar.directionView.setVisibility(View.VISIBLE);
							bar.directionView.setImageResource(playerSmart.isManualControl() ? R.drawable.nav_down_red_small : R.drawable.nav_up_red_small);
						}
						else
						{
							bar.directionView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	
	private final class SetDeclaringTrumpUiTask implements Runnable
	{
		DurakStatus durakStatus;
		
		public SetDeclaringTrumpUiTask(DurakStatus durakStatus)
		{
			this.durakStatus = durakStatus;
		}
		
		@Override
		public void run()
		{
			ImageView imageView = (ImageView)gameScreen.getMainView().findViewById(R.id.trampSuit);
			imageView.setVisibility(View.VISIBLE);
			
			// Suit codes 1 to 4 map to spades, clubs, diamonds and hearts; any other value hides
			// the trump icon.
			switch (durakStatus.getSuitTrump())
			{
				case 1:
					imageView.setImageResource(R.drawable.spades);
					break;
		
				case 2:
					imageView.setImageResource(R.drawable.clubs);
					break;
		
				case 3:
					imageView.setImageResource(R.drawable.diamonds);
					break;
		
				case 4:
					imageView.setImageResource(R.drawable.hearts);
					break;
		
				default:
					imageView.setVisibility(View.GONE);
			}
		}
	}
	
	private final class ShowYoreMoveTextUiTask implements Runnable
	{
		private String text;
		private boolean attackVisible;
		private boolean translate;
		
		int attackHomeSmartId;
		int defenseHomeSmartId;
		
		@Override
		public void run()
		{
			// A null text means it is not the local player's move: the label becomes INVISIBLE,
			// keeping its layout space, and both blank views are hidden.
			boolean visible = text != null ? true : false;
			
			if (visible)
			{
				yourMoveView.setVisibility(View.VISIBLE);
				yourMoveView.setText(text);
			}
			else
			{
				yourMoveView.setVisibility(View.INVISIBLE);
			}
			
			CardContainer attackCardContainer = gameScreen.getCardContainers().get(attackHomeSmartId);
			if (attackCardContainer != null)
			{
				View blankView = attackCardContainer.getBlankView();
				// The attack home blank is shown when attacking or translating, and the defense
				// home blank only when not attacking.
				blankView.setVisibility(visible && (attackVisible || translate) ? View.VISIBLE : View.INVISIBLE);
			}
			
			CardContainer defenseCardContainer = gameScreen.getCardContainers().get(defenseHomeSmartId);
			if (defenseCardContainer != null)
			{
				View blankView = defenseCardContainer.getBlankView();
				blankView.setVisibility(visible && !attackVisible ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The button key is the AlertDialog button constant passed to the game manager when the faze
	 * advances.
	 */
	private class GameDialogButtonClickListener implements View.OnClickListener
	{
		int buttonKey;
		
		public GameDialogButtonClickListener(int positive)
		{
			buttonKey = positive;
		}
		
		@Override
		public void onClick(View v)
		{
			gameDialogCont.setVisibility(View.GONE);
			gameDialogCont.removeAllViews();
			
			// Only a local game or the server advances the faze. The server then tells clients to
			// dismiss their copy, and a client only closes its own view.
			if (!isMPClient())
			{
				gameManager.startNextFaze(buttonKey);
				
				if (isMPServer()) getMultiPlayerController().rmi(0, 1002, new DurakGameDialog.DialogDismiss());
			}
			
			showCustomDialog = false;
			gameScreen.onCustomDialog(showCustomDialog);
		}
	}
	
	private final class ResetRateClickListener implements View.OnClickListener
	{
		int dialogId;
		
		@Override
		public void onClick(View v)
		{
			// After confirmation, the rates are reset and saved, a fresh leaderboard opens, and
			// the old dialog is closed using the id stored by showStatisticScreen.
			Runnable yesAction = new Runnable()
			{
				@Override
				public void run()
				{
					DurakRateManager rm = (DurakRateManager)gameManager.getRateManager();
					rm.reset();
					rm.save();
					showStatisticScreen();
					dm.dismissDialog(getGameScreen(), dialogId);
				}
			};
			
			AlertDialogCreator creator = new AlertDialogCreator();
			creator.setMessage(res.getText(R.string.leaderboard_dialog_reset));
			creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction); 
			creator.setNegativeButton(res.getText(R.string.dialog_no), null);
			creator.setCancelable(true);
			
			dm.showDialog(getGameScreen(), creator);
		}
	}
	
	/**
	 * Fills the in-screen dialog container with a title, body and up to two buttons.
	 * showGameDialog sets only the left button, so the right button stays hidden there.
	 */
	private final class ShowGameDialogUiTask implements Runnable
	{
		int leftButtonTextId;
		int rightButtonTextId;
		CharSequence bodyText;
		int smartId;
		
		@Override
		public void run()
		{
			gameDialogCont.setVisibility(View.VISIBLE);
			
			Context context = (Context)getGameScreen();
			
			LayoutInflater mInflater = LayoutInflater.from(context);
			
			View view = mInflater.inflate(R.layout.game_dialog_title_text_2button, null);
			
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView bodyTextView = (TextView)view.findViewById(R.id.bodyText);
			Button leftButton = (Button)view.findViewById(R.id.leftButton);
			Button rightButton = (Button)view.findViewById(R.id.rightButton);
			
			// The title is the name of the player the dialog is about.
			title.setText(getPlayerNameById(smartId));
			
			leftButton.setOnClickListener(new GameDialogButtonClickListener(AlertDialog.BUTTON_POSITIVE));
			// A right button text id of 0 hides the right button.
			if (rightButtonTextId != 0)
			{
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(new GameDialogButtonClickListener(AlertDialog.BUTTON_NEGATIVE));
				rightButton.setText(rightButtonTextId);
			}
			else rightButton.setVisibility(View.GONE);
			
			bodyTextView.setText(bodyText);
			leftButton.setText(leftButtonTextId);
		}
	}
}
