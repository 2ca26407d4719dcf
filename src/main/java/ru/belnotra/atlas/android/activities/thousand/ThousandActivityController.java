/*
 * Connects the card-game engine TPlayMechanics to the Android game screen. The engine calls the
 * TGameListener methods here for card containers, player bars, the score sheet, trump
 * declarations, bids, in-game dialogs and game over, and each of them builds a Runnable that it
 * posts to the UI thread with runOnUiThread. When this device is the multiplayer server, most of
 * these methods also write their arguments into an ArgsStreaming and send them with
 * rmiOnGameThread. On the receiving device, methodInvocation reads the values back in the same
 * order and calls the same methods, so the write order and read order of every message must stay
 * in step. Views are looked up once by InitViewsUiTask, and the UI tasks rely on it having run.
 * Some task objects are shared fields whose inputs are overwritten before each post, and several
 * containers keep their running CountDownTimer in the view tag so the next call can cancel it.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.ContentActivity;
import ru.belnotra.atlas.android.activities.GameOverDialog;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.TContractConfiguration;
import ru.belnotra.atlas.android.game.thousand.TGameDialog;
import ru.belnotra.atlas.android.game.thousand.TGameListener;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.hints.GameHint;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
import ru.belnotra.atlas.android.preference.RemotePreferences;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.atlas.android.widget.PlayerBarView;
import ru.belnotra.atlas.android.widget.ThousandPlayerBar;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.PlayDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Acts both as the engine's TGameListener and as the multiplayer endpoint. Outgoing calls go
 * through the isMPServer branches, and incoming calls arrive in methodInvocation.
 */
