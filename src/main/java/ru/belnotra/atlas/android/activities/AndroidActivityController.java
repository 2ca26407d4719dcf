/*
 * Adapts the SDK's game screen controller to an Android activity. It builds the drawer menu and
 * its items, routes hardware keys and menu choices, and switches to another card game by finishing
 * the activity and showing that game's main screen. It also answers the buttons of its dialogs. It
 * owns a SoundPool that is built on first use, with sample ids cached per sound resource, and a
 * vibrator; both are gated by GameConfig flags. Play Games sign-in callbacks update the menu and
 * flush the game's AccomplishmentsOutbox. onResume recreates the activity when theme, language or
 * handedness changed, and onCreate and onDestroy register and unregister a connectivity receiver.
 */
package ru.belnotra.atlas.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.BackgroundGameTools;
import ru.belnotra.atlas.android.preference.ProfilesSettingsFragment;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.atlas.android.receivers.NetworkChangeReceiver;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.client.controller.IFragmentController;
import ru.belnotra.cardsdk.client.controller.IMenuManager;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.AccomplishmentsOutbox;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.IMPGamePlayMechanics;
import ru.belnotra.cardsdk.util.Compat;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Subclasses supply the game-specific parts. This class is both the GameHelper listener for
 * sign-in results and the SoundPool listener for finished sample loads.
 */
