/*
 * Gives the Nine game page its controller: the app-wide Controller feeds a Nine activity
 * controller, which feeds the game fragment controller that ControlledFragment receives.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public final class NineGameFragment extends ControlledFragment {

	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		Controller controller = App.i().getAppInitializer().getController();
		// The host activity passed here comes from getActivity(); the activity parameter goes
		// unused.
		NineActivityController gsc = NineActivityController.getInstance(controller, getActivity());
		return NineGameFragmentController.getInstance(gsc);
	}

}
