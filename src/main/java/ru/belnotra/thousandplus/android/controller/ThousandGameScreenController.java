/*
 * Runs the screen side of a three-handed card game: the game manager calls the listener methods
 * here, and each one builds a small Runnable task that updates player bars, the scoresheet page,
 * toasts and the in-screen game dialog on the UI thread. When this device is the multiplayer
 * server, most of these calls are also forwarded to the client with rmi or rmiAndWait under a
 * numeric method id. The client receives them in methodInvocation, which unpacks the arguments and
 * calls the same public method locally. Clicks in the game dialog end by calling
 * gameManager.startNextFaze, or on a client by sending the button key back to the server. Running
 * countdown timers are stored in view tags, so any later task can find and cancel them.
 */
package ru.belnotra.thousandplus.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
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
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.game.thousand.Agreement;
import ru.belnotra.thousandplus.android.game.thousand.PlayerSmart;
import ru.belnotra.thousandplus.android.game.thousand.Scoresheet;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameDialog;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameListener;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameManager;
import ru.belnotra.thousandplus.android.game.thousand.ThousandGameToast;
import ru.belnotra.thousandplus.android.game.thousand.ThousandStatus;
import ru.belnotra.thousandplus.android.widget.GameViewPager;
import ru.belnotra.thousandplus.android.widget.ThousandPlayerBar;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.customization.ThousandCustom;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

/**
 * Acts as both the game listener and the multiplayer endpoint. The same method, for example
 * showPlayerTenderValue, runs once on the server from the game manager and once on the client from
 * methodInvocation. On the client isMPServer() is false, so the call is not forwarded a second
 * time.
 */
public class ThousandGameScreenController extends AndroidMpGameScreenController implements ThousandGameListener
{
	private static final String TAG = "ThousandGameScreenController";
	
	/**
	 * Codes passed to setActionBarItem. ACTION_DISTRIBUTION_ID shows and enables the distribution
	 * action. ACTION_BLANK_ID, or a code of 0, hides and disables it.
	 */
	public static final int ACTION_DISTRIBUTION_ID = 1;
	public static final int ACTION_BLANK_ID = 2;
	
	/**
	 * Ids of the menu entries that appMenuSelected handles itself. Any other id is passed to the
	 * superclass.
	 */
	public static final int MENU_AGREEMENT_ID = 2000;
	public static final int MENU_DISTRIBUTION_ID = 2001;
	public static final int MENU_SCORESHEET_ID = 2002;
	
	private Resources res;
	private ThousandGameScreen gameScreen;
	
	/**
	 * The tag of this view holds the blinking CountDownTimer started by showTapDialog, or null.
	 * The touch listener uses a non-null tag to tell that a tap is being awaited.
	 */
	private ViewGroup tapDialogCont;
	private ViewGroup gameDialogCont;
	private TextView yourMoveView;
	/**
	 * Set when a touch hides a visible game dialog, so that the next non-down, non-move event
	 * knows it must show the dialog again.
	 */
	private boolean hiddenGameDialog;
	/**
	 * Must be set before fillScoresheet, onGlobalLayout or setManualPlayerName reach it, because
	 * all three read its main view.
	 */
	private ThousandGameScreen scoreFragment;
	
	
	private AndroidMultiPlayerManager multiPlayerController;
	
	/**
	 * Filled by InitViewsUiTask, keyed by smart id, for smarts whose getName() returns 1. The UI
	 * tasks look bars up here by id.
	 */
	private HashMap<Integer, ThousandPlayerBar> playersBars = new HashMap<Integer, ThousandPlayerBar>(3);
	
	/**
	 * These task objects are reused on every call, so each run works with whatever field values
	 * were set most recently.
	 */
	private ShowYoreMoveTextUiTask showYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
	private FillScoresheetUiTask fillScoresheetUiTask = new FillScoresheetUiTask();
	
	/**
	 * Both trump maps are keyed 0 to 4 and hold drawable ids. Key 0 is used for the player who set
	 * the ace trump; the other keys are suit values from the status.
	 */
	private HashMap<Integer, Integer> trumpSmallImages = new HashMap<Integer, Integer>(5);
	private HashMap<Integer, Integer> trumpImages = new HashMap<Integer, Integer>(5);
	/**
	 * The outer key and inner mask are passed to scoresheet.getBool, and the value is the icon
	 * drawn for that match. HashMap iteration order decides which matches come first.
	 */
	HashMap<Integer, HashMap<Integer, Integer>> attrImages = new HashMap<Integer, HashMap<Integer,Integer>>();
	
	private InitViewsUiTask initViewsUiTask = new InitViewsUiTask();

	private final Configuration configuration;
	private final DisplayManager dm;
	private final ThousandConfig thousandConfig;
	private final ThousandCustom thousandCustom;
	
	private Agreement agreement;
	
	/**
	 * Id of the smart that last got a think toast. The value 0 means none yet, so the first think
	 * toast has no earlier bar to hide.
	 */
	private int thinkToastLastSmartId;
	
	/**
	 * True while a custom game dialog has been queued or is shown. Cleared by removeGameDialog and
	 * DismissGameDialog, and reported to the screen with onCustomDialog.
	 */
	private boolean showCustomDialog;
	
	protected ThousandGameManager gameManager;
	
	/**
	 * Registers itself with the parent under getGameId() before anything else, then wires the
	 * screen, configuration, agreement and game manager in that order. The manager must exist
	 * before setGameManager and setGameListener are called.
	 */
	public ThousandGameScreenController (Controller parent, ThousandGameScreen gameScreen)
	{
		super(parent, gameScreen);
		
		parent.putGameScreenController(getGameId(), this);
		setMultiPlayer(true);
		
		// The screen object is also used as an Android Context for resources, inflation and style
		// lookups throughout this class.
		Context context = (Context)gameScreen;
		res = context.getResources();
		this.gameScreen = gameScreen;
		setGameScreen(gameScreen);
		
		configuration = parent.getConfiguration();
		dm = parent.getDisplayManager();
		// Reads the game config by this controller's game id. The config is cast to
		// ThousandConfig, so the id must map to that type.
		thousandConfig = (ThousandConfig)configuration.getGameConfig(getGameId());
		
		agreement = new Agreement(context);
		
		// Resumes a saved game when loadGame returns one. When it returns null, a fresh manager is
		// created instead.
		gameManager = (ThousandGameManager)thousandConfig.loadGame();
		
		if(gameManager == null)
			gameManager = new ThousandGameManager();
		
		gameManager.init(parent, true);
		setGameManager(gameManager);
		gameManager.setGameListener(this);
		
		thousandCustom = (ThousandCustom)parent.getCustomization().getGameCustom(getGameId());
		
		// Default profile names for the smarts come from the string array thousand_name_smart.
		String names[] = res.getStringArray(R.array.thousand_name_smart);
		setDefaultProfiles(new int[]{0}, new Object[]{names});
	}
	
	/**
	 * Constant id used to register the controller and to look up its config, customization and
	 * game menu items.
	 */
	@Override
	public int getGameId ()
	{
		return 1;
	}
	
	public void setScoreFragment (ThousandGameScreen scoreFragment)
	{
		this.scoreFragment = scoreFragment;
	}
	
	public Agreement getAgreement ()
	{
		return agreement;
	}
	
	/**
	 * Created lazily on first use and then reused, so every caller shares one multiplayer manager.
	 */
	@Override
	public AndroidMultiPlayerManager getMultiPlayerController ()
	{
		if(multiPlayerController == null)
			multiPlayerController = new AndroidMultiPlayerManager(this);
		
		return multiPlayerController;
	}
	
	public boolean isShowCustomDialog ()
	{
		return showCustomDialog;
	}
	
	@Override
	public boolean appMenuSelected (int itemId)
	{
		boolean result = true;
		
		switch(itemId)
		{
			case MENU_AGREEMENT_ID:
				getController().showScreen(getGameScreen(), 1006);
				break;
				
			case MENU_DISTRIBUTION_ID:
				// Ignored while the screen is locked. A client cannot advance the game itself, so
				// it asks the server with method id 1011, and the server's methodInvocation calls
				// startNextFazeScreenMenu.
				if(!isLockScreen())
					if(isMPClient())
						getMultiPlayerController().rmi(0, 1011);
					else
						gameManager.startNextFazeScreenMenu();
				break;
					
			case MENU_SCORESHEET_ID:
				// Switches the pager to page 1. newGameSelected moves it back to page 0.
				gameScreen.getPager().setCurrentItem(1);
				break;
				
			default:
				result = super.appMenuSelected(itemId);
		}
		
		return result;
	}
	
	/**
	 * On the server, the request is first forwarded to the client with id 1010. When remote is
	 * true, the item is only hidden locally, because the action belongs to the remote player. On
	 * the client, case 1010 in methodInvocation calls this method again with remote false.
	 */
	@Override
	public void setActionBarItem (int smartId, int code, boolean remote)
	{
		// Nothing happens if the action bar has no distribution item.
		ListMenuItem menuItem = getActionBarItem(MENU_DISTRIBUTION_ID);
		
		if(menuItem != null)
		{
			if(isMPServer())
			{
				getMultiPlayerController().rmiAndWait(0, 1010, smartId, code);
				
				if(remote)
				{
					menuItem.setVisible(false).setEnable(false);
					updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
					return;
				}
			}
			
			// A smart id of 0, a code of 0 or ACTION_BLANK_ID all hide the item. Example:
			// setActionBarItem(3, 0, false) hides it and returns early.
			if((smartId == 0) || (code == 0) || (code == ACTION_BLANK_ID))
			{
				menuItem.setVisible(false).setEnable(false);
				updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
				return;
			}
			
			// Only ACTION_DISTRIBUTION_ID turns the item on. Any other non-zero code leaves its
			// state as it was, but the bar is still refreshed below.
			switch(code)
			{
				case ACTION_DISTRIBUTION_ID:
					menuItem.setVisible(true).setEnable(true);
					break;
			}
			
			updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
		}
	}
	
