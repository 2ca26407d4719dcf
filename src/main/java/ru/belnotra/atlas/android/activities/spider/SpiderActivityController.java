/*
 * Drives the spider game screen. It forwards game-manager callbacks such as score, move count,
 * card containers and game over to views, posting each update to the UI thread. It also manages
 * the menus, ads and a sliding home-cards bar. One instance is registered with the shared
 * Controller and reused across activity recreations, so state in its fields outlives a single
 * activity. The constructor loads the game space and game manager, and onCreate then binds views,
 * so onCreate must run before any UI callback. OpenCardBarUiTask is a single reusable Runnable
 * whose public fields are set by openCardsBar and appMenuSelected just before it is posted.
 */
package ru.belnotra.atlas.android.activities.spider;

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
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivityController;
import ru.belnotra.atlas.android.game.spider.GameSpace;
import ru.belnotra.atlas.android.game.spider.SpiderGameListener;
import ru.belnotra.atlas.android.game.spider.SpiderGameManager;
import ru.belnotra.atlas.android.widget.BaseParentColumn;
import ru.belnotra.atlas.client.configuration.SpiderConfig;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;

public final class SpiderActivityController extends AndroidActivityController implements SpiderGameListener {
	
	private final static String TAG = "SpiderAControllerG5";
	/**
	 * Debug logging in this class is switched by the app-wide DEBUG flag.
	 */
	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * Action-bar id of the button that toggles the home-cards bar; it has no app-menu text.
	 */
	public static final int MENU_OPEN_HOME_CARDS_ID = 2000;

	private final Resources mRes;
	private final Customization mCustomization;
	private SpiderConfig mGameConfig;
	private SpiderCContainers mCContainers;
	private SpiderGameManager mGameManager;
	private ViewGroup mHomeCardsCont;
	private final OpenCardBarUiTask mOpenCardBarUiTask;
	private FreeCellActivityController.UpdateScreenInfoUiTask scoreTextUiTask;
	private FreeCellActivityController.UpdateScreenInfoUiTask moveCountTextUiTask;
	/**
	 * Reused on every illumination refresh: the game manager fills it and it is then passed to the
	 * base refresh.
	 */
	private ArrayMap<Integer, List<Integer>> mDisableCardNDeckColumns 
							= new ArrayMap<>();
	
	/*
	 * Конструктор.
	 */
	private SpiderActivityController(Controller controller, Activity activity) {
		// The controller registers itself first, so that getInstance finds this instance through
		// getGameScreenController(4) on later calls.
		super(controller, activity);
		controller.putGameScreenController(this);
		
		mRes = activity.getResources();
		Configuration configuration = controller.getConfiguration();
		mCustomization = controller.getCustomization();
		// The game config is looked up by getGameId, which is 4, and is cast to SpiderConfig.
		mGameConfig = (SpiderConfig) configuration
				.getGameConfig(getGameId());
		mCContainers = new SpiderCContainers(this);
		
		// A saved game space is loaded from the config and given to a new game manager, which is
		// also registered with the base class.
		GameSpace gs = (GameSpace)this.mGameConfig.loadGameSpace();
		this.mGameManager = new SpiderGameManager(this, gs);
		this.setGameManager(mGameManager);
		mOpenCardBarUiTask = new OpenCardBarUiTask();
	}
	
