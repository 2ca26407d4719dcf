/*
 * Hosts one fragment chosen by the tag in the launching intent, with theme and full-screen mode
 * taken from the game configuration. Dialog clicks are forwarded only when that fragment is a
 * TContractFragment, and the Up button pops the back stack or finishes.
 */
package ru.belnotra.atlas.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.thousand.TContractFragment;
import ru.belnotra.atlas.android.activities.thousand.TStatisticsFragment;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class ContentActivity extends Activity implements DialogOnClickListener {
	private static final String TAG = "ContentActivity";

	public static final String EXTRA_FRAGMENT_TAG = "FragmentTag";

	private DialogOnClickListener mDialogOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Controller controller = App.i().getAppInitializer().getController();
		Configuration configuration = controller.getConfiguration();
		// The theme is set before super.onCreate so that it applies to everything the activity
		// creates.
		setTheme(configuration.getThemeId());

		super.onCreate(savedInstanceState);

		int selectedGame = configuration.getSelectedGame();
		IActivityController gsc = controller.getGameScreenController(selectedGame);
		// Without a game screen controller for the selected game the activity finishes straight
		// away.
		if (gsc == null) {
			Log.e(TAG, "GameScreenController is null. Configuration=" + configuration +
					" selectedGame =" + selectedGame);
			finish();
		} else {
			ActivityControllerTools.setFullScreen(this, gsc.getGameConfig().isFullScreen());

			String tag = getIntent().getStringExtra(EXTRA_FRAGMENT_TAG);

			// After recreation the fragment restored by the framework is reused and its dialog
			// listener is rebound; a fresh start always builds a new fragment.
			Fragment f = savedInstanceState != null
					? getFragmentManager().findFragmentByTag(tag) : null;

			if (f == null) {
				f = getFragment(this, configuration, gsc, tag);

				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, f, tag)
						.commit();
			} else if (f instanceof TContractFragment)
				mDialogOnClickListener = (DialogOnClickListener) f;

			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private Fragment getFragment(Context context, Configuration configuration,
			IActivityController gsc, String tag) {
		Fragment result;

		// Cleared so that only a TContractFragment becomes the dialog listener.
		mDialogOnClickListener = null;

		// A null tag becomes "" because a switch on a null String throws; null and unknown tags
		// both get the help fragment.
		if (tag == null) {
			Log.w(TAG, "Fragment tag is null");
			tag = "";
		}

		switch (tag) {
		case "TContractFragment":
			result = new TContractFragment();
			mDialogOnClickListener = (DialogOnClickListener) result;
			break;
		case "TStatisticsFragment":
			result = new TStatisticsFragment();
			break;
		default:
			result = HelpFragment.create(context, configuration, gsc);
		}

		return result;
	}

	@Override
	public void onCancel(DialogInterface dialog, int id, Bundle data) {
		if (mDialogOnClickListener != null)
			mDialogOnClickListener.onCancel(dialog, id, data);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		if (mDialogOnClickListener != null)
			mDialogOnClickListener.onClick(dialog, which, id, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishes only when nothing was popped, and reports the item as handled only in that
			// case.
			if (!getFragmentManager().popBackStackImmediate()) {
				finish();
				result = true;
			} else
				result = false;
			break;
		default: result = false;
		}

		return result;
	}
}
