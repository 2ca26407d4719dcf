/*
 * Provides the score-screen fragment controller, kept as one instance per GameScreenController in
 * its fragment-controller map under key 2. getInstance creates and stores the instance on the
 * first request and returns the stored one after that. onCreateView inflates the score layout,
 * applies window insets and registers the layout's main group with the controller as main view 2.
 * onActivityCreated then calls onPermitGameManager.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

class ThousandScoreFragmentController
	extends FragmentController {
	/**
	 * Private, so instances come only through getInstance, which keeps the map entry as the single
	 * shared controller.
	 */
	private ThousandScoreFragmentController(GameScreenController gsc) {
		super(gsc);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.thousand_score_screen, container, false);
		ViewGroup mainView = (ViewGroup) v.findViewById(R.id.viewScoreScreen);
		gsc.applyWindowInsets(mainView);
		gsc.setMainView(2, mainView);
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		gsc.onPermitGameManager();
	}
	
	public static ThousandScoreFragmentController getInstance(GameScreenController gsc) {
		// If some other controller type is stored under key 2, the final cast throws
		// ClassCastException.
		IFragmentController fragmentController = (IFragmentController) gsc.getFragmentControllers().get(2);
		if (fragmentController == null) {
			fragmentController = new ThousandScoreFragmentController(gsc);
			gsc.getFragmentControllers().put(2, fragmentController);
		}
		
		return (ThousandScoreFragmentController) fragmentController;
	}
}