public abstract class AndroidActivityController extends GameScreenController implements
		GameHelper.GameHelperListener, SoundPool.OnLoadCompleteListener {
	private static final String TAG = "ActivityController";
	private static final boolean DEBUG = App.i().DEBUG;

	/**
	 * Dialog ids passed to AlertDialogFragment and matched in onClick and onCancel. NEWGAME and
	 * RESTART lead to startGaming with codes 0 and 2.
	 */
	static final int DIALOG_NEWGAME = 0;
	static final int DIALOG_RESTART = 1;
	public static final int DIALOG_GAME_OVER = 2;
	public static final int DIALOG_GAME_OVER2 = 3;
	public static final int DIALOG_STATSTIC_RESET = 4;
	public static final int DIALOG_STATSTIC = 5;
	public static final int DIALOG_START_NEXT_FAZE = 6;

	/**
	 * Menu ids for the game-switch entries. getMenuGameItems creates items with them, and
	 * appMenuSelected maps each one to the matching AndroidController game id.
	 */
	public static final int MENU_SOLITAIRE_ID = 1001;
	public static final int MENU_SPIDER_ID = 1002;
	public static final int MENU_FREECELL_ID = 1003;
	public static final int MENU_NINE_ID = 1004;
	public static final int MENU_THOUSAND_ID = 1005;
	public static final int MENU_DURAK_ID = 1006;
	public static final int MENU_PYRAMID_ID = 1007;
	public static final int MENU_KOZEL_ID = 1008;

	private Controller mController;
	private GameConfig mGameConfig;
	public IMenuManager menuManager;
	private Resources res;

	/**
	 * Invisible, disabled filler that setMenuItemsMultipleOfFour uses to pad the game list; the
	 * same instance can be added several times.
	 */
	public final ListMenuItem blankMenuItem;
	/**
	 * Hidden filler for the action bar, whose icon comes from the theme's styled attributes.
	 */
	public final ListMenuItem blankActionBarItem;
	private Vibrator mVibrator;
	private ProgressDialog mProgressDialog;
	private Tracker mTracker;
	private NetworkChangeReceiver mNetworkChangeReceiver;
	protected boolean restartActivity;

	/**
	 * These three are created together by playSoundInternal and cleared together when sound is
	 * turned off. mSoundIds maps a raw sound resource id to its SoundPool sample id, and 0 means
	 * not loaded yet.
	 */
	private SoundPool mSoundPool;
	private AudioManager mAudioManager;
	private SparseIntArray mSoundIds;

	/**
	 * Sets up the menu manager, both filler items, the analytics tracker and the vibrator. The
	 * vibrator is set to null on devices without one, so vibrate() only has to test for null.
	 */
	public AndroidActivityController(Controller controller, Activity activity) {
		super(controller, activity);
		mController = controller;
		menuManager = new DrawerMenuManager(this);
		res = activity.getResources();
		blankMenuItem = new ListMenuItem(MENU_BLANK_ID, 
				res.getString(R.string.menu_new_game),
				R.drawable.ic_menu_newgame).setVisible(false).setEnable(false);

		// The styled-attribute array is recycled as soon as the icon id at index 3 has been read.
		TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
		blankActionBarItem = new ListMenuItem(MENU_BLANK_ID, null,
				a.getResourceId(3, 0)).setVisible(false).setEnable(false);
		a.recycle();
		mTracker = App.i().getTracker(IApp.TrackerName.APP_TRACKER);
		
		// Any failure in this lookup is logged and does not stop construction.
		try {
			mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
			if (mVibrator != null && !mVibrator.hasVibrator()) {
				mVibrator = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "SystemService ", e);
		}
		
		// Cached here because onCreate, sound, vibration and dialog handling all read their flags
		// from this object.
		mGameConfig = getGameConfig();
	}

	/**
	 * Pads the list with blankMenuItem until its size is a multiple of four. For example, 6 items
	 * get 2 fillers to reach 8, while lists of 0 or 8 items are left unchanged.
	 */
	public void setMenuItemsMultipleOfFour(List<ListMenuItem> mgi) {
		for (;(mgi.size() % 4) > 0;) {
			mgi.add(blankMenuItem);
		}
	}

	/**
	 * Walks the games_name resource array. For each known game name it appends a menu item,
	 * disabled when it is the current gameId, and adds that game's index (0 to 7) to
	 * availableGamesId. Either list may be null to skip it, and names that match no known game are
	 * ignored.
	 */
	public static void getMenuGameItems(Context context, List<ListMenuItem> gameItems, 
			List<Integer> availableGamesId, int gameId) {
		Resources res = context.getResources();

		String[] games_name = res.getStringArray(R.array.games_name);
		// With fewer than two game names only the local reference is dropped, so no menu items are
		// built and only the ids are collected.
		if (games_name.length < 2) {
			gameItems = null;
		}

		for (int i = 0, size = games_name.length; i < size; i++) {
			String gname = games_name[i];

			// Each name is compared with a localized resource string, so the output order follows
			// the games_name array. For example, an array listing thousand before nine yields ids
			// 1, 0.
			if (res.getString(R.string.game_name_nine).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_NINE_ID,
							res.getString(R.string.nine_game_name),
							R.drawable.ic_menu_nine).setEnable(gameId != 0));
				}
				if (availableGamesId != null) {
					availableGamesId.add(0);
				}
			} else if (res.getString(R.string.game_name_thousand).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_THOUSAND_ID,
							res.getString(R.string.t_game_name),
							R.drawable.ic_menu_thousand).setEnable(gameId != 1));
				}
				if (availableGamesId != null) {
					availableGamesId.add(1);
				}
			} else if (res.getString(R.string.game_name_solitaire).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_SOLITAIRE_ID,
							res.getString(R.string.solit_game_name),
							R.drawable.ic_menu_solitaire).setEnable(gameId != 2));
				}
				if (availableGamesId != null) {
					availableGamesId.add(2);
				}
			} else if (res.getString(R.string.game_name_durak).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_DURAK_ID,
							res.getString(R.string.durak_game_name),
							R.drawable.ic_menu_durak).setEnable(gameId != 3));
				}
				if (availableGamesId != null) {
					availableGamesId.add(3);
				}
			} else if (res.getString(R.string.game_name_spider).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_SPIDER_ID,
							res.getString(R.string.spider_game_name),
							R.drawable.ic_menu_spider).setEnable(gameId != 4));
				}
				if (availableGamesId != null) {
					availableGamesId.add(4);
				}
			} else if (res.getString(R.string.game_name_freecell).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_FREECELL_ID,
							res.getString(R.string.freecell_game_name),
							R.drawable.ic_menu_freecell).setEnable(gameId != 5));
				}
				if (availableGamesId != null) {
					availableGamesId.add(5);
				}
			} else if (res.getString(R.string.game_name_pyramid).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_PYRAMID_ID,
							res.getString(R.string.pyramid_game_name),
							R.drawable.ic_menu_pyramid).setEnable(gameId != 6));
				}
				if (availableGamesId != null) {
					availableGamesId.add(6);
				}
			} else if (res.getString(R.string.game_name_kozel).equals(gname)) {
				if (gameItems != null) {
					gameItems.add(new ListMenuItem(MENU_KOZEL_ID,
							res.getString(R.string.kozel_game_name),
							R.drawable.ic_menu_kozel).setEnable(gameId != 7));
				}
				if (availableGamesId != null) {
					availableGamesId.add(7);
				}
			} 
		}
	}

	/**
	 * Static variant for callers that are not the running game controller. It records the
	 * selection, shows the game's main screen and finishes the caller's activity even when gameId
	 * is already selected.
	 */
	public static void startAnotherGame(Controller controller,
			IActivityController gameController, int gameId) {
		GameCustom cgm = controller.getCustomization().getGameCustom(gameId);
		int screenId = cgm.getMainScreenId();
		controller.getConfiguration().setSelectedGame(gameId);
		controller.showScreen(gameController, screenId);
		gameController.getActivity().finish();
	}

	/**
	 * Does nothing when gameId is already the selected game. Otherwise it closes the menu,
	 * finishes this activity, stores the selection and opens that game's main screen.
	 */
	public void switchAnotherGame(Controller controller, int gameId) {
		GameCustom cgm = controller.getCustomization().getGameCustom(gameId);
		int screenId = cgm.getMainScreenId();
		if (controller.getConfiguration().getSelectedGame() != gameId) {
			onMenu(false);
			getActivity().finish();
			controller.getConfiguration().setSelectedGame(gameId);
			controller.showScreen(this, screenId);
		}
	}

	/**
	 * Passes the new orientation to the menu. On a language change the menu is destroyed before
	 * the locale is updated, so it is rebuilt with the new strings. A menu that was open is then
	 * reopened for the new orientation, and the background is applied again.
	 */
	@Override
	public void updateConfiguration(Configuration newConfig) {
		super.updateConfiguration(newConfig);

		menuManager.updateConfiguration(newConfig.orientation);

		String language = getController().getConfiguration().getLanguage();
		String newLanguage = Compat.getLocale(newConfig).getLanguage();

		if (!newLanguage.equalsIgnoreCase(language)) {
			if (DEBUG) Log.v(TAG, "onConfigurationChanged newLanguage");
			menuManager.destroyMenu();
			Utilites.updateLocale(getActivity(), getController(), App.i().getRedefinedLanguages());
		}

		if (isOpenMenu()) {
			menuManager.openMenu(true, newConfig.orientation, false);
		}

		BackgroundGameTools.setBackgroundGame(getActivity(), this);
	}

	@Override
	public void onGameMainView(ViewGroup mainView) {
		super.onGameMainView(mainView);
	}

	/**
	 * The menu key opens the action bar first and toggles the drawer menu on later presses. Back
	 * closes an open menu; otherwise it performs undo when isBackButtonUndo is set, or exits.
	 * Other keys return false so the activity handles them.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (!isOpenActionBar()) {
				openActionBar(true);
			} else {
				openMenu(!isOpenMenu());
			}
			break;
		case KeyEvent.KEYCODE_BACK: 
			if (isOpenMenu()) {
				openMenu(false);
			} else {
				if (getGameConfig().isBackButtonUndo()) {
					appMenuSelected(MENU_UNDO_ID, null);
				} else {
					onClickExitApp();
					// let the system handle the back key as well
					processed = false;
				}
			}
			break;
		default: 
			processed = false;
		}
		return processed;
	}

	/**
	 * A long back press is the way to exit when a short back press means undo. With that setting
	 * off, the long press is not consumed.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (DEBUG) Log.v(TAG, "onKeyLongPress keyCode=" + keyCode);
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			if (getGameConfig().isBackButtonUndo()) {
				onClickExitApp();
				getActivity().finish();
				processed = true;
			}
			break;
		}
		return processed;
	}

	/**
	 * Registers the connectivity receiver and sets the volume stream. When the end-of-game flag is
	 * set, the game is also marked as no longer in progress.
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
		if (DEBUG) Log.d(TAG, "onCreate");
		// The end-of-game flag is set when the activity was closed from a game-over dialog. It is
		// cleared here so that it only takes effect once.
		if (mGameConfig.isFlagDialogEndGameExit()) {
			getGamePlayMechanics().setGameInProgress(false);
			mGameConfig.setFlagDialogEndGameExit(false);
		}
		// The hardware volume keys then change the music stream, which is the same stream whose
		// level playSound uses to scale volume.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		checkRemoteResources();

		// Registered here and unregistered in onDestroy, so the two calls follow the activity's
		// lifecycle.
		mNetworkChangeReceiver = new NetworkChangeReceiver();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		activity.registerReceiver(mNetworkChangeReceiver, intentFilter);
	}

	/**
	 * An error while unregistering is only logged, so teardown continues.
	 */
	@Override
	public void onDestroy() {
		if (DEBUG) Log.v(TAG, "onDestroy");
		super.onDestroy();
		menuManager.onDestroyActivity();
		
		if (mNetworkChangeReceiver != null) {
			try {
				getActivity().unregisterReceiver(mNetworkChangeReceiver);
			} catch (Throwable e) {
				Log.e(TAG, "Unregister NetworkChangeReceiver error ", e);
			}
		}
	}

	public void onOpenActionBar(boolean b) {
	}

	/**
	 * When sound is off, the pool is released and all three sound fields are cleared. Turning
	 * sound back on rebuilds the pool and reloads each sample the next time it is used.
	 */
	@Override
	public void playSound(int sound, float speed) {
		if (!mGameConfig.isSound()) {
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
				mAudioManager = null;
				mSoundIds = null;
			}

			return;
		}

		playSoundInternal(sound, speed);
	}
	
	/**
	 * Releases the pool under the same rule as playSound. Card sounds also need isCardSound, and
	 * while that flag is off the pool stays alive.
	 */
	@Override
	public void playCardSound(int sound, float speed) {
		if (!mGameConfig.isSound()) {
			if (mSoundPool != null) {
				mSoundPool.release();
				mSoundPool = null;
				mAudioManager = null;
				mSoundIds = null;
			}

			return;
		}

		if (mGameConfig.isCardSound()) {
			playSoundInternal(sound, speed);
		}
	}
	
	/**
	 * Builds the pool on first use with at most 10 streams: AudioAttributes for game sonification
	 * on API 21 and later, the older constructor before that. A sound used for the first time is
	 * only loaded here and is played later by onLoadComplete at speed 1.0, so the speed requested
	 * on that first call is not applied.
	 */
	private void playSoundInternal(int sound, float speed) {
		Activity activity = getActivity();
		
		if (mSoundPool == null) {
			if (Build.VERSION.SDK_INT >= 21) {
				AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(
						AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
				mSoundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).setMaxStreams(10).build();
			} else {
				mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			}

			mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
			mSoundIds = new SparseIntArray();

			mSoundPool.setOnLoadCompleteListener(this);
		}

		// SparseIntArray.get returns 0 for a missing key, and this code treats 0 as not loaded
		// yet.
		int id = mSoundIds.get(sound);

		if (id == 0) {
			// first use: the sound is played once loading completes
			id = mSoundPool.load(activity, sound, 1);
			mSoundIds.put(sound, id);
		} else {
			playSound(mSoundPool, id, speed);
		}
	}

	/**
	 * Scales both channels by the music stream's current level divided by its maximum; for
	 * example, level 6 of 15 plays at 0.4. Priority 0 and loop 0 play the sound once. Nothing
	 * plays while mAudioManager is null.
	 */
	private void playSound(SoundPool soundPool, int soundId, float speed) {
		if (mAudioManager != null) {
			float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC );
			float volume = curVolume / maxVolume;

			soundPool.play(soundId, volume, volume, 0, 0, speed);
		}
	}

	/**
	 * Called by SoundPool when a load started in playSoundInternal finishes. Status 0 means
	 * success, and the sample is then played at speed 1.0.
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		if (status == 0) {
			playSound(soundPool, sampleId, 1.0f);
		}
	}

	/**
	 * Vibrates for 100 ms when the device has a vibrator and the setting allows it; any error is
	 * only logged.
	 */
	@Override
	public void vibrate() {
		if (mVibrator != null && mGameConfig.isVibrate()) {
			try {
				mVibrator.vibrate(100);
			} catch (Throwable e) {
				Log.e(TAG, "playSound error ", e);
			}
		}
	}

	/**
	 * A colour resource id of 0 means no colour, so null is passed instead of looking up a
	 * resource.
	 */
	@Override
	public void showToast(int str_id_res, int color_id_res) {
		ActivityControllerTools.showMessage(this,
				res.getString(str_id_res),
				color_id_res == 0 ? null : res.getColor(color_id_res));
	}

	@Override
	public void showToast(CharSequence text) {
		ActivityControllerTools.showMessage(this, text);
	}
	
	@Override
	public void showToast(CharSequence text, int duration) {
		ActivityControllerTools.showMessage(this, text, duration);
	}

	/**
	 * isSupportGooglePlayServices returns a code. Negative and 0 both show the generic "services
	 * off" message, and any positive value goes to GoogleApiAvailability as a connection result so
	 * it can show its resolution dialog.
	 */
	@Override
	public void showOnlineServicesOff() {
		int result = mController.getCustomization().isSupportGooglePlayServices();
		if (result < 0) {
			showToast(res.getString(R.string.online_services_dialog_off));
		} else if (result == 0) {
			showToast(res.getString(R.string.online_services_dialog_off));
		} else {
			GoogleApiAvailability.getInstance().showErrorDialogFragment((getActivity()), result, 0);
		}
	}

	/**
	 * Compares the stored theme, language (English when unset) and left-handed flag with the
	 * values this activity was built with. On any difference it stores the new values, clears the
	 * menu and recreates the activity, and super.onResume is skipped for that pass.
	 */
	@Override
	public void onResume() {
		if (DEBUG) Log.v(TAG, "onResumeActivity");

		int themeId = mController.getConfiguration().getThemeId();
		String language = mController.getConfiguration().getLanguage();
		boolean lefthandersNew = getGameConfig().isLeftHanded();
		if (language == null) {
			language = Locale.ENGLISH.getLanguage();
		}
		
		if (getCurrentThemeId() != themeId || 
				!language.equalsIgnoreCase(getLanguage()) || 
				lefthanders != lefthandersNew) {
			if (DEBUG) Log.v(TAG, "theme=" + themeId);
			setCurrentThemeId(themeId);
			setLanguage(language);
			lefthanders = lefthandersNew;
			menuManager.clearActionBarItems();
			menuManager.destroyMenu();
			recreateActivity();
		} else {
			super.onResume();
			menuManager.onResumeActivity();
			checkRemoteResources();
			invalidateKeepScreenOn();
		}
	}

	/**
	 * Reports a double tap on the table to analytics when a tracker is available.
	 */
	@Override
	public void onDoubleTap() {
		super.onDoubleTap();
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("ClothGestureDetector")
					.setAction("onDoubleTap")
					.build());
		}
	}
	
	@Override
	protected int getWrongMoveTextId() {
		return R.string.toast_wrong_move;
	}
	
	/**
	 * Hook for analytics labels; it returns null for ids that have no name, and appMenuSelected
	 * then skips the event.
	 */
	protected String menuIdToString(int menuId) {
		return ActivityControllerTools.menuIdToString(menuId);
	}
	
	/**
	 * Builds one label from the game id, difficulty, both animation settings and the move-by-click
	 * flag.
	 */
	protected String gameInfoToString() {
		GameConfig gameConfig = getGameConfig();
		return ActivityControllerTools.gameInfoToString(getGameId(),
				gameConfig.getDifficultyLevel(),
				gameConfig.getAnimationMove(),
				gameConfig.getAnimationDealing(),
				gameConfig.isMoveByClickOnly());
	}
	
	/**
	 * First sends an analytics event labelled menuName_gameInfo, which includes the full settings
	 * only for new game. The base class then gets the first chance to handle the id. Ids it leaves
	 * are matched to the game-switch entries here, and unknown ids return false.
	 */
	@Override
	public boolean appMenuSelected(int v_id, View v) {
		if (mTracker != null) {
			String menuIdString = menuIdToString(v_id);
			if (menuIdString != null) {
				StringBuilder label = new StringBuilder(menuIdString);
				label.append("_");
				if (v_id == MENU_NEW_GAME_ID) {
					label.append(gameInfoToString());
				} else {
					label.append(ActivityControllerTools.gameInfoToString(getGameId()));
				}
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("appMenuSelected")
						.setAction("onClick")
						.setLabel(label.toString())
						.setValue(1)
						.build());
				if (DEBUG) {
					Log.d(TAG, "Tracker.send appMenuSelected onClick"
							+ " label=" + label.toString());
				}
			}
		}
		
		boolean processed;
		
		// processed is true for every handled case and is set to false only by the default branch,
		// so the debug-only preset entry still counts as handled in release builds.
		if (super.appMenuSelected(v_id, v)) {
			processed = true;
		} else {
			processed = true;
			switch (v_id) {
			case MENU_PRESETGAME_ID:
				// screen 100 is only reachable in debug builds
				if (DEBUG) {
					mController.showScreen(this, AndroidController.PRESET_SCREEN_ID);
				}
				break;
			case MENU_SOLITAIRE_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_SOLITAIRE);
				break;
			case MENU_SPIDER_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_SPIDER);
				break;
			case MENU_FREECELL_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_FREECELL);
				break;
			case MENU_NINE_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_NINE);
				break;
			case MENU_THOUSAND_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_THOUSAND);
				break;
			case MENU_DURAK_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_DURAK);
				break;
			case MENU_PYRAMID_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_PYRAMID);
				break;
			case MENU_KOZEL_ID:
				switchAnotherGame(mController, AndroidController.GAME_ID_KOZEL);
				break;
			default: 
				processed = false;
			}
		}
		
		return processed;
	}

	@Override
	public IMenuManager getMenuManager() {
		return menuManager;	
	}

	/**
	 * Uses the orientation from the current resources. The third argument is true here, while the
	 * reopen in updateConfiguration passes false.
	 */
	@Override
	public void openMenu(boolean b) {
		menuManager.openMenu(b, res.getConfiguration().orientation, true);
	}

	@Override
	public void openActionBar(boolean b) {
		menuManager.openActionBar(b);
	}

	@Override
	public boolean isOpenMenu() {
		return menuManager.isOpenMenu();
	}

	@Override
	public boolean isOpenActionBar() {
		return menuManager.isOpenActionBar();
	}

	/**
	 * The undo item is used without a null check, while redo is optional. Only the items that
	 * exist are refreshed on the UI thread.
	 */
	@Override
	public void setEnableUndoRedo(boolean undo, boolean redo) {
		menuManager.getActionBarItem(MENU_UNDO_ID).setEnable(undo);
		ListMenuItem m = menuManager.getActionBarItem(MENU_REDO_ID);
		if (m != null) {
			m.setEnable(redo);
			menuManager.updateActionBarOnUiThread(MENU_UNDO_ID, MENU_REDO_ID);
		} else {
			menuManager.updateActionBarOnUiThread(MENU_UNDO_ID);
		}
	}

	@Override
	public ListMenuItem getActionBarItem(int id) {
		return menuManager.getActionBarItem(id);
	}

	@Override
	public void updateActionBarOnUiThread(int... id) {
		menuManager.updateActionBarOnUiThread(id);
	}

	/**
	 * Merges the configuration before reading the credit balance. It then shows an
	 * AlertDialogFragment tagged dialogCredits with the balance, a blank line, and a note at 80%
	 * text size naming the game and the credits it awards.
	 */
	@Override
	public void showCreditsScreen() {
		super.showCreditsScreen();
		ru.belnotra.cardsdk.client.configuration.Configuration c = getController().getConfiguration();
		c.merge();
		int creditsLength = c.getCredits();
		SpannableStringBuilder buf = new SpannableStringBuilder();
		// getQuantityString picks the plural form by the count and also fills the count into the
		// text.
		buf.append(res.getString(R.string.shop_dialog_balans,
			res.getQuantityString(R.plurals.credits,
				creditsLength, creditsLength)));
		buf.append("\n\n");
		GameCustom gameCustom = getGameCustom();
		int scoreAward = gameCustom.getAchievementScoreTimeGameNet();
		SpannableString noteSpan = new SpannableString(
			res.getString(R.string.shop_dialog_note, gameCustom.getGameName(),
				res.getQuantityString(R.plurals.credits, scoreAward, scoreAward)));
		int len = noteSpan.length();
		noteSpan.setSpan(new RelativeSizeSpan(0.8f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		buf.append(noteSpan);
		AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder().setMessage(buf).create();
		FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, "dialogCredits");
	}

	@Override
	public void showHelp() {
		Activity a = getActivity();
		Intent intent = new Intent(a, ContentActivity.class);
		intent.putExtra("FragmentTag", "HelpFragment");
		a.startActivity(intent);
	}

	@Override
	public void setFullScreen(boolean b) {
		ActivityControllerTools.setFullScreen(getActivity(), b);
	}

	/**
	 * The restart code is passed on unchanged: the dialogs here use 0 for a new game and 2 for a
	 * restart, and the game-over paths use 1. The menu is then closed.
	 */
	@Override
	public void startGaming(int gameRestart) {
		IGamePlayMechanics gameManager = getGamePlayMechanics();
		gameManager.startGame(gameRestart);
		openMenu(false);	
	}

	/**
	 * Releases the activity and every controlled fragment, then finishes and restarts with the
	 * same intent so the new instance is built with the current theme and language.
	 */
	@Override
	public void recreateActivity() {
		if (DEBUG) Log.v(TAG, "recreateActivity");
		ControlledActivity a = (ControlledActivity)getActivity();
		a.release();

		for (int i = 0; i < getFragmentControllers().size(); i++) {
			ControlledFragment f = ((IFragmentController)getFragmentControllers().valueAt(i)).getControlledFragment();
			if (f != null) {
				f.release();
			}
		}
		
		a.finish();
		a.startActivity(a.getIntent());
	}

	/**
	 * A failed sign-in shows the sign-in button in the menu again.
	 */
	@Override
	public void onSignInFailed() {
		menuManager.setShowSignInButton(true);
	}

	/**
	 * If a pending invitation is for another game variant listed in GAMES_ID_MULTIPLAYER, this
	 * sets restartActivity and switches to that game, returning before any menu or outbox work.
	 * Otherwise it hides the sign-in button, shows the player's name and icon ("???" when no
	 * player is returned) and pushes queued accomplishments.
	 */
	@Override
	public void onSignInSucceeded() {
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			Invitation invitation = gameHelper.getInvitation();

			if (invitation != null && invitation.getVariant() != getGameId()) {
				for (int id : AndroidController.GAMES_ID_MULTIPLAYER) {
					if (id == invitation.getVariant()) {
						restartActivity = true;
						switchAnotherGame(getController(), id);
						return;
					}
				}
				// An unknown variant is only logged, and sign-in carries on for the current game.
				Log.w(TAG, "Multiplayer game not found. Variant=" + invitation.getVariant());
			}
			
			restartActivity = false;
			menuManager.setShowSignInButton(false);
			
			// An error while reading the player is logged and does not stop pushAccomplishments.
			try {
				if (gameHelper.isSignedIn()) {
					GoogleApiClient apiClient = gameHelper.getApiClient();
					Player p = Games.Players.getCurrentPlayer(apiClient);
					String displayName;
					Uri iconImageUri;
					if (p == null) {
						Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
						displayName = "???";
						iconImageUri = null;
					} else {
						displayName = p.getDisplayName();
						iconImageUri = p.getIconImageUri();
					}

					menuManager.setPlayerInfo(displayName, iconImageUri);
				}
			} catch (Throwable e) {
				Log.e(TAG, "getCurrentPlayer error ", e);
			}

			pushAccomplishments();
		}
	}

	public void onSignInButtonClicked() {
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			gameHelper.beginUserInitiatedSignIn();
		}
	}

	/**
	 * The sign-in button is shown again even when there is no GameHelper.
	 */
	public void onSignOutButtonClicked() {
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			gameHelper.logOut();
		}
		menuManager.setShowSignInButton(true);
	}

	/**
	 * Returns false when there is no GameHelper.
	 */
	public boolean isSignedIn() {
		GameHelper gameHelper = mController.getGameHelper();
		return gameHelper != null && gameHelper.isSignedIn();
	}
	
	/**
	 * A signed-in user gets the achievements screen, anyone else is asked to sign in first, and
	 * without a GameHelper nothing happens.
	 */
	@Override
	public void onShowAchievementsRequested() {
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			GoogleApiClient apiClient = gameHelper.getApiClient();
			if (isSignedIn()) {
				Intent i = Games.Achievements.getAchievementsIntent(apiClient);
				getActivity().startActivityForResult(i, 9002);
			} else {
				gameHelper.beginUserInitiatedSignIn();
			}
		}
	}
	
	/**
	 * With no leaderboard id for the current difficulty, the all-leaderboards screen opens
	 * directly. Otherwise a popup lets the user choose between that board and all boards. Both
	 * intents are built before the choice.
	 */
	@Override
	public void onShowLeaderboardsRequested(View itemView) {
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			if (isSignedIn()) {
				final String leaderboardId = getLeaderBoardId();
				GoogleApiClient apiClient = gameHelper.getApiClient();
				final Intent allLeadboardsIntent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
				final Intent leadboardIntent = Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId); 
				if (Utilites.isEmptyOrNull(leaderboardId)) {
					getActivity().startActivityForResult(allLeadboardsIntent, 9002);
				} else {
					PopupMenu popup = new PopupMenu(getActivity(), itemView);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.leadderboards_mode, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.leaderboards_selcted:
								getActivity().startActivityForResult(leadboardIntent, 9002);
								break;
							case R.id.leaderboards_all:
								getActivity().startActivityForResult(allLeadboardsIntent, 9002);
								break;
							}
							return true;
						}

					});
					popup.show();
				}
			} else {
				gameHelper.beginUserInitiatedSignIn();
			}
		}
	}
	
	@Override
	public void onShowBetaTesterRequested() {
		Utilites.loadBrowser(getActivity(), res.getString(R.string.url_beta_tester));
	}

	/**
	 * Leaderboards are kept per difficulty level, so the id comes from GameCustom for the
	 * configured level and may be empty.
	 */
	public String getLeaderBoardId() {
		GameCustom gameCustom = getGameCustom();
		GameConfig gameConfig = getGameConfig();
		return gameCustom.getLeaderBoardId(gameConfig.getDifficultyLevel());
	}

	/**
	 * Sends the outbox only while signed in; otherwise entries stay in it. A score of -1 or a step
	 * count of 0 means nothing is pending. Each sent score is reset to -1, each sent step count to
	 * 0, and unlocked achievements are removed. For example, {board: 1200} submits 1200 and leaves
	 * {board: -1}.
	 */
	public void pushAccomplishments() {
		if (isSignedIn()) {
			AccomplishmentsOutbox outbox = getGamePlayMechanics().getOutbox();
			GoogleApiClient apiClient = mController.getGameHelper().getApiClient();
			// Putting a new value under an existing key does not change the key set, so this loop
			// can reset entries while it iterates.
			for (String leaderboardId : outbox.score.keySet()) {
				int bank = outbox.score.get(leaderboardId);
				if (bank > -1) {
					Games.Leaderboards.submitScore(apiClient, leaderboardId, bank);
					outbox.score.put(leaderboardId, -1);

					if (DEBUG) {
						Log.d(TAG, "submitScore  leaderboardId=" + leaderboardId + " bank=" + bank);
					}
				}
			}
			for (String achievementId : outbox.achievementSteps.keySet()) {
				int achievementSteps = outbox.achievementSteps.get(achievementId);
				if (achievementSteps > 0) {
					Games.Achievements.increment(apiClient, achievementId, achievementSteps);
					outbox.achievementSteps.put(achievementId, 0);

					if (DEBUG) {
						Log.d(TAG, "incrementAchievemen  achievementId=" + achievementId + 
								" achievementSteps=" + achievementSteps);
					}
				}
			}
			// A copy of the keys, because unlocked entries are removed from the map in the loop.
			for (String achievementId : new ArrayList<>(outbox.achievementUnlocks.keySet())) {
				boolean unlock = outbox.achievementUnlocks.get(achievementId);
				if (unlock) {
					Games.Achievements.unlock(apiClient, achievementId);
					outbox.achievementUnlocks.remove(achievementId);

					if (DEBUG) {
						Log.d(TAG, "unlockAchievemen  achievementId=" + achievementId);
					}
				}
			}
		}
	}

	/**
	 * Only game dialog id 0 is handled. It asks a non-cancelable yes/no question about auto move
	 * under the DIALOG_START_NEXT_FAZE id, and the answer comes back through onClick. Null and
	 * other ids are ignored.
	 */
	@Override
	public void showGameDialog(GameDialog dlg) {
		if (dlg != null) {
			switch (dlg.getId()) {
			case 0:
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
				builder
					.setId(AndroidActivityController.DIALOG_START_NEXT_FAZE)
					.setMessage(R.string.game_dialog_auto_move)
					.setPositiveButton(R.string.dialog_yes)
					.setNegativeButton(R.string.dialog_no)
					.setCancelable(false);
				AlertDialogFragment dialogFragment = builder.create();
				FragmentManager fm = getActivity().getFragmentManager();
				dialogFragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_START_NEXT_FAZE));

				break;
			}
		}
	}

	/**
	 * Cancelling the first game-over dialog acts like its positive button. Cancelling the second
	 * shows an ad and then starts a game with code 0.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface, final int dialogId, Bundle data) {
		switch (dialogId) {
		case DIALOG_GAME_OVER:
			doPositiveActionDialogGameOver();
			break;
		case DIALOG_GAME_OVER2:
			onShowAd(new Runnable() {
				@Override
				public void run() {
					getGamePlayMechanics().startGame(0);
				}
			});
			break;
		}
	}

	/**
	 * Dispatches a dialog button by dialog id. For new game and restart, only the positive button
	 * does anything.
	 */
	@Override
	public void onClick(DialogInterface dialog, final int which, final int dialogId, Bundle data) {
		switch (dialogId) {
		case DIALOG_NEWGAME:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				startGaming(0);
			}
			break;
		case DIALOG_RESTART:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				startGaming(2);
			}
			break;
		case DIALOG_GAME_OVER:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				doPositiveActionDialogGameOver();
			} else {
				// In a multiplayer game the negative answer returns to the menu. In a
				// single-player game it sets the end-game flag read by the next onCreate, exits
				// and finishes the activity.
				if (isMPClient() || isMPServer()) {
					openMenu(true);
				} else {
					mGameConfig.setFlagDialogEndGameExit(true);
					onClickExitApp();
					getActivity().finish();
				}
			}
			break;
		// Only the neutral button exits; any other button shows an ad and then starts a game with
		// code 0.
		case DIALOG_GAME_OVER2:
			switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				mGameConfig.setFlagDialogEndGameExit(true);
				onClickExitApp();
				getActivity().finish();
				break;
			default:
				onShowAd(new Runnable() {
					@Override
					public void run() {
						getGamePlayMechanics().startGame(0);
					}
				});
			}
			break;
		case DIALOG_START_NEXT_FAZE: {
				// The button code goes back to the game mechanics, which asked the auto-move
				// question.
				IGamePlayMechanics gameManager = getGamePlayMechanics();
				gameManager.onDialogAction(which);
			}
			break;
		}
	}

	/**
	 * Any exception while opening the screen is printed and not rethrown.
	 */
	@Override
	public void showScreen(IActivityController gameController, int screenId) {
		try {
			ActivityControllerTools.showScreen(gameController, screenId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the beta tester entry only when the beta tester URL string is not empty.
	 */
	public void addBetaTesterMenuItem(List<ListMenuItem> gameItems) {
		String s = res.getString(R.string.url_beta_tester);
		if (!Utilites.isEmptyOrNull(s)) {
			gameItems.add(new ListMenuItem(MENU_BETA_TESTERS_ID,
					res.getString(R.string.menu_beta_tester),
					R.drawable.ic_menu_beta_tester));
		}
	}

	/**
	 * On API 21 and later, lays the view out under the status bar, colours the bar, and pads the
	 * main view and the drawer menu at the top. The padding is 0 in full screen and otherwise the
	 * system window's top inset. Below API 21 nothing changes.
	 */
	@Override
	public void applyWindowInsets(View mainView) {
		if (Build.VERSION.SDK_INT >= 21 && mainView != null) {
	        mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
	        getActivity().getWindow().setStatusBarColor(res.getColor(R.color.statusBarColor));
			
			mainView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@SuppressLint("NewApi")
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// The drawer is looked up on each inset pass, so it gets the same top padding
					// as the main view.
					View drawerMenu = getActivity().findViewById(R.id.drawer_menu);

					if (getGameConfig().isFullScreen()) {
						v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());
						drawerMenu.setPadding(drawerMenu.getPaddingLeft(), 0, 
								drawerMenu.getPaddingRight(), drawerMenu.getPaddingBottom());
					} else if (insets.hasInsets()) {
						int paddingTop = insets.getSystemWindowInsetTop();
						v.setPadding(v.getPaddingLeft(), 
								paddingTop, 
								v.getPaddingRight(), 
								v.getPaddingBottom());
						drawerMenu.setPadding(drawerMenu.getPaddingLeft(), 
								paddingTop, 
								drawerMenu.getPaddingRight(), 
								drawerMenu.getPaddingBottom());
					}

					return insets;
				}
			});
		}
	}

	/**
	 * Shows an indeterminate "please wait" dialog, then on a new thread dismisses it and starts a
	 * game with code 1. Multiplayer games start straight from that thread; single-player games
	 * first show an ad on the UI thread and start in its callback.
	 */
	private void doPositiveActionDialogGameOver() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(res.getString(R.string.dialog_please_wait));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				if (isMPClient() || isMPServer()) {
					getGamePlayMechanics().startGame(1);
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onShowAd(new Runnable() {
								@Override
								public void run() {
									getGamePlayMechanics().startGame(1);
								}
							});
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * A profile that cannot be edited gets a toast. Otherwise SettingsNotFullScreenActivity opens
	 * with the profile fragment class and an args bundle holding the player index, whether that
	 * player is manually controlled, and the sign-in state. The cast requires multiplayer game
	 * mechanics.
	 */
	protected void showSettingProfile(int player) {
		if (!allowedEditProfile(player)) {
			showToast(R.string.settings_dialog_edit_profile_not_available, 0);
		} else {
			Activity a = getActivity();
			Intent i = new Intent(a, SettingsNotFullScreenActivity.class);
			i.putExtra("class", ProfilesSettingsFragment.class.getName());
			Bundle args = new Bundle();
			args.putInt("player", player);
			args.putBoolean("manualPlayer", 
				((IMPGamePlayMechanics)getGamePlayMechanics()).isManualControl(player));
			args.putBoolean("isSignedIn", isSignedIn());
			i.putExtra("args", args);
			a.startActivity(i);
		}
	}
	
	/**
	 * Runs only when a non-default deck design or background is configured; with both at 0 no
	 * check is made. If AtlasServicesUtil does not report SUCCESS, both settings fall back to 0
	 * and the background is applied again.
	 */
	private void checkRemoteResources() {
		GameConfig c = getGameConfig();
		int designDeckNew = c.getDesignDeck();
		int bgGameNew = c.getBgGame();

		Activity a = getActivity();
		if (designDeckNew != 0 || bgGameNew != 0) {
			// remote designs need the services; fall back to the defaults without them
			if (AtlasServicesUtil.isAtlasServicesAvailable(a) != ConnectionResult.SUCCESS) {
				// The card cache is cleared before the refresh so no drawable of the old design is
				// reused.
				PackWrapper.sCashCardDrawable.evictAll();
				PackWrapper.refreshDesignDeck(App.i().getSw(), 0, 0); 
				c.setDesignDeck(0, null);
				c.setBgGame(0, null, null);
				BackgroundGameTools.setBackgroundGame(a, this);
			}
		}
	}
	
	/**
	 * Runnable that shows the text field in a TextSwitcher. setYourMoveView has to be called
	 * before run, because run reads the view without a null check.
	 */
	public static class YoreMoveUiTask implements Runnable {
		public String text;
		private TextSwitcher mYourMoveView;
		/**
		 * Largest width seen so far. The switcher's minimum width grows to it, so the view never
		 * shrinks when shorter text follows.
		 */
		private int mMinW;
		
		/**
		 * Clears the switcher's children and its tag, so the next run treats any text as new.
		 */
		public void setYourMoveView(TextSwitcher yourMoveView) {
			mYourMoveView = yourMoveView;

			if (mYourMoveView != null) {
				mYourMoveView.removeAllViews();
				mYourMoveView.setTag(null);
			}
		}
		
		@Override
		public void run() {
			// The tag holds the text last shown, so unchanged text is not set again. When both
			// values are null there is nothing to do, and a null text after a shown one clears the
			// view.
			String currText = (String)mYourMoveView.getTag();
			if (text != null || currText != null) { 
				if (text == null || !text.equals(currText)) {
					mYourMoveView.setText(text);
					mYourMoveView.setTag(text);

					// The width is read after setText. If it grows from 120 to 180 pixels, the
					// minimum becomes 180, and a later width of 150 leaves it at 180.
					int w = mYourMoveView.getWidth();
					if (w > mMinW) {
						mYourMoveView.setMinimumWidth(w);
						mMinW = w;
					}
				}
			}
		}
		
		/**
		 * Factory for the TextViews the TextSwitcher alternates between. Each is aligned left and
		 * centred vertically, styled from the game-fragment text style, with a black shadow of
		 * radius 1 offset by 1 pixel.
		 */
		public static class TextViewFactory implements ViewSwitcher.ViewFactory {
			private Context mContext;

			public TextViewFactory(Context mContext) {
				this.mContext = mContext;
			}

			@Override
			public View makeView() {
				TextView t = new TextView(mContext);
				t.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				t.setTextAppearance(mContext, R.style.TextGameFragment_Shadow_Faze);
				t.setShadowLayer(1, 1, 1, Color.BLACK);
				return t;
			}
		}
	}
}
