/*
 * Runs the FreeCell game screen: it binds the layout, score and move counters, ad containers and
 * menus to a FreeCellGameManager, which reports game events back through the FreeCellGameListener
 * callbacks. The constructor registers the instance with the shared Controller, and getInstance
 * returns that registered controller for game id 5 before it builds a new one. onCreate must run
 * before the score, move-count and card callbacks, because they use the UI tasks and views it
 * creates. The callbacks never touch views directly: each stores its value in a reusable Runnable
 * or in the card containers and posts it with runOnUiThread.
 */
package ru.belnotra.atlas.android.activities.freecell;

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
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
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
import ru.belnotra.atlas.android.game.freecell.FreeCellGameListener;
import ru.belnotra.atlas.android.game.freecell.FreeCellGameManager;
import ru.belnotra.atlas.android.game.freecell.GameSpace;
import ru.belnotra.atlas.android.widget.BaseParentColumn;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.Statistic;

public final class FreeCellActivityController extends AndroidActivityController
	implements FreeCellGameListener
{

	/**
	 * Built in the constructor; fillCardCont later gives it a game space and a completion action,
	 * and then runs it on the UI thread to draw.
	 */
	private FCCardContainers mCContainers;
	private final Resources mRes;

	/**
	 * One instance is reused by every setDealNumber call, which overwrites its field before each
	 * post.
	 */
	private final SetDealNumberUiTask dealNumberUiTask = new SetDealNumberUiTask();

	/**
	 * Null until onCreate runs, so setScore or setCountMove called before onCreate would throw a
	 * NullPointerException.
	 */
	private UpdateScreenInfoUiTask scoreTextUiTask;
	private UpdateScreenInfoUiTask moveCountTextUiTask;

	private FreeCellGameManager mGameManager;
	/**
	 * Reused on every refreshCardIllumination call; the game manager refills it each time instead
	 * of a new map being allocated.
	 */
	private ArrayMap<Integer, List<Integer>> mDisableCardNDeckColumns = new ArrayMap<>();

	private final Customization mCustomization;

	private FreeCellConfig mGameConfig;

	private FreeCellActivityController(Controller controller, Activity activity)
	{
		super(controller, activity);

		// This registration lets getInstance find the same controller later under game id 5.
		controller.putGameScreenController(this);

		mRes = getActivity().getResources();

		Configuration mConfiguration = controller.getConfiguration();
		mCustomization = controller.getCustomization();

		// The lookup key is getGameId(), which is 5, and the result is cast to the FreeCell config
		// type.
		mGameConfig = (FreeCellConfig)mConfiguration.getGameConfig(getGameId());


		mCContainers = new FCCardContainers(this);

		// The game space loaded from the config is passed to the new manager, which is then
		// installed in the base controller.
		GameSpace gs = (GameSpace)mGameConfig.loadGameSpace();
		mGameManager = new FreeCellGameManager(this, gs);
		setGameManager(mGameManager);
	}

	public static FreeCellActivityController getInstance(Controller controller, Activity activity)
	{
		// Reuses the controller that the constructor registered; a new one is built, and so
		// registers itself, only when none exists.
		FreeCellActivityController gsc = (FreeCellActivityController)controller.getGameScreenController(5);
		if(gsc == null) {
			gsc = new FreeCellActivityController(controller, activity);
		}
		return gsc;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);

		// The layout must be set before any findViewById below, or those lookups would return
		// null.
		activity.setContentView(R.layout.freecell_game_screen_v2);

		ViewGroup mainView = (ViewGroup)activity.findViewById(R.id.view_game_screen);
		applyWindowInsets(mainView);
		// getGameMainView later returns this view, so the cardsColumnRow lookup at the base-parent
		// step depends on this call.
		setMainView(getGameFragmentId(), mainView);
		mainView.setOnTouchListener(this);

		ViewGroup gameArena = (ViewGroup)activity.findViewById(R.id.gameArena);
		setGameArenaView(gameArena);

		// A space is appended to each resource title so the formatted value follows it, e.g.
		// "Score " then "350".
		scoreTextUiTask = new UpdateScreenInfoUiTask(
			mRes.getText(R.string.solit_game_score) + " ",
			(TextView)activity.findViewById(R.id.score_text)
		);
		moveCountTextUiTask = new UpdateScreenInfoUiTask(
			mRes.getText(R.string.spider_game_moves) + " ",
			(TextView)activity.findViewById(R.id.countMove_text)
		);

		ViewGroup cardsColumnRow = (ViewGroup)getGameMainView().findViewById(R.id.cardsColumnRow);
		mCContainers.setBaseParent(new BaseParentColumn(cardsColumnRow));

		// Clearing first keeps a repeated onCreate from adding a second set of ad containers.
		adController.clear();
		if(mCustomization.isSupportAds()) {
			Resources res = activity.getResources();
			
			if(res.getBoolean(R.bool.support_admob_banner)) {
				String adUnitId = res.getString(R.string.adunitid_freecell_game);
				adController.add(
					new AdContainer(activity, mainView, adUnitId, R.id.landscapeAdCont, 0)
				);
			}
			
			if(res.getBoolean(R.bool.support_admob_interstitial)) {
				// The customization supplies the interstitial skip count.
				adController.add(
					new InterstitialAdContainer(activity, res.getString(R.string.adunitid_interstitial), getGameCustom().interstitialAdSkipCount())
				);
			}
			
			// The containers are created for the current orientation.
			adController.create(mRes.getConfiguration().orientation);
		}

		menuManager.onCreate();
		// Runs last, once the views, counters, card base parent and menus are all in place.
		onPermitGameManager();
	}

	@Override
	public boolean hasSelectablePack(int pack)
	{
		return mGameManager.hasSelectablePack(pack);
	}

	@Override
	public int getGameId()
	{
		return 5;
	}

	private final class SetDealNumberUiTask implements Runnable
	{
		private String dealNumber;

		@Override
		public void run()
		{
			// The deal number is not shown on screen.
		}
	}

	@Override
	public void setDealNumber(int dealNumber)
	{
		// For example, 1234 becomes "#1234".
		dealNumberUiTask.dealNumber = "#" + String.valueOf(dealNumber);
		getActivity().runOnUiThread(dealNumberUiTask);
	}

	@Override
	public void setScore(int score)
	{
		scoreTextUiTask.text = String.valueOf(score);
		getActivity().runOnUiThread(scoreTextUiTask);
	}

	@Override
	public void refreshCardIllumination()
	{
		// The manager fills the shared map with the cards and decks to disable, and that map goes
		// to the base refresh together with the value 6.
		mGameManager.createDisableCardNDecks(mDisableCardNDeckColumns);

		refreshCardIllumination(6, mDisableCardNDeckColumns);
	}

	/**
	 * A reusable UI-thread task: callers write the public text field and then post the task, and
	 * run combines the fixed title with that text.
	 */
	public static final class UpdateScreenInfoUiTask implements Runnable
	{
		private SpannableStringBuilder mBuffer = new SpannableStringBuilder();
		private TextView mView;
		private CharSequence mTitle;
		public String text;

		public UpdateScreenInfoUiTask(CharSequence title, TextView view)
		{
			mTitle = title;
			mView = view;
		}

		@Override
		public void run()
		{
			// When the view is not shown, the update is skipped, and the value appears only after
			// a later set call.
			if(mView.isShown()) {
				// The buffer is cleared before each rebuild so the title appears once, e.g. "Score
				// " followed by the formatted "350".
				mBuffer.clear();
				mBuffer.append(mTitle);
				ActivityControllerTools.formatScreenInfoValue(mBuffer, text);
				mView.setText(mBuffer);
			}
		}
	}

	@Override
	public void setCountMove(int moveCount)
	{
		moveCountTextUiTask.text = String.valueOf(moveCount);
		getActivity().runOnUiThread(moveCountTextUiTask);
	}

	@Override
	public List<ListMenuItem> getActionBarItems()
	{
		Context context = getActivity();
		// Attributes 3, 4 and 5 of the theme supply the icon resource ids; the array is recycled
		// once all of them are read.
		TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
		final List<ListMenuItem> items = new ArrayList<ListMenuItem>(4);

		items.add(new ListMenuItem(
			12,
			null,
			a.getResourceId(3, 0))
		.setClickAnimated(true));
		items.add(new ListMenuItem(
			10,
			null,
			a.getResourceId(4, 0))
		.setClickAnimated(true));
		items.add(new ListMenuItem(
			11,
			null,
			a.getResourceId(5, 0))
		.setClickAnimated(true));
		// A hidden, disabled item with id 1000 that uses the same icon attribute as the first
		// item.
		items.add(new ListMenuItem(
			1000,
			null,
			a.getResourceId(3, 0)
		).setVisible(false).setEnable(false));

		a.recycle();

		return items;
	}

	@Override
	public List<ListMenuItem> getAppMenuItems()
	{
		final List<ListMenuItem> items = new ArrayList<ListMenuItem>(16);

		items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		items.add(new ListMenuItem(MENU_WINNING_GAME_ID, mRes.getString(R.string.menu_winning_deal), R.drawable.ic_menu_winning_deal));
		items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		// Both branches add one item, so the main menu keeps the same number of slots with or
		// without ads.
		if(mCustomization.isSupportAds()) {
			items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
		}
		else {
			items.add(blankMenuItem);
		}
		items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
		items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));

		final List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		// The game-specific entries go into a separate list, which receives help and the
		// beta-tester item and is then padded to a multiple of four before it is appended.
		getMenuGameItems(getActivity(), gameItems, null, getGameId());

		gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));

		addBetaTesterMenuItem(gameItems);

		setMenuItemsMultipleOfFour(gameItems);

		items.addAll(gameItems);
		return items;
	}

	@Override
	public void showSettingScreen()
	{
		Activity activity = getActivity();
		Intent intent = new Intent(activity, FreeCellPreferenceWithHeaders.class);
		activity.startActivity(intent);
	}

	@Override
	public void showStatisticScreen(int index)
	{
		final FragmentManager fm = getActivity().getFragmentManager();
		// Any statistics dialog already showing under this tag is dismissed first, so only one is
		// shown after the new one opens.
		Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
		if(statisticDialog instanceof DialogFragment) {
			((DialogFragment)statisticDialog).dismiss();
		}		

		Statistic statistic = mGameManager.getStatistic();
		Bundle data = new Bundle();
		data.putSerializable("statistic", statistic);
		// The index travels in the bundle; the reset path passes -1.
		data.putInt("index", index);
		AlertDialogFragment dialogFragment = new StatisticDialog.Builder()
		.setTitle(R.string.menu_stats)
		.setIcon(R.drawable.icon_19_piediagram)
		.setData(data)
		.create();
		dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
	}

	@Override
	public void showWrongMove()
	{
	}

	@Override
	public String getLeaderBoardId()
	{
		return getGameCustom().getLeaderBoardId(0);
	}

	@Override
	public void gameOver(Statistic statistic)
	{
		// Only the visibility change is posted to the UI thread, while saving, pushing and showing
		// the dialog continue on the calling thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getGameMainView().findViewById(R.id.gameArenaGameOverText).setVisibility(View.VISIBLE);
			}
		});

		// The game is saved and accomplishments are pushed before the game-over dialog appears.
		saveGame();
		pushAccomplishments();

		Bundle data = new Bundle();
		data.putSerializable("statistic", statistic);
		
		GameOverDialog.Builder builder = new GameOverDialog.Builder();
		builder
		.setId(DIALOG_GAME_OVER2)
		.setPositiveButton(R.string.menu_new_game)
		.setNeutralButton(R.string.dialog_exit)
		.setData(data)
		.setCancelable(true);

		AlertDialogFragment dialogFragment = builder.create();
		final FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, "dialogExit");
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data)
	{
		switch (id)
		{
			// The answer from the reset confirmation opened by StatisticDialog arrives here; only
			// the positive button resets and saves the statistic and reopens the screen, which
			// replaces the old dialog.
			case DIALOG_STATSTIC_RESET:
				if(which == DialogInterface.BUTTON_POSITIVE) {
					Statistic statistic = mGameManager.getStatistic();
					statistic.reset();
					mGameConfig.saveStatistic(statistic);
					showStatisticScreen(-1);
				}
			break;
			
			default:
				super.onClick(dialog, which, id, data);
			break;
		}
	}

	@Override
	public void fillCardCont(GameFields gf, Runnable drawCompletedAction)
	{
		// The game space and completion action must be stored before the containers are posted,
		// because running them draws from that state.
		mCContainers.setGameSpace((GameSpace)gf);
		mCContainers.setDrawCompletedAction(drawCompletedAction);
		getActivity().runOnUiThread(mCContainers);
	}

	@Override
	public CContainers getCardContainers()
	{
		return mCContainers;
	}


}