	/*
	 * Возвращает единственное объект класса.
	 */
	public static SpiderActivityController getInstance(Controller controller, 
														Activity activity) {
		// The controller is looked up under game id 4. A new one is built only when none is
		// registered, and the constructor then registers it. The activity argument is used only in
		// that case.
		SpiderActivityController ac = (SpiderActivityController) controller.getGameScreenController(4);
		if (ac == null) {
			ac = new SpiderActivityController(controller, activity);
		}
		return ac;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		
		// setContentView must come before every findViewById call below, or those lookups would
		// return null.
		activity.setContentView(R.layout.spider_game_screen_v2);

		ViewGroup mainView = (ViewGroup) activity
				.findViewById(R.id.view_game_screen);
		applyWindowInsets(mainView);
		setMainView(getGameFragmentId(), mainView);

		mainView.setOnTouchListener(this);
        
        setGameArenaView((ViewGroup) activity.findViewById(R.id.gameArena));

        // Each UI task keeps a fixed prefix such as "Score " and the TextView it writes to.
        // setScore and setCountMove later swap in only the number.
        scoreTextUiTask = new FreeCellActivityController.UpdateScreenInfoUiTask(
                mRes.getText(R.string.solit_game_score) + " ", 
                (TextView) activity.findViewById(R.id.score_text));
        
        moveCountTextUiTask = new FreeCellActivityController.UpdateScreenInfoUiTask(
                mRes.getText(R.string.spider_game_moves) + " ", 
                (TextView) activity.findViewById(R.id.countMove_text));
        
        ViewGroup cardsColumnRow = (ViewGroup)this.getGameMainView()
        		.findViewById(R.id.cardColumnRow);
        // Card columns are laid out inside the cardColumnRow view of the main game view.
        this.mCContainers.setBaseParent(new BaseParentColumn(cardsColumnRow));
        
        /** Установка рекламы. */
        adController.clear();
        if(mCustomization.isSupportAds()) {
        		Resources res = activity.getResources();
        		// The banner and the interstitial are each added only when ads are supported and
        		// their resource flag is true. create then builds them for the current
        		// orientation.
        		if (res.getBoolean(R.bool.support_admob_banner)) {
        			String adUnitId = res.getString(R.string.adunitid_spider_game);
			adController.add(
				    new AdContainer(
				            activity,
				            getGameMainView(),
				            adUnitId,
				            R.id.landscapeAdCont,
				            0));
        		}
        		
        		if (res.getBoolean(R.bool.support_admob_interstitial)) {
        			adController.add( 
        					new InterstitialAdContainer(
        							activity,
        							res.getString(R.string.adunitid_interstitial),
        							this.getGameCustom().interstitialAdSkipCount()
        							));
        		}
        		adController.create(res.getConfiguration().orientation);
		}
        
        // The home-cards container must be bound before any openCardsBar call runs its task,
        // because the task reads it.
        mHomeCardsCont = (ViewGroup)activity.findViewById(R.id.home_cards);
        
        
        super.menuManager.onCreate();
        // The game manager is permitted only after all views and menus are set up.
        onPermitGameManager();
        
	}	// onCreate

	@Override
	public int getGameId() {
		return 4;
	}

	@Override
	public boolean hasSelectablePack(int packResIdId) {
		// Delegates to the game manager with the pack resource id.
		return mGameManager.hasSelectablePack(packResIdId);
	}

	
	
	@Override
	public boolean appMenuSelected(int id, View v) {
		boolean result = true;

		// The base class handles shared menu ids first. Only the home-cards id is handled here,
		// and any other id makes the method return false.
		if (!super.appMenuSelected(id, v)) {
			switch (id) {
			case SpiderActivityController.MENU_OPEN_HOME_CARDS_ID:
				// Toggles the bar: when the task reports it open, showCardBar becomes false and
				// the bar slides closed. The permanently and openAnim flags keep their previous
				// values.
				mOpenCardBarUiTask.showCardBar = !mOpenCardBarUiTask.opened;
				this.getActivity().runOnUiThread(mOpenCardBarUiTask);
			break;
			
			default :
				result = false;
			break;
			}
		}
		return result;
	}


	@Override
	protected String menuIdToString(int id) {
		String result;

		switch (id) {
		case SpiderActivityController.MENU_OPEN_HOME_CARDS_ID:
			// The home-cards item has no text, so null is returned for it.
			result = null;
		break;
		default:
			result = super.menuIdToString(id);
		break;
		}

		return result;
	}
	
	@Override
   public void setScore(int score) {
        // The single task object is updated and then posted. If several updates arrive before it
        // runs, it shows only the latest value.
        scoreTextUiTask.text = String.valueOf(score);
        getActivity().runOnUiThread(scoreTextUiTask);
    }