	/**
	 * Shows the yes/no distribution question for the manually controlled smart, using the same
	 * dialog task as the game's generic dialogs.
	 */
	public void showDialogDistribution ()
	{
		ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
		uiTask.bodyText = res.getText(R.string.thousand_game_dialog_distribution);
		uiTask.leftButtonTextId = R.string.dialog_yes;
		uiTask.rightButtonTextId = R.string.dialog_no;
		uiTask.smartId = gameManager.getManualControlSmartId();
		
		getGameScreen().runOnUiThread(uiTask);
	}
	
	@Override
	public void newGameSelected ()
	{
		gameScreen.getPager().setCurrentItem(0);
		super.newGameSelected();
	}
	
	@Override
	public void showMultiPlayerDialog ()
	{
		getMultiPlayerController().showSelectUserMode();
	}
	
	@Override
	public void onNetConnected ()
	{
		// Once the network connects, each ad view of the screen is initialized with the current
		// screen orientation.
		if(gameScreen != null)
		{
			Context context = (Context)gameScreen;
			int orientation = context.getResources().getConfiguration().orientation;
			
			Collection<Ad> ads = gameScreen.getAds();
			
			if(ads != null)
				for(Ad ad : ads)
					ad.initAdView(orientation);
		}
	}
	
	/**
	 * Casts the pager to GameViewPager, so the screen must supply that type.
	 */
	public void setPagingGameScreen (boolean paging)
	{
		((GameViewPager)gameScreen.getPager()).setPaging(paging);
	}
	
	@Override
	public void initViews (boolean uiTask)
	{
		// When uiTask is true the setup is posted to the UI thread. Otherwise it runs on the
		// calling thread, which must then already be the UI thread because it touches views.
		if(uiTask)
			gameScreen.runOnUiThread(initViewsUiTask);
		else
			initViewsUiTask.run();
	}
	
	/**
	 * Binds the views of each player bar, sets up the touch handling and fills the image lookup
	 * tables. It must run before any UI task that reads playersBars, tapDialogCont, gameDialogCont
	 * or yourMoveView.
	 */
	private final class InitViewsUiTask implements Runnable
	{
		@Override
		public void run ()
		{
			if(App.i().DEBUG) Log.d(TAG, "initViews");
			
			View mainView = gameScreen.getMainView();
			
			Context context = (Context)getGameScreen();
			Resources res = context.getResources();
			String PACKAGE_NAME = context.getPackageName();
			
			// Only smarts whose getName() returns 1 get a bar. Their column number selects the
			// views: for column 2, the ids tostPlayerCont_2, tostTextPlayer_2 and
			// tostImagePlayer_2.
			for(Smart smart : gameManager.getSmartsMap().values())
				if(smart.getName() == 1)
				{
					ThousandPlayerBar bar = new ThousandPlayerBar();
					
					int playerColumh = smart.getColumn();
					// getIdentifier resolves an id name to its numeric resource id at runtime. If
					// no such name exists it returns 0, and findViewById then finds nothing.
					int tostPlayerContResId = res.getIdentifier("tostPlayerCont_" + playerColumh, "id", PACKAGE_NAME);
					int tostTextPlayerResId = res.getIdentifier("tostTextPlayer_" + playerColumh, "id", PACKAGE_NAME);
					int tostImagePlayerResId = res.getIdentifier("tostImagePlayer_" + playerColumh, "id", PACKAGE_NAME);
					
					bar.tostPlayerContView = (ViewGroup)mainView.findViewById(tostPlayerContResId);
					bar.tostTextView = (TextView)mainView.findViewById(tostTextPlayerResId);
					bar.tostImageView = (ImageView)mainView.findViewById(tostImagePlayerResId);
					
					// The remaining bar views are found by tag, for example namePlayer_2 and
					// scorePlayer_2 for column 2.
					bar.nameView = (TextView)mainView.findViewWithTag("namePlayer_" + playerColumh);
					bar.scoreView = (TextView)mainView.findViewWithTag("scorePlayer_" + playerColumh);
					bar.tenderView = (TextView)mainView.findViewWithTag("wordPlayer_" + playerColumh);
					bar.trumpView = (ImageView)mainView.findViewWithTag("trumpPlayer_" + playerColumh);
					bar.barrelView = (ImageView)mainView.findViewWithTag("barrelPlayer_" + playerColumh);
					
					playersBars.put(smart.getId(), bar);
				}
			
			// These two containers are shared by the touch listener, showTapDialog and every game
			// dialog task.
			tapDialogCont = (ViewGroup)mainView.findViewById(R.id.tapDialogCont);
			gameDialogCont = (ViewGroup)mainView.findViewById(R.id.gameDialogCont);
			
			mainView.setClickable(false);
			mainView.setFocusable(true);
			mainView.setFocusableInTouchMode(true);
			// A down or move event closes an open menu and ends a pending tap prompt. It also
			// hides a visible game dialog so the cards under it can be seen.
			mainView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch (View v, MotionEvent event)
				{
					boolean result = false;
					
					switch(event.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							// A down or move event closes an open app menu first, so the touch
							// also acts on the table.
							if(isOpenMenu())
								openMenu(false);
							
							// A non-null tag means showTapDialog is blinking. The timer is
							// cancelled and the tag cleared before startNextFaze(-1), so the
							// prompt cannot resume or fire twice.
							CountDownTimer t = (CountDownTimer)tapDialogCont.getTag();
							
							if(t != null)
							{
								t.cancel();
								tapDialogCont.setTag(null);
								tapDialogCont.setVisibility(View.GONE);
								gameManager.startNextFaze(-1);
							}
							
							int vis = gameDialogCont.getVisibility();
							
							// the game dialog is hidden while the screen is being touched
							if(vis == View.VISIBLE)
							{
								// Returning true consumes the event only when a dialog was
								// actually hidden. Otherwise the event is passed on.
								result = true;
								hiddenGameDialog = true;
								gameDialogCont.setVisibility(View.INVISIBLE);
							}
							break;
							
						// Any other action, such as lifting the finger, shows the dialog again if
						// this listener had hidden it.
						default:
							if(hiddenGameDialog)
							{
								gameDialogCont.setVisibility(View.VISIBLE);
								hiddenGameDialog = false;
							}
					}
					
					return result;
				}
			});
			
			yourMoveView = (TextView)mainView.findViewById(R.id.text_your_move);
			
			ViewTreeObserver observer = mainView.getViewTreeObserver();
			
			// The scoresheet task is also a global layout listener, so after every layout pass the
			// score list scrolls to its bottom. It is added only when the observer is alive.
			if((observer != null) && observer.isAlive())
				observer.addOnGlobalLayoutListener(fillScoresheetUiTask);
			
			// Key 0 is the ace image, used when a player set the ace trump; keys 1 to 4 are suit
			// images.
			trumpSmallImages.put(0, R.drawable.ace_small);
			trumpSmallImages.put(1, R.drawable.spades_small);
			trumpSmallImages.put(2, R.drawable.clubs_small);
			trumpSmallImages.put(3, R.drawable.diamonds_small);
			trumpSmallImages.put(4, R.drawable.hearts_small);
			
			trumpImages.put(0, R.drawable.ace);
			trumpImages.put(1, R.drawable.spades);
			trumpImages.put(2, R.drawable.clubs);
			trumpImages.put(3, R.drawable.diamonds);
			trumpImages.put(4, R.drawable.hearts);
			
			// Each attribute key maps to its icons by mask: mask 1 gives the plain icon and mask 2
			// the crossed one. Keys 2 and 3 share the same pair of icons.
			HashMap<Integer, Integer> subTable = new HashMap<Integer, Integer>(2);
			subTable.put(1, R.drawable.barrel);
			subTable.put(2, R.drawable.barrel_cross);
			
			attrImages.put(0, subTable);
			
			
			subTable = new HashMap<Integer, Integer>(2);
			subTable.put(1, R.drawable.rosp);
			subTable.put(2, R.drawable.rosp_cross);
			
			attrImages.put(4, subTable);
			
			
			subTable = new HashMap<Integer, Integer>(2);
			subTable.put(1, R.drawable.bolt);
			subTable.put(2, R.drawable.bolt_cross);
			
			attrImages.put(2, subTable);
			
			
			subTable = new HashMap<Integer, Integer>(2);
			subTable.put(1, R.drawable.bolt);
			subTable.put(2, R.drawable.bolt_cross);
			
			attrImages.put(3, subTable);
			
			
			// Key 5 has only mask 1, so it can show just one icon.
			subTable = new HashMap<Integer, Integer>(1);
			subTable.put(1, R.drawable.is555);
			
