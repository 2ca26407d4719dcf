/*
 * Builds the game page's view for its fragment and registers its main view and arena view with the
 * shared GameScreenController. It sets up ad containers when the customization supports ads. One
 * instance per controller is kept in the controller's fragment-controller map under key 1, created
 * on first use by getInstance. After the hosting activity is created it calls onPermitGameManager
 * on the controller.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public class DurakGameFragmentController extends FragmentController
{
	private static final String TAG = "DurakGameFControllerG5";

	protected DurakGameFragmentController(GameScreenController gsc)
	{
		super(gsc);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.durak_game_screen, container, false);
		ViewGroup mainView = (ViewGroup)view.findViewById(R.id.view_game_screen);
		gsc.applyWindowInsets(mainView);
		// Registered under the game fragment id, which DurakActivity sets to its game page index.
		gsc.setMainView(gsc.getGameFragmentId(), mainView);
		mainView.setOnTouchListener(gsc);

		ViewGroup gameArenaView = (ViewGroup)view.findViewById(R.id.gameArena);
		gsc.setGameArenaView(gameArenaView);

		// Clearing first keeps a re-created view from adding ad containers on top of those from an
		// earlier onCreateView.
		adController.clear();

		if (gsc.getController().getCustomization().isSupportAds() == true)
		{
			Resources res = getResources();
			Activity activity = getActivity();
			
			if (res.getBoolean(R.bool.support_admob_banner) == true)
			{
				String adUnitId = res.getString(R.string.adunitid_durak_game);
				adController.add(new AdContainer(activity, mainView, adUnitId, R.id.landscapeAdCont, 0));
			}
			
			if (res.getBoolean(R.bool.support_admob_interstitial) == true)
			{
				String adUnitId = res.getString(R.string.adunitid_interstitial);
				int interstitialAdSkipCount = gsc.getGameCustom().interstitialAdSkipCount();
				adController.add(new InterstitialAdContainer(activity, adUnitId, interstitialAdSkipCount));
			}

			// Called once both possible containers have been added, using the current orientation.
			adController.create(getResources().getConfiguration().orientation);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		gsc.onPermitGameManager();
	}

	public static DurakGameFragmentController getInstance(GameScreenController gsc)
	{
		// Any entry already stored under key 1 is assumed to be this class, since the cast below
		// does not check.
		IFragmentController fragmentController = (IFragmentController)gsc.getFragmentControllers().get(1);

		if (fragmentController == null)
		{
			fragmentController = new DurakGameFragmentController(gsc);
			gsc.getFragmentControllers().put(1, fragmentController);
		}

		return (DurakGameFragmentController)fragmentController;
	}
}