	@Override
	public void refreshCardIllumination() {
		// The game manager fills the reused map before it is passed, together with 6, to the base
		// refresh.
		mGameManager.createDisableCardNDecks(
				this.mDisableCardNDeckColumns);
		refreshCardIllumination(
				6,
				mDisableCardNDeckColumns);
				
	}

	@Override
	public void setCountMove(int moveCount) {
		moveCountTextUiTask.text = String.valueOf(moveCount);
        getActivity().runOnUiThread(moveCountTextUiTask);
		
	}

	
	public void deckClick() {
        if (!this.isLockUi(GameFields.GF_LOCK_ACTION_BAR)) {
		
            // The last selected card is deselected before drawing, so that no selection stays on a
            // card that the draw moves.
            this.setSelectCard(this.getLastSelectCard(), false);//!important
            mGameManager.deckDraw();
        }
	}
	
	/*******************************OPEN_CARDS_BAR**************************************************/
	private final class OpenCardBarUiTask implements java.lang.Runnable {

		/**
		 * Requested state: true opens the bar and false closes it.
		 */
		public boolean showCardBar;
		/**
		 * Last state applied by run. openCardsBar compares against it to decide whether an
		 * animation will play.
		 */
		public boolean opened = false;
		/**
		 * When false, opening shows the bar without the slide-in animation.
		 */
		public boolean openAnim;
		/**
		 * Callback run when the bar reaches its state, either right away or from an animation
		 * listener.
		 */
		public Runnable drawCompletedAction;
		private OpenBarAnimationListener openBarAnimationListener = new OpenBarAnimationListener();
		private CloseBarAnimationListener closeBarAnimationListener = new CloseBarAnimationListener();
		final int duration = mRes.getInteger(R.integer.def_value_spider_animation_bar_duration);
		private CountDownTimer timer;
		/**
		 * When true, opening starts no auto-close timer and the timer's finish does not close the
		 * bar.
		 */
		public boolean permanently;

		@Override
		public void run() {
			Context context = getActivity();
			int orientation = context.getResources().getConfiguration().orientation;

			// In portrait the bar is not animated or hidden here. The callback runs and the bar
			// counts as open.
			if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				if (drawCompletedAction != null)
					drawCompletedAction.run();
				opened = true;
				return;
			}
			
			if (!showCardBar) {
				if (DEBUG) Log.d(TAG, "OpenBarClickListener View.VISIBLE");
				
				// Closing a bar that is already hidden runs the callback at once, with no
				// animation.
				if (mHomeCardsCont.getVisibility() == View.GONE) {
					if (drawCompletedAction != null)
						drawCompletedAction.run();
					opened = false;
					permanently = false;
					return;
				}	 
				
				// Closing slides the bar out with slide_right. The close listener hides the view
				// and runs the callback when the animation ends.
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_right);
				animation.setAnimationListener(closeBarAnimationListener);
				animation.setDuration(duration);

