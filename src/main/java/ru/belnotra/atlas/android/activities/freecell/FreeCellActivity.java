/*
 * Hosts the FreeCell screen. getActivityController releases game 5 on the app's shared controller,
 * selects game 5 in its configuration and returns the FreeCell controller instance for this
 * activity. onCreate forwards to the inherited controller field ac after super.onCreate.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class FreeCellActivity extends ControlledActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ac.onCreate(this, savedInstanceState);
	}

	@Override
	public IActivityController getActivityController(Activity controlledActivity) {
		AppInitializer initializer = App.i().getAppInitializer();
		Controller controller = initializer.getController();
		// 5 is the FreeCell game id
		controller.release(5);
		// This is the same id that was released above, so the configuration points at FreeCell
		// before the controller instance is fetched.
		controller.getConfiguration().setSelectedGame(5);
	
		return FreeCellActivityController.getInstance(controller, this);
	}

}
