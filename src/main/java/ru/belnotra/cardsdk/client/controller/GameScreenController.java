/*
 * Runs an Android card-game screen, linking the activity lifecycle, a game-play mechanics object,
 * ads, fragment controllers and the online multiplayer layer. Lifecycle, network, focus,
 * configuration, lock and page events go to the mechanics object, the ad controller and each
 * registered fragment controller. setGameManager has to run before onCreate, onResume or onPause,
 * which use the mechanics object without a null check. Touches pass through a gesture detector to
 * the tap handlers, and menu ids are routed by appMenuSelected. User moves go through moveByUser
 * into the mechanics and, on a multiplayer client, out as remote calls that run on the game
 * thread. methodInvocation decodes incoming remote calls by method id, and many screen actions are
 * empty hooks for subclasses.
 */
package ru.belnotra.cardsdk.client.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.AdvancedGestureDetector;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTapListener;
import ru.belnotra.cardsdk.android.widget.ClothOnGestureListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.android.widget.animation.RotateCardsUiTask;
import ru.belnotra.cardsdk.android.widget.animation.TransitionCardsUiTask;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.IMPGamePlayMechanics;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Streaming;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Subclasses must supply menu and action-bar state, action-bar items and the game id, which every
 * configuration, customization and profile lookup here is keyed by.
 */
