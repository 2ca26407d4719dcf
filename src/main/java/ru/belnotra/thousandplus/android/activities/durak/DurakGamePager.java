/*
 * Hosts the Durak game as an activity that connects to the shared game controller and shows one
 * game fragment in a ViewPager. onCreate selects game 3, reuses or creates its
 * DurakGameScreenController, and registers this activity as both the controller's game screen and
 * the display manager's current screen. Most DurakGameScreen calls are forwarded to the fragment
 * captured in onAttachFragment, so they depend on that fragment having attached. Lifecycle, key,
 * dialog and result events go to the screen controller, which also saves the game.
 */
package ru.belnotra.thousandplus.android.activities.durak;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.AppInitializer;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

public class DurakGamePager extends FragmentActivity implements DurakGameScreen {
	private static final String TAG = "DurakGamePager";

	final static int NUM_ITEMS = 1;
	final static int ITEM_GAME = 0;

	private Controller controller;
	private DurakGameScreenController gameScreenController;
	private GameConfig gameConfig;
	private AndroidDisplayManager dm;
	private ViewPager mPager;

	private MyAdapter mAdapter;

	/**
	 * Set by onAttachFragment. The interface methods below forward to it, and only getAd and
	 * onResume check it for null.
	 */
	private DurakGameScreen gameFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.i().setupDisplay(getWindowManager().getDefaultDisplay());

		final AppInitializer init = App.i().getAppInitializer();
		init.init(this);

		controller = init.getController();

		// 3 is the Durak game id
		controller.getConfiguration().setSelectedGame(3);
		// Reuses the controller already registered for game 3 if there is one. A new one bound to
		// this activity is built only when none exists.
		gameScreenController =
				(DurakGameScreenController) controller.getGameScreenController(3);
		if (gameScreenController == null)
			gameScreenController = new DurakGameScreenController(controller, this);

		controller.release(3);

		// Called in both branches, so a reused controller is also pointed at this activity
		// instance.
		gameScreenController.setGameScreen(this);

		dm = (AndroidDisplayManager) controller.getDisplayManager();
		dm.setCurrentScreen(this);

		gameConfig = gameScreenController.getGameConfig();

		gameScreenController.setFullScreen(gameConfig.isFullScreen());

		setContentView(R.layout.fragment_pager);

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		// Runs last, after the layout, pager and bindings above are in place. gameFragment may
		// still be null at this point.
		gameScreenController.onCreateActivity();
	}

	/**
	 * Supplies the pager's only page: getCount is 1, and every position, including any unexpected
	 * one, yields a fresh DurakGameFragment.
	 */
	public final class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(final int position) {
			Log.v(TAG, "getItem");
			final Fragment result;
			switch (position) {
				case ITEM_GAME:
					result = new DurakGameFragment();
					break;
				default:
					result = new DurakGameFragment();
					break;
			}

			return result;
		}
	};

	@Override
	public void onAttachFragment(final Fragment fragment) {
		Log.v(TAG, "onAttachFragment");
		// Keeps a handle on the game fragment whether the adapter created it or the fragment
		// manager restored it. Other fragment types are ignored.
		if (fragment instanceof DurakGameFragment)
			gameFragment = (DurakGameScreen) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;

		// The display manager gets the first chance to build the dialog for this id. When it
		// returns null, the dialog from super is used and no dismiss hook is added.
		if (dm != null)
			result = dm.createDialog(id, this);

		if (result != null) {
			gameScreenController.onCreateDialog(id, result);

			// Removing the managed dialog on dismiss makes the next showDialog for this id call
			// onCreateDialog again and build a fresh dialog.
			result.setOnDismissListener(new DismissDialogListener(id));
		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	private final class DismissDialogListener implements DialogInterface.OnDismissListener {

		public DismissDialogListener(final int id) {
			this.id = id;
		}

		int id;

		@Override
		public void onDismiss(final DialogInterface dialog) {
			Log.v(TAG, "onDismiss dialog");
			// Errors from the removal or from the display manager callback are logged with the id
			// and not rethrown.
			try {
				removeDialog(id);
				dm.onDismissDialog(id);
			} catch (final Throwable e) {
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}
	};

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		if (App.i().DEBUG)
			Log.d(TAG, "onWindowFocusChanged " + hasFocus);

		super.onWindowFocusChanged(hasFocus);
		gameScreenController.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		gameScreenController.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");

		super.onResume();

		// Orientation is reapplied from the config on every resume.
		setRequestedOrientation(gameConfig.getOrientation());

		if (gameFragment != null) {
			final Ad ad = getAd();
			if (ad != null) {
				// Example: if the ad view was built for portrait and the device now reports
				// landscape, the two values differ and the ad view is rebuilt for landscape. When
				// they match, nothing is done.
				final int orientation = getResources().getConfiguration().orientation;
				if (orientation != ad.getOrientation())
					ad.initAdView(orientation);
			}
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();

		gameScreenController.onDestroyActivity();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		// Drops every cached game screen controller except the one for game 3, which this activity
		// uses.
		controller.removeAllGameScreenControllerExcluding(3);

		super.onLowMemory();
	}

	@Override
	public void finish() {
		Log.v(TAG, "finish");
		super.finish();

		// The game is saved here only for a local game. When this device is a multiplayer server
		// or client, the save is skipped.
		if (!gameScreenController.isMPServer() && !gameScreenController.isMPClient())
			gameScreenController.saveGame();
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent msg) {
		boolean result = false;

		// BACK with the menu open only closes the menu and returns false. With the menu closed,
		// BACK falls through to default and returns the result of super. MENU opens the action bar
		// if it is closed and otherwise toggles the menu, and both MENU paths return false.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (gameScreenController.isOpenMenu()) {
					gameScreenController.openMenu(false);
					break;
				}

			default:
				result = super.onKeyUp(keyCode, msg);
				break;

			case KeyEvent.KEYCODE_MENU:
				if (gameScreenController.isOpenActionBar() == false) {
					gameScreenController.openActionBar(true);
					break;
				}

				final boolean isOpen = gameScreenController.isOpenMenu();
				gameScreenController.openMenu(!isOpen);
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
		// The controller decides first. If it returns false, the press is reported as unhandled
		// without calling super; otherwise the result of super is returned.
		final boolean result = !gameScreenController.onKeyLongPress(keyCode, event) ? false:
				super.onKeyLongPress(keyCode, event);

		return result;
	}

	// --------------------------------------------
	// Interface Methods
	// --------------------------------------------

	@Override
	public Map<Integer, CardContainer> getCardContainers() {
		return gameFragment.getCardContainers();
	}

	@Override
	public ViewGroup getMainView() {
		return gameFragment.getMainView();
	}

	@Override
	public Ad getAd() {
		// Unlike the other forwarding methods, this one allows for a missing fragment and returns
		// null.
		return gameFragment == null ? null: gameFragment.getAd();
	}

	@Override
	public Collection<Ad> getAds() {
		return null;
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return gameFragment.getCardDoubleClickListener();
	}

	@Override
	public void fillCardContainerOnUiThread(final Collection<Smart> subDeck,
			final Runnable drawCompletedAction) {
		gameFragment.fillCardContainerOnUiThread(subDeck, drawCompletedAction);
	}

	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		return 1009;
	}

	@Override
	public void onCustomDialog(final boolean isShow) {

	}

	@Override
	public void onLockScreen(final boolean isLock) {
		gameFragment.onLockScreen(isLock);
	}

	@Override
	public void setBackground(final Drawable drawable) {
		gameFragment.getMainView().setBackgroundDrawable(drawable);
	}
}