public class ThousandActivityController extends AndroidMpActivityController
		implements TGameListener {
	private final static String TAG = "TActivityController";

	/**
	 * Action types passed to setActionBarItem. Type 1 shows and enables the distribution button.
	 * Type 2, like type 0 or a negative player, hides it. The SET_SCREENMENUBUTTON_MID handler
	 * turns any type into 2 for a seat this device does not control.
	 */
	public static final int ACTION_DISTRIBUTION_ID = 1;
	public static final int ACTION_BLANK_ID = 2;

	/**
	 * Ids of the action bar items built in getActionBarItems and handled in appMenuSelected and
	 * menuIdToString. An id matched here is never passed on to the superclass, so these values
	 * must differ from the ids the superclass handles.
	 */
	private final static int MENU_DISTRIBUTION_ID = 2000;
	private final static int MENU_ACTION_LIST_ID = 2001;
	private final static int MENU_HINT_ID = 2002;

	/**
	 * Read once at class initialisation. It guards the Log.d and Log.v calls and the restart menu
	 * entry. The Log.e and Log.w calls run regardless.
	 */
	public static final boolean DEBUG = App.i().DEBUG;

	private final Resources mRes;
	private final Customization mCustomization;
	private final ThousandConfig mGameConfig;

	/**
	 * Set in onCreate. Page 1 is the game arena, page 0 is opened for chat and page 2 for the
	 * score sheet. onKeyUp, the action list and onNewGameClicked switch between these three
	 * indexes.
	 */
	private GameViewPager mPager;
	private TextView mTextInfo1;
	/**
	 * Keyed by on-screen seat position, the value Tools.convertRelatively gives for a player
	 * relative to the manual player, not by absolute player index. InitViewsUiTask fills it, and
	 * every UI task that reads it must run after that.
	 */
	private final SparseArray<ThousandPlayerBar> mPlayersBars;
	/**
	 * These three tasks are single instances reused for every post. Callers overwrite their fields
	 * and then post them, so a later call can replace the data of a post that has not run yet.
	 */
	private final ShowYoreMoveTextUiTask mShowYoreMoveTextUiTask;
	private final FillScoreSheetUiTask mFillScoresheetUiTask;
	/**
	 * Filled by InitViewsUiTask. mTrumpImages maps a suit number, or -1, to a drawable. The two
	 * attribute maps map score-sheet flag keys to the icon for the first and second attribute
	 * slot.
	 */
	private final SparseIntArray mTrumpImages;
	private final SparseIntArray mAttr1Images;
	private final SparseIntArray mAttr2Images;
	private final InitViewsUiTask mInitViewsUiTask;
	private final ThousandCustom mGameCustom;
	/**
	 * Both containers stay null until InitViewsUiTask has run. showTapDialog, onSingleTap,
	 * onShowPress, onUp and the dialog tasks use them without a null check.
	 */
	private ViewGroup mTapDialogCont;
	private ViewGroup mGameDialogCont;
	/**
	 * True while a press has hidden a visible game dialog in onShowPress. onUp shows the dialog
	 * again only when this is set, and showGameDialog clears it.
	 */
	private boolean mGameDialogHidden;
	private ThousandCContainers mCardContainers;
	private TPlayMechanics mGameManager;
	/**
	 * The last hint task started. showGameHint cancels it, together with its toast, before
	 * starting a new one.
	 */
	private GameHintAsyncTask mGameHintAsyncTask;
	private PlayerProgressUiTask playerProgressUiTask;
	/**
	 * Created lazily by getMessageFactory, because it needs the activity and the contract
	 * configuration.
	 */
	private MessageFactory mMessageFactory;
	private TContractConfiguration mTContractConfiguration;
	/**
	 * Can be null. The menu click handler checks it before sending analytics events.
	 */
	private Tracker mTracker;

	// ----------------------------------------------------------------------------
	// ThousandActivityController
	// ----------------------------------------------------------------------------
	private ThousandActivityController(Controller controller, Activity activity) {
		// The superclass is initialised before any field here is set. Nothing in the superclass
		// constructor can therefore rely on the fields of this class.
		super(controller, activity);

		// Holds up to three bars as an initial capacity. The real number of bars comes from
		// mGameConfig.getPlayersSize() in InitViewsUiTask.
		mPlayersBars = new SparseArray<ThousandPlayerBar>(3);

		mShowYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
		mFillScoresheetUiTask = new FillScoreSheetUiTask();
		mTrumpImages = new SparseIntArray(5);
		mAttr1Images = new SparseIntArray();
		mAttr2Images = new SparseIntArray();
		mInitViewsUiTask = new InitViewsUiTask();
		playerProgressUiTask = new PlayerProgressUiTask();

		// Registers this controller with the Controller before the engine exists. getInstance
		// later looks it up with getGameScreenController(1). Multiplayer mode is switched on for
		// every instance.
		controller.putGameScreenController(this);
		setMultiPlayer(true);

		mRes = activity.getResources();

		Configuration configuration = controller.getConfiguration();
		mCustomization = controller.getCustomization();
		// The game config is fetched with getGameId(), which returns 1. The cast assumes the
		// config registered for that id is a ThousandConfig.
		mGameConfig = (ThousandConfig) configuration
				.getGameConfig(getGameId());
		mTContractConfiguration = new TContractConfiguration(activity);

		// The card containers are created before the engine. The engine receives the game space
		// loaded from the config, and setGameManager hands the same engine to the superclass.
		mCardContainers = new ThousandCContainers(this);
		final GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
		mGameManager = new TPlayMechanics(this, gs);

		setGameManager(mGameManager);
		mGameCustom = (ThousandCustom) getGameCustom();
		// When no player profiles exist, default profiles are registered. Each key in the first
		// array pairs with the value array at the same index: a display name, a picture id and an
		// id string for each of three seats.
		if (isNullOrEmptyProfiles()) {
			String[] names = mRes.getStringArray(R.array.thousand_name_smart);
			String[] pictures_id = { "", "ic_contact_picture_25",
					"ic_contact_picture_26" };
			String[] users_id = { String.valueOf(0), String.valueOf(1),
					String.valueOf(2) };

			setDefaultProfiles(new String[] { "first_name", "picture_normal_id", "id" },
					new Object[] { names, pictures_id, users_id });
		}

		mTracker = App.i().getTracker(IApp.TrackerName.APP_TRACKER);
	}

	/**
	 * Reuses the controller stored in the Controller under key 1 when there is one. Otherwise the
	 * constructor builds and registers a new one. When an instance is reused, the activity
	 * argument is ignored.
	 */
	public static ThousandActivityController getInstance(Controller controller,
			Activity activity) {
		ThousandActivityController gsc = (ThousandActivityController) controller
				.getGameScreenController(1);
		if (gsc == null) {
			gsc = new ThousandActivityController(controller, activity);
		}
		return gsc;
	}

	@Override
	public CContainers getCardContainers() {
		return mCardContainers;
	}

	/**
	 * Defaults tooRemote to true. A call from the engine therefore also mirrors the cards to
	 * clients when this device is the multiplayer server.
	 */
	@Override
	public void fillCardCont(GameFields gf, Runnable drawCompletedAction) {
		fillCardCont(gf, drawCompletedAction, true);
	}

	@Override
	public void fillCardCont(GameFields gf, Runnable drawCompletedAction,
			boolean tooRemote) {
		// Unpacks the GameSpace into the flat form that can also be fed from the network. The
		// GF_GAME_OVER flag becomes the isGameOver argument.
		final GameSpace gs = (GameSpace)gf;
		// The seat whose cards stay hidden. The SHOW_TYPEYOURMOVE_MID handler treats -1 as meaning
		// no seat.
		final int playerHiddenCards = Tools.getPlayerHiddenCards(gs.playerFlags);
		fillCardCont(gs.packs, gs.moveBlanks,
				gs.tricks, gs.rowMove,
				gs.flags.get(GameFields.GF_GAME_OVER),
				drawCompletedAction,
				tooRemote, playerHiddenCards);
	}

	/**
	 * Stores the layout in the shared card containers, hands them the completion action and posts
	 * them to the UI thread as a Runnable. The manual player comes from the engine on this device,
	 * so the same packs are drawn from each device's own seat.
	 */
	public void fillCardCont(int[] packs, final int[] movesBlanks,
			final Trick[] tricks, final int rowMove,
			final boolean isGameOver,
			Runnable drawCompletedAction, boolean tooRemote,
			final int playerHiddenCards) {
		mCardContainers.setGameSpace(
				packs, movesBlanks, tricks, rowMove,
				mGameManager.getManualPlayer(),
				isGameOver);
		mCardContainers.setDrawCompletedAction(drawCompletedAction);
		getActivity().runOnUiThread(mCardContainers);

		// The FILL_CARDCONT_MID handler passes tooRemote false, so a received update is never sent
		// out again. Tricks and the game-over flag are not transmitted, and the receiver
		// substitutes null and false for them.
		if (tooRemote && isMPServer()) {
			final OnlineManager onlineManager = getOnlineManager();
			final ArgsStreaming args = new ArgsStreaming(onlineManager, null,
					0, FILL_CARDCONT_MID);
			args.writeIntArray(packs);
			args.writeIntArray(movesBlanks);
			args.writeByte(rowMove);
			args.writeByte(playerHiddenCards);
			rmiOnGameThread(args);
		}
	}

	/*
	 * Activity State
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		mPager = (GameViewPager) activity.findViewById(R.id.pager);
		// The game config decides whether the pager may be swiped. mPager has to be assigned
		// first, because setPagingGameScreen casts and uses it.
		setPagingGameScreen(getGameConfig().isPagingGameScreen());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// On the score page the menu key returns to the game page instead of opening the menu.
			if (mPager.getCurrentItem() == 2) {
				getPager().setCurrentItem(1);
			} else {
				result = super.onKeyUp(keyCode, msg);
			}
			break;

		case KeyEvent.KEYCODE_BACK:
			// Back on the chat or score page returns to the game page rather than leaving the
			// screen.
			if (mPager.getCurrentItem() == 2
					|| mPager.getCurrentItem() == 0) {
				getPager().setCurrentItem(1);
			} else {
				// An open menu gets the back key through the superclass so it can close before any
				// exit is attempted.
				if (isOpenMenu()) {
					result = super.onKeyUp(keyCode, msg);
				} else if (mPager.getCurrentItem() == 1) {
					// the key is consumed unless exit() returns true
					if (exit()) {
						result = super.onKeyUp(keyCode, msg);
					}
				} else {
					result = super.onKeyUp(keyCode, msg);
				}
			}
			break;

		default:
			result = super.onKeyUp(keyCode, msg);
		}

		return result;
	}

	/**
	 * Used as the lookup key in getInstance and as the id passed to getGameConfig and
	 * getMenuGameItems.
	 */
	@Override
	public int getGameId() {
		return 1;
	}

	/*
	 * Customization
	 */
	@Override
	public void setBackground(Drawable mainViewDrawable,
			Drawable gameArenaViewDrawable) {
		// The superclass paints the arena. The score page (index 2) and chat page (index 0) get
		// the same main drawable, and either page's view can still be null if its fragment has not
		// built it yet.
		super.setBackground(mainViewDrawable, gameArenaViewDrawable);

		final ViewGroup mainViewScoreFragment = getMainView(2);
		if (mainViewScoreFragment != null) {
			mainViewScoreFragment.setBackgroundDrawable(mainViewDrawable);
		}

		final ViewGroup mainViewChatFragment = getMainView(0);
		if (mainViewChatFragment != null) {
			mainViewChatFragment.setBackgroundDrawable(mainViewDrawable);
		}
	}

	/*
	 * ThousandActivityController
	 */

	@Override
	public IMessageFactory getMessageFactory() {
		// Built on first use, so the first call must happen while getActivity() is available.
		if (mMessageFactory == null) {
			mMessageFactory = new MessageFactory(getActivity(), mTContractConfiguration, this);
		}

		return mMessageFactory;
	}

	public TContractConfiguration getAgreement() {
		return mTContractConfiguration;
	}

	public ViewPager getPager() {
		return mPager;
	}

	@Override
	public boolean appMenuSelected(int itemId, View v) {
		boolean result = true;

		switch (itemId) {
		case MENU_DISTRIBUTION_ID:
			// The distribution action runs at most once per offer. hasUniversalAction is set by
			// setActionBarItem and cleared here, so a second tap does nothing. A client resets its
			// local action and asks the server through ACTION_BAR_SELECTED_MID. A server or local
			// game runs onUiAction directly.
			if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR) && hasUniversalAction
					&& mGameManager.hasOnUiAction()) {
				hasUniversalAction = false;
				if (isMPClient()) {
					mGameManager.resetOnUiAction();
					final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
							1, ACTION_BAR_SELECTED_MID);
					rmiOnGameThread(args);
				} else {
					mGameManager.onUiAction();
				}
			}
			break;

		case MENU_ACTION_LIST_ID:
			// The action list is rebuilt on every tap, so the state of its last-trick item always
			// reflects the current trick.
			final PopupMenu popup = new PopupMenu(getActivity(), v);
			final MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.thousand_actoin_list, popup.getMenu());

			LastTrick lastTrick = mGameManager.getLastTrick();
			MenuItem menuItem = popup.getMenu().findItem(R.id.last_trick);
			// The last-trick item is enabled only for a non-empty trick. A negative playerWinTrick
			// switches its title to the hidden-card text, matching the title chosen in
			// showLastTrick.
			menuItem.setEnabled(lastTrick != null && !lastTrick.isEmpty());
			menuItem.setTitle(lastTrick != null && lastTrick.playerWinTrick < 0 ? R.string.menu_hidden_card
					: R.string.menu_last_trick);

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The label is built from the clicked item's title before dispatch. Every
					// item, including ones without a case below, is reported to the tracker.
					String label = "MENU_ACTION_" + item.getTitle();
					switch (item.getItemId()) {
					case R.id.chat:
						getPager().setCurrentItem(0);
						break;

					case R.id.last_trick:
						showLastTrick();
						break;

					case R.id.scoresheet:
						getPager().setCurrentItem(2);
						break;

					case R.id.contract:
						final Activity activity = getActivity();

						Intent intent = new Intent(activity, ContentActivity.class);
						intent.putExtra("FragmentTag",
								"TContractFragment");
						activity.startActivity(intent);
						break;
					}

					if (mTracker != null) {
						mTracker.send(new HitBuilders.EventBuilder()
								.setCategory("appMenuSelected")
								.setAction("onClick")
								.setLabel(label)
								.setValue(2)
								.build());
					}

					return true;
				}
			});

			popup.show();
			break;

		case MENU_HINT_ID:
			// Hints are refused while the action bar is locked, as it is while another player
			// moves.
			if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR)) {
				showGameHint();
			}
			break;

		default:
			result = super.appMenuSelected(itemId, v);
			break;
		}

		return result;
	}

	@Override
	public void setActionBarItem(int toPlayer, int type, boolean remote) {
		// Cleared first, so the distribution action stays unavailable unless the
		// ACTION_DISTRIBUTION_ID branch below sets it again.
		hasUniversalAction = false;

		final ListMenuItem menuItem = getActionBarItem(MENU_DISTRIBUTION_ID);
		if (menuItem != null) {
			// The server forwards every request to the clients. When remote is true it then hides
			// its own button and stops, leaving the action to the remote device. Clients reach
			// this method with remote false, from SET_SCREENMENUBUTTON_MID, and skip the block.
			if (isMPServer()) {
				final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
						0, SET_SCREENMENUBUTTON_MID);
				args.writeByte(toPlayer);
				args.writeShort(type);
				rmiOnGameThread(args);
				if (remote) {
					menuItem.setVisible(false);
					menuItem.setEnable(false);
					updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
					return;
				}
			}

			// A negative player, type 0 or ACTION_BLANK_ID hides and disables the button. For
			// example, a client that receives type 1 for a seat it does not control has already
			// had the type replaced by ACTION_BLANK_ID in methodInvocation, and ends here.
			if (toPlayer < 0 || type == 0
					|| type == ACTION_BLANK_ID) {
				menuItem.setVisible(false);
				menuItem.setEnable(false);
				updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
				return;
			}

			// Only ACTION_DISTRIBUTION_ID shows the button. Any other type leaves its state
			// unchanged but still refreshes the bar.
			switch (type) {
			case ACTION_DISTRIBUTION_ID:
				menuItem.setVisible(true);
				menuItem.setEnable(true);
				menuItem.isVisible();
				hasUniversalAction = true;
				break;
			}
			updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
		}
	}

	@Override
	public void onNewGameClicked(View v) {
		// Returns to the game page before the superclass starts the new game.
		getPager().setCurrentItem(1);
		super.onNewGameClicked(v);
	}

	@Override
	public void setPagingGameScreen(boolean paging) {
		((GameViewPager) getPager()).setPaging(paging);
	}

	@Override
	public void initViews(boolean uiTask) {
		if (uiTask) {
			// With uiTask false the views are set up on the calling thread, so that caller must
			// already be on the UI thread.
			getActivity().runOnUiThread(mInitViewsUiTask);
		} else {
			mInitViewsUiTask.run();
		}
	}

	@Override
	public List<ListMenuItem> getAppMenuItems() {
		final ArrayList<ListMenuItem> items = new ArrayList<>(16);

		items.add(new ListMenuItem(MENU_NEW_GAME_ID,
				mRes.getString(R.string.menu_new_game),
				R.drawable.ic_menu_newgame));

		// Slots that are switched off are filled with blankMenuItem instead of being dropped, so
		// the items after them keep their positions.
		if (DEBUG) {
			items.add(new ListMenuItem(MENU_RESTART_ID,
					mRes.getString(R.string.menu_restart),
					R.drawable.ic_menu_restart));
		} else {
			items.add(blankMenuItem);
		}

		if (mRes.getBoolean(R.bool.support_online_game_thousand)) {
			items.add(new ListMenuItem(MENU_MULTIPLAYER_ID,
					mRes.getString(R.string.menu_multiplayer),
					R.drawable.ic_menu_multiplayer));
		} else {
			items.add(blankMenuItem);
		}

		items.add(new ListMenuItem(MENU_SETTINGS_ID,
				mRes.getString(R.string.menu_settings),
				R.drawable.ic_menu_settings));

		if (mCustomization.isSupportAds()) {
			items.add(new ListMenuItem(MENU_CREDITS_ID,
					mRes.getString(R.string.menu_credits),
					R.drawable.ic_menu_credits));
		} else {
			items.add(blankMenuItem);
		}

		items.add(new ListMenuItem(MENU_LEADERBOARDS_ID,
				mRes.getString(R.string.menu_leaderboard),
				R.drawable.ic_menu_leaderboard));

		items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID,
				mRes.getString(R.string.menu_achievements),
				R.drawable.ic_menu_achievements));

		items.add(new ListMenuItem(MENU_STATS_ID,
				mRes.getString(R.string.menu_stats),
				R.drawable.ic_menu_statistics));

		// Game-specific entries, help, the beta tester entry and the community link form a
		// separate list. setMenuItemsMultipleOfFour pads that list before it is appended.
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems(getActivity(), gameItems, null, getGameId());

		gameItems.add(new ListMenuItem(MENU_HELP_ID,
				mRes.getString(R.string.menu_help),
				R.drawable.ic_menu_faq_book));
		addBetaTesterMenuItem(gameItems);

		// The community entry is added only when the url_community_thousand string is not empty.
		// onShowCommunityRequested opens that same string.
		if (!"".equals(mRes.getString(R.string.url_community_thousand))) {
			gameItems.add(new ListMenuItem(MENU_COMMUNITY_ID,
					mRes.getString(R.string.menu_community),
					R.drawable.ic_menu_community));
		}

		setMenuItemsMultipleOfFour(gameItems);
		items.addAll(gameItems);

		return items;
	}

	@Override
	public List<ListMenuItem> getActionBarItems() {
		final Context context = getActivity();
		// Icons are read from the theme's styled attributes by index into R.styleable.Theme, and a
		// missing attribute gives resource id 0. The TypedArray is recycled before returning.
		final TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);

		final ArrayList<ListMenuItem> items = new ArrayList<>(5);
		items.add(new ListMenuItem(MENU_MENU_ID,
				null,
				a.getResourceId(3,
						0)));

		// The distribution item starts hidden and disabled. Only setActionBarItem makes it usable.
		items.add(new ListMenuItem(MENU_DISTRIBUTION_ID,
				null,
				a.getResourceId(12,
						0))
				.setVisible(false)
				.setEnable(false));

		items.add(new ListMenuItem(MENU_UNDO_ID,
				null,
				a.getResourceId(4,
						0))
				.setClickAnimated(true));

		items.add(new ListMenuItem(MENU_HINT_ID,
				null,
				a.getResourceId(16,
						0)));

		items.add(new ListMenuItem(MENU_ACTION_LIST_ID,
				null,
				a.getResourceId(11,
						0)));

		a.recycle();
		return items;
	}

	@Override
	public void showSettingScreen() {
		final Activity activity = getActivity();

		Intent intent = new Intent(activity, ThousandPreferenceWithHeaders.class);
		activity.startActivity(intent);
	}

	@Override
	public void showStatisticScreen(int index) {
		// With keyStatisticsMode set, statistics open as TStatisticsFragment inside
		// ContentActivity. Otherwise a dialog is built from the engine's RateManager. Any dialog
		// already under the same tag is dismissed first, so only one is shown.
		if (mGameConfig.getBoolean("keyStatisticsMode", false)) {
			final Activity activity = getActivity();

			Intent intent = new Intent(activity, ContentActivity.class);
			intent.putExtra("FragmentTag",
					"TStatisticsFragment");
			activity.startActivity(intent);
		} else {
			final FragmentManager fm = getActivity().getFragmentManager();
			final Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));

			if (statisticDialog instanceof DialogFragment) {
				((DialogFragment) statisticDialog).dismiss();
			}

			RateManager rm = mGameManager.getRateManager();
			Bundle data = new Bundle();
			data.putSerializable("rateManager", rm);
			// The index is passed through to the dialog. The statistics reset in onClick reopens
			// it with -1.
			data.putInt("index", index);
			AlertDialogFragment dialogFragment = new StatisticDialog.Builder()
					.setTitle(R.string.menu_stats)
					.setIcon(R.drawable.icon_19_piediagram)
					.setData(data)
					.create();
			dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
		}
	}

	@Override
	public void onShowCommunityRequested() {
		Utilites.loadBrowser(getActivity(), mRes.getString(R.string.url_community_thousand));
	}

	@Override
	public void fillScoresheet(ScoreSheet scoreSheet, int numRound, int numGoldRound) {
		// Fills the inputs of the single shared score-sheet task before posting it. On the server
		// the same three values are also sent, and the client stores the round numbers in its
		// GameSpace before calling back into this method.
		mFillScoresheetUiTask.scoreSheet = scoreSheet;
		mFillScoresheetUiTask.mNumRound = numRound;
		mFillScoresheetUiTask.mNumGoldRound = numGoldRound;

		getActivity().runOnUiThread(mFillScoresheetUiTask);

		if (isMPServer()) {
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					1, FILL_SCORESHEET_MID);
			args.writeStreaming(scoreSheet);
			args.writeShort(numRound);
			args.writeShort(numGoldRound);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void showTypeYourMove(int player, int fazeId, boolean[] directMoveBlanks) {
		String text = null;
		boolean modeCardContainerCenter = true;
		boolean lockPlayerAll;
		boolean lockPlayerCards;
		boolean lockCards = false;

		// The phase id picks the prompt text and the locks. Phase 3 turns off the centred card
		// container mode, and phases 2 and 15 lock the cards while leaving the action bar usable.
		// Any other id leaves the text null.
		switch (fazeId) {
		case 1:
			text = mRes.getString(R.string.t_game_down_cards);
			break;

		case 3:
			text = mRes.getString(R.string.t_game_your_move);
			modeCardContainerCenter = false;
			break;

		case 2:
			text = mRes.getString(R.string.t_game_tnender_widow);
			lockCards = true;
			break;

		case 15:
			text = mRes.getString(R.string.t_game_down_cards);
			lockCards = true;
			break;
		}

		ThousandGameFragmentController.getInstance(this).setModeCardContainerCenter(
				modeCardContainerCenter);

		// The prompt is shown only when this device controls the moving player, and a null prompt
		// locks everything. Example: phase 2 for the local player gives lockPlayerAll false and
		// lockPlayerCards true, and phase 3 for a computer player gives both true.
		mShowYoreMoveTextUiTask.text = mGameManager.isManualControl(player) ? text
				: null;
		lockPlayerAll = mShowYoreMoveTextUiTask.text == null;
		lockPlayerCards = lockPlayerAll || lockCards;
		onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR,
				lockPlayerCards, lockPlayerAll);

		GameSpace gs = mGameManager.gs;

		// When directMoveBlanks is given, the visibility of each column's blank is computed, with
		// locked cards forcing it off, and stored in attribute 4096 of gs.moveBlanks. When it is
		// null, the stored attribute is read instead, so a repeat call keeps the last state.
		for (int col = 0; col < gs.moveBlanks.length; col++) {
			boolean vis = false;

			if (directMoveBlanks != null) {
				vis = !lockPlayerCards && directMoveBlanks[col];
				gs.moveBlanks[col] = Pack.setAttr(gs.moveBlanks[col],
						4096, vis);
			} else {
				vis = Pack.isFlag(gs.moveBlanks[col], 4096);
			}

			mShowYoreMoveTextUiTask.visibleBlanks[col] = vis;
		}

		// Card illumination is refreshed only when the config enables it, after the blanks have
		// been updated.
		if (mGameConfig.isIlluminationMoves()) {
			refreshCardIllumination();
		}

		getActivity().runOnUiThread(mShowYoreMoveTextUiTask);

		if (DEBUG) {
			Log.d(TAG, "mPlayer = " + player + " lockPlayerCards = "
					+ lockPlayerCards + " lockPlayerAll = " + lockPlayerAll
					+ " text = " + text);
		}

		// The opponent progress indicator is shown unless the difficulty level is 1. During an
		// online game it is shown at any level.
		OnlineManager onlineManager = getOnlineManager();
		if (mGameConfig.getDifficultyLevel() != 1
				|| onlineManager.isOnlineGameInProgress()) {
			showPlayerProgress(player);
		}

		if (isMPServer()) {
			// The fields go out in a fixed order: player, phase, packs, trump suit, trump setter,
			// first drawer, row, blanks and hidden seat. The SHOW_TYPEYOURMOVE_MID handler reads
			// them back in this order.
			final ArgsStreaming args = new ArgsStreaming(onlineManager, null,
					0, SHOW_TYPEYOURMOVE_MID);
			args.writeByte(player);
			args.writeByte(fazeId);
			args.writeIntArray(gs.packs);
			args.writeByte(gs.suitTrump);
			args.writeByte(gs.playerSetTramp);
			args.writeByte(gs.playerBeginDrawing);
			args.writeByte(gs.rowMove);
			args.writeBooleanArray(directMoveBlanks);

			final int playerHiddenCards = Tools.getPlayerHiddenCards(gs.playerFlags);
			args.writeByte(playerHiddenCards);

			rmiOnGameThread(args);
		}
	}

	@Override
	public void setPlayerBar(int setPlayer, GameFields gameSpace) {
		// Reads the score, bid, trump, gold and hidden-game values out of the GameSpace and passes
		// them on as plain values, the same shape the SET_PLAYERBAR_MID handler uses.
		GameSpace gs = (GameSpace)gameSpace;
		setPlayerBar(setPlayer, gs.playerScore, gs.playerValueTender,
				gs.playerSetTramp, gs.playerSetAceTrump, gs.suitTrump,
				gs.flags.get(GameSpace.GF_GOLD),
				gs.flags.get(GameSpace.GF_HIDDEN_GAME));
	}

	public void setPlayerBar(int setPlayer, short[] playerScore,
			short[] playerValueTender,
			int playerIdSetTramp, int playerIdSetAceTrump,
			final int suitTrump,
			final boolean gold, final boolean hiddenGame) {
		// A new task is made for each call instead of reusing a shared one, so queued updates keep
		// their own values. The arrays are held by reference, not copied.
		final SetPlayerBarUiTask uiTask = new SetPlayerBarUiTask(setPlayer,
				playerScore, playerValueTender,
				playerIdSetTramp, playerIdSetAceTrump,
				suitTrump, gold, hiddenGame);

		getActivity().runOnUiThread(uiTask);

		if (isMPServer()) {
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					0, SET_PLAYERBAR_MID);
			args.writeByte(setPlayer);
			args.writeShortArray(playerScore);
			args.writeShortArray(playerValueTender);
			args.writeByte(playerIdSetTramp);
			args.writeByte(playerIdSetAceTrump);
			args.writeByte(suitTrump);
			args.writeBoolean(gold);
			args.writeBoolean(hiddenGame);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void showDeclaringTrump(int playerSetTramp, int playerSetAceTrump,
			int suitTrump, short[] playerScore, boolean fromUndo) {
		// Trump updates also get a fresh task per call. fromUndo is not transmitted, and clients
		// receive false, so they play the sound and vibration.
		final ShowDeclaringTrumpUiTask uiTask = new ShowDeclaringTrumpUiTask();

		uiTask.playerIdSetTramp = playerSetTramp;
		uiTask.playerIdSetAceTrump = playerSetAceTrump;
		uiTask.suitTrump = suitTrump;
		uiTask.playerScore = playerScore;
		uiTask.fromUndo = fromUndo;

		getActivity().runOnUiThread(uiTask);

		if (isMPServer()) {
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					0,
					SHOW_DECLARINGTRUMP_MID);
			args.writeByte(playerSetTramp);
			args.writeByte(playerSetAceTrump);
			args.writeByte(suitTrump);
			args.writeShortArray(playerScore);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void prepareRemoteAgreement() {
		if (DEBUG) {
			Log.v(TAG, "prepareRemoteAgreement");
		}
		// Sends this device's contract preferences to the other side. There the SET_AGREEMENT_MID
		// handler applies them with setMpRemote(true, ...).
		RemotePreferences mpRemotePreferences = mTContractConfiguration
				.getMpRemotePreferences();

		ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
				0, SET_AGREEMENT_MID);
		args.writeStreaming(mpRemotePreferences);
		rmiOnGameThread(args);
	}

	@Override
	public void showGameDialog(GameDialog dialog) {
		// A newly shown dialog cancels any temporary hiding left over from a press.
		mGameDialogHidden = false;

		Runnable runnableUiTask = null;

		// A null dialog becomes PlayDialog(8). That id only dismisses the current dialog, and the
		// server forwards that dismissal as well.
		if (dialog == null) {
			dialog = new PlayDialog(8);
		}

		if (DEBUG) {
			Log.d(TAG, "showGameDialog id " + dialog.getId());
		}

		switch (dialog.getId()) {
		case 8:
			getActivity().runOnUiThread(new DismissGameDialog());
			if (DEBUG) {
				Log.d(TAG, "runnableUiTask DismissGameDialog");
			}
			break;

		case 9:
			// The yes/no buttons appear when this device controls the player or the dialog's first
			// argument is true. Otherwise the dialog only shows text.
			MPPlayArgsDialog dialogAllMy = (MPPlayArgsDialog) dialog;
			final ShowGameDialogUiTask allMyUiTask = new ShowGameDialogUiTask();

            int playerId = dialogAllMy.getPlayer();

			String playerName = getPlayerNameById(playerId) + ":";
			StringBuilder allMyText = new StringBuilder(playerName);
			allMyText.append(" ").append(mRes.getString(R.string.t_game_dialog_allmy));
			allMyUiTask.bodyText = ActivityControllerTools.formatToBold(allMyText.toString(), playerName);

			if (mGameManager.isManualControl(playerId) || dialogAllMy.getArg1AsBool()) {
				allMyUiTask.positiveButtonTextId = R.string.dialog_ok;
				allMyUiTask.negativeButtonTextId = R.string.dialog_cancel;
			}

			runnableUiTask = allMyUiTask;
			break;

		case 11:
			MPPlayDialog dialogHiddenGame = (MPPlayDialog) dialog;
			final ShowGameDialogUiTask hiddenGameUiTask = new ShowGameDialogUiTask();

			final int player = dialogHiddenGame.getPlayer();

			if (mGameManager.isManualControl(player)) {
				hiddenGameUiTask.positiveButtonTextId = R.string.dialog_yes;
				hiddenGameUiTask.negativeButtonTextId = R.string.dialog_no;
			}

			playerName = getPlayerNameById(player) + ":";
			StringBuilder hiddenGameText = new StringBuilder(playerName);
			hiddenGameText.append(" ").append(mRes.getString(R.string.t_game_dialog_hidden_game));
			hiddenGameUiTask.bodyText = ActivityControllerTools.formatToBold(hiddenGameText.toString(), playerName);

			runnableUiTask = hiddenGameUiTask;
			break;

		case 4:
			// Besides the dialog, the new stake is shown in the player's bar through
			// showPlayerTenderValue, which on the server sends its own message as well.
			TGameDialog.DialogDownCardsFinish downCardsFinish = (TGameDialog.DialogDownCardsFinish) dialog;
			final ShowGameDialogUiTask downCardsFinishUiTask = new ShowGameDialogUiTask();

			playerName = getPlayerNameById(downCardsFinish.player) + ":";
			StringBuilder downCardsFinishText = new StringBuilder(playerName);
			downCardsFinishText.append(" ").append(mRes.getString(R.string.t_game_dialog_play, downCardsFinish.newStake));
			downCardsFinishUiTask.bodyText = ActivityControllerTools.formatToBold(downCardsFinishText.toString(), playerName);
			downCardsFinishUiTask.positiveButtonTextId = R.string.dialog_ok;
			showPlayerTenderValue(downCardsFinish.player, downCardsFinish.newStake,
					downCardsFinish.isGoldRound, downCardsFinish.isHiddenGame);

			runnableUiTask = downCardsFinishUiTask;
			break;

		case 5:
			MPPlayArgsDialog dialogTenderFinish = (MPPlayArgsDialog) dialog;
			final ShowGameDialogUiTask tenderFinishUiTask = new ShowGameDialogUiTask();

			playerId = dialogTenderFinish.getPlayer();

			playerName = getPlayerNameById(playerId) + ":";
			StringBuilder tenderFinishText = new StringBuilder(playerName);
			tenderFinishText.append(" ");
			// When arg1 is true, the controlling device sees the your_community text with OK and
			// other devices see my_community without buttons. When it is false, every device sees
			// my_community with OK.
			if (dialogTenderFinish.getArg1AsBool()) {
				if (mGameManager.isManualControl(playerId)) {
					tenderFinishText.append(mRes.getString(R.string.t_game_dialog_your_community));
					tenderFinishUiTask.positiveButtonTextId = R.string.dialog_ok;
				} else {
					tenderFinishText.append(mRes.getString(R.string.t_game_dialog_my_community));
				}
			} else {
				tenderFinishText.append(mRes.getString(R.string.t_game_dialog_my_community));
				tenderFinishUiTask.positiveButtonTextId = R.string.dialog_ok;
			}
			tenderFinishUiTask.bodyText = ActivityControllerTools.formatToBold(tenderFinishText.toString(), playerName);
			runnableUiTask = tenderFinishUiTask;
			break;

		case 6:
			final TGameDialog.DialogReshuffle dialogReshuffle = (TGameDialog.DialogReshuffle) dialog;
			String part1BodyText;

			// The reshuffle key picks the first part of the text. reshuffle4 and reshuffle6 share
			// one string, and an unknown key leaves it empty.
			switch (dialogReshuffle.key) {
				case "reshuffle1":
					part1BodyText = mRes.getString(R.string.t_game_retake1,
							dialogReshuffle.value);
					break;

				case "reshuffle2":
					part1BodyText = mRes.getString(R.string.t_game_retake2,
							dialogReshuffle.value);
					break;

				case "reshuffle3":
					part1BodyText = mRes.getString(R.string.t_game_retake3);
					break;

				case "reshuffle4":
				case "reshuffle6":
					part1BodyText = mRes.getString(R.string.t_game_retake4);
					break;

				default:
					part1BodyText = "";
					break;
			}

			final ShowGameDialogUiTask reshuffleUiTask = new ShowGameDialogUiTask();

			playerName = getPlayerNameById(dialogReshuffle.player) + ":";
			StringBuilder reshuffle = new StringBuilder(playerName);
			reshuffle.append(" ").append(part1BodyText).append(" ");
			// A manual reshuffle asks the controlling device yes or no and unlocks its action bar
			// through setLockUiFlag and validateLockUi. Other devices see the text without
			// buttons. A non-manual reshuffle is announced with OK.
			if (dialogReshuffle.manual) {
				if (mGameManager.isManualControl(dialogReshuffle.player)) {
					reshuffle.append(mRes.getString(R.string.t_game_retake_part3));
					reshuffleUiTask.positiveButtonTextId = R.string.dialog_yes;
					reshuffleUiTask.negativeButtonTextId = R.string.dialog_no;
					mGameManager.setLockUiFlag(-1, GameFields.GF_LOCK_ACTION_BAR, false, false);
					mGameManager.validateLockUi();
				}
			} else {
				reshuffle.append(mRes.getString(R.string.t_game_retake_part2));
				reshuffleUiTask.positiveButtonTextId = R.string.dialog_ok;
			}

			reshuffleUiTask.bodyText = ActivityControllerTools.formatToBold(reshuffle.toString(), playerName);

			runnableUiTask = reshuffleUiTask;
			if (DEBUG) {
				Log.d(TAG, "end create game dialog");
			}
			break;

		case 7: {
			MPPlayArgsDialog dialogRoundFinish = (MPPlayArgsDialog) dialog;
			final ShowGameDialogUiTask roundFinishUiTask = new ShowGameDialogUiTask();
			roundFinishUiTask.positiveButtonTextId = R.string.dialog_ok;

			final String roundPlayerName = getPlayerNameById(dialogRoundFinish.getPlayer());
			final String status;
			if (dialogRoundFinish.getArg1AsBool()) {
				status = mRes.getString(R.string.t_game_dialog_round_finish_scored);
			} else {
				status = mRes.getString(R.string.t_game_dialog_round_finish_receives);
			}

			final String str = mRes.getString(R.string.t_game_dialog_round_finish,
					roundPlayerName, status);
			final SpannableString statusSpan = new SpannableString(str);

			// bold from the player name (or the status if the name is missing) to the end of the status
			int start = str.indexOf(roundPlayerName);
			// If the formatted text does not contain the player name, the bold span starts at the
			// status instead.
			if (start == -1) {
				start = str.indexOf(status);
			}
			// end is the index just past the status. The bold and enlarged spans run from the
			// start found above to end, and the colour span covers only the status. The colour is
			// game_dialog_scored or game_dialog_receives, depending on arg1.
			final int end = str.indexOf(status) + status.length();
			statusSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			statusSpan.setSpan(new RelativeSizeSpan(1.3f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			final int color = mRes.getColor(dialogRoundFinish.getArg1AsBool() ? R.color.game_dialog_scored
					: R.color.game_dialog_receives);
			statusSpan.setSpan(new ForegroundColorSpan(color), str.indexOf(status), end,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			roundFinishUiTask.bodyText = statusSpan;
			runnableUiTask = roundFinishUiTask;
			break;
		}

		case 10: {
			TGameDialog.DialogDistributionConfirm allmyDialog = (TGameDialog.DialogDistributionConfirm) dialog;
			final ShowGameDialogUiTask distributionUiTask = new ShowGameDialogUiTask();;
			playerName = getPlayerNameById(allmyDialog.getPlayer()) + ":";
			StringBuilder distribution = new StringBuilder(playerName);
			distribution.append(" ").append(mRes.getString(R.string.t_game_dialog_distribution));
			distributionUiTask.bodyText = ActivityControllerTools.formatToBold(distribution.toString(), playerName);

			if (mGameManager.isManualControl(allmyDialog.getPlayer())) {
				distributionUiTask.positiveButtonTextId = R.string.dialog_yes;
				distributionUiTask.negativeButtonTextId = R.string.dialog_no;
			}

			runnableUiTask = distributionUiTask;
			break;
		}

		case 1: {
			TGameDialog.DialogTenderWidow mpPlayDialog = (TGameDialog.DialogTenderWidow) dialog;
			final ShowDialogTenderWidowUiTask tenderWidowUiTask = new ShowDialogTenderWidowUiTask();

			tenderWidowUiTask.player = mpPlayDialog.player;
			// The widow bid dialog starts one step above the current bid, and that value is also
			// its lowest allowed offer. Example: current 100 and step 5 start the field at 105,
			// and minus cannot go below 105.
			tenderWidowUiTask.currentTenderValue = mpPlayDialog.currentTenderValue
					+ mpPlayDialog.step;
			tenderWidowUiTask.maxTenderValue = mpPlayDialog.maxTenderValue;
			tenderWidowUiTask.step = mpPlayDialog.step;

			runnableUiTask = tenderWidowUiTask;
			break;
		}

		case 3: {
			TGameDialog.DialogAfterDownCards downCards = (TGameDialog.DialogAfterDownCards) dialog;
			final ShowDialogAfterDownCardsUiTask afterDownCardsUiTask = new ShowDialogAfterDownCardsUiTask();

			afterDownCardsUiTask.player = downCards.player;
			// The bid dialog after the cards are put down starts at the current value unchanged. A
			// step of 0 turns it into a fixed value (see ShowDialogAfterDownCardsUiTask).
			afterDownCardsUiTask.currentTenderValue = downCards.currentTenderValue;
			afterDownCardsUiTask.maxTenderValue = downCards.maxTenderValue;
			afterDownCardsUiTask.step = downCards.step;
			afterDownCardsUiTask.isAssign = downCards.isAssign;

			runnableUiTask = afterDownCardsUiTask;
			break;
		}

		case 2: {
			MPPlayDialog dialogAssign = (MPPlayDialog) dialog;
			final ShowGameDialogUiTask assignUiTask = new ShowGameDialogUiTask();

			final String assignPlayerName = getPlayerNameById(dialogAssign.getPlayer()) + ":";
			final StringBuilder assignText = new StringBuilder(assignPlayerName);
			assignText.append(" ").append(
					mRes.getString(R.string.t_game_dialog_assign));
			assignUiTask.positiveButtonTextId = R.string.dialog_ok;
			assignUiTask.bodyText = ActivityControllerTools.formatToBold(
					assignText.toString(), assignPlayerName);

			runnableUiTask = assignUiTask;
			break;
		}
		}

		// Case 8 has already posted its dismissal, and unknown ids leave no task, so nothing is
		// posted for them.
		if (runnableUiTask != null) {
			getActivity().runOnUiThread(runnableUiTask);

			if (DEBUG) {
				Log.d(TAG, "runnableUiTask GAME_DIALOG");
			}
		}

		if (isMPServer()) {
			// The server stamps each forwarded dialog with the current time. Client clicks echo
			// the stamp in CLICK_GAMEDIALOG_MID and are acted on only when it still matches, so a
			// click on a dialog that has since been replaced is ignored.
			sessionGameDialog = System.currentTimeMillis();

			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					0,
					SHOW_GAMEDIALOG_MID);
			args.writeStreaming(dialog);
			args.writeLong(sessionGameDialog);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void showTapDialog() {
		Runnable uiTask = new Runnable() {
			@Override
			public void run() {
				// Any earlier blink timer is cancelled, so repeated calls never stack timers.
				CountDownTimer t = (CountDownTimer) mTapDialogCont.getTag();
				if (t != null) {
					t.cancel();
				}

				// Toggles the tap prompt every 500 ms for as long as Long.MAX_VALUE allows. The
				// timer stops only when onSingleTap or a later call cancels it.
				t = new CountDownTimer(Long.MAX_VALUE, 500) {
					@Override
					public void onTick(long millisUntilFinished) {
						int vis = mTapDialogCont.getVisibility();

						if (vis == View.VISIBLE) {
							mTapDialogCont.setVisibility(View.GONE);
						} else {
							mTapDialogCont.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFinish() {
					}
				};
				t.start();

				// The timer is kept in the container's tag. onSingleTap uses its presence to tell
				// that a tap is awaited.
				mTapDialogCont.setTag(t);
			}
		};

		getActivity().runOnUiThread(uiTask);
	}

	@Override
	public void showPlayerTenderValue(int player, int value, boolean goldRound, boolean hiddenGame) {
		// A fresh task is made per call. The server forwards player, value, gold and hidden-game
		// in the order the SHOW_PLAYERTENDERVALUE_MID handler reads them.
		final ShowPlayerTenderValueUiTask uiTask = new ShowPlayerTenderValueUiTask();
		uiTask.player = player;
		uiTask.value = value;
		uiTask.gold = goldRound;
        uiTask.hiddenGame = hiddenGame;
		getActivity().runOnUiThread(uiTask);

		if (isMPServer()) {
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					0, SHOW_PLAYERTENDERVALUE_MID);
			args.writeByte(player);
			args.writeShort(value);
			args.writeBoolean(goldRound);
			args.writeBoolean(hiddenGame);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void showGameToast(GameDialog toast) {
		if (DEBUG) {
			Log.d(TAG, "showGameToast");
		}

		switch (toast.getId()) {
		// Id 12 shows a short toast naming the player, with the first argument as a number. Other
		// ids show nothing locally but may still be forwarded.
		case 12:
			MPPlayArgsDialog autoPassToast = (MPPlayArgsDialog) toast;

			String playerName = getPlayerNameById(autoPassToast.getPlayer());
			CharSequence text = mRes.getString(R.string.t_game_toast_auto_pass,
					playerName, autoPassToast.getArg1AsInt());
			showToast(text, Toast.LENGTH_SHORT);
			break;
		}

		// Toasts marked local-only stay on this device. Others are sent by the server with
		// args.rmi() rather than rmiOnGameThread.
		if (!toast.isShowingLocalOnly() && isMPServer()) {
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					1, SHOW_GAMETOAST_MID);
			args.writeStreaming(toast);
			args.rmi();
		}
	}

	@Override
	public void gameOver(int roundWonPlayer, Collection<Integer> smartsId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameMainView().findViewById(R.id.gameArenaGameOverText)
						.setVisibility(View.VISIBLE);
			}
		});

		final RateManager rm = mGameManager.getRateManager();
		// recordScore stays -1 unless the winner is controlled on this device and has a positive
		// rating. An error while checking accomplishments is logged, so saving, pushing and the
		// dialog still happen.
		int recordScore = -1;
		try {
			if (mGameManager.isManualControl(roundWonPlayer)) {
				RateManager.Rate rate = rm.getRate(roundWonPlayer, null);
				if (rate != null && rate.rating > 0) {
					recordScore = rate.rating;
				}
			}
			mGameManager.checkForAccomplishments(mGameConfig.getDifficultyLevel(), recordScore);
		} catch (Exception e) {
			Log.e(TAG, "gameOver checkForAccomplishments error ", e);
		}

		saveGame();
		pushAccomplishments();

		final Bundle data = new Bundle();
		data.putInt("mPlayer", roundWonPlayer);

		final GameOverDialog.Builder builder = new GameOverDialog.Builder();
		builder.setData(data);

		// A client gets only OK. A server or local game gets exit and continue buttons under
		// DIALOG_GAME_OVER, which onClick handling in the superclass acts on.
		if (isMPClient()) {
			builder.setCancelable(true)
					.setPositiveButton(R.string.dialog_ok)
					.setId(DIALOG_GAME_OVER_MPCLIENT);
		} else {
			builder.setCancelable(true)
					.setNeutralButton(R.string.dialog_exit)
					.setPositiveButton(R.string.dialog_continue)
					.setId(DIALOG_GAME_OVER);
		}

		final AlertDialogFragment dialogFragment = builder.create();
		final FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, "dialogExit");

		if (isMPServer()) {
			// The server sends the winner and its RateManager. The client stores the RateManager
			// with setMpRemoteRM before running gameOver itself.
			final ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null,
					1,
					GAMEOVER_MID);
			args.writeByte(roundWonPlayer);
			args.writeStreaming(rm);
			rmiOnGameThread(args);
		}
	}

	@Override
	public void methodInvocation(String participantId, int mId,
			ArgsInputStream is, ArgsOutputStream os) throws IOException {
		// Any failure in a handler, such as a bad cast or a short stream, is logged and rethrown
		// as an IOException without a message.
		try {
			switch (mId) {
			case FILL_CARDCONT_MID: {
				final int[] packs = is.readIntArray();
				final int[] movesBlanks = is.readIntArray();
				final int rowMove = is.readByte();
				final int playerHiddenCards = is.readByte();

				// The received packs are adjusted for this device's seat before drawing. tooRemote
				// false keeps the update from being sent again.
				validateRemotePacks(packs, playerHiddenCards);
				fillCardCont(packs, movesBlanks, null, rowMove, false, null, false, playerHiddenCards);
				break;
			}

			case RELOCATE_CARD_VIEWS_MID: {
				RelocateData relocateData = (RelocateData) is.readStreaming();
				// hasPauseThread is cleared before relocating, so a received animation never
				// pauses this thread.
				relocateData.hasPauseThread = false;

				validateRemoteRelocateData(relocateData);
				relocateCardViews(null, relocateData);
				break;
			}

			case SHOW_TYPEYOURMOVE_MID: {
				// The server's state is written into the local GameSpace before showTypeYourMove
				// is reused, so the local engine and the screen agree with the server. The reads
				// follow the write order in showTypeYourMove exactly.
				final GameSpace gs = mGameManager.gs;
				final byte player = is.readByte();
				gs.playerMove = player;

				final int fazeId = is.readByte();

				gs.packs = is.readIntArray();
				gs.suitTrump = is.readByte();
				gs.playerSetTramp = is.readByte();
				gs.playerBeginDrawing = is.readByte();
				gs.rowMove = is.readByte();
				boolean[] directMoveBlanks = is.readBooleanArray();

				final int playerHiddenCards = is.readByte();
				// When a seat is given, it is marked with PF_HIDDEN_MANUAL_CARDS before
				// validateRemotePacks runs, which hides that seat's own cards even from itself.
				if (playerHiddenCards != -1) {
					gs.playerFlags[playerHiddenCards].set(GameSpace.PF_HIDDEN_MANUAL_CARDS);
				}

				validateRemotePacks(gs.packs, playerHiddenCards);

				mGameManager.setMpFaze(fazeId);
				showTypeYourMove(player, fazeId, directMoveBlanks);
				break;
			}

			case SHOW_PLAYERTENDERVALUE_MID: {
				final int player = is.readByte();
				final int value = is.readShort();
				final boolean gold = is.readBoolean();
                final boolean hiddenGame = is.readBoolean();
				showPlayerTenderValue(player, value, gold, hiddenGame);
				break;
			}

			case SHOW_GAMEDIALOG_MID: {
				final GameDialog gameDialog = (GameDialog) is.readStreaming();
				// The session stamp is stored before the dialog is shown, so a click on it echoes
				// the server's value.
				sessionGameDialog = is.readLong();
				showGameDialog(gameDialog);
				break;
			}

			case SET_PLAYERBAR_MID: {
				final int player = is.readByte();
				final short[] playerScore = is.readShortArray();
				final short[] playerValueTender = is.readShortArray();
				final int playerIdSetTramp = is.readByte();
				final int playerIdSetAceTrump = is.readByte();
				final int suitTrump = is.readByte();
				final boolean gold = is.readBoolean();
                final boolean hiddenGame = is.readBoolean();
				setPlayerBar(player, playerScore, playerValueTender,
						playerIdSetTramp, playerIdSetAceTrump, suitTrump, gold, hiddenGame);
				break;
			}

			case SHOW_DECLARINGTRUMP_MID: {
				final int playerIdSetTramp = is.readByte();
				final int playerIdSetAceTrump = is.readByte();
				final int suitTrump = is.readByte();
				final short[] playerScore = is.readShortArray();

				// Received declarations always play their sound and vibration, because fromUndo is
				// forced to false.
				showDeclaringTrump(playerIdSetTramp, playerIdSetAceTrump,
						suitTrump, playerScore, false);
				break;
			}

			case GAMEOVER_MID: {
				final int roundWonSmart = is.readByte();
				final RateManager rm = (RateManager) is.readStreaming();
				mGameManager.setMpRemoteRM(rm);
				gameOver(roundWonSmart, null);
				break;
			}

			case FILL_SCORESHEET_MID: {
				final ScoreSheet scoreSheet = (ScoreSheet) is.readStreaming();
				final int numRound = is.readShort();
				final int numGoldRound = is.readShort();

				mGameManager.gs.numRound = numRound;
				mGameManager.gs.numGoldRound = numGoldRound;
				fillScoresheet(scoreSheet, numRound, numGoldRound);
				break;
			}

			case CLICK_GAMEDIALOG_MID: {
				final int buttonKey = is.readByte();
				final long sessionGameDialogRemote = is.readLong();
				final boolean choose = is.readBoolean();

				// The bid, when present, is recorded even for an outdated session. The dialog is
				// closed and the button passed to the engine only when the session matches the
				// current one.
				if (choose) {
					final int player = is.readByte();
					final int value = is.readShort();
					mGameManager.setHumanResponse(player, value);
				}

				if (sessionGameDialogRemote == sessionGameDialog) {
					getActivity().runOnUiThread(new DismissGameDialog());
					mGameManager.onDialogAction(buttonKey);
				}
				break;
			}

			case SET_SCREENMENUBUTTON_MID: {
				final int player = is.readByte();
				int type = is.readShort();

				// The server sends the action for a seat. A device that does not control that seat
				// shows nothing, because the type is replaced by ACTION_BLANK_ID.
				if (!mGameManager.isManualControl(player)) {
					type = ACTION_BLANK_ID;
				}

				setActionBarItem(player, type, false);
				break;
			}

			case ACTION_BAR_SELECTED_MID: {
				// Server side of a client's distribution tap. It is ignored if the engine no
				// longer offers the action.
				if (mGameManager.hasOnUiAction()) {
					mGameManager.onUiAction();
				}
				break;
			}

			case SET_AGREEMENT_MID: {
				final RemotePreferences remotePreferences = (RemotePreferences) is.readStreaming();
				// Marks the contract configuration as remote, so the preferences received here
				// take effect.
				mTContractConfiguration.setMpRemote(true, remotePreferences);
				break;
			}

			default:
				super.methodInvocation(participantId, mId, is, os);
			}
		} catch (Throwable e) {
			Log.e(TAG, "MethodInvocation error", e);
			throw new IOException();
		}
	}

	private void removeGameDialog() {
		if (DEBUG) {
			Log.d(TAG, "removeGameDialog");
		}

		// Only hides the container. The views inside stay until the next dialog removes them.
		mGameDialogCont.setVisibility(View.GONE);
	}

	void setVisibilityPlayerBar(int player, boolean visible) {
		// player must be a key of mPlayersBars, which is a screen position. An unknown key gives
		// null and the call fails.
		ThousandPlayerBar bar = mPlayersBars.get(player);
		bar.barContView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		switch (id) {
		case DIALOG_STATSTIC_RESET:
			// A confirmed reset clears and saves the statistics, then reopens the statistics
			// screen with index -1.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				RateManager rm = getGamePlayMechanics().getRateManager();
				rm.reset();
				rm.save();
				showStatisticScreen(-1);
			}
			break;

		default:
			super.onClick(dialog, which, id, data);
		}
	}

	@Override
	public void onSingleTap() {
		// Acts only while the tap prompt timer is running. It stops the blinking, hides the prompt
		// and reports the tap to the engine as action -1.
		CountDownTimer t = (CountDownTimer) mTapDialogCont.getTag();

		if (t != null) {
			t.cancel();
			mTapDialogCont.setTag(null);
			mTapDialogCont.setVisibility(View.GONE);

			mGameManager.onDialogAction(-1);
		}
	}

	@Override
	public void onShowPress() {
		// hide game dialog
		if (mGameDialogCont.getVisibility() == View.VISIBLE) {
			// INVISIBLE rather than GONE keeps the dialog's space in the layout. The flag lets
			// onUp restore only a dialog that this press hid.
			mGameDialogHidden = true;
			mGameDialogCont.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDoubleTap() {
	}

	@Override
	public void onUp() {
		if (mGameDialogHidden) {
			mGameDialogHidden = false;

			mGameDialogCont.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPermitGameManager() {
		// The menu is created and the views are built synchronously before the superclass
		// continues, so the views exist before the engine's first UI call.
		menuManager.onCreate();
		initViews(false);

		super.onPermitGameManager();
	}

	@Override
	public boolean isSwitchSelected(int srcPack, int targetPack) {
		return mGameManager.isSwitchSelected(srcPack,
				targetPack);
	}

	/*
	 * Private
	 */

	private void showPlayerProgress(int player) {
		// Uses the shared progress task. A negative player clears every indicator.
		playerProgressUiTask.player = player;

		getActivity().runOnUiThread(playerProgressUiTask);
	}

	@Override
	protected String menuIdToString(int id) {
		String result;

		switch (id) {
		case MENU_DISTRIBUTION_ID:
			result = "MENU_DISTRIBUTION";
			break;

		case MENU_HINT_ID:
			result = "MENU_HINT";
			break;

		case MENU_ACTION_LIST_ID:
			// The action list has no name, so null is returned for it.
			result = null;
			break;

		default:
			result = super.menuIdToString(id);
			break;
		}

		return result;
	}

	@Override
	protected String gameInfoToString() {
		// Reports the short contract description, prefixed with Contract_, through the lazily
		// created message factory.
		String contractString = getMessageFactory().contractToStringShort();

		if (DEBUG) {
			Log.d(TAG, "contractString = " + contractString);
		}

		return "Contract_" + contractString;
	}

	private void showLastTrick() {
		LastTrick lastTrick = mGameManager.getLastTrick();

		if (lastTrick != null) {
			final FragmentManager fm = getActivity().getFragmentManager();

			final Bundle data = new Bundle();
			data.putSerializable("lastTrick", lastTrick);

			final String title;
			// A negative playerWinTrick means the cards shown are the hidden ones. Otherwise the
			// title reads the first drawer's name, then the winner's name.
			if (lastTrick.playerWinTrick < 0) {
				title = mRes.getString(R.string.menu_hidden_card);
			} else {
				title = getPlayerNameById(lastTrick.playerBeginDrawing) + " > "
						+ getPlayerNameById(lastTrick.playerWinTrick);
			}
			final AlertDialogFragment dialogFragment = new LastTrickDialog.Builder()
					.setTitle(title)
					.setData(data)
					.create();
			dialogFragment.show(fm, "LastTrickDialog");
		}
	}

	private void showGameHint() {
		// The previous hint and its toast are cancelled first. The new task runs on
		// THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks on the serial
		// executor.
		if (mGameHintAsyncTask != null) {
			mGameHintAsyncTask.cancel();
		}

		mGameHintAsyncTask = new GameHintAsyncTask();
		mGameHintAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void validateRemotePacks(int[] packs, final int playerHiddenCards) {
		// Walks each player's column and sets attribute 8192 on every occupied slot (-1 marks an
		// empty one). The value is true only for the manual player's own column, unless that seat
		// is the hidden one. Example: manual player 1 and hidden seat -1 give column 1 true and
		// columns 0 and 2 false.
		final int playerSize = mGameManager.getPlayersSize();
		final int manualPlayer = mGameManager.getManualPlayer();
		final PackList playerList = PacksFactory.getPlayerList(packs);

		for (int player = 0 ; player < playerSize; player++) {
			playerList.setColumn(player);
			boolean face = player == manualPlayer && playerHiddenCards != player;

			for (int row = 0; row < playerList.size(); row++) {
				int pack = playerList.get(row);
				if (pack != -1) {
					playerList.set(row, Pack.setAttr(pack, 8192, face));
				}
			}
		}
	}

	private void validateRemoteRelocateData(RelocateData relocateData) {
		// For relocations of any type except 1, a card that moves between two different containers
		// into container 0 at the manual player's column gets attribute 8192 set to true.
		if (relocateData.type != 1) {
			final int manualPlayer = mGameManager.getManualPlayer();

			for (RelocateItem item : relocateData.relocateItems) {
				FlyAction action = item.flyAction;

				if (action.fromName != action.toName
						&& action.toName == 0
						&& action.toX == manualPlayer) {

					item.toPack = Pack.setAttr(item.toPack, 8192, true);
				}
			}
		}
	}

	private static void setTextInfo1(final Context ctx,
			final TextView view,
			final boolean gold,
			final boolean hidden) {
		// Gold takes priority over hidden. With neither, the label is removed from the layout.
		if (gold) {
			view.setVisibility(View.VISIBLE);
			view.setText(R.string.t_contract_golden);
			view.setTextAppearance(ctx, R.style.TextGameFragment_Word_Gold);
		} else if (hidden) {
			view.setVisibility(View.VISIBLE);
			view.setText(R.string.t_contract_dark);
			view.setTextAppearance(ctx, R.style.TextGameFragment_Word_HiddenGame);
		} else {
			view.setVisibility(View.GONE);
        }
	}

	private static void setTextWord(final TextView view, final int value) {
		// A value of 0 or below hides the bid but keeps its space, so the bar layout does not
		// shift.
		if (value > 0) {
			final String valueStr = String.valueOf(value);
			view.setText(valueStr);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	// ----------------------------------------------------------------------------
	// OnClickScoreSheetRow
	// ----------------------------------------------------------------------------
	private class OnClickScoreSheetRow implements View.OnClickListener {
		/**
		 * Logs the tapped row's index in debug builds. A view that is not a child of the table
		 * gives -1 and logs nothing.
		 */
		ViewGroup mDownTable;
		ScoreSheet mScoreSheet;

		OnClickScoreSheetRow(ScoreSheet scoreSheet, ViewGroup downTable) {
			mScoreSheet = scoreSheet;
			mDownTable = downTable;
		}

		@Override
		public void onClick(View view) {
			int index = mDownTable.indexOfChild(view);
			if (index >= 0 && DEBUG) {
				Log.d(TAG, "onClick thousand_score_row index=" + index);
			}
		}
	}

	// ----------------------------------------------------------------------------
	// GameHintAsyncTask
	// ----------------------------------------------------------------------------
	private final class GameHintAsyncTask extends
			AsyncTask<Void, Void, CharSequence> {
		/**
		 * The toast shown while the hint is computed. It is reused for the result or cancelled
		 * with the task.
		 */
		Toast mGameHintToast;

		public void cancel() {
			// Interrupts the background work and also removes the toast, which AsyncTask
			// cancellation alone would leave on screen.
			super.cancel(true);

			if (mGameHintToast != null) {
				mGameHintToast.cancel();
			}
		}

		@Override
		protected void onPreExecute() {
			if (DEBUG) {
				Log.d(TAG, "onPreExecute");
			}
			// A "..." toast appears on the UI thread before the work starts.
			mGameHintToast = Toast
					.makeText(getActivity(), "...", Toast.LENGTH_LONG);
			mGameHintToast.show();
		}

		@Override
		protected CharSequence doInBackground(Void... params) {
			if (DEBUG) {
				Log.d(TAG, "doInBackground");
			}

			// Runs on a pool thread. The engine finds a hint and GameHint.execute turns it into
			// text, and a null hint gives null.
			GameHint gameHint = mGameManager
					.doGameHint();

			if (DEBUG) {
				Log.d(TAG, "doInBackground gameHint=" + gameHint);
			}

			return gameHint == null ? null : gameHint.execute(getActivity(),
					mGameManager);
		}

		@Override
		protected void onCancelled() {
			if (DEBUG) {
				Log.d(TAG, "onCancelled");
			}
			if (mGameHintToast != null) {
				mGameHintToast.cancel();
			}
		}

		@Override
		protected void onPostExecute(CharSequence result) {
			if (DEBUG) {
				Log.d(TAG, "onPostExecute");
			}

			// A cancelled task, null text or empty text only removes the placeholder toast.
			if (isCancelled() || result == null || result.length() == 0) {
				if (mGameHintToast != null) {
					mGameHintToast.cancel();
				}
				if (DEBUG) {
					Log.d(TAG, "onPostExecute 2");
				}
			} else {
				// The placeholder is reused and shortened for the hint text, so only one toast is
				// on screen.
				if (mGameHintToast == null) {
					mGameHintToast = Toast.makeText(getActivity(), result,
							Toast.LENGTH_SHORT);
				} else {
					mGameHintToast.setDuration(Toast.LENGTH_SHORT);
					mGameHintToast.setText(result);
				}

				if (DEBUG) {
					Log.d(TAG, "onPostExecute 3");
				}
				mGameHintToast.show();
			}
		}
	}

	// ----------------------------------------------------------------------------
	// ShowYoreMoveTextUiTask
	// ----------------------------------------------------------------------------
	private final class ShowYoreMoveTextUiTask extends YoreMoveUiTask {
		/**
		 * One visibility flag per column of the row 1 blank views. showTypeYourMove fills it
		 * before posting.
		 */
		boolean[] visibleBlanks;

		ShowYoreMoveTextUiTask() {
			visibleBlanks = new boolean[3];
		}

		@Override
		public void run() {
			// The superclass shows the prompt text. This override then shows or hides the blank of
			// each column, using the layout found with CardLayout.getKey(col, 1), and skips
			// columns without one.
			super.run();

			for (int col = 0; col < visibleBlanks.length; col++) {
				CardLayout cardLayout = getCardContainers().getCardLayouts().get(
						CardLayout.getKey(col, 1));
				if (cardLayout != null) {
					cardLayout.blankView.setVisibility(visibleBlanks[col] ? View.VISIBLE
							: View.INVISIBLE);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	// PlayerProgressUiTask
	// ----------------------------------------------------------------------------
	private final class PlayerProgressUiTask implements Runnable {
		/**
		 * Absolute player index. A negative value hides every indicator.
		 */
		int player;

		@Override
		public void run() {
			// Cancels every pending show timer and hides every indicator, as the dialogs do when
			// they open.
			if (player < 0) {
				if (DEBUG) {
					Log.d(TAG, "lockGameArena mPlayer= " + -1);
				}

				for (int i = 0; i < mPlayersBars.size(); i++) {
					PlayerBarView bar = mPlayersBars.valueAt(i);
					final View progressView = bar.progressView;

					if (progressView != null) {
						{
							CountDownTimer t = (CountDownTimer) progressView
									.getTag();

							if (t != null) {
								t.cancel();
							}

							progressView.setTag(null);
							progressView.setVisibility(View.GONE);
						}
					}
				}
			} else {
				// Only the bar at the moving player's screen position can show progress, and only
				// when that player is not controlled on this device. Any pending timer is
				// cancelled first. The indicator appears after a one-shot 300 ms delay, so a quick
				// move never flashes it.
				int relativelyPlayer = Tools.convertRelatively(player,
						mGameManager.getManualPlayer());

				for (int i = 0; i < mPlayersBars.size(); i++) {
					PlayerBarView bar = mPlayersBars.valueAt(i);
					final View progressView = bar.progressView;

					if (progressView != null) {
						int testPlayer = mPlayersBars.keyAt(i);

						final boolean vis = relativelyPlayer == testPlayer
								&& !mGameManager.isManualControl(player);

						CountDownTimer t = (CountDownTimer) progressView
								.getTag();

						if (t != null) {
							t.cancel();
							progressView.setTag(null);
						}

						if (vis) {
							CountDownTimer t1 = new CountDownTimer(300, 300) {
								@Override
								public void onTick(long millisUntilFinished) {

								}

								@Override
								public void onFinish() {
									progressView.setVisibility(View.VISIBLE);
								}
							};
							progressView.setTag(t1);

							t1.start();
						} else {
							progressView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	// InitViewsUiTask
	// ----------------------------------------------------------------------------
	private final class InitViewsUiTask implements Runnable {
		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG, "initViews");
			}

			final View mainView = getGameMainView();
			final Context context = getActivity();
			final Resources res = context.getResources();
			final String packageName = context.getPackageName();

			// Builds one ThousandPlayerBar per seat index from the view tagged tablePlayer_N and
			// the id resolved by name tostPlayerCont_N. The seat index here is a screen position.
			final int playerSize = mGameConfig.getPlayersSize();

			for (int player = 0; player < playerSize; player++) {
				final ThousandPlayerBar bar = new ThousandPlayerBar();

				final View tablePlayer = mainView
						.findViewWithTag("tablePlayer_" + player);
				bar.barContView = (ViewGroup) tablePlayer;

				final int tostPlayerContResId = res.getIdentifier(
						"tostPlayerCont_" + player, "id", packageName);
				bar.toastContView = (ViewGroup) mainView
						.findViewById(tostPlayerContResId);
				bar.toastTextView = (TextView) bar.toastContView
						.findViewById(R.id.tostTextPlayer);
				bar.toastImageView = (ImageView) bar.toastContView
						.findViewById(R.id.tostImagePlayer);

				bar.nameView1 = (TextView) tablePlayer
						.findViewById(R.id.namePlayer);

				// nameView2 is the header cell cell_cNr0 on the score page. That page's view must
				// already exist, because it is used without a null check.
				final View scoreFragmentView = getMainView(2);
				bar.nameView2 = (TextView) scoreFragmentView
						.findViewWithTag("cell_c" + player + "r0");
				bar.scoreView = (TextView) tablePlayer
						.findViewById(R.id.scorePlayer);
				bar.wordView = (TextView) tablePlayer.findViewById(R.id.wPlayer);
				bar.trumpView = (ImageView) tablePlayer
						.findViewById(R.id.trumpPlayer);
				bar.avatarView = (ImageView) tablePlayer.findViewById(R.id.photoPlayer);
				bar.progressView = tablePlayer
						.findViewById(R.id.progressBarPlayer);

				final int finalPlayer = player;
				mPlayersBars.put(player, bar);

				// Tapping the avatar or the seat opens the profile settings for the player
				// computed with Tools.convertRelatively from this seat.
				OnAgainClickListener againClickListener = new OnAgainClickListener() {
					@Override
					public void onAgainClick(View v) {
						int relativelyPlayer = Tools.convertRelatively(
								finalPlayer,
								mGameManager.getManualPlayer());
						int player = Tools.convertRelatively(relativelyPlayer,
								mGameManager.getManualPlayer());
						showSettingProfile(player);
					}
				};

				if (bar.avatarView != null) {
					bar.avatarView.setOnClickListener(againClickListener);
				}

				tablePlayer.setOnClickListener(againClickListener);
			}

			mTapDialogCont = (ViewGroup) mainView
					.findViewById(R.id.tapDialogCont);
			mGameDialogCont = (ViewGroup) mainView.findViewById(R.id.gameDialogCont);

			// The arena takes focus for key events but does not consume clicks itself.
			mainView.setClickable(false);
			mainView.setFocusable(true);
			mainView.setFocusableInTouchMode(true);

			mTextInfo1 = (TextView) mainView.findViewById(R.id.text_info1);

			TextSwitcher yourMoveView = (TextSwitcher) mainView
					.findViewById(R.id.text_your_move);
			// The prompt switcher is given to the shared your-move task, and a factory creates its
			// text views. Slide-up and slide-down animations animate each text change.
			mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
			yourMoveView.setFactory(new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));

			// Declare the animations and initialize them
			Animation in = AnimationUtils.loadAnimation(context,
					R.anim.slide_up);
			Animation out = AnimationUtils.loadAnimation(context,
					R.anim.slide_down);

			// set the animation type to TextSwitcher
			yourMoveView.setInAnimation(in);
			yourMoveView.setOutAnimation(out);

			// The score-sheet task is registered as a layout listener, so the score list scrolls
			// to its last round after each layout pass.
			ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();
			if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(mFillScoresheetUiTask);
			}

			// Prepare maps
			mTrumpImages.put(-1, R.drawable.ace);
			// Suit numbers 0 to 3 and -1 map to the trump icons that SetPlayerBarUiTask and
			// ShowDeclaringTrumpUiTask look up.
			mTrumpImages.put(3, R.drawable.spades);
			mTrumpImages.put(0, R.drawable.clubs);
			mTrumpImages.put(1, R.drawable.diamonds);
			mTrumpImages.put(2, R.drawable.hearts);

			// Flag keys for the two attribute slots. setAttrImageView shows the first key found,
			// in ascending order, in each map.
			mAttr2Images.put(0, R.drawable.barrel);
			mAttr2Images.put(1, R.drawable.barrel_cross);
			mAttr1Images.put(7, R.drawable.rosp);
			mAttr1Images.put(8, R.drawable.rosp_cross);
			mAttr1Images.put(3, R.drawable.bolt);
			mAttr1Images.put(4, R.drawable.bolt_cross);
			mAttr2Images.put(5, R.drawable.bolt);
			mAttr2Images.put(6, R.drawable.bolt_cross);
			mAttr1Images.put(9, R.drawable.is555);
		}
	}

	// ----------------------------------------------------------------------------
	// DismissGameDialog
	// ----------------------------------------------------------------------------
	private final class DismissGameDialog implements Runnable {
		/**
		 * Posted to the UI thread because removeGameDialog touches views.
		 */
		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG, "DismissGameDialog Run");
			}

			removeGameDialog();
		}
	}

    // ----------------------------------------------------------------------------
    // ShowGameDialogUiTask
    // ----------------------------------------------------------------------------
	private final class ShowGameDialogUiTask implements Runnable {
		/**
		 * A null title hides the title and its divider. A button text id of 0 hides that button
		 * and removes its listener.
		 */
		CharSequence bodyText;
		CharSequence title;
		int positiveButtonTextId;
		int negativeButtonTextId;

		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG, "PlayDialogUiTask runPrepare");
			}

			// Hides the opponent progress indicators while a dialog is up.
			showPlayerProgress(-1);

			final Context context = getActivity();
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(
					R.layout.game_dialog_title_text_2button, null);

			// A new view is inflated each time and replaces whatever the container held.
			mGameDialogCont.removeAllViews();
			mGameDialogCont.addView(view);

			final TextView titleView = (TextView) view.findViewById(R.id.title);
			final View divTitleView = view.findViewById(R.id.divTitle);
			final TextView bodyTextView = (TextView) view
					.findViewById(R.id.bodyText);
			final Button positiveButton = (Button) view
					.findViewById(R.id.positiveButton);
			final Button negativeButton = (Button) view
					.findViewById(R.id.negativeButton);

			if (title != null) {
				titleView.setVisibility(View.VISIBLE);
				divTitleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
				divTitleView.setVisibility(View.GONE);
			}

			if (negativeButtonTextId != 0) {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setOnClickListener(new GameDialogButtonClickListener(
						DialogInterface.BUTTON_NEGATIVE));
				negativeButton.setText(negativeButtonTextId);
			} else {
				negativeButton.setOnClickListener(null);
				negativeButton.setVisibility(View.GONE);
			}

			if (positiveButtonTextId != 0) {
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setOnClickListener(new GameDialogButtonClickListener(
						DialogInterface.BUTTON_POSITIVE));
				positiveButton.setText(positiveButtonTextId);
			} else {
				positiveButton.setOnClickListener(null);
				positiveButton.setVisibility(View.GONE);
			}

			bodyTextView.setText(bodyText);

			mGameDialogCont.setVisibility(View.VISIBLE);
		}
	}

	// ----------------------------------------------------------------------------
	// GameDialogButtonClickListener
	// ----------------------------------------------------------------------------
	private class GameDialogButtonClickListener implements View.OnClickListener {
		/**
		 * One of the DialogInterface button constants, passed unchanged to the engine or the
		 * server.
		 */
		int buttonKey;

		GameDialogButtonClickListener(int positive) {
			buttonKey = positive;
		}

		@Override
		public void onClick(View v) {
			if (DEBUG) {
				Log.d(TAG, "PlayDialogButtonListener onClick ");
			}

			// Clicks are ignored while the container is not visible, for example while a press
			// hides it or after the dialog has closed, so a dialog answers at most once.
			int visibility = mGameDialogCont.getVisibility();
			if (visibility != View.VISIBLE) {
				if (DEBUG) {
					Log.d(TAG, "PlayDialogButtonListener Visibility = "
							+ mGameDialogCont.getVisibility());
				}
			} else {
				removeGameDialog();

				// A client closes its dialog and sends the button with the session stamp and no
				// bid. A server or local game closes the copies on other devices with
				// PlayDialog(8) and passes the button to the engine.
				if (isMPClient()) {
					final ArgsStreaming args = new ArgsStreaming(getOnlineManager(),
							null, 1,
							CLICK_GAMEDIALOG_MID);
					args.writeByte(buttonKey);
					args.writeLong(sessionGameDialog);
					args.writeBoolean(false);
					rmiOnGameThread(args);
				} else {
					if (isMPServer()) {
						final ArgsStreaming args = new ArgsStreaming(getOnlineManager(),
								null, 1,
								1002);
						args.writeStreaming(new PlayDialog(8));
						args.writeLong(0);
						rmiOnGameThread(args);
					}
					mGameManager.onDialogAction(buttonKey);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	// ShowDialogTenderWidowUiTask
	// ----------------------------------------------------------------------------
    private class ShowDialogTenderWidowUiTask implements Runnable {
        /**
         * Absolute index of the bidding player. Only the device that controls this player gets the
         * controls.
         */
        int player;
        MinusAndSeekBarListener minusAndSeekBarListener;

        int currentTenderValue;
        int maxTenderValue;
        int step;

        EditText editText;
        ImageButton minus;
        ImageButton plus;
        SeekBar seekBar;

        @Override
        public void run() {
            // Other devices close any open dialog instead of showing the bid controls.
            final boolean manualControl = mGameManager.isManualControl(player);

            if (manualControl) {
                initViews();
            } else {
                removeGameDialog();
            }
        }

        protected void initViews() {
            // Minus starts disabled because the field starts at currentTenderValue, the lowest
            // allowed bid.
            showPlayerProgress(-1);

            if (DEBUG) {
                Log.d(TAG, "maxTenderValue=" + maxTenderValue);
            }

            final Context context = getActivity();
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.game_dialog_tender_select,
                    null);

            mGameDialogCont.removeAllViews();
            mGameDialogCont.addView(view);

            minus = (ImageButton) view.findViewById(R.id.minusButton);
            plus = (ImageButton) view.findViewById(R.id.plusButton);
            editText = (EditText) view.findViewById(R.id.tenderText);
            TextView bodyText = (TextView) view.findViewById(R.id.bodyText);
            Button leftButton = (Button) view.findViewById(R.id.positiveButton);
            Button rightButton = (Button) view.findViewById(R.id.negativeButton);
            Button neutralButton = (Button) view.findViewById(R.id.midlButton);
            seekBar = (SeekBar) view.findViewById(R.id.tenderSeekBar);

            editText.setText(String.valueOf(currentTenderValue));

            minus.setEnabled(false);

            minusAndSeekBarListener = new MinusAndSeekBarListener();

            minus.setOnClickListener(minusAndSeekBarListener);
            minus.setOnLongClickListener(minusAndSeekBarListener);

            PlusClickListener plusListener = new PlusClickListener();
            plus.setOnClickListener(plusListener);
            plus.setOnLongClickListener(plusListener);

            leftButton.setOnClickListener(new ButtonClickListener(
                    DialogInterface.BUTTON_POSITIVE));
            rightButton.setOnClickListener(new ButtonClickListener(
                    DialogInterface.BUTTON_NEGATIVE));

            // Subclasses change the text, buttons and seek bar here, after the shared listeners
            // are attached and before the dialog is shown.
            postInitViews(bodyText, rightButton, neutralButton);

            mGameDialogCont.setVisibility(View.VISIBLE);
        }

        protected void postInitViews(TextView bodyText, Button rightButton, Button neutralButton) {
            // The widow bid has no seek bar and no neutral button. Plus is enabled only while the
            // starting bid is below the maximum.
            bodyText.setText(R.string.t_game_dialog_thender_text);
            rightButton.setText(R.string.dialog_pass);
            neutralButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            plus.setEnabled(currentTenderValue < maxTenderValue);
        }

        // ----------------------------------------------------------------------------
        // PlusClickListener
        // ----------------------------------------------------------------------------
        class PlusClickListener implements View.OnClickListener, View.OnLongClickListener {
            /**
             * Adds step to the value in the field, clamping at maxTenderValue and disabling plus
             * there. Example: start 105, step 5, max 120 give 110, 115 and 120, and plus is then
             * disabled.
             */
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    int value = Integer.parseInt(editText.getText().toString());
                    int nextValue = value + step;

                    minus.setEnabled(true);

                    if (nextValue >= maxTenderValue) {
                        v.setEnabled(false);
                        nextValue = maxTenderValue;
                    }

                    editText.setText(String.valueOf(nextValue));

                    // When the seek bar is visible, its progress follows as (value -
                    // currentTenderValue) / step.
                    if (step > 0 && seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.setProgress((nextValue - currentTenderValue) / step);
                    }
                }
            }

            /**
             * A long press jumps straight to the maximum and moves the seek bar to its end.
             */
            @Override
            public boolean onLongClick(View v) {
                editText.setText(String.valueOf(maxTenderValue));
                plus.setEnabled(false);
                minus.setEnabled(true);

                if (step > 0 && seekBar.getVisibility() == View.VISIBLE) {
                    seekBar.setProgress(seekBar.getMax());
                }

                return true;
            }
        }

        // ----------------------------------------------------------------------------
        // MinusAndSeekBarListener
        // ----------------------------------------------------------------------------
        class MinusAndSeekBarListener implements View.OnClickListener,
                View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
            /**
             * Subtracts step, clamping at currentTenderValue and disabling minus there. It mirrors
             * the plus listener.
             */
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    int value = Integer.parseInt(editText.getText().toString());
                    int nextValue = value - step;

                    plus.setEnabled(true);

                    if (nextValue <= currentTenderValue) {
                        v.setEnabled(false);
                        nextValue = currentTenderValue;
                    }

                    editText.setText(String.valueOf(nextValue));

                    if (step > 0 && seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.setProgress((nextValue - currentTenderValue) / step);
                    }
                }
            }

            /**
             * A long press returns to the lowest bid and resets the seek bar to 0.
             */
            @Override
            public boolean onLongClick(View v) {
                editText.setText(String.valueOf(currentTenderValue));
                minus.setEnabled(false);
                plus.setEnabled(true);

                if (step > 0 && seekBar.getVisibility() == View.VISIBLE) {
                    seekBar.setProgress(0);
                }

                return true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags change the field. Progress set by plus or minus arrives with
                // fromUser false and is ignored. Example: step 5, start 105 and progress 2 give
                // 115.
                if (fromUser) {
                    int nextValue = step * progress + currentTenderValue;

                    if (nextValue >= maxTenderValue) {
                        plus.setEnabled(false);
                        minus.setEnabled(true);
                        nextValue = maxTenderValue;
                    } else if (nextValue <= currentTenderValue) {
                        plus.setEnabled(true);
                        minus.setEnabled(false);
                        nextValue = currentTenderValue;
                    } else {
                        plus.setEnabled(true);
                        minus.setEnabled(true);
                    }

                    editText.setText(String.valueOf(nextValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }

        // ----------------------------------------------------------------------------
        // ButtonClickListener
        // ----------------------------------------------------------------------------
        class ButtonClickListener extends GameDialogButtonClickListener {
            ButtonClickListener(int positive) {
                super(positive);
            }

            /**
             * Reads the bid from the field only for the positive button. Other buttons send 0.
             */
            @Override
            public void onClick(View v) {
                if (DEBUG) {
                    Log.d(TAG, "ButtonClickListener onClick ");
                }

                int visibility = mGameDialogCont.getVisibility();
                if (visibility != View.VISIBLE) {
                    if (DEBUG) {
                        Log.d(TAG, "ButtonClickListener Visibility = "
                                + mGameDialogCont.getVisibility());
                    }
                } else {
                    removeGameDialog();

                    int value = 0;
                    if (buttonKey == DialogInterface.BUTTON_POSITIVE) {
                        value = Integer.parseInt(editText.getText().toString());
                    }

                    // A client sends choose = true with player and value, which the
                    // CLICK_GAMEDIALOG_MID handler passes to setHumanResponse. Locally the value
                    // goes into humanResponse before onDialogAction runs.
                    if (isMPClient()) {
                        final ArgsStreaming args = new ArgsStreaming(getOnlineManager(),
                                null, 1,
                                CLICK_GAMEDIALOG_MID);
                        args.writeByte(buttonKey);
                        args.writeLong(sessionGameDialog);
                        args.writeBoolean(true);
                        args.writeByte(player);
                        args.writeShort(value);
                        rmiOnGameThread(args);
                    } else {
                        mGameManager.gs.humanResponse[player] = (short) value;

                        if (isMPServer()) {
                            final ArgsStreaming args = new ArgsStreaming(getOnlineManager(),
                                    null, 1,
                                    1002);
                            args.writeStreaming(new PlayDialog(8));
                            args.writeLong(0);
                            rmiOnGameThread(args);
                        }

                        mGameManager.onDialogAction(buttonKey);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------
    // ShowDialogAfterDownCardsUiTask
    // ----------------------------------------------------------------------------
    private final class ShowDialogAfterDownCardsUiTask extends ShowDialogTenderWidowUiTask
            implements Runnable {
        /**
         * When true, a neutral assign button is added, and it sends BUTTON_NEUTRAL with value 0.
         */
        boolean isAssign;

        @Override
        protected void postInitViews(TextView bodyText, Button rightButton, Button neutralButton) {
            // A step of 0 locks the field, shows the gold text and keeps plus and the seek bar
            // off. The cancel text replaces pass on the right button.
            editText.setEnabled(step > 0);
            bodyText.setText(step > 0 ? R.string.t_game_dialog_afte_thender_text
                    : R.string.t_game_dialog_afte_gold_thender_text);
            rightButton.setText(R.string.dialog_cancel);

            if (isAssign) {
                neutralButton.setVisibility(View.VISIBLE);
                neutralButton.setText(R.string.dialog_assign);
                neutralButton.setOnClickListener(new ButtonClickListener(
                        DialogInterface.BUTTON_NEUTRAL));
            } else {
                neutralButton.setVisibility(View.GONE);
            }

            // When plus is usable, the seek bar gets one position per step. Example: 100 to 160
            // with step 10 gives a maximum of 6.
            plus.setEnabled(currentTenderValue < maxTenderValue && step > 0);

            if (plus.isEnabled()) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
                seekBar.setProgress(0);
                seekBar.setMax((maxTenderValue - currentTenderValue) / step);
                seekBar.setOnSeekBarChangeListener(minusAndSeekBarListener);
            } else {
                seekBar.setVisibility(View.GONE);
            }
        }
    }

    // ----------------------------------------------------------------------------
	// SetPlayerBarUiTask
	// ----------------------------------------------------------------------------
	private final class SetPlayerBarUiTask implements Runnable {
		/**
		 * Negative means refresh every bar. Otherwise only this absolute player index is
		 * refreshed.
		 */
		int setPlayer;
		short[] playerScore;
		short[] playerValueTender;
		int playerIdSetTramp;
		int playerIdSetAceTrump;
		int suitTrump;
		boolean gold;
        boolean hiddenGame;
		{
			setPlayer = -1;
		}

		private SetPlayerBarUiTask(final int setPlayer,
                                   final short[] playerScore,
                                   final short[] playerValueTender,
                                   final int playerIdSetTramp,
                                   final int playerIdSetAceTrump,
                                   final int suitTrump, final boolean gold, final boolean hiddenGame) {
			this.setPlayer = setPlayer;
			this.playerScore = playerScore;
			this.playerValueTender = playerValueTender;
			this.playerIdSetTramp = playerIdSetTramp;
			this.playerIdSetAceTrump = playerIdSetAceTrump;
			this.suitTrump = suitTrump;
			this.gold = gold;
            this.hiddenGame = hiddenGame;
		}

		@Override
		public void run() {
			final Context ctx = getActivity();

			// The gold or hidden-game label is updated on every refresh, whichever bars change.
			setTextInfo1(ctx, mTextInfo1, gold, hiddenGame);

            if (setPlayer < 0) {
				int playerSize = getGamePlayMechanics().getPlayersSize();

				for (int player = 0; player < playerSize; player++) {
					setBar(ctx, player);
				}
			} else {
				setBar(ctx, setPlayer);
			}
		}

		/**
		 * player indexes the arrays, profile and name, while the bar is looked up by screen
		 * position through Tools.convertRelatively.
		 */
		void setBar(final Context ctx, final int player) {
			final int relativelyPlayer = Tools
					.convertRelatively(player, mGameManager.getManualPlayer());

			final ThousandPlayerBar bar = mPlayersBars.get(relativelyPlayer);
			final String scoreStr = String.valueOf(playerScore[player]);

			final ProfileManager.Profile profile = getProfile(player);

			bar.scoreView.setText(scoreStr);

			final String playerName = ThousandActivityController.this.getPlayerNameById(player);
			bar.nameView1.setText(playerName);
			bar.nameView2.setText(playerName);

			final ImageView avatarView = bar.avatarView;
			if (avatarView != null) {
				final String pictureNormalId = profile.fields.get("picture_normal_id");
				if (!Utilites.isEmptyOrNull(pictureNormalId)) {
					// The tag caches the picture id, so the drawable is loaded again only when the
					// id changes. A name with no matching drawable is logged and leaves the old
					// image.
					if (!pictureNormalId.equals(avatarView.getTag())) {
						avatarView.setTag(pictureNormalId);
						avatarView.setVisibility(View.VISIBLE);

						int avatarResId = mRes.getIdentifier(pictureNormalId,
								"drawable", ctx.getPackageName());

						if (avatarResId > 0) {
							avatarView.setImageResource(avatarResId);
						} else {
							Log.w(TAG, "No such resource drawable was found. "
									+ pictureNormalId);
						}
					}
				} else {
					avatarView.setVisibility(View.GONE);
					avatarView.setTag(pictureNormalId);
				}
			}

			// The trump icon shows for the player who declared trump or ace trump. The suit number
			// picks the drawable from mTrumpImages.
			if (playerIdSetTramp == player || playerIdSetAceTrump == player) {
				bar.trumpView.setVisibility(View.VISIBLE);
				bar.trumpView.setImageResource(mTrumpImages.get(suitTrump));
			} else {
				bar.trumpView.setVisibility(View.GONE);
			}

			final int valueTender = playerValueTender[player];

			setTextWord(bar.wordView, valueTender);
		}
    }

	// ----------------------------------------------------------------------------
	// ShowDeclaringTrumpUiTask
	// ----------------------------------------------------------------------------
	private final class ShowDeclaringTrumpUiTask implements Runnable {
		/**
		 * Absolute player indexes. The task compares them against every seat in the loop below.
		 */
		int playerIdSetTramp;
		int playerIdSetAceTrump;
		int suitTrump;
		short[] playerScore;
		boolean fromUndo;

		@Override
		public void run() {
			for (int player = 0; player < mGameManager.getPlayersSize(); player++) {
				final int relativelyPlayer = Tools.convertRelatively(player, mGameManager.getManualPlayer());
				final ThousandPlayerBar bar = mPlayersBars.get(relativelyPlayer);

				final String scoreStr = String.valueOf(playerScore[player]);

				bar.scoreView.setText(scoreStr);

				if (playerIdSetTramp == player || playerIdSetAceTrump == player) {
					final int imgResId = mTrumpImages.get(suitTrump);

					// An undo redraws the icons silently: no sound, no vibration and no toast.
					if (!fromUndo) {
						playSound(R.raw.mar, 1.0f);
						vibrate();

						// Remote and computer players get a toast with the trump icon on their
						// bar.
						if (!mGameManager.isManualControl(player)) {
							doGameToast(bar, imgResId);
						}
					}

					bar.trumpView.setVisibility(View.VISIBLE);
					bar.trumpView.setImageResource(imgResId);
				} else {
                    bar.trumpView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Shows the image on the bar's toast container for getShowPassPeriod() milliseconds and
		 * then hides it. Any earlier toast timer on that container is cancelled first.
		 */
		void doGameToast(final ThousandPlayerBar bar, final int resId) {
			CountDownTimer tPrev = (CountDownTimer) bar.toastContView
					.getTag();

			if (tPrev != null) {
				tPrev.cancel();
			}

			bar.toastContView.setVisibility(View.VISIBLE);
			bar.toastTextView.setVisibility(View.GONE);
			bar.toastImageView.setVisibility(View.VISIBLE);
			bar.toastImageView.setImageResource(resId);

			final int period = mGameCustom.getShowPassPeriod();
			CountDownTimer t = new CountDownTimer(period, period / 2) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					bar.toastContView.setVisibility(View.INVISIBLE);
					bar.toastContView.setTag(null);
				}
			};
			t.start();

			bar.toastContView.setTag(t);
		}
	}

	// ----------------------------------------------------------------------------
	// FillScoreSheetUiTask
	// ----------------------------------------------------------------------------
	private final class FillScoreSheetUiTask implements Runnable,
			ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * The score sheet drawn by run(). It is overwritten by fillScoresheet before each post.
		 */
		ScoreSheet scoreSheet;
		/**
		 * Resolved in run() or lazily in onGlobalLayout, which may run first.
		 */
		ScrollView downScroll;
		int mNumGoldRound;
		int mNumRound;

		@Override
		public void run() {
			final View scoreMainView = getMainView(2);
			final Context context = getActivity();
			LayoutInflater mInflater = LayoutInflater.from(context);

			final TableLayout downTable = (TableLayout) scoreMainView.findViewById(R.id.downTable);
			downScroll = (ScrollView) scoreMainView.findViewById(R.id.downScroll);

			final View mainView = getGameMainView();
			final OnClickScoreSheetRow onClickScoreSheetRow = new OnClickScoreSheetRow(scoreSheet, downTable);

			final int playerSize = mGameConfig.getPlayersSize();

			// For each player, column is the screen position. Row r1 on the score page shows
			// calculateColumnSum for keys 3 and 5 added together, row r2 for keys 7 and 8, and row
			// r3 for key 2, each bounded by mNumGoldRound.
			for (int player = 0; player < playerSize; player++) {
				final int column = Tools.convertRelatively(player,
						mGameManager.getManualPlayer());

				StringBuilder cellId = new StringBuilder("cell_c");

				cellId.append(column).append("r1");
				TextView textView = (TextView) scoreMainView
						.findViewWithTag(cellId.toString());
				textView.setText(String.valueOf(scoreSheet.calculateColumnSum(
						mNumGoldRound,
						player,
						3) +
						scoreSheet.calculateColumnSum(
								mNumGoldRound,
								player,
								5)));

				cellId = new StringBuilder("cell_c");
				cellId.append(column).append("r2");
				textView = (TextView) scoreMainView.findViewWithTag(cellId
						.toString());
				textView.setText(String.valueOf(
						scoreSheet.calculateColumnSum(
								mNumGoldRound,
								player,
								7) +
						scoreSheet.calculateColumnSum(
								mNumGoldRound,
								player,
								8)));

				cellId = new StringBuilder("cell_c");
				cellId.append(column).append("r3");
				textView = (TextView) scoreMainView.findViewWithTag(cellId
						.toString());
				textView.setText(String.valueOf(scoreSheet.calculateColumnSum(mNumGoldRound, player, 2)));

				int scoresheetSize = mNumRound;
				final ViewGroup tablePlayer = (ViewGroup) mainView
						.findViewWithTag("tablePlayer_" + column);
				final TextView score = (TextView) tablePlayer
						.findViewById(R.id.wordPlayer);
				final ImageView attr = (ImageView) tablePlayer
						.findViewById(R.id.playerAttr1);
				final ImageView attr2 = (ImageView) tablePlayer
						.findViewById(R.id.playerAttr2);

				final int lastNumRound = scoresheetSize - 1;

				// With no rounds the table is cleared and the arena bar shows ---. Otherwise the
				// arena bar shows the last round's bid and score with its attribute icons.
				if (scoresheetSize == 0) {
					downTable.removeAllViews();
					score.setText("---");
					attr.setImageDrawable(null);
					attr2.setImageDrawable(null);
				} else {
					setScoreTextView(context, lastNumRound, player, score, false);
					setAttrImageView(lastNumRound, player, attr, attr2);
				}

				for (int numRound = 0; numRound < scoresheetSize; numRound++) {
					View view;

					// Rows are reused by position, and a new one is inflated only when the table
					// has fewer than numRound + 1 children.
					if (downTable.getChildCount() < numRound + 1) {
						view = mInflater.inflate(
								R.layout.thousand_score_row, null);
						view.setOnClickListener(onClickScoreSheetRow);
						downTable.addView(view);
					} else {
						view = downTable.getChildAt(numRound);
					}

					final TextView scoreView = (TextView) view
							.findViewWithTag("score_c" + column);
					setScoreTextView(context, numRound, player, scoreView, true);

					final ImageView attr_c = (ImageView) view
							.findViewWithTag("attr_c" + column);
					final ImageView attr2_c = (ImageView) view
							.findViewWithTag("attr2_c" + column);
					setAttrImageView(numRound, player, attr_c, attr2_c);

					final View divider2 = view.findViewWithTag("div_c" + column);
					divider2.setBackgroundResource(getDividerRow2Drawable(numRound, player));
				}
			}
		}

		@Override
		public void onGlobalLayout() {
			// Resolves the scroll view on the first layout. It returns early if the score page has
			// no view yet.
			if (downScroll == null) {
				final View mainView = getMainView(2);
				if (mainView == null) {
					return;
				}

				downScroll = (ScrollView) mainView
						.findViewById(R.id.downScroll);
				downScroll.setScrollbarFadingEnabled(true);
			}

			// Scrolls to the bottom on every layout pass, so the newest round stays in view.
			downScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}

		private void setScoreTextView(final Context context,
				final int numRound,
				final int player,
				final TextView scoreView,
				final boolean scoreFragment) {
			// A round counts as a bolt when the score did not change from the previous round and
			// flag 3 or 4 is set. The score page then shows "-" instead of the score, except for
			// round 0.
			final boolean isScoreNotChanged = scoreSheet.getScore(numRound - 1,
					player) == scoreSheet.getScore(numRound, player);
			final boolean isBolt = isScoreNotChanged && (scoreSheet.getFlag(numRound, player,
					3) || scoreSheet.getFlag(numRound, player,
					4));

			final SpannableStringBuilder buf = new SpannableStringBuilder();

			int tender = scoreSheet.getTender(numRound, player);

			// On the score page a non-zero bid comes first, as "(abs) " in small bold. It is
			// coloured holo_blue_dark when negative. Example: tender -120 gives "(120) ".
			if (scoreFragment && tender != 0) {
				final int i = (tender < 0 ? android.R.color.holo_blue_dark
						: android.R.color.secondary_text_dark);

				final int color = context.getResources().getColor(i);
				buf.append("(")
						.append(String.valueOf(Math.abs(tender)))
						.append(") ");
				final int len = buf.length();
				buf.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				buf.setSpan(new RelativeSizeSpan(0.7f), 0, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				buf.setSpan(new ForegroundColorSpan(color), 0, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			int score = scoreSheet.getScore(numRound, player);
			buf.append(scoreFragment && isBolt && numRound > 0 ? "-" : String.valueOf(score));

			scoreView.setText(buf);
		}

		private void setAttrImageView(int numRound, int player,
				ImageView attr, ImageView attr2) {
			// Both slots are cleared, so a round with no matching flag shows no icon.
			attr.setImageDrawable(null);
			attr2.setImageDrawable(null);

			int i;

			// The first key found wins. SparseIntArray keeps keys in ascending order, so the lower
			// flag key takes the slot.
			i = 0; while (i < mAttr1Images.size()) {
				int key = mAttr1Images.keyAt(i);
				if (scoreSheet.getFlag(numRound, player, key)) {
					attr.setImageResource(mAttr1Images.get(key));
					break;
				}

				i++;
			}

			i = 0; while (i < mAttr2Images.size()) {
				final int key = mAttr2Images.keyAt(i);
				if (scoreSheet.getFlag(numRound, player, key)) {
					attr2.setImageResource(mAttr2Images.get(key));
					break;
				}

				i++;
			}
		}

		int getDividerRow2Drawable(int numRound, int player) {
			final int resId;

			// Flag 10 is checked before flag 11, so a round with both gets the first divider.
			if (scoreSheet.getFlag(numRound, player, 10)) {
				resId = R.drawable.divider_row_scoresheet_2_gold;
			} else if (scoreSheet.getFlag(numRound, player, 11)) {
                resId = R.drawable.divider_row_scoresheet_2_hidden;
            } else {
				resId = R.drawable.divider_row_scoresheet_2;
			}

			return resId;
		}
	}

	// ----------------------------------------------------------------------------
	// ShowPlayerTenderValueUiTask
	// ----------------------------------------------------------------------------
	private final class ShowPlayerTenderValueUiTask implements Runnable {
		/**
		 * Absolute player index. It is converted to a screen position to find the bar.
		 */
		int player;
		int value;
		boolean gold;
        boolean hiddenGame;

		@Override
		public void run() {
			final int relativelyPlayer = Tools.convertRelatively(player,
					mGameManager.getManualPlayer());
			final ThousandPlayerBar bar = mPlayersBars.get(relativelyPlayer);

			{
				// Players not controlled here get a toast with the bid, or the pass text for 0 or
				// less. The local player sees the bid only in the bar.
				if (!mGameManager.isManualControl(player)) {
					final String text = value > 0 ? String.valueOf(value)
							: mRes.getString(R.string.nine_game_pass);
					doGameToast(bar, text);
				}
			}

			final Context ctx = getActivity();
			setTextInfo1(ctx, mTextInfo1, gold, hiddenGame);
			setTextWord(bar.wordView, value);
		}

		/**
		 * Same timing as the trump toast but with text. The period comes from getShowPassPeriod(),
		 * and the container's tag holds the timer so a new toast cancels the old one.
		 */
		void doGameToast(final ThousandPlayerBar bar, final String text) {
			CountDownTimer tPrev = (CountDownTimer) bar.toastContView
					.getTag();

			if (tPrev != null) {
				tPrev.cancel();
			}

			bar.toastContView.setVisibility(View.VISIBLE);
			bar.toastTextView.setVisibility(View.VISIBLE);
			bar.toastImageView.setVisibility(View.GONE);
			bar.toastTextView.setText(text);

			final int period = mGameCustom.getShowPassPeriod();
			CountDownTimer t = new CountDownTimer(period, period / 2) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					bar.toastContView.setVisibility(View.INVISIBLE);
					bar.toastContView.setTag(null);
				}
			};
			t.start();

			bar.toastContView.setTag(t);
		}
	}
}
