/*
 * Launches the pyramid game screen and hands its lifecycle to a PyramidActivityController. Before
 * the controller is obtained, getActivityController makes the pyramid game the selected game in
 * the shared Controller.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class PyramidActivity
		extends ControlledActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ac.onCreate(this, savedInstanceState);
	}
	
	@Override
	public IActivityController getActivityController(Activity activity)
	{
		// The Controller comes from the app-wide initializer, so the configuration changed here is
		// shared with other screens.
		AppInitializer initializer = App.i().getAppInitializer();
		Controller controller = initializer.getController();
		
		// 6 is the pyramid game id
		controller.release(6);
		controller.getConfiguration().setSelectedGame(6);
		return PyramidActivityController.getInstance(controller, this);
	}
	
} // class PyramidActivity