public abstract class GameScreenController implements GameListener, GameHelper.GameHelperListener, IActivityController,
		ClothOnGestureListener {

	private static final String TAG = "GameScreenController";

	// menu items
	public static final int MENU_ACHIEVEMENTS_ID = 15;
	public static final int MENU_BETA_TESTERS_ID = 18;

	/**
	 * Neither this id nor MENU_PRESETGAME_ID has a case in appMenuSelected, so selecting either
	 * falls to the default branch and returns false.
	 */
	public static final int MENU_BLANK_ID = 1000;
	public static final int MENU_COMMUNITY_ID = 17;
	public static final int MENU_CREDITS_ID = 14;
	public static final int MENU_HELP_ID = 5;
	public static final int MENU_LEADERBOARDS_ID = 16;
	public static final int MENU_MENU_ID = 12;
	public static final int MENU_MULTIPLAYER_ID = 7;
	public static final int MENU_NEXT_ID = 9;
	public static final int MENU_NEW_GAME_ID = 1;
	public static final int MENU_PRESETGAME_ID = 100;
	public static final int MENU_REDO_ID = 11;
	public static final int MENU_RESTART_ID = 2;
	public static final int MENU_SETTINGS_ID = 3;
	public static final int MENU_STATS_ID = 4;
	public static final int MENU_UNDO_ID = 10;
	public static final int MENU_WINNING_GAME_ID = 8;

	/**
	 * The field is static, so each constructor call overwrites it and the most recently built
	 * controller sets debug logging for every instance.
	 */
	private static boolean DEBUG = false;

	/**
	 * Receives the same lifecycle, network and configuration calls that go to the fragment
	 * controllers, and the ad show requests from onShowAd.
	 */
	protected AdController adController = new AdController();
	private final Configuration mConfiguration;
	private final Customization mCustomization;
	private final Controller mController;

	private Activity mActivity;
	/**
	 * Iterated by index with valueAt, so broadcasts reach every registered fragment controller
	 * whatever its key; callers fill it through getFragmentControllers.
	 */
	private SparseArray<IFragmentController> mFragmentControllers = new SparseArray<IFragmentController>();

	/**
	 * флаг: остановить gameHelper в onStop, выставляется при выходе из приложения
	 */
	private boolean mDoStopGameHelper;

	/**
	 * Bound to the main looper, so work posted by showWrongMove runs on the UI thread whichever
	 * thread reports the wrong move.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private int mChatFragmentId;
	private int mCurrentItemPage;

	/*
	 * признак сетевой (многопользовательской) игры
	 */
	private boolean mMultiPlayer;

	private ViewGroup mGameArenaView;
	/**
	 * setMainView compares each incoming fragment id with this value, so it must be set before the
	 * game fragment registers its view, or onGameMainView never fires; it defaults to 0.
	 */
	private int mGameFragmentId;

	/**
	 * Set only through setGameManager; several lifecycle and menu methods call it without a null
	 * check.
	 */
	private IGamePlayMechanics mGameManager;

	/**
	 * Holds the selected pack, with -1 meaning none; onPause resets it without deselecting the
	 * view.
	 */
	private int mLastSelectPack = -1;

	/**
	 * Root views keyed by fragment id; a lookup before registration returns null.
	 */
	private SparseArray<ViewGroup> mMainViews = new SparseArray<ViewGroup>();

	/**
	 * One toast is reused, so repeated wrong moves update the toast already on screen instead of
	 * queuing new ones.
	 */
	private Toast mWrongMoveToast;

	private int mThemeId;
	private String mLanguage;

	public boolean lefthanders;
	/**
	 * Starts as the opposite of the move-by-click-only setting, then follows
	 * setActivationDragMode; hasDragMod reports it.
	 */
	private boolean mDragMode;

	/**
	 * Wraps an AdvancedGestureDetector that reports back to this controller's tap callbacks;
	 * onTouch feeds it every event.
	 */
	private GestureDetector gestureDetector;
	private boolean destroyed;

	/**
	 * mConfiguration must be assigned before getGameConfig, which looks up the config by
	 * getGameId. That method is abstract, so a subclass override runs here before the subclass's
	 * own fields are initialized.
	 */
	public GameScreenController(Controller controller, Activity activity) {
		mController = controller;
		mActivity = activity;

		mConfiguration = controller.getConfiguration();
		mCustomization = controller.getCustomization();

		final GameConfig gc = getGameConfig();

		mThemeId = mConfiguration.getThemeId();
		mLanguage = mConfiguration.getLanguage();
		lefthanders = gc.isLeftHanded();
		mDragMode = !gc.isMoveByClickOnly();

		gestureDetector = new GestureDetector(activity, new AdvancedGestureDetector(activity, this));

		// Overwrites the static flag shared by all instances.
		DEBUG = controller.app.isDebug();
	}

	@Override
	public Controller getController() {
		return mController;
	}

	@Override
	public SparseArray<IFragmentController> getFragmentControllers() {
		return mFragmentControllers;
	}

	@Override
	public AccumulatedStatistics getAccumulatedStatistics() {
		// Statistics, config and customization are looked up again on each call by the current
		// game id, not cached.
		return mConfiguration.getAccumulatedStatistics(getGameId());
	}

	@Override
	public GameConfig getGameConfig() {
		return mConfiguration.getGameConfig(getGameId());
	}

	@Override
	public GameCustom getGameCustom() {
		return mCustomization.getGameCustom(getGameId());
	}

	@Override
	public OnlineManager getOnlineManager() {
		// Returns null in this class. With the multiplayer flag false, isMPServer and isMPClient
		// short-circuit before touching the result; the multiplayer paths rely on a subclass
		// override.
		return null;
	}

	public boolean isMultiPlayer() {
		return mMultiPlayer;
	}

	public void setMultiPlayer(boolean multiPlayer) {
		mMultiPlayer = multiPlayer;
	}

	@Override
	public void setPlayerBar(int playerNum, GameFields fields) {

	}

	@Override
	public CardTapListener getCardDoubleClickListener() {
		return null;
	}

	/**
	 * Pushes the current resource configuration to the ads and fragments before the mechanics
	 * object is released to continue.
	 */
	@Override
	public void onPermitGameManager() {
		updateConfiguration(getActivity().getResources().getConfiguration());
		mGameManager.onPermitGameManager();
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public int getChatFragmentId() {
		return mChatFragmentId;
	}

	public void setChatFragmentId(int fragmentId) {
		mChatFragmentId = fragmentId;
	}

	@Override
	public int getGameFragmentId() {
		return mGameFragmentId;
	}

	public void setGameFragmentId(int fragmentId) {
		mGameFragmentId = fragmentId;
	}

	@Override
	public void setMainView(int fragmentId, ViewGroup mainView) {
		mMainViews.put(fragmentId, mainView);
		if (fragmentId == mGameFragmentId) {
			onGameMainView(mainView);
		}
	}

	@Override
	public ViewGroup getGameMainView() {
		return mMainViews.get(mGameFragmentId);
	}

	public ViewGroup getMainView(int fragmentId) {
		return mMainViews.get(fragmentId);
	}

	public ViewGroup getGameArenaView() {
		return mGameArenaView;
	}

	@Override
	public void setGameArenaView(ViewGroup arenaView) {
		mGameArenaView = arenaView;
	}

	/**
	 * Empty hook, called from setMainView once the game fragment's root view arrives.
	 */
	public void onGameMainView(ViewGroup view) {
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		destroyed = false;
		mActivity = activity;
		mController.onCreateActivity(activity);

		setFullScreen(getGameConfig().isFullScreen());

		mGameManager.onCreate();
		adController.onCreate();
	}

	@Override
	public void onStart() {
		if (DEBUG) Log.v(TAG, "onStart");

		Activity activity = getActivity();
		GameHelper gh = mController.getGameHelper();

		if (gh != null) {
			mDoStopGameHelper = false;
			gh.onStart(activity);
		}
	}

	@Override
	public void onStop() {
		if (DEBUG) Log.v(TAG, "onStop");

		GameHelper gh = mController.getGameHelper();

		if (gh != null) {
			if (mDoStopGameHelper) {
				mDoStopGameHelper = false;
				gh.onStop();
			}
		}
	}

	@Override
	public void onResume() {
		getController().putGameScreenController(this);
		mActivity.setRequestedOrientation(getGameConfig().getOrientation());
		mGameManager.onResume();
		adController.onResume();
	}

	@Override
	public void onPause() {
		mGameManager.onPause();
		mLastSelectPack = -1;
		adController.onPause();
		getCardContainers().onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveGame();
	}

	@Override
	public void onNetConnected() {
		adController.onNetConnected();
		if (mGameManager != null) {
			mGameManager.onNetConnected();
		}

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).onNetConnected();
		}
	}

	@Override
	public void onNetNotAvailable() {
		adController.onNetNotAvailable();
		if (mGameManager != null) {
			mGameManager.onNetNotAvailable();
		}

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).onNetNotAvailable();
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		adController.onDestroy();

		if (mGameManager != null) {
			mGameManager.onDestroy();
		}

		// The online manager is told only when the multiplayer flag is set.
		if (isMultiPlayer()) {
			getOnlineManager().onDestroyActivity();
		}
	}

	@Override
	public void onFinishActivity() {
		saveGame();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mGameManager != null) {
			mGameManager.onWindowFocusChanged(hasFocus);
		}

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				onUp();
			}
		}

		return true;
	}

	@Override
	public void onUp(){
	}

	@Override
	public void onDoubleTap() {
		openMenu(!isOpenMenu());
	}

	@Override
	public void onSingleTap() {
		if (mGameManager != null) {
			mGameManager.onSingleTap();
		}
	}

	@Override
	public void onShowPress() {
	}

	public abstract boolean isOpenMenu();

	public abstract boolean isOpenActionBar();

	public void onClickExitApp() {
		// The flag is set after the controller handles the exit, so the next onStop stops the
		// Games helper.
		mController.onClickExitApp();
		mDoStopGameHelper = true;
	}

	public void onShowAd(Runnable action) {
		// The same action goes to this controller's ads and to each fragment controller's ads.
		adController.show(action);

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).getAdController().show(action);
		}
	}

	@Override
	public IGamePlayMechanics getGamePlayMechanics() {
		return mGameManager;
	}

	@Override
	public void setGameManager(IGamePlayMechanics gameManager) {
		mGameManager = gameManager;
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		updateConfiguration(newConfig);
	}

	@Override
	public void updateConfiguration(android.content.res.Configuration newConfig) {
		if (DEBUG) Log.d(TAG, "updateConfiguration");

		adController.updateConfiguration(newConfig);

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).updateConfiguration(newConfig);
		}
	}

	public void clickUndoRedo(boolean redo) {
		// Reads the redo or undo action-bar item; a missing or disabled item ends the call with
		// only a log line.
		ListMenuItem menuItem = null;

		if (redo) {
			menuItem = getActionBarItem(MENU_REDO_ID);
		} else {
			menuItem = getActionBarItem(MENU_UNDO_ID);
		}

		if (menuItem == null || !menuItem.isEnable()) {
			Log.i(TAG, "clickUndoRedo menuItem=null or menuItem is disable");
			return;
		}

		// Clears the current selection before the mechanics undo or redo the move.
		setSelectCard(getLastSelectCard(), false);
		mGameManager.onUndoRedo(redo);
	}

	public void saveGame() {
		if (DEBUG) Log.v(TAG, "saveGame");
		mGameManager.cancelGameThread();
	}

	public List<ListMenuItem> getAppMenuItems() {
		return null;
	}

	public List<ListMenuItem> getActionBarItems() {
		return null;
	}

	public void openMenu(boolean open) {
	}

	public void openActionBar(boolean openScreenMenu) {
	}

	/**
	 * Returns true for every listed id even when the action is skipped. For example, MENU_UNDO_ID
	 * while the action-bar lock is set returns true and does nothing, and MENU_ACHIEVEMENTS_ID
	 * with online services unavailable also returns true.
	 */
	public boolean appMenuSelected(int iitem, View v) {
		boolean isActions = true;

		switch (iitem) {
			case MENU_NEW_GAME_ID:
				onNewGameClicked(v);
				break;
			case MENU_RESTART_ID:
				onRestartGameClicked();
				break;
			case MENU_UNDO_ID:
				if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR))
					clickUndoRedo(false);
				break;
			case MENU_REDO_ID:
				if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR))
					clickUndoRedo(true);
				break;
			case MENU_MENU_ID:
				openMenu(!isOpenMenu());
				break;
			case MENU_STATS_ID:
				showStatisticScreen(-1);
				break;
			case MENU_SETTINGS_ID:
				showSettingScreen();
				break;
			case MENU_CREDITS_ID:
				showCreditsScreen();
				break;
			case MENU_HELP_ID:
				showHelp();
				break;
			case MENU_MULTIPLAYER_ID:
				if (supportOnlineServices()) showMultiPlayerDialog();
				break;
			case MENU_WINNING_GAME_ID:
				onWinningGameClicked();
				break;
			case MENU_ACHIEVEMENTS_ID:
				if (supportOnlineServices()) onShowAchievementsRequested();
				break;
			case MENU_LEADERBOARDS_ID:
				if (supportOnlineServices()) onShowLeaderboardsRequested(v);
				break;
			case MENU_COMMUNITY_ID:
				onShowCommunityRequested();
				break;
			case MENU_BETA_TESTERS_ID:
				onShowBetaTesterRequested();
				break;
		default:
			isActions = false;
		}

		return isActions;
	}

	public void recreateActivity() {
	}

	/**
	 * The new-game, restart and winning-game entries pass their start mode to the startGaming
	 * hook, which is empty here.
	 */
	public void onNewGameClicked(View v) {
		startGaming(GameManager.START_MODE_NEW);
	}

	public void onRestartGameClicked() {
		startGaming(GameManager.START_MODE_RESTART);
	}

	public void onWinningGameClicked() {
		startGaming(GameManager.START_MODE_WINNING);
	}

	public void showCreditsScreen() {
	}

	public void showMultiPlayerDialog() {
	}

	@Override
	public void startGame(int typeGame) {
		mGameManager.startGame(typeGame);
	}

	public void startGaming(int typeGame) {
	}

	public void showSettingScreen() {
	}

	public void showHelp() {
	}

	@Override
	public void showStatisticScreen(int showType) {
	}

	public void onShowAchievementsRequested() {
	}

	public void onShowLeaderboardsRequested(View v) {
	}

	public void onShowCommunityRequested() {
	}

	public void onShowBetaTesterRequested() {
	}

	@Override
	public void showGameToast(GameDialog toastType) {
	}

	public void showNeedUpdateDialog() {
	}

	public void showWrongMove() {
		// The toast work is posted to the main handler. A text id of 0 cancels any toast on
		// screen; any other id creates the toast once, then resets its text and duration and shows
		// it again.
		Runnable action = new Runnable() {

			@Override
			public void run() {
				int wrongMoveTextId = getWrongMoveTextId();
				if (wrongMoveTextId == 0) {
					if (mWrongMoveToast != null) {
						mWrongMoveToast.cancel();
					}
				} else {
					if (mWrongMoveToast == null) {
						mWrongMoveToast = Toast.makeText(getActivity(), wrongMoveTextId, Toast.LENGTH_SHORT);
					} else {
						mWrongMoveToast.setDuration(Toast.LENGTH_SHORT);
						mWrongMoveToast.setText(wrongMoveTextId);
					}

					mWrongMoveToast.show();
				}
			}
		};

		mHandler.post(action);
	}

	/**
	 * With this default of 0, showWrongMove only cancels an existing toast.
	 */
	protected int getWrongMoveTextId() {
		return 0;
	}

	public void showOnlineServicesOff() {
	}

	private boolean supportOnlineServices() {
		// Only a return of 0 from the customization's support check takes the supported path.
		// There, a missing Games helper makes the activity recreate and returns false, and only a
		// present helper returns true; any other value shows the services-off hook and returns
		// false.
		boolean result = false;

		if (mCustomization.isSupportGooglePlayServices() == 0) {
			GameHelper gh = mController.getGameHelper();
			if (gh == null) {
				recreateActivity();
			} else {
				result = true;
			}
		} else {
			showOnlineServicesOff();
		}

		return result;
	}

	public abstract void updateActionBarOnUiThread(int... menuid);

	public abstract ListMenuItem getActionBarItem(int menuId);

	@Override
	public abstract int getGameId();

	@Override
	public void relocateCardViews(final Collection<Integer> targetPlayers, final RelocateData relocateData) {
		relocateData.gsc = this;
		final CContainers contPacks = getCardContainers();
		Runnable action;

		if (relocateData.type == 0) {
			// Each item's source and target layouts are found by column and container name, and
			// items with either layout missing are skipped with their packs left unchanged.
			SparseArray<CardLayout> cardLayouts = contPacks.getCardLayouts();

			for (RelocateItem item : relocateData.relocateItems) {
				FlyAction flyAction = item.flyAction;

				int keyFrom = CardLayout.getKey(flyAction.fromX, flyAction.fromName);
				int keyTo = CardLayout.getKey(flyAction.toX, flyAction.toName);

				CardLayout clFrom = cardLayouts.get(keyFrom);
				CardLayout clTo = cardLayouts.get(keyTo);
				if (clFrom == null || clTo == null) continue;

				// A layout value of 0 leaves the pack attribute alone, 1 sets the bit and any
				// other nonzero value clears it. For example, face 2 calls setAttr with false on
				// mask 8192, and orientation 1 sets mask 1048576.
				if (clFrom.face != 0) {
					boolean face = clFrom.face == 1 ? true : false;
					item.fromPack = Pack.setAttr(item.fromPack, 8192, face);
				}

				if (clFrom.orientation != 0) {
					boolean orientation = clFrom.orientation == 1 ? true : false;
					item.fromPack = Pack.setAttr(item.fromPack, 1048576, orientation);
				}

				// The adjusted source pack is kept only in the item. The target list slot at toY
				// is written only when the target layout forces face or orientation; if both are
				// forced, the second write holds both changes.
				PackList packList = contPacks.getPackList(flyAction.toX, flyAction.toName);

				if (clTo.face != 0) {
					boolean face = clTo.face == 1 ? true : false;
					item.toPack = Pack.setAttr(item.toPack, 8192, face);

					if (packList != null) {
						packList.set(flyAction.toY, item.toPack);
					}
				}

				if (clTo.orientation != 0) {
					boolean orientation = clTo.orientation == 1 ? true : false;
					item.toPack = Pack.setAttr(item.toPack, 1048576, orientation);

					if (packList != null) {
						packList.set(flyAction.toY, item.toPack);
					}
				}
			}

			action = new TransitionCardsUiTask(relocateData);
		} else {
			// Each item reads the current pack at fromY, flips its 8192 bit and writes it back in
			// place. A pack with the bit set comes back cleared, and the reverse; the source list
			// must exist, since it is not null-checked.
			for (RelocateItem item : relocateData.relocateItems) {
				FlyAction flyAction = item.flyAction;

				PackList packList = contPacks.getPackList(flyAction.fromX, flyAction.fromName);
				item.fromPack = packList.get(flyAction.fromY);

				boolean newFaceUp = !Pack.isFlag(item.fromPack, 8192);
				item.toPack = Pack.setAttr(item.fromPack, 8192, newFaceUp);

				packList.set(flyAction.fromY, item.toPack);
			}

			action = new RotateCardsUiTask(relocateData);
		}

		// The model is already updated when the animation task is queued on the UI thread.
		getActivity().runOnUiThread(action);
	}

	@Override
	public void setEnableUndoRedo(boolean undo, boolean redo) {
	}

	public int getLastSelectCard() {
		return mLastSelectPack;
	}

	/**
	 * Deselects the previous view first, so at most one card view is selected. Deselecting stores
	 * -1 whatever pack is passed.
	 */
	public void setSelectCard(int pack, boolean select) {
		if (mLastSelectPack != -1) {
			View v = getCardContainers().findViewByPack(mLastSelectPack);

			if (v != null) {
				v.setSelected(false);
			}
		}

		mLastSelectPack = select ? pack : -1;
		View v = getCardContainers().findViewByPack(pack);

		if (v != null) {
			v.setSelected(select);
			if (DEBUG) Log.d(TAG, "selCard=" + UCard.getCardName(Pack.getCard(pack)) + " select=" + select);
		}
	}

	/**
	 * Returns true only when the packs differ and the mechanics produce no move from pack1 to
	 * pack2; equal packs give false. The view list has one entry per action, so an empty view list
	 * means no actions.
	 */
	public boolean isSwitchSelected(int pack1, int pack2) {
		boolean flag = false;

		if (pack1 != pack2) {
			List<View> views = new ArrayList<View>();
			List<FlyAction> flyActions = new ArrayList<FlyAction>();

			createViewsActionsToMove(pack1, pack2, views, flyActions);

			flag = views.size() == 0 ? true : false;
		}

		return flag;
	}

	/**
	 * Tests the same 8192 bit that the rotate branch of relocateCardViews flips.
	 */
	public boolean hasSelectablePack(int pack) {
		return Pack.isFlag(pack, 8192);
	}

	@Override
	public boolean hasDragMod() {
		return mDragMode;
	}

	public List<Integer> getSubPacks(int pile) {
		return mGameManager.getSubPacks(pile);
	}

	/**
	 * Synchronized, so local and replayed remote moves apply one at a time. The move is dropped
	 * when the mechanics refuse UI moves, or when cards are locked and this device is not the
	 * server. A client applies the move locally first, then sends the same actions to the server.
	 */
	public synchronized void moveByUser(List<FlyAction> flyActions, boolean fastRun) {
		if (DEBUG) Log.d(TAG, "moveByUser 1 ");
		if (DEBUG) for (FlyAction fa : flyActions)	Log.d(TAG, "flyAction =" + fa);

		if (!mGameManager.hasOnUiMove()) {
			if (DEBUG) Log.d(TAG, "moveByUser 2");
			return;
		}

		if (isLockUi(GameFields.GF_LOCK_CARDS) && !isMPServer()) {
			return;
		}

		mGameManager.move(flyActions, fastRun);

		if (isMPClient()) {
			ArgsStreaming argsS = new ArgsStreaming(getOnlineManager(), null, OnlineManager.RMI, MOVE_MID);
			argsS.writeStreamingList(flyActions);
			rmiOnGameThread(argsS);
		}
	}

	public List<View> getTargetViews(int packId) {
		// fromY of -1 maps to the layout's blank view, and any other row maps to the view of the
		// pack found there; the layout lookup is not null-checked.
		List<View> views = new ArrayList<View>();
		Collection<FlyAction> flyActions = mGameManager.getTargetActions(packId);

		for (FlyAction fa : flyActions) {
			CardLayout cardLayout = getCardContainers().getCardLayouts(fa.fromX, fa.fromName);
			View view = null;

			if (fa.fromY == -1) {
				view = cardLayout.getBlankView();
			} else {
				int targetPack = mGameManager.getPack(fa.fromX, fa.fromY, fa.fromName);
				view = PackWrapper.getView(cardLayout, targetPack);
			}

			views.add(view);
		}

		return views;
	}

	/**
	 * Fills the caller's lists, adding one view per action in the same order, so views.get(i)
	 * belongs to flyActions.get(i). No actions leaves views empty.
	 */
	public void createViewsActionsToMove(int pack1, int pack2, List<View> views, List<FlyAction> flyActions) {
		mGameManager.createActionsToMove(pack1, pack2, flyActions);
		if (flyActions.size() == 0) return;

		for (FlyAction fa : flyActions) {
			if (DEBUG) Log.d(TAG, "createViewsActionsToMove flyAction=" + fa);

			CardLayout cardLayout = getCardContainers().getCardLayouts(fa.fromX, fa.fromName);
			View view;

			if (fa.fromY == -1) {
				view = cardLayout.getBlankView();
			} else {
				int targetPack = mGameManager.getPack(fa.fromX, fa.fromY, fa.fromName);
				view = PackWrapper.getView(cardLayout, targetPack);
			}

			views.add(view);
		}
	}

	@Override
	public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
		// The mechanics flag is set first, so isLockUi already reports the new state when the
		// containers and fragments react.
		mGameManager.setLockUiFlag(typeLock, typeFastRun, lock, fastRun);
		getCardContainers().onLockUi(typeLock, typeFastRun, lock, fastRun);

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).onLockUi(typeLock, typeFastRun, lock, fastRun);
		}
	}

	/**
	 * Locks both type 6, checked by moveByUser, and type 7, checked by undo and redo in the menu.
	 */
	@Override
	public void onLockUi(boolean lock) {
		onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, lock, lock);
	}

	public boolean isLockUi(int lockType) {
		return mGameManager.getLockUiFlag(lockType);
	}

	@Override
	public String getPlayerNameById(int player) {
		ProfileManager.Profile profile = getProfile(player);
		String name;

		if (profile == null) {
			Log.e(TAG, "getPlayerNameById profile is null. player=" + player);
			name = "Player";
		} else {
			name = profile.fields.get("first_name");

			if (name == null) {
				Log.e(TAG, "getPlayerNameById nickName is null. player=" + player);
				name = "Player";
			}
		}

		return name;
	}

	@Override
	public ProfileManager.Profile getProfile(int smartId) {
		return loadProfileFromStore(smartId);
	}

	@Override
	public void setProfile(int smartId, ProfileManager.Profile profile) {
		saveProfileToStore(smartId, profile);
	}

	public ProfileManager.Profile loadProfileFromStore(int smartId) {
		// Profiles are keyed by the decimal player id together with the current game id.
		return mController.getProfileManager().load(String.valueOf(smartId), getGameId());
	}

	public void saveProfileToStore(int smartId, ProfileManager.Profile profile) {
		// Writes the id into the profile's own fields before saving, so the caller's object is
		// changed.
		profile.fields.put("id", String.valueOf(smartId));
		mController.getProfileManager().save(profile, getGameId());
	}

	@Override
	public void setActivationDragMode(final boolean dragMode) {
		// The flag changes at once on the calling thread, while the layouts change later on the UI
		// thread, and only those with supportDragMode set.
		mDragMode = dragMode;

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SparseArray<CardLayout> cardLayouts = getCardContainers().getCardLayouts();

				for (int i = 0; i < cardLayouts.size(); i++) {
					CardLayout cardLayout = cardLayouts.valueAt(i);

					if (cardLayout.supportDragMode) {
						cardLayout.setActivationDragMode(dragMode);
					}
				}
			}
		});
	}

	@Override
	public void refreshCardIllumination() {
	}

	public void refreshCardIllumination(final int columnDeck, final int contName,
			final Collection<Integer> disableCardNDecks) {

		// Runs on the UI thread and does nothing when no layout exists for that column and
		// container.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CardLayout cardLayout = getCardContainers().getCardLayouts(columnDeck, contName);
				if (cardLayout != null) {
					CardLayout.validateDisable(cardLayout, disableCardNDecks);
				}
			}
		});
	}

	public void refreshCardIllumination(final int contName,
			final Map<Integer, List<Integer>> disableCardNDeckColumns) {

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The loop stops at the first column with no layout, so columns that come later in
				// the map's iteration order are left as they were.
				for (Integer columnDeck : disableCardNDeckColumns.keySet()) {
					List<Integer> disableCardNDecks = disableCardNDeckColumns.get(columnDeck);

					CardLayout cardLayout = getCardContainers().getCardLayouts(columnDeck, contName);
					if (cardLayout != null) {
						CardLayout.validateDisable(cardLayout, disableCardNDecks);
					} else {
						break;
					}
				}
			}
		});
	}

	@Override
	public int getCardDensityDpi() {
		// The product is truncated toward zero. For example, a base of 300 times a factor of 0.333
		// gives 99.9, which returns 99.
		float factorSize = getGameConfig().getFactorSizeCards();
		float cardDensity = getController().app.getBaseCardDensityDpi();

		return (int) (cardDensity * factorSize);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Activity results go to the Games helper only when the controller has one.
		if (DEBUG) Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + responseCode);
		GameHelper gh = mController.getGameHelper();

		if (gh != null) {
			gh.onActivityResult(requestCode, responseCode, intent);
		}
	}

	@Override
	public boolean isMPServer() {
		boolean flag = false;
		OnlineManager sc = getOnlineManager();

		if (isMultiPlayer() && sc.getMpUserMode() == 1
				&& sc.isOnlineGameInProgress()) {

			flag = true;
		}

		return flag;
	}

	@Override
	public boolean isMPClient() {
		OnlineManager sc = getOnlineManager();
		return isMultiPlayer() && sc.getMpUserMode() == 2
				&& sc.isOnlineGameInProgress();
	}

	public void rmiOnGameThread(final ArgsStreaming data) {
		if (DEBUG) Log.d(TAG, "rmiOnGameThread");

		// The game thread is recognized by its name. On that thread the call runs at once; from
		// any other thread it is wrapped and pushed onto the mechanics action stack, with the push
		// and the notify done while holding the stack's lock.
		if ("atlasGameThread".equals(Thread.currentThread().getName())) {
			/*
			 * уже в потоке игры - вызываем rmi напрямую
			 */
			data.rmi();
		} else {
			if (DEBUG) Log.d(TAG, "rmiOnGameThread 2");

			/*
			 * вызов не из потока игры - передаём действие в очередь потока игры
			 */
			Runnable action = new Runnable() {

				@Override
				public void run() {
					data.rmi();
				}
			};

			IGamePlayMechanics gm = getGamePlayMechanics();
			synchronized (gm.getStackActions()) {
				gm.getStackActions().push(action);
				gm.notifyGameThread();
			}
		}
	}

	@Override
	@SuppressLint("UseSparseArrays")
	public boolean prepareRemoteClient() {
		// Server only. Each session gets a player slot from getRndPlayer with a running index, is
		// marked as remote control and receives an init call. The reply's version and game id are
		// checked before its profile is stored. Suppose the visible size is 4 and two sessions
		// take slots 2 and 3: slots 0 and 1 are then filled from local profiles.
		if (!isMPServer()) return false;
		if (DEBUG) Log.v(TAG, "prepareRemoteClient");

		OnlineManager sc = getOnlineManager();
		IMPGamePlayMechanics gm = (IMPGamePlayMechanics) mGameManager;
		int visibleSize = gm.getPlayersSize();

		Map<Integer, ProfileManager.Profile> remoteProfiles = new HashMap<Integer, ProfileManager.Profile>();
		// The map is registered with the online manager before it is filled, so the manager holds
		// the same object as entries are added.
		sc.setRemoteProfiles(remoteProfiles);

		String myParticipantId = sc.getMyId();
		int i = 0;

		for (OnlineManager.Session s : sc.getSessions().values()) {
			int playerId = sc.getRndPlayer(i, visibleSize);
			s.playerId = playerId;
			gm.setRemoteControl(playerId);

			try {
				DefaultResponses.InitClient result = new DefaultResponses.InitClient();
				ArgsStreaming data = new ArgsStreaming(sc, s.participantId, OnlineManager.RMI_AND_WAIT, INIT_CLIENT_MID);
				data.writeUTF(myParticipantId);
				data.writeByte(playerId);
				data.writeByte(visibleSize);
				data.putResult(s.participantId, result);

				rmiOnGameThread(data);

				int appRemoteVersion = result.appVersion;
				int appLocalVersion = mController.getCustomization().getVersion();
				int minMPVersion = mController.minMPVersion;

				// A positive minMPVersion checks the client's version against that floor. For
				// example, with floor 10, remote 9 fails and remote 11 passes. A zero floor
				// needs an exact match, so local 12 and remote 11 fail. A failure stops the whole
				// service and drops the remaining sessions.
				if ((minMPVersion > 0 && appRemoteVersion < minMPVersion)
						|| (minMPVersion == 0 && appRemoteVersion != appLocalVersion)) {

					sc.stopService(null);
					showNeedUpdateDialog();
					return false;
				}

				// A wrong game id stops only that session and moves on to the next one.
				int gameId = result.gameId;
				if (gameId != getGameId()) {
					sc.stopService(s.participantId);
					Log.e(TAG, "Error gameId " + gameId);
					// The index is advanced here because continue skips the increment at the
					// bottom of the loop.
					i++;
					continue;
				}

				s.profile = result.profile;
				s.profile.participantId = s.participantId;
				remoteProfiles.put(playerId, s.profile);
				Utilites.changeFirstName(s.profile, sc);
			} catch (Exception e) {
				// A failed init marks just this session as failed; the loop goes on with the next
				// index.
				sc.sessionFailed(s.participantId);
				Log.e(TAG, "Rmi error mid=0", e);
			}

			i++;
		}

		/**
		 * если не все слоты заполнены под игроков
		 * то следует подгрузить локальные профайлы
		 */
		for (i = 0; i < visibleSize; i++) {
			// Any slot below the visible size with no remote profile gets the locally stored
			// profile for that slot.
			if (!remoteProfiles.containsKey(i)) {
				remoteProfiles.put(i, loadProfileFromStore(i));
			}
		}

		/**
		 * профайлу игрока 0 назначается идентификатор участника сервера
		 */
		remoteProfiles.get(0).participantId = myParticipantId;

		if (DEBUG) Log.d(TAG, "prepareRemoteClient size=" + remoteProfiles.size());

		return true;
	}

	@Override
	public void prepareRemoteProfiles() {
		if (DEBUG) Log.v(TAG, "prepareRemoteProfiles");
		OnlineManager sc = getOnlineManager();

		Map<Integer, ? extends Streaming> remoteProfiles = sc.getRemoteProfiles();

		for (OnlineManager.Session s : sc.getSessions().values()) {
			ArgsStreaming data = new ArgsStreaming(sc, s.participantId, OnlineManager.RMI, SET_PROFILES_MID);
			data.writeStreamingMap(remoteProfiles);

			rmiOnGameThread(data);
		}
	}

	/*
	 * Обработка изменения профиля пользователя
	 */
	@Override
	public void onProfileChanged() {
		if (DEBUG) Log.d(TAG, "onProfileChanged");

		// Runs on a new thread each time. A client sends its local player-0 profile to the server;
		// the server stores its own profile in slot 0, tagged with its participant id, and sends
		// the map to all sessions; outside multiplayer only the players bar is refreshed.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (isMPClient()) {
					ArgsStreaming data = new ArgsStreaming(getOnlineManager(), null, OnlineManager.RMI, CHANGED_PROFILE_MID);
					ProfileManager.Profile profile = loadProfileFromStore(0);

					data.writeStreaming(profile);

					rmiOnGameThread(data);
					mGameManager.doRefreshPlayersBar();
				} else if (isMPServer()) {
					try {
						Map<Integer, ProfileManager.Profile> remoteProfiles = getOnlineManager().getRemoteProfiles();
						ProfileManager.Profile profile = getProfile(0);
						if (profile != null) {
							profile.participantId = getOnlineManager().getMyId();
							remoteProfiles.put(0, profile);
						}

						prepareRemoteProfiles();

						mGameManager.doRefreshPlayersBar();
					} catch (Exception e) {
						// A server-side failure reports a failed session with no participant id.
						getOnlineManager().sessionFailed(null);
						Log.e(TAG, "Server onProfileChanged error", e);
					}
				} else {
					mGameManager.doRefreshPlayersBar();
				}
			}
		});

		t.start();
	}

	public ProfileManager.Profile prepareMPClient(String serverId, int roundPlayerId,
			int visibleSize) {

		// Prepares the mechanics and then the online manager, and returns local player 0's profile
		// for the init reply.
		mGameManager.prepareMPClient(serverId, roundPlayerId, visibleSize);
		getOnlineManager().prepareMPClient();

		return loadProfileFromStore(0);
	}

	public void connectionError(OnlineManager.Session s) {
	}

	@SuppressWarnings("unchecked")
	public void methodInvocation(final String participantId, int mid, ArgsInputStream input,
								 ArgsOutputStream output) throws IOException {

		if (DEBUG) Log.v(TAG, "methodInvocation mId =" + mid);

		switch (mid) {
		case INIT_CLIENT_MID:
			try {
				// Reads the server id, player slot and visible size in the order
				// prepareRemoteClient wrote them, then replies with the app version as an int, the
				// game id as a byte and the local profile.
				String ownerId = input.readUTF();
				int roundPlayerId = input.readByte();
				int visibleSize = input.readByte();

				OnlineManager sc = getOnlineManager();
				sc.setServerId(ownerId);
				sc.setOnlineGameInProgress(true);

				ProfileManager.Profile profile = prepareMPClient(ownerId, roundPlayerId,
						visibleSize);
				int appVersion = mController.getCustomization().getVersion();

				output.writeInt(appVersion);
				output.writeByte(getGameId());
				output.writeStreaming(profile);
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;
		// Moves sent by moveByUser on a client arrive here and are replayed through moveByUser. On the
		// server, moveByUser ignores lock type 6, so these moves apply even while the local UI is
		// locked.
		case MOVE_MID:
			try {
				List<FlyAction> flyActions = (List<FlyAction>) input.readStreamingList();
				moveByUser(flyActions, false);
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;
		case SHOW_GAMETOAST_MID:
			try {
				GameDialog toastType = (GameDialog) input.readStreaming();
				showGameToast(toastType);
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;
		// The relocation is replayed without pausing the game thread. The player collection is
		// passed as null, and the shown body never reads it.
		case RELOCATE_CARD_VIEWS_MID:
			try {
				RelocateData relocateData = (RelocateData) input.readStreaming();
				relocateData.hasPauseThread = false;
				relocateCardViews(null, relocateData);
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;
		case CHANGED_PROFILE_MID:
			// Server side: the profile is tagged with the sender's participant id and stored under
			// that session's player slot. It is then sent to all sessions on a new thread, so this
			// invocation returns without waiting.
			try {
				ProfileManager.Profile profile = (ProfileManager.Profile) input.readStreaming();

				OnlineManager sc = getOnlineManager();

				if (DEBUG) Log.d(TAG, "name =" + profile.fields.get("first_name"));
				if (DEBUG) Log.d(TAG, "participantId 1=" + participantId);
				if (DEBUG) Log.d(TAG, "participantId 2=" + profile.participantId);

				profile.participantId = participantId;
				Utilites.changeFirstName(profile, sc);
				Map<Integer, ProfileManager.Profile> remoteProfiles = sc.getRemoteProfiles();

				int playerId = sc.getSessions().get(participantId).playerId;
				remoteProfiles.put(playerId, profile);

				if (DEBUG) Log.d(TAG, "change name =" + profile.fields.get("first_name"));
				if (DEBUG) Log.d(TAG, "playerId =" + playerId);

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						prepareRemoteProfiles();
						mGameManager.doRefreshPlayersBar();
					}
				});

				t.start();
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;
		case SET_PROFILES_MID:
			// The client replaces its whole profile map. Only the profiles of the server and of
			// this device pass through changeFirstName before the players bar is refreshed.
			try {
				Map<Integer, ProfileManager.Profile> remoteProfiles = (Map<Integer, ProfileManager.Profile>) input.readStreamingMap();
				OnlineManager sc = getOnlineManager();
				sc.setRemoteProfiles(remoteProfiles);

				for (ProfileManager.Profile profile : remoteProfiles.values()) {
					String participantIdProfile = profile.participantId;

					if (!Utilites.isEmptyOrNull(participantIdProfile)
							&& (participantIdProfile.equals(sc.getServerId()) || participantIdProfile.equals(sc.getMyId()))) {

						Utilites.changeFirstName(profile, sc);
					}
				}

				mGameManager.doRefreshPlayersBar();
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * fields and values are parallel arrays, and each value must be a String array indexed by
	 * player. For example, fields {"first_name"} with values {{"A","B"}} gives player 0 "A" and
	 * player 1 "B", each loaded, changed and saved again.
	 */
	public void setDefaultProfiles(String[] fields, Object[] values) {
		for (int i = 0; i < fields.length; i++) {
			String fieldId = fields[i];
			String[] fieldValues = (String[])values[i];

			for (int player = 0; player < fieldValues.length; player++) {
				ProfileManager.Profile p = loadProfileFromStore(player);
				if (p == null) p = new ProfileManager.Profile();

				p.fields.put(fieldId, fieldValues[player]);
				saveProfileToStore(player, p);
			}
		}
	}

	public boolean isNullOrEmptyProfiles() {
		// Checks players 0 up to the maximum player count and returns true at the first missing or
		// empty profile; otherwise it returns false.
		boolean flag = false;
		int playerSize = getGameCustom().getMaxPlayers();

		for (int player = 0; player < playerSize; player++) {
			ProfileManager.Profile p = loadProfileFromStore(player);
			if (p == null || p.fields.size() == 0) return true;
		}

		return flag;
	}

	@Override
	public int getCurrentThemeId() {
		return mThemeId;
	}

	@Override
	public void setCurrentThemeId(int themeId) {
		mThemeId = themeId;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	@Override
	public int getCurrentItemPage() {
		return mCurrentItemPage;
	}

	@Override
	public void onCurrentItemPage(int currentItemPage) {
		// Stores the page and passes it to every fragment controller.
		mCurrentItemPage = currentItemPage;

		for (int i = 0; i < mFragmentControllers.size(); i++) {
			mFragmentControllers.valueAt(i).onCurrentItemPage(currentItemPage);
		}
	}

	@Override
	public void setPagingGameScreen(boolean pagingEnabled) {
	}

	@Override
	public boolean allowedEditProfile(int userId) {
		return false;
	}

	public void onMenu(boolean visible) {
		if (mGameManager != null) {
			mGameManager.onMenu(visible);
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public void setBackground(Drawable mainViewDrawable, Drawable gameArenaViewDrawable) {
		ViewGroup mainView = getGameMainView();
		if (mainView != null) {
			mainView.setBackgroundDrawable(mainViewDrawable);
		}

		ViewGroup gameArenaView = getGameArenaView();

		if (gameArenaView != null) {
			if (gameArenaViewDrawable != null) {
				gameArenaView.setVisibility(View.VISIBLE);
				gameArenaView.setBackgroundDrawable(gameArenaViewDrawable);
			} else {
				gameArenaView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSystemMessage(Bundle args) {
	}

	@Override
	public void invalidateKeepScreenOn() {
		keepScreenOn(getGameConfig().isKeepScreenOn());
	}

	/**
	 * The window flag is changed on the UI thread; a null activity or window leaves the screen
	 * setting unchanged.
	 */
	public void keepScreenOn(final boolean value) {
		if (DEBUG) Log.d(TAG, "keepScreenOn " + value);

		final Activity activity = getActivity();

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Window window = activity.getWindow();

					if (window != null) {
						if (value) {
							window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				}
			});
		}
	}
}