			attrImages.put(5, subTable);
		}
	}
	
	@Override
	public List<ListMenuItem> getAppMenuItems ()
	{
		// Fixed entries come first, then the game-specific items returned by getMenuGameItems are
		// appended.
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		
		items.add(new ListMenuItem(1, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(7, res.getString(R.string.menu_multiplayer), R.drawable.ic_menu_multiplayer));
		items.add(new ListMenuItem(3, res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		
		items.add(new ListMenuItem(8, res.getString(R.string.settings_appearence_tabindicator), R.drawable.ic_menu_appearence));
		
		items.add(new ListMenuItem(MENU_AGREEMENT_ID, res.getString(R.string.thousand_settings_agreement_title), R.drawable.ic_menu_agreement));
		items.add(new ListMenuItem(4, res.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(5, res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		items.add(new ListMenuItem(6, res.getString(R.string.menu_about), R.drawable.ic_menu_about));
		
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems((Context)getGameScreen(), gameItems, null, getGameId());
		
		items.addAll(gameItems);
		
		return items;
	}
	
	@Override
	public List<ListMenuItem> getActionBarItems ()
	{
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(5);
		
		items.add(new ListMenuItem(MENU_SCORESHEET_ID, null, R.drawable.ic_menu_scoresheet));
		// The distribution action starts hidden and disabled. Only setActionBarItem with
		// ACTION_DISTRIBUTION_ID turns it on.
		items.add(new ListMenuItem(MENU_DISTRIBUTION_ID, null, R.drawable.ic_menu_distribution).setVisible(false).setEnable(false));
		items.add(new ListMenuItem(10, null, R.drawable.ic_menu_undo).setClickAnimated(true));
		items.add(new ListMenuItem(11, null, R.drawable.ic_menu_redo).setClickAnimated(true));
		items.add(new ListMenuItem(12, null, R.drawable.ic_menu));
		
		return items;
	}
	
	@Override
	public void showSettingScreen ()
	{
		getController().showScreen(getGameScreen(), 1005);
	}
	
	/**
	 * Builds the leaderboard as a table of rank, player name and total score, and shows it in a
	 * cancelable dialog with a reset button.
	 */
	@Override
	public void showStatisticScreen ()
	{
		Context context = (Context)getGameScreen();
		LayoutInflater mInflater = LayoutInflater.from(context);
		
		ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.rate_screen, null);
		
		ViewGroup table = (ViewGroup)view.findViewById(R.id.rate_rows);
		RateManager rs = gameManager.getRateManager();
		
		
		// Rows follow the order of the sorted set, and rank numbers count from 1 in that order.
		// Example: three rates give rows 1., 2. and 3.
		SortedSet<RateManager.Rate> rateMap = rs.getRatesAll();
		View viewRow;
		Smart smart;
		int rateCount = 1;
		Map<Integer, Smart> smarts = gameManager.getSmartsMap();
		
		for(RateManager.Rate rate : rateMap)
		{
			// Each rate id is looked up in the smart map to get the player name, so a rate whose
			// id is not in the map would fail here.
			smart = smarts.get(rate.id);
			viewRow = mInflater.inflate(R.layout.rate_row, null);
			
			((TextView)viewRow.findViewById(R.id.cell0)).setText(rateCount + ".");
			((TextView)viewRow.findViewById(R.id.cell1)).setText(getPlayerNameById(smart.getId()));
			((TextView)viewRow.findViewById(R.id.cell2)).setText(String.valueOf(rate.totalScore));
			
			table.addView(viewRow);
			
			rateCount++;
		}
		
		Button resetButton = (Button)view.findViewById(R.id.reset_button);
		ResetRateClickListener resetRateClickListener = new ResetRateClickListener();
		resetButton.setOnClickListener(resetRateClickListener);
		
		AlertDialogCreator creator = new AlertDialogCreator();
		creator.setTitle(res.getText(R.string.menu_leaderboard));
		creator.setTitleIcon(R.drawable.icon_03_awards_0001);
		creator.setView(view);
		creator.setCancelable(true);
		// The id of the dialog is stored in the listener after showDialog returns. The listener
		// needs it later to close this dialog after a reset.
		resetRateClickListener.dialogId = dm.showDialog(getGameScreen(), creator);
	}
	
	/**
	 * Asks for confirmation before wiping the leaderboard. Answering no does nothing.
	 */
	private final class ResetRateClickListener implements View.OnClickListener
	{
		int dialogId;
		
		@Override
		public void onClick (View v)
		{
			// On yes, the rates are reset and saved. A fresh leaderboard dialog is then shown
			// before the old one, known by dialogId, is dismissed.
			Runnable yesAction = new Runnable()
			{
				@Override
				public void run ()
				{
					RateManager rm = gameManager.getRateManager();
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
	 * Keeps the typed local field in step with the superclass. The constructor calls this, so both
	 * hold the same screen.
	 */
	public void setGameScreen (ThousandGameScreen gameScreen)
	{
		super.setGameScreen(gameScreen);
		this.gameScreen = gameScreen;
	}
	
	@Override
	public ThousandGameScreen getGameScreen ()
	{
		return gameScreen;
	}
	
	/**
	 * The data is stored in the single shared task and then posted. On the server, the same
	 * arguments go to the client under id 1006, which methodInvocation passes back into this
	 * method.
	 */
	@Override
	public void fillScoresheet (Collection<Integer> smartsId, Scoresheet scoresheet)
	{
		fillScoresheetUiTask.smartsId = smartsId;
		fillScoresheetUiTask.scoresheet = scoresheet;
		
		gameScreen.runOnUiThread(fillScoresheetUiTask);
		
		if(isMPServer())
			getMultiPlayerController().rmi(0, 1006, (Serializable)smartsId, scoresheet);
	}
	
	/**
	 * Writes totals and per-round rows into the scoresheet page. As a layout listener it also
	 * keeps that page scrolled to the latest round.
	 */
	private final class FillScoresheetUiTask implements Runnable, ViewTreeObserver.OnGlobalLayoutListener
	{
		Collection<Integer> smartsId;
		Scoresheet scoresheet;
		ScrollView downScroll;
		
		@Override
		public void run ()
		{
			View scoreMainView = scoreFragment.getMainView();
			Context context = (Context)getGameScreen();
			LayoutInflater mInflater = LayoutInflater.from(context);
			TableLayout downTable = (TableLayout)scoreMainView.findViewById(R.id.downTable);
			
			// The scroll view is stored here so that onGlobalLayout can reuse it.
			downScroll = (ScrollView)scoreFragment.getMainView().findViewById(R.id.downScroll);
			
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			Smart smart;
			View row;
			TextView textView;
			TextView score;
			boolean isScoreNotChanged;
			boolean isBolt;
			boolean isGoldRound;
			ImageView attr, attr2;
			boolean isAttr, isAttr2;
			
			// Only ids whose smart has getName() equal to 1 are drawn. Each smart writes its own
			// column, named by tags such as cell_c2r0 to cell_c2r3 for column 2.
			for(Integer smartId : smartsId)
			{
				smart = smartsMap.get(smartId);
				
				if(smart.getName() != 1)
					continue;
				
				StringBuilder cellId = new StringBuilder("cell_c");
				cellId.append(smart.getColumn()).append("r0");
				
				textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
				textView.setText(getPlayerNameById(smart.getId()));
				
				cellId = new StringBuilder("cell_c");
				cellId.append(smart.getColumn()).append("r1");
				
				textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
				// Row r1 shows the sum of two calculateColumnSum results, rows r2 and r3 one
				// result each, and row r0 the player name.
				int boltCount = scoresheet.calculateColumnSum(smart.getId(), 2, 1) + scoresheet.calculateColumnSum(smart.getId(), 3, 1);
				textView.setText(String.valueOf(boltCount));
				
				cellId = new StringBuilder("cell_c");
				cellId.append(smart.getColumn()).append("r2");
				
				textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
				textView.setText(String.valueOf(scoresheet.calculateColumnSum(smart.getId(), 4, 1)));
				
				cellId = new StringBuilder("cell_c");
				cellId.append(smart.getColumn()).append("r3");
				
				textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
				textView.setText(String.valueOf(scoresheet.calculateColumnSum(smart.getId(), 0, 4)));
				
				// An empty scoresheet clears every round row, for example at the start of a new
				// game.
				if(scoresheet.size() == 0)
					downTable.removeAllViews();
				
				// Round rows are reused by index and a new row is inflated only when one is
				// missing. Example: with 3 existing rows and 5 rounds, rows 0 to 2 are reused and
				// 2 rows are added.
				int numRound = 0;
				
				while(numRound < scoresheet.size())
				{
					if(downTable.getChildCount() < numRound + 1)
					{
						row = mInflater.inflate(R.layout.thousand_score_row, null);
						downTable.addView(row);
					}
					else
						row = downTable.getChildAt(numRound);
					
					score = (TextView)row.findViewWithTag("score_c" + smart.getColumn());
					
					// When the round value is equal to the previous round's and getBool for 2 with
					// mask 3 holds, a dash is shown instead of the number.
					isScoreNotChanged = scoresheet.getValue(numRound - 1, smart.getId(), 1) == scoresheet.getValue(numRound, smart.getId(), 1);
					isBolt = isScoreNotChanged &&
							scoresheet.getBool(numRound, smart.getId(), 2, 3);
					
					score.setText(isBolt ? "-" : String.valueOf(scoresheet.getValue(numRound, smart.getId(), 1)));
					
					isGoldRound = scoresheet.getBool(numRound, smart.getId(), 6, 1);
					// Rounds flagged by getBool for 6 with mask 1 use the gold text style; all
					// others use the normal score style.
					score.setTextAppearance(context, isGoldRound ? R.style.TextValueGoldTableScore : R.style.TextValueTableScore);
					
					// The two icon slots per cell. Each slot keeps its old image when it is not
					// set in this round.
					attr = (ImageView)row.findViewWithTag("attr_c" + smart.getColumn());
					attr2 = (ImageView)row.findViewWithTag("attr2_c" + smart.getColumn());
					
					isAttr = false;
					isAttr2 = false;
					
					// at most one image per attribute group, the first two matches are shown
					OUT:
						for(Integer key : attrImages.keySet())
							for(Integer mask : attrImages.get(key).keySet())
								if(scoresheet.getBool(numRound, smart.getId(), key, mask))
								{
									// The first match fills attr. The continue moves on to the
									// next key, so one key never fills both slots.
									if(! isAttr)
									{
										attr.setImageResource(attrImages.get(key).get(mask));
										isAttr = true;
										continue OUT;
									}
									
									// A later key's match fills attr2 if it is still free. Further
									// matches after that are skipped.
									if(! isAttr2)
									{
										attr2.setImageResource(attrImages.get(key).get(mask));
										isAttr2 = true;
									}
									
									continue OUT;
								}
					
					numRound++;
				}
			}
		}
		
		/**
		 * Runs after every layout. It finds the scroll view once, skips the work while the
		 * scoresheet page has no main view yet, and then scrolls to the bottom row.
		 */
		@Override
		public void onGlobalLayout ()
		{
			if(downScroll == null)
			{
				View mainView = scoreFragment.getMainView();
				
				if(mainView == null) return;
				
				downScroll = (ScrollView)mainView.findViewById(R.id.downScroll);
				downScroll.setScrollbarFadingEnabled(true);
			}
			
			downScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}

	/**
	 * Shows or hides the prompt text for a player whose getName() is 1. It also locks the screen
	 * whenever no prompt is shown, so only the player being prompted can act.
	 */
	@Override
	public void showTypeYourMove (int smartId, int faze)
	{
		Smart smart = gameManager.getSmartsMap().get(smartId);
		
		if(smart.getName() == 1)
		{
			String s = null;
			
			// Faze values 1, 2 and 3 pick a text. Any other value leaves s null, which hides the
			// prompt and locks the screen.
			switch(faze)
			{
				case 1:
					s = res.getString(R.string.thousand_game_down_cards);
					break;
					
				case 2:
					s = res.getString(R.string.thousand_game_tnender_widow);
					break;
					
				case 3:
					s = res.getString(R.string.thousand_game_your_move);
					break;
			}
			
			if(isMPServer())
			{
				// On the server, a remote-controlled smart gets no local prompt, because its
				// prompt is shown on the client.
				showYoreMoveTextUiTask.text = smart.isRemoteControl() ? null : s;
				gameScreen.runOnUiThread(showYoreMoveTextUiTask);
				
				MultiPlayerManager multiPlayerScreenController = getMultiPlayerController();
				// Sends the faze and the referee status to the client under id 1000. The client
				// stores both before calling this method itself.
				multiPlayerScreenController.rmiAndWait(0, 1000, smartId, faze, gameManager.getReferee().getStatus());
				
				// The server also shows a think toast on the bar of the player whose move it is.
				ThousandGameToast.ToastThink toastThink = new ThousandGameToast.ToastThink();
				toastThink.smartId = smartId;
				showGameToast(toastThink);
			}
			else
			{
				// On a client or in a single game, only a manually controlled smart gets the
				// prompt text.
				showYoreMoveTextUiTask.text = ! smart.isManualControl() ? null : s;
				gameScreen.runOnUiThread(showYoreMoveTextUiTask);
			}
			
			// The lock follows the prompt: no text means the screen is locked.
			setLockGameScreen(showYoreMoveTextUiTask.text == null);
		}
	}
	
	private final class ShowYoreMoveTextUiTask implements Runnable
	{
		private String text;
		
		@Override
		public void run ()
		{
			// A null text hides the view but keeps its space (INVISIBLE); any other text shows it.
			boolean vis = true;
			
			if(text == null)
				vis = false;
			
			if(vis)
			{
				yourMoveView.setVisibility(View.VISIBLE);
				yourMoveView.setText(text);
			}
			else
				yourMoveView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A new ThousandStatus is built from the given status for the UI task. On the server the
	 * players' data and the status are sent to the client under id 1003, and the client applies
	 * the data before calling this method.
	 */
	@Override
	public void setPlayerBar (Collection<Integer> smartsId, Status status)
	{
		SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
		barUiTask.smartsId = smartsId;
		barUiTask.status = new ThousandStatus((ThousandStatus)status);
		
		gameScreen.runOnUiThread(barUiTask);
		
		if(isMPServer())
		{
			HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
			getMultiPlayerController().rmiAndWait(0, 1003, datas, status);
		}
	}
	
	/**
	 * Refreshes name, score, trump icon, barrel icon and tender value on each listed bar whose
	 * smart has getName() equal to 1.
	 */
	private final class SetPlayerBarUiTask implements Runnable
	{
		Collection<Integer> smartsId;
		ThousandStatus status;
		
		@Override
		public void run ()
		{
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			Smart smart;
			PlayerSmart playerSmart;
			ThousandPlayerBar bar;
			String scoreStr;
			
			for(Integer smartId : smartsId)
			{
				smart = smartsMap.get(smartId);
				
				if(smart.getName() != 1)
					continue;
				
				playerSmart = (PlayerSmart)smart;
				bar = playersBars.get(smart.getId());
				
				scoreStr = String.valueOf(playerSmart.getScore());
				String nameStr = getPlayerNameById(smart.getId());
				bar.scoreView.setText(scoreStr);
				bar.nameView.setText(nameStr);
				
				// The trump icon appears only for the player who set the trump or the ace trump.
				// The suit trump's setter gets its suit icon, and the ace trump's setter gets key
				// 0.
				if((status.getPlayerIdSetTramp() == smartId) || (status.getPlayerIdSetAceTrump() == smartId))
				{
					bar.trumpView.setVisibility(View.VISIBLE);
					bar.trumpView.setImageResource(trumpSmallImages.get(status.getPlayerIdSetTramp() == smartId ? status.getSuitTrump() : 0));
				}
				else
					bar.trumpView.setVisibility(View.GONE);
				
				if(playerSmart.isBarrel())
					bar.barrelView.setVisibility(View.VISIBLE);
				else
					bar.barrelView.setVisibility(View.GONE);
				
				// Gold styling needs the referee status to be a gold round and this player's
				// tender to be above 0. Manual smarts use the South variants of the styles.
				try
				{
					boolean isManualSmart = gameManager.getManualControlSmartId() == smart.getId();
					boolean goldRound = gameManager.getReferee().getStatus().isGoldRound() && (playerSmart.getValueTender() > 0);
					
					int goldRoundStyleId = isManualSmart ? R.style.TextTenderGoldSouth : R.style.TextTenderGold;
					int normRoundStyleId = isManualSmart ? R.style.TextNameSouth : R.style.TextName;
					
					bar.tenderView.setTextAppearance((Context)getGameScreen(), goldRound ? goldRoundStyleId : normRoundStyleId);
				}
				catch(Exception e)
				{
					Log.e(TAG, "tenderView setTextAppearance error", e);
				}
				
				// A positive tender shows its number. A negative tender sets the pass text but
				// keeps it invisible. A zero tender shows the pass text.
				if(playerSmart.getValueTender() > 0)
				{
					String valueStr = String.valueOf(playerSmart.getValueTender());
					bar.tenderView.setText(valueStr);
					bar.tenderView.setVisibility(View.VISIBLE);
				}
				else if(playerSmart.getValueTender() < 0)
				{
					bar.tenderView.setText(R.string.nine_game_pass);
					bar.tenderView.setVisibility(View.INVISIBLE);
				}
				else
				{
					bar.tenderView.setText(R.string.nine_game_pass);
					bar.tenderView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Same flow as setPlayerBar: a new ThousandStatus is built for the UI task, and on the server
	 * the data and status are sent to the client under id 1004.
	 */
	@Override
	public void showDeclaringTrump (Collection<Integer> smartsId, ThousandStatus status)
	{
		ShowDeclaringTrumpUiTask uiTask = new ShowDeclaringTrumpUiTask();
		uiTask.smartsId = smartsId;
		uiTask.status = new ThousandStatus(status);
		gameScreen.runOnUiThread(uiTask);
		
		if(isMPServer())
		{
			HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
			getMultiPlayerController().rmiAndWait(0, 1004, datas, status);
		}
	}
	
	/**
	 * For the player who set a trump it plays a sound, shows a timed toast with the trump image
	 * and updates the small trump icon. Other bars lose their trump icon.
	 */
	private final class ShowDeclaringTrumpUiTask implements Runnable
	{
		Collection<Integer> smartsId;
		ThousandStatus status;
		
		@Override
		public void run ()
		{
			Map<Integer, Smart> smartsMap = gameManager.getSmartsMap();
			Smart smart;
			PlayerSmart playerSmart;
			String scoreStr;
			int period;
			CountDownTimer t;
			
			for(Integer smartId : smartsId)
			{
				smart = smartsMap.get(smartId);
				
				if(smart.getName() != 1)
					continue;
				
				playerSmart = (PlayerSmart)smart;
				final ThousandPlayerBar bar = playersBars.get(smart.getId());
				
				scoreStr = String.valueOf(playerSmart.getScore());
				bar.scoreView.setText(scoreStr);
				
				if((status.getPlayerIdSetTramp() == smartId) || (status.getPlayerIdSetAceTrump() == smartId))
				{
					playSound(0);
					
					// Any toast timer already running on this bar is cancelled first, so an older
					// timer cannot hide the new toast early.
					t = (CountDownTimer)bar.tostPlayerContView.getTag();
					
					if(t != null)
						t.cancel();
					
					bar.tostPlayerContView.setVisibility(View.VISIBLE);
					
					bar.tostTextView.setVisibility(View.GONE);
					bar.tostImageView.setVisibility(View.VISIBLE);

					// The suit trump's setter gets the suit image, and the ace trump's setter gets
					// image key 0.
					int suitTrump = status.getPlayerIdSetTramp() == smartId ? status.getSuitTrump() : 0;
					bar.tostImageView.setImageResource(trumpImages.get(suitTrump));
					
					period = thousandCustom.getShowPassPeriod();
					
					// The toast stays for getShowPassPeriod milliseconds. The tick is empty, and
					// onFinish hides the toast and clears the tag.
					t = new CountDownTimer(period, period / 2)
					{
						
						@Override
						public void onTick (long millisUntilFinished) {}
						
						@Override
						public void onFinish ()
						{
							bar.tostPlayerContView.setVisibility(View.GONE);
							bar.tostPlayerContView.setTag(null);
						}
					}.start();
					
					bar.tostPlayerContView.setTag(t);
					
					bar.trumpView.setVisibility(View.VISIBLE);
					bar.trumpView.setImageResource(trumpSmallImages.get(suitTrump));
				}
				else
					bar.trumpView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns a game dialog into a UI task chosen by dialog.getId(). When a task is made, it marks a
	 * custom dialog as shown before posting the task. On the server the original dialog is also
	 * sent to the client under id 1002.
	 */
	@Override
	public void showGameDialog (GameDialog dialog)
	{
		// A null dialog is replaced by a DialogDismiss, so the switch and the server forwarding
		// always have an object to work with.
		if(dialog == null)
			dialog = new ThousandGameDialog.DialogDismiss(); 
		
		if(App.i().DEBUG) Log.d(TAG, "showGameDialog id " + dialog.getId());
		
		Runnable runnableUiTask = null;
		
		switch(dialog.getId())
		{
			case 2:
				ThousandGameDialog.DialogAssign gameDialog = (ThousandGameDialog.DialogAssign)dialog;
				ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
				uiTask.smartId = gameDialog.smartId;
				uiTask.leftButtonTextId = R.string.dialog_ok;
				uiTask.bodyText = res.getString(R.string.thousand_game_dialog_assign);
				runnableUiTask = uiTask;
				break;
				
			// The down-cards dialog starts at the current tender value itself. It can also show
			// the assign button, when isAssign is set.
			case 3:
				ThousandGameDialog.DialogAfteDownCards gameDialog1 = (ThousandGameDialog.DialogAfteDownCards)dialog;
				ShowDialogAfteDownCardsUiTask uiTask1 = new ShowDialogAfteDownCardsUiTask();
				uiTask1.smartId = gameDialog1.smartId;
				uiTask1.currentTenderValue = gameDialog1.currentTenderValue;
				uiTask1.maxTenderValue = gameDialog1.maxTenderValue;
				uiTask1.step = gameDialog1.step;
				uiTask1.isAssign = gameDialog1.isAssign;
				runnableUiTask = uiTask1;
				break;
				
			// The tender dialog starts one step above the current value. Example: current 100 with
			// step 5 gives a starting offer and lower bound of 105.
			case 1:
				ThousandGameDialog.DialogTenderWidow gameDialog2 = (ThousandGameDialog.DialogTenderWidow)dialog;
				ShowDialogTenderWidowUiTask uiTask2 = new ShowDialogTenderWidowUiTask();
				uiTask2.smartId = gameDialog2.smartId;
				uiTask2.currentTenderValue = gameDialog2.currentTenderValue + gameDialog2.step;
				uiTask2.maxTenderValue = gameDialog2.maxTenderValue;
				uiTask2.step = gameDialog2.step;
				runnableUiTask = uiTask2;
				break;
				
			case 4:
				ThousandGameDialog.DialogDownCardsFinish dialogDownCardsFinish = (ThousandGameDialog.DialogDownCardsFinish)dialog;
				ShowGameDialogUiTask uiTask3 = new ShowGameDialogUiTask();
				String text = res.getString(R.string.thousand_game_dialog_play);
				uiTask3.leftButtonTextId = R.string.dialog_ok;
				
				uiTask3.smartId = dialogDownCardsFinish.smartId;
				uiTask3.bodyText = text + " " + dialogDownCardsFinish.newStake;
				// Also refreshes the bar with the new stake. On the server that call forwards id
				// 1001 by itself as well.
				showPlayerTenderValue(dialogDownCardsFinish.smartId, dialogDownCardsFinish.newStake, dialogDownCardsFinish.isGoldRound);
				runnableUiTask = uiTask3;
				break;
				
			case 5:
				ThousandGameDialog.DialogTenderFinish dialogTenderFinish = (ThousandGameDialog.DialogTenderFinish)dialog;
				ShowGameDialogUiTask uiTask4 = new ShowGameDialogUiTask();
				
				// When the dialog is manual, a manually controlled smart gets its text with an OK
				// button. Another smart gets the other text and no button text, so both buttons
				// stay hidden. When it is not manual, the other text is shown with an OK button.
				if(dialogTenderFinish.manual)
					if(gameManager.getSmartsMap().get(dialogTenderFinish.smartId).isManualControl())
					{
						text = res.getString(R.string.thousand_game_dialog_your_community);
						uiTask4.leftButtonTextId = R.string.dialog_ok;
					}
					else
						text = res.getString(R.string.thousand_game_dialog_my_community);
				else
				{
					text = res.getString(R.string.thousand_game_dialog_my_community);
					uiTask4.leftButtonTextId = R.string.dialog_ok;
				}
				
				uiTask4.smartId = dialogTenderFinish.smartId;
				uiTask4.bodyText = text;
				runnableUiTask = uiTask4;
				break;
				
			case 7:
				ThousandGameDialog.DialogRoundFinish dialogDownCardsFinish1 = (ThousandGameDialog.DialogRoundFinish)dialog;
				ShowGameDialogUiTask uiTask5 = new ShowGameDialogUiTask();
				uiTask5.leftButtonTextId = R.string.dialog_ok;
				uiTask5.smartId = dialogDownCardsFinish1.smartId;
				
				// The styled resource is turned into HTML so that String.format can fill in the
				// player name and the scored or receives text. fromHtml then restores the styling.
				String str = Html.toHtml((Spanned)res.getText(R.string.thousand_game_dialog_round_finish));
				text = (dialogDownCardsFinish1.scored) ? res.getString(R.string.thousand_game_dialog_round_finish_scored) : res.getString(R.string.thousand_game_dialog_round_finish_receives);
				uiTask5.bodyText = Html.fromHtml(String.format(str, getPlayerNameById(uiTask5.smartId), text));
				
				runnableUiTask = uiTask5;
				break;
				
			// Dismisses the shown dialog without queuing a new one. showCustomDialog is cleared by
			// DismissGameDialog.
			case 8:
				gameScreen.runOnUiThread(new DismissGameDialog());
				break;
				
			case 9:
				ThousandGameDialog.DialogAllMy dialogAllMy = (ThousandGameDialog.DialogAllMy)dialog;
				ShowGameDialogUiTask uiTask6 = new ShowGameDialogUiTask();
				uiTask6.smartId = dialogAllMy.smartId;
				uiTask6.bodyText = res.getString(R.string.thousand_game_dialog_allmy);
				
				// OK and Cancel are offered only when the smart is manually controlled or the
				// dialog has smartControl set. Otherwise the message appears with no buttons.
				if(gameManager.getSmartsMap().get(dialogAllMy.smartId).isManualControl() || dialogAllMy.smartControl)
				{
					uiTask6.leftButtonTextId = R.string.dialog_ok;
					uiTask6.rightButtonTextId = R.string.dialog_cancel;
				}
				
				runnableUiTask = uiTask6;
				break;
				
			case 10:
				ThousandGameDialog.DialogDistributionConfirm dialogDistributionConfirm = (ThousandGameDialog.DialogDistributionConfirm)dialog;
				ShowGameDialogUiTask uiTask7 = new ShowGameDialogUiTask();
				Smart smart = gameManager.getSmartsMap().get(dialogDistributionConfirm.smartId);
				
				uiTask7.smartId = dialogDistributionConfirm.smartId;
				uiTask7.bodyText = res.getString(R.string.thousand_game_dialog_distribution);
				
				// A smart that is not manually controlled gets button text ids of 0, so both
				// buttons are hidden.
				if(smart.isManualControl())
				{
					uiTask7.leftButtonTextId = R.string.dialog_yes;
					uiTask7.rightButtonTextId = R.string.dialog_no;
				}
				else
				{
					uiTask7.leftButtonTextId = 0;
					uiTask7.rightButtonTextId = 0;
				}
				
				runnableUiTask = uiTask7;
				break;
				
			case 6:
				ThousandGameDialog.DialogRedealing dialogRedealing = (ThousandGameDialog.DialogRedealing)dialog;
				String part1BodyText = "";
				
				// redealingId is matched against config key string resource ids. When none
				// matches, the first part of the body stays empty.
				switch(dialogRedealing.redealingId)
				{
					case R.string.config_key_thousand_retake1:
						part1BodyText = res.getString(R.string.thousand_game_retake1);
						break;
						
					case R.string.config_key_thousand_retake2:
						part1BodyText = res.getString(R.string.thousand_game_retake2);
						break;
						
					case R.string.config_key_thousand_retake3:
						part1BodyText = res.getString(R.string.thousand_game_retake3);
						break;
						
					case R.string.config_key_thousand_retake4:
						part1BodyText = res.getString(R.string.thousand_game_retake4);
						break;
				}
				
				
				ShowGameDialogUiTask uiTask8 = new ShowGameDialogUiTask();
				
				StringBuffer sb = new StringBuffer(part1BodyText);
				sb.append("\n");
				
				// A manual redeal asks yes or no, but only of a manually controlled smart; other
				// smarts see just the first part. A redeal that is not manual adds the second-part
				// text with an OK button.
				if(dialogRedealing.manual)
				{
					if(gameManager.getSmartsMap().get(dialogRedealing.smartId).isManualControl())
					{
						sb.append(res.getString(R.string.thousand_game_retake_part3));
						uiTask8.leftButtonTextId = R.string.dialog_yes;
						uiTask8.rightButtonTextId = R.string.dialog_no;
					}
				}
				else
				{
					sb.append(res.getString(R.string.thousand_game_retake_part2));
					uiTask8.leftButtonTextId = R.string.dialog_ok;
				}
				
				uiTask8.smartId = dialogRedealing.smartId;
				uiTask8.bodyText = sb.toString();
				runnableUiTask = uiTask8;
				break;
		}
		
		// Only dialogs that produced a task mark the custom dialog as shown. Unknown ids change
		// nothing locally but are still forwarded on the server.
		if(runnableUiTask != null)
		{
			showCustomDialog = true;
			gameScreen.onCustomDialog(showCustomDialog);
			gameScreen.runOnUiThread(runnableUiTask);
		}
		
		if(isMPServer())
			getMultiPlayerController().rmiAndWait(0, 1002, dialog);
	}
	
	/**
	 * Starts a blinking prompt that waits for a tap. The touch listener in InitViewsUiTask ends it
	 * and calls startNextFaze(-1).
	 */
	@Override
	public void showTapDialog ()
	{
		Runnable uiTask = new Runnable()
		{
			@Override
			public void run ()
			{
				// An earlier blink timer is cancelled first, so two timers never toggle the view
				// at the same time.
				CountDownTimer t = (CountDownTimer)tapDialogCont.getTag();
				
				if(t != null)
					t.cancel();
				
				// blinks the tap hint until the screen is touched
				t = new CountDownTimer(Long.MAX_VALUE, 500)
				{
					@Override
					public void onTick (long millisUntilFinished)
					{
						int vis = tapDialogCont.getVisibility();
						
						if(vis == View.VISIBLE)
							tapDialogCont.setVisibility(View.GONE);
						else
							tapDialogCont.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onFinish () {}
				}.start();
				
				// The timer is stored in the tag so that the touch listener can find it, cancel it
				// and know that a tap is pending.
				tapDialogCont.setTag(t);
			}
		};
		
		gameScreen.runOnUiThread(uiTask);
	}

	/**
	 * Shows a player's bid on the bar and as a short toast. On the server the three values are
	 * sent to the client under id 1001.
	 */
	@Override
	public void showPlayerTenderValue (int smartId, int value, boolean goldRound)
	{
		ShowPlayerTenderValueUiTask uiTask = new ShowPlayerTenderValueUiTask();
		uiTask.smartId = smartId;
		uiTask.value = value;
		uiTask.goldRound = goldRound;
		gameScreen.runOnUiThread(uiTask);
		
		if(isMPServer())
			getMultiPlayerController().rmiAndWait(0, 1001, smartId, value, goldRound);
	}

	private final class ShowPlayerTenderValueUiTask implements Runnable
	{
		int smartId;
		int value;
		boolean goldRound;
		
		@Override
		public void run ()
		{
			ThousandPlayerBar bar = playersBars.get(smartId);
			// Any running toast timer on this bar is cancelled before the toast is reused.
			CountDownTimer t = (CountDownTimer)bar.tostPlayerContView.getTag();
			
			if(t != null)
				t.cancel();
			
			bar.tostPlayerContView.setVisibility(View.VISIBLE);
			
			bar.tenderView.setVisibility(View.VISIBLE);
			
			boolean isManualSmart = gameManager.getManualControlSmartId() == smartId;
			
			int goldRoundStyleId = isManualSmart ? R.style.TextTenderGoldSouth : R.style.TextTenderGold;
			int normRoundStyleId = isManualSmart ? R.style.TextNameSouth : R.style.TextName;
			
			bar.tostTextView.setVisibility(View.VISIBLE);
			bar.tostImageView.setVisibility(View.GONE);
			
			// A value of 0 or below shows the pass text in the normal style. A positive value is
			// shown in the gold or normal style, with the South variants for the manual smart.
			if(value > 0)
			{
				String valueStr = String.valueOf(value);
				bar.tostTextView.setText(valueStr);
				bar.tenderView.setText(valueStr);
				
				if(goldRound)
					bar.tenderView.setTextAppearance((Context)getGameScreen(), goldRoundStyleId);
				else
					bar.tenderView.setTextAppearance((Context)getGameScreen(), normRoundStyleId);
			}
			else
			{
				bar.tostTextView.setText(R.string.nine_game_pass);
				bar.tenderView.setText(R.string.nine_game_pass);
				bar.tenderView.setTextAppearance((Context)getGameScreen(), normRoundStyleId);
			}
			
			// The toast is hidden after getShowPassPeriod milliseconds. The tender view stays
			// visible.
			int period = thousandCustom.getShowPassPeriod();
			t = new CountDownTimer(period, period / 2)
			{
				
				@Override
				public void onTick (long millisUntilFinished) {}
				
				@Override
				public void onFinish ()
				{
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
			}.start();
			
			
			bar.tostPlayerContView.setTag(t);
		}
	}    

	/**
	 * Turns toast ids into a toast task. Id 2 clears all toasts, and id 3 shows a think toast on
	 * one bar. On the server every toast, including null-replaced and unknown ones, is sent to the
	 * client under id 8.
	 */
	@Override
	public void showGameToast (GameDialog toast)
	{
		if(toast == null)
			toast = new ThousandGameToast.ToastDismiss();
		
		ShowGameTostUiTask uiTask = null;
		
		switch(toast.getId())
		{
			// A task left with smartId 0 takes the branch that hides every bar's toast after 200
			// ms.
			case 2:
				uiTask = new ShowGameTostUiTask();
				break;
				
			case 3:
				ThousandGameToast.ToastThink gameToast = (ThousandGameToast.ToastThink)toast;
				uiTask = new ShowGameTostUiTask();
				uiTask.smartId = gameToast.smartId;
				uiTask.text = res.getString(R.string.durak_game_think);
				// A period of 0 means no timer is started, so the think toast stays until another
				// toast replaces or clears it.
				uiTask.period = 0;
				
				// The previous thinker is passed on so its toast can be hidden. Example: think
				// toasts for smarts 3 and then 5 give the second task lastSmartId 3.
				if(thinkToastLastSmartId == 0)
					thinkToastLastSmartId = uiTask.smartId;
				else
				{
					uiTask.lastSmartId = thinkToastLastSmartId;
					thinkToastLastSmartId = uiTask.smartId;
				}
				break;
		}
		
		if(uiTask != null)
			gameScreen.runOnUiThread(uiTask);
		
		if(isMPServer())
			getMultiPlayerController().rmi(0, 8, toast);
	}
	
	/**
	 * Applies a toast to the player bars, cancelling and replacing timers stored in the tag of
	 * each toast container.
	 */
	private final class ShowGameTostUiTask implements Runnable
	{
		int smartId;
		int lastSmartId;
		String text;
		int period = 0;
		
		public ShowGameTostUiTask ()
		{
			this.lastSmartId = 0;
		}
		
		@Override
		public void run ()
		{
			ThousandPlayerBar bar;
			CountDownTimer tPrev, tLast;
			
			// A known non-zero smart id updates only that bar. Anything else falls to the branch
			// that clears every bar.
			if((smartId != 0) && playersBars.containsKey(smartId))
			{
				bar = playersBars.get(smartId);
				
				tPrev = (CountDownTimer)bar.tostPlayerContView.getTag();
				
				if(tPrev != null)
					tPrev.cancel();
				
				// The previous thinker's toast is removed at once, unless it is the same bar being
				// updated.
				if((lastSmartId != 0) && (lastSmartId != smartId) && playersBars.containsKey(lastSmartId))
				{
					ThousandPlayerBar lastBar = playersBars.get(lastSmartId);
					tLast = (CountDownTimer)lastBar.tostPlayerContView.getTag();
					
					if(tLast != null)
						tLast.cancel();
					
					lastBar.tostPlayerContView.setVisibility(View.GONE);
					lastBar.tostPlayerContView.setTag(null);
				}
				
				// The manually controlled player gets no think toast on its own bar.
				if(smartId == gameManager.getManualControlSmartId())
				{
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
				else
				{
					bar.tostPlayerContView.setVisibility(View.VISIBLE);
					
					bar.tostTextView.setVisibility(View.VISIBLE);
					bar.tostImageView.setVisibility(View.GONE);
					
					bar.tostTextView.setText(text);
					
					if(period != 0)
						startCountDownTimer(bar, period);
				}
			}
			else
				for(ThousandPlayerBar playerBar : playersBars.values())
				{
					// Each bar's running timer is replaced by a 200 ms timer that hides the toast
					// and clears the tag.
					tPrev = (CountDownTimer)playerBar.tostPlayerContView.getTag();
					
					if(tPrev != null)
						tPrev.cancel();
					
					startCountDownTimer(playerBar, 200);
				}
		}
		
		/**
		 * Starts a hide timer and stores it in the bar's tag. Later tasks find it there to cancel
		 * it, and onFinish clears the tag.
		 */
		private void startCountDownTimer (final ThousandPlayerBar bar, long millisInFuture)
		{
			CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2)
			{
				
				@Override
				public void onTick (long millisUntilFinished) {}
				
				@Override
				public void onFinish ()
				{
					bar.tostPlayerContView.setVisibility(View.GONE);
					bar.tostPlayerContView.setTag(null);
				}
			}.start();
			
			bar.tostPlayerContView.setTag(t);
		}
	}

	/**
	 * On the server, the winner, the players' data and the rate manager are sent to the client
	 * under id 1005. The client installs the rate manager and the data before calling this method.
	 */
	@Override
	public void gameOver (int roundWonSmart, Collection<Integer> smartsId)
	{
		ShowGameOverUiTask showGameOverTask = new ShowGameOverUiTask(this, roundWonSmart);
		getGameScreen().runOnUiThread(showGameOverTask);
		
		if(isMPServer())
		{
			HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
			getMultiPlayerController().rmi(0, 1005, roundWonSmart, datas, gameManager.getRateManager());
		}
	}
	
	/**
	 * On the server the arguments are forwarded under id 1008 before the local update is posted.
	 */
	@Override
	public void setVisibleBlankView (int moveSmartId, int homeSmartId, boolean visible)
	{
		SetVisibleBlankViewUiTask uiTask = new SetVisibleBlankViewUiTask();
		uiTask.moveSmartId = moveSmartId;
		uiTask.homeSmartId = homeSmartId;
		uiTask.visible = visible;
		
		if(isMPServer())
			getMultiPlayerController().rmi(0, 1008, moveSmartId, homeSmartId, visible);
		
		gameScreen.runOnUiThread(uiTask);
	}
	
	/**
	 * When the moving smart is missing or manually controlled, only the home smart's blank card
	 * follows the visible flag. Otherwise the blank card of every smart whose getName() returns 2
	 * is turned off and hidden.
	 */
	private final class SetVisibleBlankViewUiTask implements Runnable
	{
		int moveSmartId;
		int homeSmartId;
		boolean visible;
		
		@Override
		public void run ()
		{
			Smart moveSmart = gameManager.getSmartsMap().get(moveSmartId);
			
			if((moveSmart == null) || moveSmart.isManualControl())
			{
				Smart homeSmart = gameManager.getSmartsMap().get(homeSmartId);
				// The card model's attribute is set as well as the view, so both agree on the
				// blank card's state.
				homeSmart.getBlankCard().setAttr(1, visible);
				
				// A home smart without a card container only has its model updated.
				CardContainer cardContainer = (CardContainer)gameScreen.getCardContainers().get(homeSmartId);
				
				if(cardContainer != null)
				{
					View blankView = cardContainer.getBlankView();
					blankView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
			}
			else
				for(Smart homeSmart : gameManager.getSmartsMap().values())
					if(homeSmart.getName() == 2)
					{
						homeSmart.getBlankCard().setAttr(1, false);
						CardContainer cardContainer = (CardContainer)gameScreen.getCardContainers().get(homeSmart.getId());
						
						if(cardContainer != null)
						{
							View blankView = cardContainer.getBlankView();
							blankView.setVisibility(View.INVISIBLE);
						}
					}
		}
	}
	
	@Override
	public void setManualPlayerName (String newName)
	{
		// Only the first manually controlled smart is renamed, both on its bar and in its r0
		// scoresheet cell. The superclass is then told of the new name.
		for(Smart smart : gameManager.getSmartsMap().values())
			if(smart.isManualControl())
			{
				ThousandPlayerBar bar = playersBars.get(smart.getId());
				
				bar.nameView.setText(newName);
				
				View scoreMainView = scoreFragment.getMainView();
				
				StringBuilder builder = new StringBuilder();
				builder.append("cell_c").append(smart.getColumn()).append("r0");
				
				TextView textView = (TextView)scoreMainView.findViewWithTag(builder.toString());
				textView.setText(newName);
				
				break;
			}
		
		super.setManualPlayerName(newName);
	}

	/**
	 * Activity results are passed straight to the multiplayer manager.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if(App.i().DEBUG) Log.d(TAG, "onActivityResult " + resultCode);
		getMultiPlayerController().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Receives calls sent by the other device. The superclass handles the call first, and each
	 * case then reads one Object[] whose entries match the arguments the sender passed to rmi, in
	 * the same order.
	 */
	@Override
	public Object methodInvocation (int sessionId, int mId, ObjectInputStream stream) throws IOException
	{
		Object result = super.methodInvocation(sessionId, mId, stream);
		
		// Ids not listed keep the superclass result.
		switch(mId)
		{
			case 1001:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int smartId = (Integer)object[0];
					int value = (Integer)object[1];
					boolean goldRound = (Boolean)object[2];
					showPlayerTenderValue(smartId, value, goldRound);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					// Any failure while reading or applying the call is logged and then reported
					// as a plain IOException.
					throw new IOException();
				}
				break;
				
			case 1000:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int smartId = (Integer)object[0];
					int faze = (Integer)object[1];
					Status status = (Status)object[2];
					// The faze and the remote status are stored before showTypeYourMove runs, so
					// that the prompt and the referee state agree.
					gameManager.setMpFaze(faze);
					gameManager.setRemoteStatus(status);
					showTypeYourMove(smartId, faze);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// The status is stored first and the player data applied next, so the trump display
			// reads updated players.
			case 1004:
				try
				{
					Object[] object = (Object[])stream.readObject();
					HashMap<Integer, PlayerSmart.Data> datas = (HashMap<Integer, PlayerSmart.Data>)object[0];
					ThousandStatus status = (ThousandStatus)object[1];
					
					gameManager.setRemoteStatus(status);
					
					Collection<Integer> smartsId = setPalayersData(datas);
					showDeclaringTrump(smartsId, status);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1008:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int moveSmartId = (Integer)object[0];
					int homeSmartId = (Integer)object[1];
					boolean visible = (Boolean)object[2];
					setVisibleBlankView(moveSmartId, homeSmartId, visible);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// The client decides for itself. The item is shown only when the id belongs to a smart
			// that is manually controlled on this device; an unknown id or another player's smart
			// gets ACTION_BLANK_ID.
			case 1010:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int id = (Integer)object[0];
					int actionBarItemId = (Integer)object[1];
					
					PlayerSmart playerSmart = (PlayerSmart)gameManager.getSmartsMap().get(id);
					
					if(playerSmart == null)
						setActionBarItem(id, ACTION_BLANK_ID, false);
					else
						setActionBarItem(id, playerSmart.isManualControl() ? actionBarItemId : ACTION_BLANK_ID, false);
					
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1006:
				try
				{
					Object[] object = (Object[])stream.readObject();
					Collection<Integer> smartsId = (Collection<Integer>)object[0];
					Scoresheet scoresheet = (Scoresheet)object[1];
					fillScoresheet(smartsId, scoresheet);
					result = true;
				}
				catch(Throwable e)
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
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// The remote rate manager is installed before gameOver runs, so the game-over screen
			// sees the server's rates.
			case 1005:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int roundWonSmart = (Integer)object[0];
					HashMap<Integer, PlayerSmart.Data> datas = (HashMap<Integer, PlayerSmart.Data>)object[1];
					RateManager rm = (RateManager)object[2];
					
					gameManager.setMpRemoteRM(rm);
					
					Collection<Integer> smartsId = setPalayersData(datas);
					gameOver(roundWonSmart, smartsId);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			case 1003:
				try
				{
					Object[] object = (Object[])stream.readObject();
					HashMap<Integer, PlayerSmart.Data> datas = (HashMap<Integer, PlayerSmart.Data>)object[0];
					ThousandStatus status = (ThousandStatus)object[1];
					
					gameManager.setRemoteStatus(status);
					
					Collection<Integer> smartsId = setPalayersData(datas);
					setPlayerBar(smartsId, status);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// A tender button sends the key, smart id and value, so the response is set only when
			// at least three entries arrive. A plain dialog button sends the key alone. The dialog
			// is then dismissed and the server advances the game.
			case 1009:
				try
				{
					Object[] object = (Object[])stream.readObject();
					int buttonKey = (Integer)object[0];
					
					if(object.length >= 3)
					{
						int smartId = (Integer)object[1];
						int value = (Integer)object[2];
						
						((PlayerSmart)gameManager.getSmartsMap().get(smartId)).setHumanResponse(value);
					}
					
					gameScreen.runOnUiThread(new DismissGameDialog());
					gameManager.startNextFaze(buttonKey);
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
				
			// A client's distribution menu request, sent by appMenuSelected under the same id.
			case 1011:
				try
				{
					gameManager.startNextFazeScreenMenu();
					result = true;
				}
				catch(Throwable e)
				{
					Log.e(TAG, "MethodInvocation error", e);
					throw new IOException();
				}
				break;
		}
		
		return result;
	}
	
	/**
	 * Only acts while a multiplayer game is in progress. It stops the service, starts game 0
	 * locally and tells the user about the lost connection.
	 */
	@Override
	public void connectionError (MultiPlayerManager.Session session)
	{
		MultiPlayerManager multiPlayerScreenController = getMultiPlayerController();
		
		if(multiPlayerScreenController.isMuliplayerGameInProgress())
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
	
	@Override
	protected Profile getProfile (int smartId)
	{
		Profile profile;
		
		// In a multiplayer game either side reads the shared remote profiles. Otherwise the
		// profile is loaded from the game config.
		if(isMPClient() || isMPServer())
			profile = (Profile)getMultiPlayerController().getRemoteProfiles().get(smartId);
		else
			profile = (Profile)getGameConfig().loadProfile(smartId);
		
		return profile;
	}
	
	@Override
	public void setProfile (int smartId, Profile profile)
	{
		super.setProfile(smartId, profile);
		
		// The server also records the profile in the remote profiles map that getProfile reads
		// during a multiplayer game.
		if(isMPServer())
			getMultiPlayerController().getRemoteProfiles().put(smartId, profile);
	}
	
	/**
	 * Clears the dialog and the custom-dialog flag directly. Click handlers use it because they
	 * already run on the UI thread.
	 */
	public void removeGameDialog ()
	{
		gameDialogCont.setVisibility(View.GONE);
		gameDialogCont.removeAllViews();
		
		showCustomDialog = false;
		gameScreen.onCustomDialog(showCustomDialog);
	}
	
	/**
	 * The same reset as removeGameDialog, wrapped as a task for callers that must post it to the
	 * UI thread.
	 */
	private final class DismissGameDialog implements Runnable
	{
		@Override
		public void run ()
		{
			gameDialogCont.setVisibility(View.GONE);
			gameDialogCont.removeAllViews();
			
			showCustomDialog = false;
			gameScreen.onCustomDialog(showCustomDialog);
		}
	}
	
	/**
	 * Draws the generic title, text and two-button dialog. A button text id of 0 hides that
	 * button, so a dialog can have zero, one or two buttons.
	 */
	private final class ShowGameDialogUiTask implements Runnable
	{
		int smartId;
		int leftButtonTextId;
		int rightButtonTextId;
		CharSequence bodyText;
		
		@Override
		public void run ()
		{
			if(App.i().DEBUG) Log.d(TAG, "ShowGameDialogUiTask run");
			
			// The game screen is locked while the dialog is shown.
			setLockGameScreen(true);
			
			gameDialogCont.setVisibility(View.VISIBLE);
			
			Context context = (Context)getGameScreen();
			
			View view = LayoutInflater.from(context).inflate(R.layout.game_dialog_title_text_2button, null);
			
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView bodyTextView = (TextView)view.findViewById(R.id.bodyText);
			Button leftButton = (Button)view.findViewById(R.id.leftButton);
			Button rightButton = (Button)view.findViewById(R.id.rightButton);
			
			title.setText(getPlayerNameById(smartId));
			
			// The left button always gets the positive listener, even when its text id is 0 and it
			// is hidden below.
			leftButton.setOnClickListener(new GameDialogButtonClickListener(Dialog.BUTTON_POSITIVE));
			
			if(rightButtonTextId != 0)
			{
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(new GameDialogButtonClickListener(Dialog.BUTTON_NEGATIVE));
				rightButton.setText(rightButtonTextId);
			}
			else
				rightButton.setVisibility(View.GONE);
			
			bodyTextView.setText(bodyText);
			
			if(leftButtonTextId != 0)
			{
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(leftButtonTextId);
			}
			else
				leftButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends a plain button press to the game. Ignored while the game dialog is locked.
	 */
	private class GameDialogButtonClickListener implements View.OnClickListener
	{
		int buttonKey;
		
		public GameDialogButtonClickListener (int positive)
		{
			buttonKey = positive;
		}
		
		@Override
		public void onClick (View v)
		{
			if(App.i().DEBUG) Log.d(TAG, "GameDialogButtonClickListener onClick");
			
			if(isLockGameDialog())
			{
				if(App.i().DEBUG) Log.d(TAG, "GameDialogButtonClickListener lock");
				return;
			}
			
			// The dialog is removed before the game advances, so a dialog that startNextFaze puts
			// up is not cleared by this click.
			removeGameDialog();
			
			// A client only sends the key to the server under id 1009. Otherwise the game advances
			// here, and a server then tells the client to dismiss its copy with a DialogDismiss
			// under id 1002.
			if(isMPClient())
				getMultiPlayerController().rmi(0, 1009, buttonKey);
			else
			{
				gameManager.startNextFaze(buttonKey);
				
				if(isMPServer())
					getMultiPlayerController().rmi(0, 1002, new ThousandGameDialog.DialogDismiss());
			}
		}
	}
	
	/**
	 * The after-down-cards variant of the tender dialog. It reuses the fields, bounds and
	 * listeners of the tender task and adds the assign button.
	 */
	private final class ShowDialogAfteDownCardsUiTask extends ShowDialogTenderWidowUiTask implements Runnable
	{
		boolean isAssign;
		
		@Override
		public void run ()
		{
			// Only the manually controlled smart sees the selector. For any other smart the dialog
			// is just removed.
			if(smartId != gameManager.getManualControlSmartId())
				removeGameDialog();
			else
			{
				gameDialogCont.setVisibility(View.VISIBLE);
				
				Context context = (Context)getGameScreen();
				
				View view = LayoutInflater.from(context).inflate(R.layout.game_dialog_tender_select, null);
				
				gameDialogCont.removeAllViews();
				gameDialogCont.addView(view);
				
				TextView title = (TextView)view.findViewById(R.id.title);
				minus = (ImageButton)view.findViewById(R.id.minusButton);
				plus = (ImageButton)view.findViewById(R.id.plusButton);
				editText = (EditText)view.findViewById(R.id.tenderText);
				
				TextView bodyText = (TextView)view.findViewById(R.id.bodyText);
				Button leftButton = (Button)view.findViewById(R.id.leftButton);
				Button rightButton = (Button)view.findViewById(R.id.rightButton);
				Button neutralButton = (Button)view.findViewById(R.id.midlButton);
				
				rightButton.setText(R.string.dialog_cancel);
				neutralButton.setText(R.string.dialog_assign);
				neutralButton.setVisibility(isAssign ? View.VISIBLE : View.GONE);
				
				title.setText(getPlayerNameById(smartId));
				
				editText.setText(String.valueOf(currentTenderValue));
				
				// A step of 0 or below switches to the gold text, makes the value read-only and
				// disables plus, leaving only the confirm, cancel and assign buttons.
				bodyText.setText((step > 0) ? R.string.thousand_game_dialog_afte_thender_text : R.string.thousand_game_dialog_afte_gold_thender_text);
				
				editText.setEnabled(step > 0);
				
				minus.setEnabled(false);
				plus.setEnabled((currentTenderValue >= maxTenderValue) || (step <= 0) ? false : true);
				
				minus.setOnClickListener(new MinusClickListener());
				plus.setOnClickListener(new PlusClickListener());
				
				minus.setOnLongClickListener(new MinusLongClickListener());
				plus.setOnLongClickListener(new PlusLongClickListener());
				
				leftButton.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_POSITIVE));
				rightButton.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_NEGATIVE));
				neutralButton.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_NEUTRAL));
			}
		}
	}
	
	/**
	 * Tender selector with an editable value between currentTenderValue and maxTenderValue,
	 * changed in steps of step. It is shown only for the manually controlled smart.
	 */
	private class ShowDialogTenderWidowUiTask implements Runnable
	{
		int smartId;
		int currentTenderValue;
		int maxTenderValue;
		int step;
		EditText editText;
		ImageButton minus;
		ImageButton plus;
		
		@Override
		public void run ()
		{
			if(smartId != gameManager.getManualControlSmartId())
				removeGameDialog();
			else
			{
				if(App.i().DEBUG) Log.d(TAG, "maxTenderValue=" + maxTenderValue);
				
				gameDialogCont.setVisibility(View.VISIBLE);
				
				Context context = (Context)getGameScreen();
				View view = LayoutInflater.from(context).inflate(R.layout.game_dialog_tender_select, null);
				
				gameDialogCont.removeAllViews();
				gameDialogCont.addView(view);
				
				TextView title = (TextView)view.findViewById(R.id.title);
				minus = (ImageButton)view.findViewById(R.id.minusButton);
				plus = (ImageButton)view.findViewById(R.id.plusButton);
				editText = (EditText)view.findViewById(R.id.tenderText);
				
				TextView bodyText = (TextView)view.findViewById(R.id.bodyText);
				Button leftButton = (Button)view.findViewById(R.id.leftButton);
				Button rightButton = (Button)view.findViewById(R.id.rightButton);
				
				Button neutralButton = (Button)view.findViewById(R.id.midlButton);
				neutralButton.setVisibility(View.GONE);
				
				rightButton.setText(R.string.dialog_pass);
				
				title.setText(getPlayerNameById(smartId));
				
				editText.setText(String.valueOf(currentTenderValue));
				
				bodyText.setText(R.string.thousand_game_dialog_thender_text);
				
				// The value starts at the lower bound, so minus starts disabled. Plus stays
				// enabled here even when the lower bound already equals the maximum.
				minus.setEnabled(false);
				
				minus.setOnClickListener(new MinusClickListener());
				plus.setOnClickListener(new PlusClickListener());
				
				minus.setOnLongClickListener(new MinusLongClickListener());
				plus.setOnLongClickListener(new PlusLongClickListener());
				
				leftButton.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_POSITIVE));
				rightButton.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_NEGATIVE));
			}
		}

		/**
		 * Reads the typed value and keeps it within the bounds. Example: with bounds 100 and 300,
		 * the text "abc" gives 100, "500" gives 300 and "50" gives 100.
		 */
		private int readTenderValue ()
		{
			int value;
			
			try
			{
				value = Integer.parseInt(editText.getText().toString().trim());
			}
			catch(NumberFormatException e)
			{
				value = currentTenderValue;
			}
			
			return Math.max(currentTenderValue, Math.min(value, maxTenderValue));
		}

		class PlusClickListener implements View.OnClickListener
		{
			@Override
			public void onClick (View v)
			{
				int value = readTenderValue();
				// Steps up from the value read within the bounds, and disables plus once the
				// maximum is reached. Example: maximum 120, step 5 and text 115 give 120, and plus
				// is disabled.
				value += step;
				
				minus.setEnabled(true);
				
				if(value >= maxTenderValue)
					v.setEnabled(false);
				
				editText.setText(String.valueOf(value));
			}
		}

		class MinusClickListener implements View.OnClickListener
		{
			@Override
			public void onClick (View v)
			{
				int value = readTenderValue();
				// Steps down and disables minus at or below the lower bound. Example: lower bound
				// 105, step 5 and text 110 give 105, and minus is disabled.
				value -= step;
				
				plus.setEnabled(true);
				
				if(value <= currentTenderValue)
					v.setEnabled(false);
				
				editText.setText(String.valueOf(value));
			}
		}

		/**
		 * A long press jumps straight to the maximum, so only minus stays usable.
		 */
		class PlusLongClickListener implements View.OnLongClickListener
		{
			@Override
			public boolean onLongClick (View v)
			{
				editText.setText(String.valueOf(maxTenderValue));
				plus.setEnabled(false);
				minus.setEnabled(true);
				
				return true;
			}
		}

		/**
		 * A long press jumps back to the lower bound, so only plus stays usable.
		 */
		class MinusLongClickListener implements View.OnLongClickListener
		{
			@Override
			public boolean onLongClick (View v)
			{
				editText.setText(String.valueOf(currentTenderValue));
				minus.setEnabled(false);
				plus.setEnabled(true);
				
				return true;
			}
		}

		/**
		 * Like the plain dialog button, but it also passes the chosen value. Only the positive
		 * button reads it, through readTenderValue and its bounds; the other buttons send 0.
		 */
		class ButtonClickListener extends GameDialogButtonClickListener
		{
			public ButtonClickListener (int positive)
			{
				super(positive);
			}
			
			@Override
			public void onClick (View v)
			{
				if(isLockGameDialog())
				{
					if(App.i().DEBUG) Log.d(TAG, "GameDialogButtonClickListener lock");
					return;
				}
				
				removeGameDialog();
				
				int value = 0;
				
				if(buttonKey == Dialog.BUTTON_POSITIVE)
					value = readTenderValue();
				
				// A client sends the key, smart id and value under id 1009, which is the
				// three-entry form that methodInvocation applies.
				if(isMPClient())
					getMultiPlayerController().rmi(0, 1009, buttonKey, smartId, value);
				else
				{
					((PlayerSmart)gameManager.getSmartsMap().get(smartId)).setHumanResponse(value);
					// The human response is stored on the smart before startNextFaze, so the next
					// faze can read the chosen value.
					gameManager.startNextFaze(buttonKey);
					
					if(isMPServer())
						getMultiPlayerController().rmi(0, 1002, new ThousandGameDialog.DialogDismiss());
				}
			}
		}
	}

	/**
	 * Applies received player data to the local smarts and returns their ids in map iteration
	 * order. Each id must exist locally as a PlayerSmart.
	 */
	private Collection<Integer> setPalayersData (HashMap<Integer, PlayerSmart.Data> datas)
	{
		ArrayList<Integer> smartsId = new ArrayList<Integer>(datas.size());
		int smartId;
		PlayerSmart.Data data;
		PlayerSmart playerSmart;
		
		for(Integer id : datas.keySet())
		{
			smartId = id;
			data = datas.get(smartId);
			playerSmart = (PlayerSmart)gameManager.getSmartsMap().get(smartId);
			playerSmart.setData(data);
			
			smartsId.add(smartId);
		}
		
		return smartsId;
	}

	/**
	 * Collects each listed smart's data by id for sending to the client. setPalayersData does the
	 * reverse on the receiving side.
	 */
	private HashMap<Integer, PlayerSmart.Data> createPlayersData (Collection<Integer> smartsId)
	{
		PlayerSmart playerSmart;
		HashMap<Integer, PlayerSmart.Data> playersData = new HashMap<Integer, PlayerSmart.Data>(smartsId.size());
		int smartId;
		
		for(Integer id : smartsId)
		{
			smartId = id;
			playerSmart = (PlayerSmart)gameManager.getSmartsMap().get(smartId);
			playersData.put(smartId, playerSmart.getData());
		}
		
		return playersData;
	}
}
