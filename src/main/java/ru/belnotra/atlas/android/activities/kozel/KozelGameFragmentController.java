/*
 * Builds and updates the game screen view for the game fragment. getInstance caches one controller
 * in slot 1 of the activity controller's fragment-controller map. onCreateView inflates the
 * layout, gives the main view and the game arena to the activity controller, and sets up banner
 * and interstitial ad containers when the customization and resource flags allow them.
 * onActivityCreated then calls the game manager permission step. updateConfiguration moves the
 * west and east player containers when the orientation changes.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public class KozelGameFragmentController extends FragmentController {

	private static final String TAG = "KozelGameFController";

	/**
	 * A value in dp, converted to pixels with density. It is negative, so in portrait the side
	 * player containers are pulled outward.
	 */
	private static final float PLAYER_EW_CONT_MARGIN = -15;

	/**
	 * Captured in onCreateView. Before that it is 0, so the margin computed in updateConfiguration
	 * would be 0.
	 */
	private float density;
	
	protected KozelGameFragmentController(GameScreenController gsc) {
		super(gsc);
	}

	public static KozelGameFragmentController getInstance(GameScreenController gsc) {
		IFragmentController fragmentController = 
						gsc.getFragmentControllers().get(1);
		// Created on first use and stored, so later calls return the same instance. An object of
		// another type in slot 1 makes the cast fail.
		if (fragmentController == null) {
			fragmentController = new KozelGameFragmentController(gsc);
			gsc.getFragmentControllers().put(1, fragmentController);
		}

		return (KozelGameFragmentController)fragmentController;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final Resources res = getResources();
		density = res.getDisplayMetrics().density;
		
		final View view = 
				inflater.inflate(R.layout.kozel_game_screen, container, false);
		
		ViewGroup mainView = (ViewGroup)view.findViewById(R.id.view_game_screen);
		// Touches on the main view go to the activity controller, which also gets the view
		// registered under the game fragment id.
		mainView.setOnTouchListener(gsc);
		gsc.applyWindowInsets(mainView);
		gsc.setMainView(gsc.getGameFragmentId(), mainView);
		gsc.setGameArenaView((ViewGroup)view.findViewById(R.id.gameArena));
		
		// Cleared first so that recreating the view does not add the ad containers again.
		adController.clear();
		if (gsc.getController().getCustomization().isSupportAds()) {
			final Activity activity = getActivity();
			if (res.getBoolean(R.bool.support_admob_banner)) {
				final String adUnitId = 
						res.getString(R.string.adunitid_kozel_game);
				adController.add(
						new AdContainer(activity, 
								mainView, 
								adUnitId, 
								R.id.landscapeAdCont, 
								0
								));

			}
			
			if (res.getBoolean(R.bool.support_admob_interstitial)) {
				adController.add(
						new InterstitialAdContainer(activity, 
													res.getString(R.string.adunitid_interstitial),
													gsc.getGameCustom().interstitialAdSkipCount()
													)
						);

			}
			
			// Ads are created for the orientation that is current when the view is built.
			adController.create(getResources().getConfiguration().orientation);
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gsc.onPermitGameManager();
	}
	
	@Override
	public void updateConfiguration(Configuration newConfig) {
		super.updateConfiguration(newConfig);

		View mainView = gsc.getGameMainView();
		
		// Example: density 2.0 in portrait gives round(2.0 × -15) = -30 px; landscape gives 0,
		// which removes the offset.
		final int margin = 
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
						Math.round(density * PLAYER_EW_CONT_MARGIN) : 0;

		((ViewGroup.MarginLayoutParams)mainView.findViewById(R.id.playerWestCont)
				.getLayoutParams()) .setMargins(margin, 0, 0, 0);
		((ViewGroup.MarginLayoutParams)mainView.findViewById(R.id.playerEastCont)
				.getLayoutParams()) .setMargins(0, 0, margin, 0);
	}
}
