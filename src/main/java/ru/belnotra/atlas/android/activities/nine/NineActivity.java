/*
 * Hosts the nine card game screen as a single-page pager. onCreate fills a GameViewPager with an
 * adapter whose only page is a NineGameFragment, then passes the saved state to the activity
 * controller. getActivityController releases and selects game slot ITEM_GAME on the app-wide
 * Controller before returning the NineActivityController built on it.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class NineActivity extends ControlledActivity {

	private static final String TAG = "NineActivity";

	/**
	 * Page count of the pager; with one page, ITEM_GAME is the only real position.
	 */
	static final int NUM_ITEMS = 1;

	static final int ITEM_GAME = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_pager);

		MyAdapter adapter = new MyAdapter(getFragmentManager());
		GameViewPager pager = (GameViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		// Called last, after the layout is inflated and the pager has its adapter.
		ac.onCreate(this, savedInstanceState);
	}

	@Override
	public IActivityController getActivityController(Activity activity) {
		AppInitializer appInitializer = App.i().getAppInitializer();
		Controller controller = appInitializer.getController();
		// ITEM_GAME (0) is used here as a game identifier, not a page index: the controller
		// releases that slot and marks it selected before the activity controller is obtained.
		controller.release(ITEM_GAME);
		controller.getConfiguration().setSelectedGame(ITEM_GAME);
		return NineActivityController.getInstance(controller, this);
	}

	public final class MyAdapter extends FragmentPagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			Log.v(TAG, "getItem");
			Fragment fragment;
			switch (position) {
			case ITEM_GAME:
			// The default case shares this branch, so any position yields a new NineGameFragment.
			default:
				fragment = new NineGameFragment();
				break;
			}
			return fragment;
		}
	}
}
