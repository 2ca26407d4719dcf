/*
 * Supplies the Thousand score page's fragment controller. It takes the app-wide Controller, gets
 * the Thousand activity controller for the hosting activity, and returns the score fragment
 * controller built on it.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public final class ThousandScoreFragment extends ControlledFragment {

	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		Controller controller = App.i().getAppInitializer().getController();
		ThousandActivityController gsc = ThousandActivityController.getInstance(controller, getActivity());
		return ThousandScoreFragmentController.getInstance(gsc);
	}

}