				LayoutAnimationController controller = new LayoutAnimationController(animation, 0f);
				mHomeCardsCont.setLayoutAnimation(controller);
				mHomeCardsCont.scheduleLayoutAnimation();
				mHomeCardsCont.invalidate();
				opened = false;
				permanently = false;
			} else {
				// Any pending auto-close timer is cancelled first, so that only one countdown is
				// active at a time.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				
				if (!permanently) {
					// A bar that is not permanent gets an auto-close countdown, with its length in
					// milliseconds read from a resource and ticks every 1000 ms.
					timer = new BarCountDownTimer(mRes.getInteger(R.integer.def_value_spider_auto_close_bar_count), 1000);
					timer.start();
				}

				// If the bar is already visible, the callback runs at once and the open animation
				// is not replayed.
				if (mHomeCardsCont.getVisibility() == View.VISIBLE) {
					if (drawCompletedAction != null)
						drawCompletedAction.run();
					opened = true;
					return;
				}

				mHomeCardsCont.setVisibility(View.VISIBLE);
				
				// The callback of a newly shown bar runs from the open listener, and only when the
				// slide-in animation is used.
				if (this.openAnim) {
					Animation animation = AnimationUtils.loadAnimation(context,
							R.anim.slide_left);
					animation.setAnimationListener(openBarAnimationListener);
					animation.setDuration(duration);
	
					LayoutAnimationController controller = new LayoutAnimationController(
							animation, 0f);
					mHomeCardsCont.setLayoutAnimation(controller);
					mHomeCardsCont.scheduleLayoutAnimation();
				} 
				mHomeCardsCont.invalidate();
				opened = true;
			}
		}

		private final class CloseBarAnimationListener implements
				Animation.AnimationListener {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is hidden only after the slide-out ends, so the animation stays visible
				// while it plays.
				mHomeCardsCont.setVisibility(View.GONE);
				
				if (drawCompletedAction != null) 
					drawCompletedAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		}

		private final class OpenBarAnimationListener implements
				Animation.AnimationListener {

			@Override
			public void onAnimationEnd(Animation animation) {
				
				if (drawCompletedAction != null) 
					drawCompletedAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		}
		
		private final class BarCountDownTimer extends CountDownTimer {

		    public BarCountDownTimer(long millisInFuture, long countDownInterval) {
		        super(millisInFuture, countDownInterval);
		    }

		    @Override
		    public void onTick(long millisUntilFinished) {
		    	
		    }

		    @Override
		    public void onFinish() {
		    	// Auto-close happens only when the bar is still non-permanent, the activity
		    	// exists, the orientation is not portrait and the bar is showing. Otherwise the
		    	// finish does nothing.
		    	if (!permanently 
		    			&& getActivity() != null
		    			&& getActivity().getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT 
		    			&& mHomeCardsCont.getVisibility() == View.VISIBLE) {
					showCardBar = false;
					permanently = false;
					// The task runs directly here with showCardBar set to false, so it takes the
					// closing path.
					OpenCardBarUiTask.this.run();
		    	}
		    }

		}
		
	};//OpenCardBarUiTask
	
	@Override
    public void onOpenActionBar(boolean open) {
        if(DEBUG) Log.d(TAG, "onOpenActionBar " + open);
        super.onOpenActionBar(open);
        // Opening the action bar also opens the home-cards bar without animation and not
        // permanently, which starts its auto-close countdown.
        if(open) this.openCardsBar(true, false, false, null);
        
    }
	
	@Override
	public void updateConfiguration(android.content.res.Configuration newConfig) {
		super.updateConfiguration(newConfig);
		// The home-cards bar is set up again for the new orientation after the base update.
		initHomeCardCont(newConfig.orientation);
	}
	
	private void initHomeCardCont(int orientation) {
		ListMenuItem menuItem = getActionBarItem(MENU_OPEN_HOME_CARDS_ID);
		// In portrait the toggle item is disabled and hidden, and the bar is shown and opened
		// permanently. In landscape the item is enabled and the bar is closed.
		if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			menuItem.setEnable(false);
			menuItem.setVisible(false);
			mHomeCardsCont.setVisibility(View.VISIBLE);
			this.openCardsBar(true, true, null);
		} else {
			menuItem.setEnable(true);
			menuItem.setVisible(true);
			openCardsBar(false, false, null);
		}
		// The action-bar item is redrawn on the UI thread after its enabled and visible flags
		// change.
		this.updateActionBarOnUiThread(MENU_OPEN_HOME_CARDS_ID);  
	}
	
	@Override
	public int openCardsBar(boolean opened, boolean permanently, Runnable drawCompletedAction) {
		// Public entry point: the bar always opens with animation.
		return openCardsBar(opened, permanently, true, drawCompletedAction);
	}
	
	int openCardsBar(boolean opened, boolean permanently, boolean openAnim, Runnable drawCompletedAction) {
		
		// Returns the time the caller should wait. It is 0 when the requested state equals the
		// last applied state, for example open requested while opened is already true. Otherwise
		// it is the animation duration.
		int oDuration = (mOpenCardBarUiTask.opened == opened)
						? 0 : mOpenCardBarUiTask.duration;
		
		// All fields are set before the task is posted, so run sees a consistent request.
		mOpenCardBarUiTask.showCardBar = opened;
		mOpenCardBarUiTask.drawCompletedAction = drawCompletedAction;
		mOpenCardBarUiTask.openAnim = openAnim;
		mOpenCardBarUiTask.permanently = permanently;
    	
    	getActivity().runOnUiThread(mOpenCardBarUiTask);
    	
    	return oDuration;
	}

	@Override
    public List<ListMenuItem> getActionBarItems() {
        Context context = getActivity();
        // Icon resource ids are read from the Theme styleable by index, and the TypedArray is
        // recycled after the last read.
        TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
        List<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
        items.add(new ListMenuItem(MENU_MENU_ID, null,
                a.getResourceId(3, 0))
                .setClickAnimated(true));

        items.add(new ListMenuItem(MENU_UNDO_ID, null,
                a.getResourceId(4, 0))
                .setClickAnimated(true));

        items.add(new ListMenuItem(MENU_REDO_ID, null,
                a.getResourceId(5, 0))
                .setClickAnimated(true));

        // Unlike the first three items, the home-cards item is not click-animated.
        items.add(new ListMenuItem(MENU_OPEN_HOME_CARDS_ID, null,
                a.getResourceId(13, 0)));
        
        a.recycle();
        return items;
    }
	
	 @Override
    public List<ListMenuItem> getAppMenuItems() {
        List<ListMenuItem> items =  new ArrayList<ListMenuItem>(16);

        items.add(new ListMenuItem(MENU_NEW_GAME_ID,
                mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));

        items.add(new ListMenuItem(MENU_RESTART_ID,
                mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        
        items.add(new ListMenuItem(MENU_WINNING_GAME_ID,
                mRes.getString(R.string.menu_winning_deal), R.drawable.ic_menu_winning_deal));

        items.add(new ListMenuItem(MENU_SETTINGS_ID,
                mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));

        if (mCustomization.isSupportAds()) {
            items.add(new ListMenuItem(MENU_CREDITS_ID,
                    mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
        } else {
            // Without ads a blank item takes the credits slot, so the items after it keep their
            // positions.
            items.add(blankMenuItem);
        }

        items.add(new ListMenuItem(MENU_LEADERBOARDS_ID,
                mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));

        items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID,
                mRes.getString(R.string.menu_achievements),
                R.drawable.ic_menu_achievements));

        items.add(new ListMenuItem(MENU_STATS_ID,
                mRes.getString(R.string.menu_stats),
                R.drawable.ic_menu_statistics));

        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
        // Game-specific items are collected, help and the beta-tester item are added, and then the
        // setMenuItemsMultipleOfFour step is applied to this list only.
        getMenuGameItems(getActivity(), gameItems, null, getGameId());

        gameItems.add(new ListMenuItem(MENU_HELP_ID,
                mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));

        addBetaTesterMenuItem(gameItems);

        setMenuItemsMultipleOfFour(gameItems);
        
        items.addAll(gameItems);

        return items;
    }
	 
	@Override
	public void showSettingScreen() {
        Activity activity = getActivity();

        // Settings open as a separate activity.
        Intent intent = new Intent(activity, SpiderPreferenceWithHeaders.class);
        activity.startActivity(intent);
	}

	@Override
    public void showStatisticScreen(int index) {
        FragmentManager fm = getActivity().getFragmentManager();
        // An open statistics dialog with the same tag is dismissed first, so reopening it, for
        // example after a reset, does not stack two dialogs.
        Fragment prev = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if (prev instanceof DialogFragment) {
            ((DialogFragment)prev).dismiss();
        }

        StatisticList statisticList = mGameManager.getStatisticList();
        Bundle data = new Bundle();
        // The dialog receives the whole statistic list and the index of the entry to show.
        data.putSerializable("statisticList", statisticList);
        data.putInt("index", index);
        
        AlertDialogFragment df = new StatisticDialog.Builder()
                .setTitle(R.string.menu_stats)
                .setIcon(R.drawable.icon_19_piediagram)
                .setData(data).create();
        df.show(fm, String.valueOf(DIALOG_STATSTIC));
    }
	
	@Override
	 public String getLeaderBoardId() {
        StatisticList statisticList = mGameManager.getStatisticList();
        // The leaderboard is chosen from the id of the currently selected statistic, not from its
        // list index.
        int index = statisticList.getCurrentStatsId();
        int id = statisticList.getStatisticAt(index).getId();
        return getGameCustom().getLeaderBoardId(id);
	 }
	
	@Override
	public void gameOver(Statistic statistic) {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The game-over text is shown on the UI thread. The save and the dialog
                        // below run on the calling thread.
                        getGameMainView().findViewById(R.id.gameArenaGameOverText).setVisibility(View.VISIBLE);
                    }
                }
        );

        //Сохранение игры.
        saveGame();

        pushAccomplishments();
        
        Bundle data = new Bundle();
        // The key "statistic" must match the key GameOverDialog reads from its data bundle.
        data.putSerializable("statistic", statistic);
        
        GameOverDialog.Builder build = new GameOverDialog.Builder();
        build.setId(DIALOG_GAME_OVER2)
                .setPositiveButton(R.string.menu_new_game)
                .setNeutralButton(R.string.dialog_exit)
                .setData(data)
                .setCancelable(true);


        AlertDialogFragment dialogFragment = build.create();
        FragmentManager fm = getActivity().getFragmentManager();
        // The dialog is tagged with its id, which lets it be found in the fragment manager by that
        // tag.
        dialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
        
	}
	
	@Override
	public void showWrongMove() {
	}
	
	@Override
	public void showWrongMove(int wrongMoveResId) {
		// A short toast with a fixed message is shown.
		showToast(R.string.spider_game_dialog_wrong_move_1, Toast.LENGTH_SHORT);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
        switch (id) {
            case DIALOG_STATSTIC_RESET:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // On confirmation, the statistic at the given position is reset and the list
                    // is saved. The statistics screen then reopens at the same index.
                    int index = data.getInt("position");
                    StatisticList statisticList = mGameManager.getStatisticList();
                    statisticList.getStatisticAt(index).reset();
                    mGameConfig.saveStatistic(statisticList);
                    showStatisticScreen(index);
                }
                break;
            default:
                // All other dialog ids are handled by the base class.
                super.onClick(dialog, which, id, data);
        }
	}
	
	@Override
	public void fillCardCont(GameFields gf, Runnable drawCompletedAction) {
		// The containers get the game space and callback first and then run themselves on the UI
		// thread. The cast requires a spider GameSpace.
		this.mCContainers.setGameSpace((GameSpace)gf);
		mCContainers.setDrawCompletedAction(drawCompletedAction);
        getActivity().runOnUiThread(mCContainers);
	}
	
	@Override
	public CContainers getCardContainers () {
		return mCContainers;
	}

	public static final class DeckClickListener implements android.view.View.OnClickListener
	{
		
		/**
		 * While true, deck clicks are ignored.
		 */
		private boolean mLock = false;
		private SpiderActivityController sac;
		
		public DeckClickListener(SpiderActivityController sac)
		{
			this.sac = sac;
		}
		
		public void setLockTouch(boolean value)
		{
			mLock = value;
		}
		
		@Override
		public void onClick(View v)
		{
		    // A deck click draws only when the listener is not locked and no menu is open.
		    // deckClick then also checks the action-bar UI lock.
		    if (!mLock && !sac.isOpenMenu())
		    	sac.deckClick();
		}
		
	} // DeckClickListener

}
