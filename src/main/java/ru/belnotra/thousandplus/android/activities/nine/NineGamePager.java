/*
 * An activity that hosts a one-page ViewPager holding a NineGameFragment, and implements
 * NineGameScreen by forwarding most screen calls to that fragment. onCreate initialises the app,
 * selects game ITEM_GAME, finds or creates the NineGameScreenController, and registers itself as
 * the controller's game screen and as the display manager's current screen before installing the
 * adapter. Lifecycle, key and save events go to the controller, and dialogs go to the display
 * manager. Every forwarding method except getAd assumes onAttachFragment has already set
 * nineGameScreen.
 */
package ru.belnotra.thousandplus.android.activities.nine;

import android.app.Dialog;
import android.content.DialogInterface;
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
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public final class NineGamePager extends FragmentActivity implements NineGameScreen
{
	private static final String			TAG					= "NineGamePager";
	/**
	 * The pager has a single page.
	 */
	static final int					NUM_ITEMS			= 1;
	/**
	 * Serves as both the page index and the game id passed to the controller. NineGameFragment
	 * uses it for its own lookup too.
	 */
	static final int					ITEM_GAME			= 0;

	private Controller					controller;
	private GameConfig					gameConfig;
	private MyAdapter					mAdapter;
	private ViewPager					mPager;
	private NineGameScreenController	gameScreenController;
	private AndroidDisplayManager		dm;
	/**
	 * Set when a NineGameFragment attaches. It is null until then.
	 */
	private NineGameScreen				nineGameScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App app = App.i(); 
		app.setupDisplay(getWindowManager().getDefaultDisplay());
		AppInitializer appInitializer = app.getAppInitializer();
		appInitializer.init(this);
		controller = appInitializer.getController();
		controller.getConfiguration().setSelectedGame(ITEM_GAME);
		gameScreenController = (NineGameScreenController) controller.getGameScreenController(ITEM_GAME);
		if (gameScreenController == null)
		{
			// A new screen controller is created only when the controller has none registered for
			// ITEM_GAME.
			gameScreenController = new NineGameScreenController(controller, this);
		}
		controller.release(ITEM_GAME);
		// The activity, not the fragment, is registered as the screen, and its methods pass the
		// calls on to the fragment.
		gameScreenController.setGameScreen(this);
		dm = (AndroidDisplayManager) controller.getDisplayManager();
		dm.setCurrentScreen(this);
		gameConfig = gameScreenController.getGameConfig();
		gameScreenController.setFullScreen(gameConfig.isFullScreen());
		setContentView(R.layout.fragment_pager);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		gameScreenController.onCreateActivity();
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		Log.v(TAG, "onAttachFragment");
		if (fragment instanceof NineGameFragment)
		{
			nineGameScreen = (NineGameScreen) fragment;
		}
		super.onAttachFragment(fragment);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The display manager gets the first chance to build the dialog. Any dialog it returns is
		// removed on dismiss, so the next showDialog with the same id builds a fresh one.
		// Otherwise the framework default is used.
		Dialog dialog = null;
		if (dm != null)
		{
			dialog = dm.createDialog(id, this);
		}
		if (dialog != null)
		{
			dialog.setOnDismissListener(new DismissDialogListener(id));
		} else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if ( App.i().DEBUG)
		{
			Log.d(TAG, "onWindowFocusChanged " + hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
		gameScreenController.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
		// The configured orientation is reapplied on every resume.
		setRequestedOrientation(gameConfig.getOrientation());
		if (nineGameScreen != null)
		{
			Ad ad = getAd();
			if (ad != null)
			{
				int orientation = getResources().getConfiguration().orientation;
				// The ad view is rebuilt only when the current orientation differs from the one
				// the ad was built for.
				if (orientation != ad.getOrientation())
				{
					ad.initAdView(orientation);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		gameScreenController.onDestroyActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.v(TAG, "onSaveInstanceState");
		// The game is saved before instance state is written, and finish saves it too.
		gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		Log.i(TAG, "onLowMemory");
		// On low memory, every screen controller except the one for this game is dropped.
		controller.removeAllGameScreenControllerExcluding(ITEM_GAME);
		super.onLowMemory();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// When the controller returns false, the key is reported as not handled and super is
		// skipped. True passes the key on to the default handling.
		return gameScreenController.onKeyUp(keyCode, msg) ? super.onKeyUp(keyCode, msg) : false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return gameScreenController.onKeyLongPress(keyCode, event) ? super.onKeyLongPress(keyCode, event) : false;
	}

	@Override
	public void finish()
	{
		Log.v(TAG, "finish");
		gameScreenController.saveGame();
		super.finish();
	}

	@Override
	public Object getScreen()
	{
		return this;
	}

	@Override
	public int getScreenId()
	{
		return 1000;
	}

	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable action)
	{
		nineGameScreen.fillCardContainerOnUiThread(smarts, action);
	}

	@Override
	public void onLockScreen(boolean lock)
	{
		Log.v(TAG, "lockScreen " + lock);
		nineGameScreen.onLockScreen(lock);
	}

	@Override
	public void onCustomDialog(boolean show)
	{
		Log.v(TAG, "onCustomDialog " + show);
	}

	@Override
	public Map<Integer, CardContainer> getCardContainers()
	{
		return nineGameScreen.getCardContainers();
	}

	@Override
	public ViewGroup getMainView()
	{
		return nineGameScreen.getMainView();
	}

	@Override
	public Ad getAd()
	{
		// Only getAd checks for null, because onResume can call it before the fragment has
		// attached.
		return (nineGameScreen == null ? null : nineGameScreen.getAd());
	}

	@Override
	public Collection<Ad> getAds()
	{
		return null;
	}

	@Override
	public void setBackground(Drawable drawable)
	{
		nineGameScreen.getMainView().setBackgroundDrawable(drawable);
	}
	
	@Override public CardDoubleClickListener getCardDoubleClickListener()
	{
		return nineGameScreen.getCardDoubleClickListener();
	}

	public final class MyAdapter extends FragmentPagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return NineGamePager.NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position)
		{
			Log.v(TAG, "getItem");
			Fragment result = null;
			switch (position)
			{
				case NineGamePager.ITEM_GAME:
					result = new NineGameFragment();
					break;
				default:
					result = new NineGameFragment();
					break;
			}
			return result;
		}
	}

	/**
	 * Remembers the dialog id so the dismissed dialog can be removed and the display manager told
	 * which one closed.
	 */
	private final class DismissDialogListener implements DialogInterface.OnDismissListener
	{
		int	id;

		public DismissDialogListener(int id)
		{
			this.id = id;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			Log.v(TAG, "onDismiss dialog");
			try
			{
				removeDialog(id);
				dm.onDismissDialog(id);
			} catch (Throwable t)
			{
				// Errors are logged without the stack trace and then dropped.
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}
	}
}
