/*
 * Builds and maintains the nine game fragment's view for a shared GameScreenController.
 * getInstance keeps one instance in the controller's fragment map under key 0. onCreateView
 * inflates the screen, registers its main and arena views with the controller and sets up ad
 * containers. updateConfiguration adjusts the side-player margins per orientation, using the
 * density saved in onCreateView. onActivityCreated then signals the controller.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.content.res.Configuration;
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

public class NineGameFragmentController extends FragmentController {

	private static final String TAG = "NineGameFControllerG5";

	private static final float PLAYER_EW_CONT_MARGIN = -15;

	/**
	 * Captured in onCreateView and 0 until then; at 0, updateConfiguration computes a zero margin.
	 */
	private float density;

	protected NineGameFragmentController(GameScreenController gsc) {
		super(gsc);
	}

	public static NineGameFragmentController getInstance(GameScreenController gsc) {
		// Entry 0 must hold a NineGameFragmentController or the cast below fails; a new instance
		// is created and stored only when the entry is null.
		IFragmentController fragmentController = gsc.getFragmentControllers().get(0);
		if (fragmentController == null) {
			fragmentController = new NineGameFragmentController(gsc);
			gsc.getFragmentControllers().put(0, fragmentController);
		}
		return (NineGameFragmentController) fragmentController;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.nine_game_screen, container, false);
		Resources res = getResources();
		density = res.getDisplayMetrics().density;

		ViewGroup mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);
		gsc.applyWindowInsets(mainView);
		gsc.setMainView(gsc.getGameFragmentId(), mainView);
		gsc.setGameArenaView((ViewGroup) view.findViewById(R.id.gameArena));

		// Cleared on every view creation, before any container is added.
		adController.clear();

		if (gsc.getController().getCustomization().isSupportAds()) {
			Activity activity = getActivity();

			// The banner and the interstitial are each gated by their own boolean resource; create
			// runs only when ads are supported, using the current orientation.
			if (res.getBoolean(R.bool.support_admob_banner)) {
				String adUnitId = res.getString(R.string.adunitid_nine_game);
				adController.add(new AdContainer(activity, mainView, adUnitId, R.id.landscapeAdCont, 0));
			}

			if (res.getBoolean(R.bool.support_admob_interstitial)) {
				adController.add(new InterstitialAdContainer(activity, res.getString(R.string.adunitid_interstitial), gsc.getGameCustom().interstitialAdSkipCount()));
			}

			adController.create(getResources().getConfiguration().orientation);
		}
		return view;
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {
		super.updateConfiguration(newConfig);

		View mainView = gsc.getGameMainView();

		// In portrait the margin is negative pixels: density 2.0 gives round(2.0 × -15) = -30.
		// Landscape uses 0.
		int margin = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? Math.round(density * PLAYER_EW_CONT_MARGIN) : 0;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerWestCont).getLayoutParams();
		// West gets the margin on its left edge and east on its right; all other edges are reset
		// to 0.
		lp.setMargins(margin, 0, 0, 0);

		lp = (ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerEastCont).getLayoutParams();
		lp.setMargins(0, 0, margin, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// permit game manager control
		gsc.onPermitGameManager();
	}
}
