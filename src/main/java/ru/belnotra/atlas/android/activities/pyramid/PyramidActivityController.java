/*
 * Drives the pyramid solitaire screen: it inflates the layout, builds menus and action bar items,
 * sets up ads and an optional sensor, and shows the statistics, game-over and has-moves dialogs.
 * One instance per Controller is kept through getInstance, because the constructor registers
 * itself with the Controller. The PyramidGameManager calls back through PyramidGameListener,
 * possibly from the thread named "atlasGameThread". UI work for those callbacks is posted with
 * runOnUiThread, several times through reused Runnable fields that are filled just before posting.
 * onCreate must run before any screen-info update, because setScreenInfo and the tasks read the
 * views it assigns.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.game.pyramid.GameSpace;
import ru.belnotra.atlas.android.game.pyramid.PyramidGameListener;
import ru.belnotra.atlas.android.game.pyramid.PyramidGameManager;
import ru.belnotra.atlas.android.widget.BaseParentColumn;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;

public class PyramidActivityController
	extends AndroidActivityController
	implements PyramidGameListener
{
	/**
	 * Used both as the fragment tag and as the id matched in onClick, where a positive answer
	 * starts a new game.
	 */
	static final int DIALOG_HAS_MOVES = 302;
	
	/**
	 * Returns the controller already registered for game 6 if there is one, so a recreated
	 * activity reuses the same game manager and state; otherwise the constructor creates and
	 * registers a new one.
	 */
	public static PyramidActivityController getInstance (Controller controller,
	                                                     Activity activity)
	{
		PyramidActivityController gsc = (PyramidActivityController) controller.getGameScreenController(6);
		
		if (gsc == null)
		{
			gsc = new PyramidActivityController(controller, activity);
		}
		
		return gsc;
	}
	
	private final Customization mCustomization;
	
	private PyramidConfig mGameConfig;
	
	private PyramidCContainers mCContainers;
	
	private PyramidGameManager mGameManager;
	
	/**
	 * Null when createSensorController yields none; onResume and onPause check for that, and
	 * callers of getSensorController must do the same.
	 */
	private SensorController mSensorController;

	private boolean mScoringVegas = false;

	/**
	 * Both tasks are single reused instances: their fields are written and then the task is
	 * posted, so if two posts land before the UI thread runs, it shows the values written last.
	 */
	private final InitTimeScoreUiTask initTimeScoreUiTask = new InitTimeScoreUiTask();
	private final UpdateScreenInfoUiTask mUpdateScreenInfoUiTask = new UpdateScreenInfoUiTask();

	private CharSequence mTimeTitle;
	private CharSequence mScoreTitle;

	private TextView mTimeView;

	private TextView mScoreView;

	/**
	 * Recycle buffer for DateUtils.formatElapsedTime, so the time string is not reallocated on
	 * each tick.
	 */
	private StringBuilder mTimeRecycle = new StringBuilder();

	/**
	 * Reused for each update: cleared, then given the label and then the formatted value.
	 */
	private SpannableStringBuilder mTimeBuffer = new SpannableStringBuilder();
	private SpannableStringBuilder mScoreBuffer = new SpannableStringBuilder();
	
	private Resources	mRes;
	
	/**
	 * Private so that instances come only from getInstance; the controller is registered before
	 * anything else, so a later lookup by game id finds it.
	 */
	private PyramidActivityController(Controller controller, Activity activity)
	{
		super(controller, activity);
		
		controller.putGameScreenController(this);
		
		mRes = activity.getResources();
		
		Configuration configuration = controller.getConfiguration();
		
		mCustomization = controller.getCustomization();
		mGameConfig = (PyramidConfig) configuration.getGameConfig(getGameId());
		mCContainers = new PyramidCContainers(this);
		
		// The saved game space from the pyramid config seeds the game manager, which is also
		// registered with the superclass through setGameManager.
		GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
		
		mGameManager = new PyramidGameManager(this, gs);
		setGameManager(mGameManager);
		
		mSensorController = SensorController.createSensorController(activity);
		
		if (mSensorController != null)
		{
			mSensorController.setClickListener(new SensorDrawDeckClickListener());
			
			PyramidConfig config = (PyramidConfig) getGameConfig();
			// Clicks from the sensor draw from the deck, but the sensor is enabled only when the
			// pyramid config's sensor option is set.
			mSensorController.setEnable(config.isSensor());
		}
	}
	
	/**
	 * Chooses the layout by handedness, then wires the main view, the arena, the text views, the
	 * card column parent and the ads. onPermitGameManager is called last, after every view field
	 * this class reads has been assigned.
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		if (mGameConfig.isLeftHanded()) activity.setContentView(R.layout.pyramid_game_screen_lefthanded);
		else activity.setContentView(R.layout.pyramid_game_screen);
		
		ViewGroup mainView = (ViewGroup) activity.findViewById(R.id.view_game_screen);
		applyWindowInsets(mainView);
		setMainView(getGameFragmentId(), mainView);
		mainView.setOnTouchListener(this);
		
		setGameArenaView((ViewGroup)activity.findViewById(R.id.gameArena));

		// A trailing space separates the label from the formatted value that setScreenInfo
		// appends.
		mTimeTitle = mRes.getText(R.string.solit_game_time) + " ";

		mTimeView = (TextView) activity.findViewById(R.id.time_text);
		mScoreView = (TextView) activity.findViewById(R.id.score_text);
		
		ViewGroup cardsColumnRow = (ViewGroup) activity.findViewById(R.id.cardsColumnRow);
		mCContainers.setBaseParent(new BaseParentColumn(cardsColumnRow));
		
		adController.clear();
		
		// Each ad kind is added only when ads are supported and the matching boolean resource is
		// true; the containers are then created for the current orientation.
		if (mCustomization.isSupportAds())
		{
			Resources res = activity.getResources();

			if (res.getBoolean(R.bool.support_admob_banner))
			{
				String adUnitId = res.getString(R.string.adunitid_pyramid_game);
				
				adController.add(new AdContainer(activity, getGameMainView(), adUnitId, R.id.landscapeAdCont, 0));
			}
			
			if (res.getBoolean(R.bool.support_admob_interstitial))
			{
				adController.add(new InterstitialAdContainer(activity,
				                                             res.getString(R.string.adunitid_interstitial),
				                                             getGameCustom().interstitialAdSkipCount()));
			}
			
			adController.create(res.getConfiguration().orientation);
		}
		
		menuManager.onCreate();
		
		onPermitGameManager();
	}

	@Override
	public int getGameId()
	{
		return 6;
	}
	
	/**
	 * Posted by initTimeScore; it only toggles visibility, and setScreenInfo then skips any view
	 * that is not shown.
	 */
	private final class InitTimeScoreUiTask
		implements Runnable
	{

		private boolean visTime;
		private boolean visScore;

		@Override
		public void run ()
		{
			mTimeView.setVisibility(visTime ? View.VISIBLE : View.GONE);
			mScoreView.setVisibility(visScore ? View.VISIBLE : View.GONE);
		}

	} // class InitTimeScoreUiTask

	private final class UpdateScreenInfoUiTask
			implements Runnable
	{

		int time;
		int score;

		@Override
		public void run()
		{
			PyramidActivityController.this.setScreenInfo(time, score);
		}

	} // class UpdateScreenInfoUiTask

	/**
	 * Ignores the click while the menu is open, so a tap on the deck back cannot draw cards behind
	 * the menu.
	 */
	static final class DeckBackClickListener
		extends LockedOnClickListener
	{
		PyramidActivityController pac;
		
		public DeckBackClickListener (PyramidActivityController gameScreenController)
		{
			super(gameScreenController);
			pac = gameScreenController;
		}

		@Override
		public void onClickImp (View v)
		{
			if (!pac.isOpenMenu()) pac.doDrawDeck();
		}
	}
	
	/**
	 * Clears the last card selection before drawing, so that no card stays selected across the
	 * draw.
	 */
	public void doDrawDeck ()
	{
		setSelectCard(getLastSelectCard(), false);
		mGameManager.drawDeck();
	}
	
	@Override
	public boolean hasSelectablePack (int pack)
	{
		return mGameManager.hasSelectablePack(pack);
	}
	
	/**
	 * The superclass gets the first chance to handle the item. MENU_NEXT_ID counts as handled even
	 * when the action bar is locked, so the click is consumed without drawing.
	 */
	@Override
	public boolean appMenuSelected (int itemId, View v)
	{
		boolean handled = false;
		
		if (super.appMenuSelected(itemId, v)) handled = true;
		else switch (itemId)
		{
			// draw deck
			case MENU_NEXT_ID:
				if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR)) doDrawDeck();
				handled = true;
		} // switch (itemId)
		
		return handled;
	}
	
	/**
	 * On the thread named "atlasGameThread" the values are copied into the shared task and posted;
	 * any other caller is assumed to be on the UI thread and updates directly.
	 */
	@Override
	public void setScreenInfoOnUiThread (int time, int score)
	{
		if (Thread.currentThread().getName().equals("atlasGameThread"))
		{
			mUpdateScreenInfoUiTask.time = time;
			mUpdateScreenInfoUiTask.score = score;

			getActivity().runOnUiThread(mUpdateScreenInfoUiTask);
		}
		else setScreenInfo(time, score); // update on UI Thread
	}

	/**
	 * Only views currently shown are rebuilt. The score gets a '$' prefix only when mScoringVegas
	 * is set; otherwise a score of 40 is shown as "40" after the label.
	 */
	private void setScreenInfo(int time, int score) {
		if (mTimeView.isShown()) {
			mTimeBuffer.clear();
			mTimeBuffer.append(mTimeTitle);
			ActivityControllerTools.formatScreenInfoValue(mTimeBuffer, DateUtils.formatElapsedTime(mTimeRecycle, time));
			mTimeView.setText(mTimeBuffer);
		}

		if (mScoreView.isShown()) {
			mScoreBuffer.clear();
			mScoreBuffer.append(mScoreTitle);
			String scoreText = mScoringVegas ? '$' + String.valueOf(score) : String.valueOf(score);
			ActivityControllerTools.formatScreenInfoValue(mScoreBuffer, scoreText);
			mScoreView.setText(mScoreBuffer);
		}
	}

	/**
	 * Only scoring mode 1 sets a score label; any other value leaves the label null and the Vegas
	 * flag off. The visibility change is posted to the UI thread through the shared task.
	 */
	@Override
	public void initTimeScore (boolean visTime, boolean visScore, int scoring)
	{
		switch (scoring)
		{
			case 1:
				mScoreTitle = mRes.getText(R.string.solit_game_score) + " ";
				mScoringVegas = false;
				break;

			default:
				mScoreTitle = null;
				mScoringVegas = false;
				break;
		}

		initTimeScoreUiTask.visTime = visTime;
		initTimeScoreUiTask.visScore = visScore;

		getActivity().runOnUiThread(initTimeScoreUiTask);
	}
	
	/**
	 * Runs on the UI thread; the card layout at (0, 7) may be absent, and its blank view shows
	 * image level 1 when enabled and 0 when not.
	 */
	@Override
	public void setEnableDealCross (final boolean enable)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run ()
			{
				CardLayout srcCardLayout = mCContainers.getCardLayouts(0, 7);
				if (srcCardLayout != null) srcCardLayout.blankView.setImageLevel(enable ? 1 : 0);
			}
		};
		getActivity().runOnUiThread(runnable);
	}
	
	public SensorController getSensorController ()
	{
		return mSensorController;
	}
	
	private final class SensorDrawDeckClickListener
		implements View.OnClickListener
	{
		
		@Override
		public void onClick (View view)
		{
			doDrawDeck();
		}
		
	} // class SensorDrawDeckClickListener
	
	/**
	 * The first eight slots are fixed: when ads are off, blankMenuItem takes the credits slot so
	 * that the items after it keep their positions. Game-specific items, help and the beta-tester
	 * item are collected separately, passed through setMenuItemsMultipleOfFour and appended.
	 */
	@Override
	public List<ListMenuItem> getAppMenuItems ()
	{
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		
		items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		items.add(new ListMenuItem(MENU_WINNING_GAME_ID, mRes.getString(R.string.menu_winning_deal), R.drawable.ic_menu_winning_deal));
		items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		
		if (mCustomization.isSupportAds()) items.add(new ListMenuItem(MENU_CREDITS_ID,
		                                                              mRes.getString(R.string.menu_credits),
		                                                              R.drawable.ic_menu_credits));
		else items.add(blankMenuItem);
		
		items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
		items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
		
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		
		getMenuGameItems(getActivity(), gameItems, null, getGameId());

		gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		
		addBetaTesterMenuItem(gameItems);
		
		setMenuItemsMultipleOfFour(gameItems);
		
		items.addAll(gameItems);
		
		return items;
	}
	
	/**
	 * The sensor starts before the superclass resumes and stops before the superclass pauses.
	 */
	@Override
	public void onResume ()
	{
		if (mSensorController != null) mSensorController.start();
		super.onResume();
	}
	
	@Override
	public void onPause ()
	{
		if (mSensorController != null) mSensorController.stop();
		super.onPause();
	}
	
	/**
	 * Four action bar icons are read from theme attributes by index; the next item uses a
	 * different index when left-handed. The TypedArray is recycled only after all reads.
	 */
	@Override
	public List<ListMenuItem> getActionBarItems()
	{
		Context context = getActivity();
		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Theme);
		
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		items.add(new ListMenuItem(MENU_MENU_ID,
		                           null,
		                           typedArray.getResourceId(3, 0)).setClickAnimated(true));
		items.add(new ListMenuItem(MENU_UNDO_ID,
		                           null,
		                           typedArray.getResourceId(4, 0)).setClickAnimated(true));
		items.add(new ListMenuItem(MENU_REDO_ID,
		                           null,
		                           typedArray.getResourceId(5, 0)).setClickAnimated(true));
		
		if (mGameConfig.isLeftHanded()) items.add(new ListMenuItem(MENU_NEXT_ID,
		                                                           null,
		                                                           typedArray.getResourceId(10,
		                                                                                    0)));
		else items.add(new ListMenuItem(MENU_NEXT_ID,
		                                null,
		                                typedArray.getResourceId(9, 0)));
		
		typedArray.recycle();
		
		return items;
	}
	
	@Override
	public void showSettingScreen()
	{
		Activity activity = getActivity();
		Intent intent = new Intent(activity, PyramidPreferenceWithHeaders.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Any statistics dialog already shown under the same tag is dismissed first, so reopening it,
	 * as after a reset, replaces the dialog instead of stacking a second one.
	 */
	@Override
	public void showStatisticScreen (int index)
	{
		FragmentManager fm = getActivity().getFragmentManager();
		
		Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
		if (statisticDialog instanceof DialogFragment) ((DialogFragment) statisticDialog).dismiss();
		
		StatisticList statisticList = mGameManager.getStatisticList();
		
		Bundle data = new Bundle();
		data.putSerializable("statisticList", statisticList);
		data.putInt("index", index); // id statistic
		
		AlertDialogFragment dialogFragment = new StatisticDialog.Builder().setTitle(R.string.menu_stats)
		                                                                  .setIcon(R.drawable.icon_19_piediagram)
		                                                                  .setData(data)
		                                                                  .create();
		dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
	}
	
	@Override
	public void showWrongMove()
	{
	}
	
	/**
	 * Maps the current statistics entry to its statistic id and asks the game customization for
	 * that id's leaderboard.
	 */
	@Override
	public String getLeaderBoardId ()
	{
		StatisticList statisticList = mGameManager.getStatisticList();
		int id = statisticList.getStatisticAt(statisticList.getCurrentStatsId()).getId();
		return getGameCustom().getLeaderBoardId(id);
	}
	
	/**
	 * Only the overlay change is posted to the UI thread. The game is saved and accomplishments
	 * are pushed on the calling thread before the dialog is built. The dialog receives the
	 * Statistic under "statistic", which GameOverDialog reads back.
	 */
	@Override
	public void gameOver (final Statistic statistic)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run ()
			{
				getGameMainView().findViewById(R.id.gameArenaGameOverText).setVisibility(View.VISIBLE);
			}
		});
		
		saveGame();
		pushAccomplishments();
		
		Bundle data = new Bundle();
		data.putSerializable("statistic", statistic);
		
		GameOverDialog.Builder builder = new GameOverDialog.Builder();
		builder.setId(DIALOG_GAME_OVER2)
		       .setPositiveButton(R.string.menu_new_game)
		       .setNeutralButton(R.string.dialog_exit)
		       .setData(data)
		       .setCancelable(true);
		
		AlertDialogFragment dialogFragment = builder.create();
		
		FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
	}
	
	/**
	 * Not cancelable, so the player must answer yes or no; onClick starts a new game only on yes.
	 */
	@Override
	public void requestHasMoves ()
	{
		AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder().setId(DIALOG_HAS_MOVES)
		                                                                      .setMessage(R.string.pyramid_game_dialog_has_moves)
		                                                                      .setPositiveButton(R.string.dialog_yes)
		                                                                      .setNegativeButton(R.string.dialog_no)
		                                                                      .setCancelable(false)
		                                                                      .create();
		
		FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, String.valueOf(DIALOG_HAS_MOVES));
	}
	
	/**
	 * A confirmed reset clears the statistic at the bundle's "position", saves the whole list and
	 * reopens the statistics screen at that index; every other dialog id goes to the superclass.
	 */
	@Override
	public void onClick (DialogInterface dialog, int which, int id, Bundle data)
	{
		switch (id)
		{
			case PyramidActivityController.DIALOG_HAS_MOVES:
				if (which == DialogInterface.BUTTON_POSITIVE) startGame(0);
				break;
			
			case DIALOG_STATSTIC_RESET:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					int index = data.getInt("position");
					
					StatisticList statisticList = mGameManager.getStatisticList();
					statisticList.getStatisticAt(index).reset();
					mGameConfig.saveStatistic(statisticList);
					
					showStatisticScreen(index);
				}
				break;
			
			default:
				super.onClick(dialog, which, id, data);
				break;
		}
	}
	
	/**
	 * mCContainers is itself the Runnable: the game space and completion action are stored first,
	 * then it is posted so that the views are filled on the UI thread.
	 */
	@Override
	public void fillCardCont (GameFields gf, Runnable drawCompletedAction)
	{
		mCContainers.setGameSpace((GameSpace) gf);
		mCContainers.setDrawCompletedAction(drawCompletedAction);
		
		getActivity().runOnUiThread(mCContainers);
	}
	
	@Override
	public CContainers getCardContainers ()
	{
		return mCContainers;
	}
	
} // class PyramidActivityController
