/*
 * Hosts the Durak screen as a two-page swipe pager, with a chat page and a game page, run by a
 * game-specific controller. onCreate casts the base class's controller, gives it the page indices
 * and builds the pager on the game page. Only then does it call the controller's onCreate, so the
 * controller sees a ready pager and page ids. Every page change is forwarded to the controller and
 * closes the soft keyboard. A later Intent can switch pages, but only when its "timeStamp" extra
 * differs from the last one seen.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragment;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class DurakActivity extends ControlledActivity
{
	private static final String TAG = "DurakActivity";
	/**
	 * Read once when the class loads, so changing the app flag later does not change this
	 * activity's logging.
	 */
	private static final boolean DEBUG = App.i().DEBUG;
	
	/**
	 * These indices are given to the controller and are also the values accepted from an
	 * "itemPage" extra.
	 */
	static final int ITEM_CHAT = 0;
	static final int ITEM_GAME = 1;
	static final int NUM_ITEMS = 2;

	private DurakActivityController gameScreenController;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast holds only if ac is the DurakActivityController that getActivityController
		// below builds.
		gameScreenController = (DurakActivityController)ac;

		gameScreenController.setGameFragmentId(ITEM_GAME);
		gameScreenController.setChatFragmentId(ITEM_CHAT);

		getWindow().setBackgroundDrawableResource(R.drawable.black);
		setContentView(R.layout.fragment_pager);

		MyAdapter adapter = new MyAdapter(getFragmentManager());

		mPager = (GameViewPager)findViewById(R.id.pager);
		mPager.setAdapter(adapter);
		// A limit of NUM_ITEMS (2) with two pages keeps both fragments alive while off-screen, so
		// swiping never destroys the chat or the game.
		mPager.setOffscreenPageLimit(NUM_ITEMS);
		mPager.setCurrentItem(ITEM_GAME);
		// No page listener is attached yet, so setCurrentItem fires nothing here, and the
		// controller is told about the starting page directly.
		onCurrentItemPage(ITEM_GAME);

		float density = getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels: at density 2.0 the gap between pages is 20 px.
		int pageMargin = Math.round(10f * density);

		mPager.setPageMargin(pageMargin);
		mPager.clearOnPageChangeListeners();
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (DEBUG) Log.d(TAG, "onPageSelected position=" + position);
				onCurrentItemPage(position);
				
				// Unless the configuration reports the keyboard hidden, the soft keyboard is
				// closed so it does not stay open over the page just shown.
				if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPager.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		ac.onCreate(this, savedInstanceState);

		// Stores the launching stamp, 0 if absent, so a repeated stamp in onNewIntent does not
		// switch pages again.
		mNewIntentLastTimeStamp = getIntent().getLongExtra("timeStamp", 0);
		if (DEBUG) Log.d(TAG, "onCreate complete");
	}

	private GameViewPager mPager;
	private long mNewIntentLastTimeStamp;

	/**
	 * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
	 * only for a page that has no fragment yet.
	 */
	public final class MyAdapter extends FragmentPagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position)
		{
			if (DEBUG) Log.d(TAG, "getItem");
			Fragment result;
			
			switch (position)
			{
				case ITEM_CHAT:
					result = new ChatFragment();
					break;
				case ITEM_GAME:
					result = new DurakGameFragment();
					break;
				// Any position other than the two known pages falls back to a game fragment.
				default:
					result = new DurakGameFragment();
					break;
			}
			
			return result;
		}
	}
	
	/* 
	 * Переключает страницу пейджера, если пришёл новый Intent с другой меткой времени.
	 * */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (DEBUG) Log.d(TAG, "onNewIntent");
		if (intent.getExtras() != null) Log.v(TAG, "onNewIntent Extras rowSize=" + intent.getExtras().size());
		super.onNewIntent(intent);
		
		// A missing stamp reads as 0, so if neither Intent carries one, nothing is switched.
		long timeStamp = intent.getLongExtra("timeStamp", 0);
		
		if (timeStamp != mNewIntentLastTimeStamp)
		{
			mNewIntentLastTimeStamp = timeStamp;
			int itemPage = intent.getIntExtra("itemPage", -1);
			// Only 0 or 1 switches the page, for example 0 shows chat. The default -1 and any
			// out-of-range value leave the pager as it is.
			if (itemPage > -1 && itemPage < NUM_ITEMS) mPager.setCurrentItem(itemPage);
		}
	}

	@Override
	public IActivityController getActivityController(Activity activity)
	{
		// Resets the shared Controller with 3 and stores 3 as the selected game before binding the
		// activity controller to it and to this activity.
		AppInitializer appInitializer = App.i().getAppInitializer();
		Controller controller = appInitializer.getController();
		controller.release(3);
		controller.getConfiguration().setSelectedGame(3);
		
		return DurakActivityController.getInstance(controller, this);
	}
	
	private void onCurrentItemPage(int itemPage)
	{
		gameScreenController.onCurrentItemPage(itemPage);
	}
}
