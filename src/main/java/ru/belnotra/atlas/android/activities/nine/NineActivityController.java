/*
 * Drives the Android game screen for game id 0 by turning callbacks from a NineGameManager into
 * Runnables posted to the activity's UI thread. The private constructor loads the configured
 * GameSpace, builds the manager from it and registers the controller on the shared Controller,
 * where getInstance looks it up before creating another. initViews, called from
 * onPermitGameManager, fills mPlayersBars and mBankTextSwitcher, which every UI task reads later.
 * Views keep their last shown text, picture name or pending hide timer in their tags, so repeated
 * updates can skip unchanged values or cancel older timers.
 */
package ru.belnotra.atlas.android.activities.nine;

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
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.GameOverDialog;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.nine.GameSpace;
import ru.belnotra.atlas.android.game.nine.NineGameListener;
import ru.belnotra.atlas.android.game.nine.NineGameManager;
import ru.belnotra.atlas.android.widget.PlayerBarView;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.util.Utilites;

public class NineActivityController extends AndroidMpActivityController
		implements NineGameListener {

	/**
	 * Log tag for debug output; the avatar warning in setBar writes the same string literally.
	 */
	private static final String TAG = "NineAControllerG5";
	/**
	 * Read once at class load; every Log.d call in this class is skipped unless it is true.
	 */
	private static final boolean DEBUG = App.i().DEBUG;
	/**
	 * Decides whether the app menu shows the credits entry or a blank slot.
	 */
	private final Customization mCustomization;

	/**
	 * Configuration for game id 0; it supplies the starting GameSpace and the move-illumination
	 * switch read in showTypeYourMove.
	 */
	private final NineConfig mGameConfig;
	protected NineGameManager mGameManager;

	// start game util

	private SparseArray<PlayerBarView> mPlayersBars = new SparseArray<PlayerBarView>(3);

	// end game util

	// start ui

	private NineCContainers mCContainers;
	/**
	 * Animated bank display; its tag holds the last bank text set, so SetPlayerBarUiTask can skip
	 * animating an unchanged value.
	 */
	private TextSwitcher mBankTextSwitcher;

	private Resources mRes;
	/**
	 * Game customization that supplies how long the pass toast stays visible.
	 */
	private final NineCustom mNineCustom;

	// end ui

	private AndroidActivityController.YoreMoveUiTask mShowYoreMoveTextUiTask = new AndroidActivityController.YoreMoveUiTask();

	/**
	 * Private so that callers go through getInstance; the config must be read before
	 * loadGameSpace, and the manager is built from that space before setGameManager hands it to
	 * the superclass.
	 */
	private NineActivityController(Controller controller, Activity activity) {
		super(controller, activity);
		// Registers this controller on the shared Controller; getInstance asks the Controller for
		// index 0 before it constructs a new one.
		controller.putGameScreenController(this);

		mRes = activity.getResources();
		Configuration mConfiguration = controller.getConfiguration();
		mCustomization = controller.getCustomization();

		mGameConfig = (NineConfig) mConfiguration
				.getGameConfig(getGameId());
		mCContainers = new NineCContainers(this);
		GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
		mGameManager = new NineGameManager(this, gs);
		setGameManager(mGameManager);
		mNineCustom = (NineCustom) controller.getCustomization()
				.getGameCustom(getGameId());
		// With no stored profiles, three default profiles are built column-wise: each field name
		// is paired with one array, and index i of every array belongs to player i.
		if (isNullOrEmptyProfiles()) {
			String[] names = mRes.getStringArray(R.array.nine_name_smart);
			String[] pictures_id = { "", // 0
					"ic_contact_picture_25", // 1
					"ic_contact_picture_26"}; // 2
			String[] users_id = { String.valueOf(0), String.valueOf(1),
					String.valueOf(2) };
			setDefaultProfiles(new String[] {
					"first_name",
					"picture_normal_id",
					"id"},
					new Object[] {
					names, pictures_id,
					users_id});
		}
	}

	@Override
	public IMessageFactory getMessageFactory() {
		return null;
	}

	/**
	 * Returns the controller already held by the Controller when there is one, so the activity
	 * that is passed in is only used the first time.
	 */
	public static NineActivityController getInstance(Controller controller, Activity activity) {
		NineActivityController gameScreenController = (NineActivityController) controller
				.getGameScreenController(0);
		if (gameScreenController == null) {
			gameScreenController = new NineActivityController(controller, activity);
		}
		return gameScreenController;
	}

	/**
	 * Used as the key for both the game config and the game customization lookups.
	 */
	@Override
	public int getGameId() {
		return 0;
	}

	// start menu

	@Override
	public List<ListMenuItem> getAppMenuItems() {
		// Eight fixed entries come first; when ads are unsupported the credits slot becomes a
		// blank item, so the entries after it keep their positions.
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		items.add(blankMenuItem);
		items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		if (mCustomization.isSupportAds()) {
			items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
		} else {
			items.add(blankMenuItem);
		}
		items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
		items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));

		// Game-specific entries plus help and the beta-tester item are padded by
		// setMenuItemsMultipleOfFour before being appended after the fixed block.
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems(getActivity(), gameItems, null, getGameId());
		gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
		addBetaTesterMenuItem(gameItems);
		setMenuItemsMultipleOfFour(gameItems);
		items.addAll(gameItems);

		return items;
	}

	/**
	 * Icons come from theme attributes 3 to 5 of R.styleable.Theme; the fourth item reuses icon 3
	 * but is invisible and disabled, so it only fills a slot.
	 */
	@Override
	public List<ListMenuItem> getActionBarItems() {
		Context context = getActivity();
		TypedArray themeArray = context.obtainStyledAttributes(R.styleable.Theme);
		ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		items.add(new ListMenuItem(MENU_MENU_ID, null, themeArray.getResourceId(3, 0)).setClickAnimated(true));
		items.add(new ListMenuItem(MENU_UNDO_ID, null, themeArray.getResourceId(4, 0)).setClickAnimated(true));
		items.add(new ListMenuItem(MENU_REDO_ID, null, themeArray.getResourceId(5, 0)).setClickAnimated(true));
		items.add(new ListMenuItem(MENU_BLANK_ID, null, themeArray.getResourceId(3, 0)).setVisible(false).setEnable(false));
		// The TypedArray must be recycled once the resource ids are read.
		themeArray.recycle();
		return items;
	}

	@Override
	public void showSettingScreen() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, NinePreferenceWithHeaders.class);
		activity.startActivity(intent);
	}

	/**
	 * A statistics dialog already showing under the same tag is dismissed first, so only one stays
	 * on screen; the RateManager is handed over serialized in the bundle together with the
	 * selected index.
	 */
	@Override
	public void showStatisticScreen(int index) {
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		Fragment dialogFragment = fragmentManager.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
		if (dialogFragment instanceof DialogFragment) {
			((DialogFragment) dialogFragment).dismiss();
		}

		RateManager rateManager = mGameManager.getRateManager();

		Bundle data = new Bundle();
		data.putSerializable("rateManager", rateManager);
		data.putInt("index", index);

		AlertDialogFragment alertDialogFragment = new StatisticDialog.Builder()
				.setTitle(R.string.menu_stats)
				.setIcon(R.drawable.icon_19_piediagram)
				.setData(data)
				.create();
		alertDialogFragment.show(fragmentManager, String.valueOf(DIALOG_STATSTIC));
	}

	// end menu

	// start play

	@Override
	public void showTypeYourMove(int player, int phase) {
		// Only player 0 in phase 1 gets the your-move text and an unlocked UI; player 0 in any
		// other non-zero phase, or any other player, clears the text and locks the UI. Example:
		// (0, 1) unlocks, (0, 2) and (1, 1) lock.
		if (phase != 0
				&& player == 0) {
			switch (phase) {
			case 1:
				mShowYoreMoveTextUiTask.text = mRes
						.getString(R.string.nine_game_your_move);
				break;
			default:
				mShowYoreMoveTextUiTask.text = null;
				break;
			}
			onLockUi(mShowYoreMoveTextUiTask.text != null ? false : true);
			if (mGameConfig.isIlluminationMoves()) {
				refreshCardIllumination();
			}
			// The same task object is reused on every call, so its text is set before it is
			// posted.
			getActivity().runOnUiThread(mShowYoreMoveTextUiTask);
		} else {
			mShowYoreMoveTextUiTask.text = null;
			onLockUi(true);
			getActivity().runOnUiThread(mShowYoreMoveTextUiTask);
		}
	}

	/**
	 * Each pass gets its own task holding the score array, bank value and showScore flag given by
	 * the caller.
	 */
	@Override
	public void showPass(int player, short[] xPlayerScore, int xBank, boolean showScore) {
		ShowPassUiTask showPassUiTask = new ShowPassUiTask(player, xPlayerScore, xBank,
				showScore);
		getActivity().runOnUiThread(showPassUiTask);
	}

	@Override
	public void showGameDialog(GameDialog gameDialog) {
		// A null dialog hides the in-game dialog area; among non-null dialogs only id 0 is
		// handled, and any other id posts nothing.
		if (gameDialog == null) {
			getActivity().runOnUiThread(
					new GameDialogUiTask.DismissGameDialog(this));
		} else {
			Runnable runnable = null;
			switch (gameDialog.getId()) {
			case 0: {

				// Id 0 is shown as a single OK dialog titled with the player's name; arg1 picks
				// between the game-over and the ordinary bank message.
				MPPlayArgsDialog playerArgsDialog = (MPPlayArgsDialog) gameDialog;
				GameDialogUiTask gameDialogUiTask = new GameDialogUiTask(this);
				gameDialogUiTask.title = getPlayerNameById(playerArgsDialog.getPlayer());
				gameDialogUiTask.bodyText = mRes
						.getText(playerArgsDialog.getArg1AsBool() ? R.string.nine_game_bank_is_my_game_over
								: R.string.nine_game_bank_is_my);
				gameDialogUiTask.leftButtonTextId = R.string.dialog_ok;
				runnable = gameDialogUiTask;
				break;
			}
			}

			if (runnable != null) {
				getActivity().runOnUiThread(runnable);
			}
		}
	}

	/**
	 * A negative setPlayer makes the task refresh every player's bar instead of one.
	 */
	@Override
	public void setPlayerBar(int setPlayer, GameFields gameSpace) {
		GameSpace gs = (GameSpace) gameSpace;
		SetPlayerBarUiTask setPlayerInfoUiTask = new SetPlayerBarUiTask(
				setPlayer,
				gs.playerScore,
				gs.bank);
		getActivity().runOnUiThread(setPlayerInfoUiTask);
	}

	/**
	 * The game-over text is posted to the UI thread, while saving, accomplishment pushing and the
	 * dialog run on the calling thread; the winner id travels in the dialog bundle under
	 * "mPlayer".
	 */
	@Override
	public void gameOver(int winnerId) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGameMainView().findViewById(R.id.gameArenaGameOverText)
						.setVisibility(View.VISIBLE);
			}
		});
		saveGame();
		pushAccomplishments();

		Bundle data = new Bundle();
		data.putInt("mPlayer", winnerId);

		GameOverDialog.Builder builder = new GameOverDialog.Builder();
		builder.setNeutralButton(R.string.dialog_exit)
				.setPositiveButton(R.string.dialog_continue)
				.setCancelable(true).setId(DIALOG_GAME_OVER)
				.setData(data);
		AlertDialogFragment alertDialogFragment = builder.create();
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		alertDialogFragment.show(fragmentManager, "dialogExit");
	}

	// end play

	public void initViews() {
		// Binds one PlayerBarView per player index: the table is found by the view tag
		// "tablePlayer_N" and the toast container by the id resource named "tostPlayerCont_N",
		// resolved at run time with getIdentifier. Tapping the avatar or the table opens profile
		// settings for that index.
		View mainView = getGameMainView();
		Context context = getActivity();
		Resources res = context.getResources();
		String packageName = context.getPackageName();

		int playerSize = mGameManager.getPlayersSize();
		for (int player = 0; player < playerSize; player++) {
			PlayerBarView bar = new PlayerBarView();

			ViewGroup tablePlayer = (ViewGroup) mainView
					.findViewWithTag("tablePlayer_" + player);
			bar.barContView = tablePlayer;
			int tostPlayerContResId = res.getIdentifier("tostPlayerCont_"
					+ player,
					"id", packageName);
			bar.toastContView = (ViewGroup) mainView
					.findViewById(tostPlayerContResId);
			bar.toastTextView = (TextView) bar.toastContView
					.findViewById(R.id.tostTextPlayer);
			bar.nameView1 = (TextView) tablePlayer.findViewById(R.id.namePlayer);
			bar.wordView = (TextView) tablePlayer.findViewById(R.id.wordPlayer);
			bar.scoreView = (TextView) tablePlayer.findViewById(R.id.scorePlayer);
			bar.avatarView = (ImageView) tablePlayer
					.findViewById(R.id.photoPlayer);

			mPlayersBars.put(player, bar);

			final int finalPlayer = player;
			OnAgainClickListener againClickListener = new OnAgainClickListener() {
				@Override
				public void onAgainClick(View v) {
					showSettingProfile(finalPlayer);
				}
			};
			if (bar.avatarView != null) {
				bar.avatarView.setOnClickListener(againClickListener);
			}
			tablePlayer.setOnClickListener(againClickListener);
		}

		mBankTextSwitcher = (TextSwitcher) mainView.findViewById(R.id.bankScore);
		// ViewSwitcher.setFactory adds two views and a ViewSwitcher refuses a third child, so
		// existing children are removed first to let initViews run again on the same layout.
		mBankTextSwitcher.removeAllViews();
		mBankTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(context);
				t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				t.setTextAppearance(context, R.style.TextGameFragment_Nine_Bank);
				return t;
			}
		});
		Animation in = AnimationUtils.loadAnimation(context,
				R.anim.slide_in_up);
		Animation out = AnimationUtils.loadAnimation(context,
				R.anim.slide_out_down);
		mBankTextSwitcher.setInAnimation(in);
		mBankTextSwitcher.setOutAnimation(out);

		TextSwitcher yourMoveView = (TextSwitcher) mainView.findViewById(R.id.text_your_move);
		mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
		yourMoveView.setFactory(
				new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));
		in = AnimationUtils.loadAnimation(context,
				R.anim.slide_up);
		out = AnimationUtils.loadAnimation(context,
				R.anim.slide_down);
		yourMoveView.setInAnimation(in);
		yourMoveView.setOutAnimation(out);
	}

	// start dialogs

	@Override
	public boolean allowedEditProfile(int smartId) {
		return true;
	}

	/**
	 * After a confirmed statistics reset the counters are cleared and saved, then the statistics
	 * dialog is reopened with index -1; every other dialog id goes to the superclass.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		switch (id) {

		case DIALOG_STATSTIC_RESET: {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				IGamePlayMechanics playMechanics = getGamePlayMechanics();
				RateManager rateManager = playMechanics.getRateManager();
				rateManager.reset();
				rateManager.save();
				showStatisticScreen(-1);
			}
			break;
		}

		default: {
			super.onClick(dialog, which, id, data);
			break;
		}
		}
	}

	// start lifecycle

	@Override
	public void onPermitGameManager() {
		// The menu is created and the views are bound before the superclass handling runs, so the
		// UI tasks that read mPlayersBars and mBankTextSwitcher find them filled.
		menuManager.onCreate();
		initViews();
		super.onPermitGameManager();
	}

	// end lifecycle

	@Override
	public void fillCardCont(GameFields gf, Runnable drawCompletedAction) {
		// Packs, move blanks and the game-over flag go to mCContainers, which is itself the
		// Runnable posted to the UI thread; drawCompletedAction is passed on to it.
		GameSpace gs = (GameSpace) gf;
		mCContainers.setGameSpace(gs.packs, gs.moveBlanks, gs.flags.get(GameFields.GF_GAME_OVER));
		mCContainers.setDrawCompletedAction(drawCompletedAction);
		getActivity().runOnUiThread(mCContainers);
	}

	@Override
	public CContainers getCardContainers() {
		return mCContainers;
	}

	/**
	 * The overload with scrollToRemoteCard is empty, so calls to it redraw nothing.
	 */
	@Override
	public void fillCardCont(GameFields gs, Runnable r, boolean scrollToRemoteCard) {
	}

	/**
	 * Holds a snapshot of scores and bank taken when setPlayerBar is called and applies it to the
	 * bank display and the player bars on the UI thread.
	 */
	private final class SetPlayerBarUiTask implements Runnable {

		/**
		 * A negative value means all players; the constructor always overwrites the -1 default.
		 */
		int setPlayer = -1;
		short[] playerScore;
		int bank;

		private SetPlayerBarUiTask(int setPlayer, short[] xPlayerScore, int xBank) {
			super();
			this.setPlayer = setPlayer;
			playerScore = xPlayerScore;
			bank = xBank;
		}

		@Override
		public void run() {
			Context ctx = getActivity();

			// The bank text is compared with the switcher's tag; for example, a bank of 40 gives
			// "$40", and if the tag is already "$40" the switcher is not animated again.
			CharSequence bankText = "$" + bank;
			CharSequence currentBunkText = (CharSequence) mBankTextSwitcher.getTag();
			if (DEBUG) {
				Log.d(TAG, "SetPlayerBarUiTask runPrepare" +
						" bankText =" + bankText
						+ " currentBunkText=" + currentBunkText);
			}
			if (!bankText.equals(currentBunkText)) {
				mBankTextSwitcher.setText(bankText);
				mBankTextSwitcher.setTag(bankText);
			}
			if (setPlayer < 0) {
				int playerSize = mGameManager.getPlayersSize();
				for (int player = 0; player < playerSize; player++) {
					setBar(ctx, player);
				}
			} else {
				setBar(ctx, setPlayer);
			}
		}

		/**
		 * Needs a bar for this player from initViews and a score array longer than the player
		 * index.
		 */
		void setBar(Context ctx, int player) {
			PlayerBarView bar = mPlayersBars.get(player);

			String scoreStr = "$" + playerScore[player];

			ProfileManager.Profile profile = getProfile(player);
			String nameStr;

			// The score is always written, unlike the name and avatar, which are written only when
			// changed.
			bar.scoreView.setText(scoreStr);

			nameStr = profile.fields.get("first_name");
			// A missing first name leaves the shown name as it is; the tag prevents setting the
			// same text again.
			if (nameStr != null && !nameStr.equals(bar.nameView1.getTag())) {
				bar.nameView1.setText(nameStr);
				bar.nameView1.setTag(nameStr);
			}

			ImageView avatarView = bar.avatarView;
			if (avatarView != null) {
				String pictureNormalId = profile.fields.get("picture_normal_id");
				// With no picture name the avatar is hidden and the tag is updated, so a later
				// non-empty name differs from the tag and shows the avatar again.
				if (Utilites.isEmptyOrNull(pictureNormalId)) {
					avatarView.setVisibility(View.GONE);
					avatarView.setTag(pictureNormalId);
				} else {
					if (!pictureNormalId.equals(avatarView.getTag())) {
						avatarView.setTag(pictureNormalId);
						avatarView
								.setVisibility(View.VISIBLE);
						// The picture field holds a drawable name, resolved in this package;
						// getIdentifier returns 0 when no drawable has that name, which only logs
						// a warning and leaves the previous image.
						int avatarResId = mRes.getIdentifier(
								pictureNormalId,
								"drawable",
								ctx.getPackageName());
						if (avatarResId > 0) {
							avatarView.setImageResource(avatarResId);
						} else {
							Log.w("NineAControllerG5", "No such resource drawable was found. " + pictureNormalId);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the pass toast on the passing player's bar and, when showScore is set, writes that
	 * player's score and the bank.
	 */
	private final class ShowPassUiTask implements Runnable {
		private boolean showScore;
		private int bank;
		int player;
		short[] playerScore;

		public ShowPassUiTask(int player, short[] xPlayerScore, int xBank,
				boolean showScore) {
			this.showScore = showScore;
			bank = xBank;
			this.player = player;
			this.playerScore = xPlayerScore;
		}

		@Override
		public void run() {

			ShowGameToastUiTask toastUiTask = new ShowGameToastUiTask();
			toastUiTask.player = player;
			toastUiTask.text = mRes.getString(R.string.nine_game_pass);
			toastUiTask.period = mNineCustom.getShowPassPeriod();
			// Run directly because this task is already on the UI thread.
			toastUiTask.run();
			PlayerBarView bar = mPlayersBars.get(player);
			// Unlike SetPlayerBarUiTask, the bank is set without comparing the tag, so the
			// switcher animates even when the value is unchanged.
			if (showScore) {

				String scoreStr = "$" + playerScore[player];
				bar.scoreView.setText(scoreStr);

				CharSequence bankText = "$" + bank;
				mBankTextSwitcher.setText(bankText);
				mBankTextSwitcher.setTag(bankText);
			}
		}
	}

	/**
	 * Static so that any GameScreenController can use it; the caller fills the public fields
	 * before posting it.
	 */
	public static class GameDialogUiTask implements Runnable {
		public CharSequence title;
		public CharSequence bodyText;
		public int leftButtonTextId;
		public int rightButtonTextId;
		GameScreenController mGameScreenController;

		public GameDialogUiTask(GameScreenController gameScreenController) {
			mGameScreenController = gameScreenController;
		}

		@Override
		public void run() {
			if (DEBUG) {
				Log.d(TAG, "PlayDialogUiTask runPrepare");
			}
			// The UI stays locked while the dialog is visible; the button listeners report the
			// choice to the play mechanics.
			mGameScreenController.onLockUi(true);
			ViewGroup gameDialogCont = (ViewGroup) mGameScreenController
					.getGameMainView().findViewById(R.id.gameDialogCont);
			gameDialogCont.setVisibility(View.VISIBLE);
			View view = LayoutInflater.from(mGameScreenController.getActivity())
					.inflate(R.layout.game_dialog_title_text_2button, null);

			// The container is cleared before adding, so a new dialog replaces any one already
			// shown.
			gameDialogCont.removeAllViews();
			gameDialogCont.addView(view);

			TextView titleView = (TextView) view.findViewById(R.id.title);
			View divTitleView = view.findViewById(R.id.divTitle);
			TextView bodyTextView = (TextView) view.findViewById(R.id.bodyText);
			Button leftButton = (Button) view.findViewById(R.id.positiveButton);
			Button rightButton = (Button) view.findViewById(R.id.negativeButton);

			// A null title hides both the title and its divider.
			if (title != null) {
				titleView.setVisibility(View.VISIBLE);
				divTitleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
				divTitleView.setVisibility(View.GONE);
			}

			// A text id of 0 hides the button; the left button is wired as positive and the right
			// one as negative.
			if (rightButtonTextId != 0) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(getNegativeButtonClickListener());
				rightButton.setText(rightButtonTextId);
			} else {
				rightButton.setVisibility(View.GONE);
			}

			if (leftButtonTextId != 0) {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setOnClickListener(getPositiveButtonClickListener());
				leftButton.setText(leftButtonTextId);
			} else {
				leftButton.setVisibility(View.GONE);
			}

			bodyTextView.setText(bodyText);
		}

		protected View.OnClickListener getPositiveButtonClickListener() {
			return new GameDialogButtonClickListener(mGameScreenController,
					DialogInterface.BUTTON_POSITIVE);
		}

		protected View.OnClickListener getNegativeButtonClickListener() {
			return new GameDialogButtonClickListener(mGameScreenController,
					DialogInterface.BUTTON_NEGATIVE);
		}

		/**
		 * Reports which button was pressed, using the DialogInterface button constant given at
		 * construction; the parameter named positive carries either key.
		 */
		public static class GameDialogButtonClickListener implements
				View.OnClickListener {
			GameScreenController mGameScreenController;
			int buttonKey;

			public GameDialogButtonClickListener(
					GameScreenController gameScreenController, int positive) {
				mGameScreenController = gameScreenController;
				buttonKey = positive;
			}

			@Override
			public void onClick(View v) {
				if (DEBUG) {
					Log.d(TAG, "PlayDialogButtonListener onClick");
				}
				// The dialog is removed before the play mechanics get the action, so the handler
				// can show a new dialog without it being cleared afterwards.
				new DismissGameDialog(mGameScreenController).run();
				mGameScreenController.getGamePlayMechanics().onDialogAction(
						buttonKey);
			}
		}

		/**
		 * Hides the dialog container and drops its views; it is posted when showGameDialog gets
		 * null and run directly from a button click, which is already on the UI thread.
		 */
		public static class DismissGameDialog implements Runnable {

			GameScreenController mGameScreenController;

			public DismissGameDialog(GameScreenController gameScreenController) {
				mGameScreenController = gameScreenController;
			}

			@Override
			public void run() {
				ViewGroup gameDialogCont = (ViewGroup) mGameScreenController
						.getGameMainView().findViewById(R.id.gameDialogCont);
				gameDialogCont.setVisibility(View.GONE);
				gameDialogCont.removeAllViews();
			}

		}
	}

	/**
	 * Shows a short text over one player's bar; a CountDownTimer kept in the toast container's tag
	 * later hides it.
	 */
	private final class ShowGameToastUiTask implements Runnable {

		int player;
		String text;
		int period = 0;
		int lastPlayer = -1;

		@Override
		public void run() {
			// A negative player or one without a bar takes the else branch, which hides every
			// player's toast after 200 ms.
			if (player >= 0 && mPlayersBars.indexOfKey(player) >= 0) {
				PlayerBarView bar = mPlayersBars.get(player);
				// A pending timer for this bar is cancelled so that it cannot hide the text being
				// shown now.
				CountDownTimer tPrev = (CountDownTimer) bar.toastContView
						.getTag();
				if (tPrev != null) {
					tPrev.cancel();
				}
				if (lastPlayer > -1 && lastPlayer != player
						&& mPlayersBars.indexOfKey(lastPlayer) > -1) {
					PlayerBarView lastBar = mPlayersBars.get(lastPlayer);
					CountDownTimer tLast = (CountDownTimer) lastBar.toastContView
							.getTag();
					if (tLast != null) {
						tLast.cancel();
					}
					lastBar.toastContView.setVisibility(View.INVISIBLE);
					lastBar.toastContView.setTag(null);
				}
				bar.toastContView.setVisibility(View.VISIBLE);
				bar.toastTextView.setVisibility(View.VISIBLE);
				bar.toastTextView.setText(text);

				// A period of 0 starts no timer, so the toast stays until another task replaces or
				// hides it.
				if (period != 0) {
					startCountDownTimer(bar, period);
				}
			} else {
				for (int i = 0; i < mPlayersBars.size(); i++) {
					final PlayerBarView bar = mPlayersBars.valueAt(i);
					CountDownTimer tPrev = (CountDownTimer) bar.toastContView
							.getTag();
					if (tPrev != null) {
						tPrev.cancel();
					}
					startCountDownTimer(bar, 200);
				}
			}
		}

		/**
		 * The timer's tick interval is half the duration and onTick does nothing; for example,
		 * 2000 ms ticks once at 1000 ms and hides the toast at 2000 ms.
		 */
		private void startCountDownTimer(final PlayerBarView bar, long millisInFuture) {
			CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					bar.toastContView.setVisibility(View.INVISIBLE);
					bar.toastContView.setTag(null);
				}
			}.start();
			// The tag keeps the running timer, so a later toast on the same bar can cancel it;
			// onFinish clears the tag again.
			bar.toastContView.setTag(t);
		}
	}
}
