/*
 * Hosts the spider game screen. When the activity controller is requested, the shared Controller
 * releases and selects game 4, the same id SpiderActivityController.getGameId returns. getInstance
 * then either reuses the registered screen controller or builds a new one for this activity.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class SpiderActivity extends ControlledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac.onCreate(this, savedInstanceState);
    }

    @Override
    public IActivityController getActivityController(Activity activity) {
        AppInitializer appInitializer =  App.i().getAppInitializer();
        Controller controller = appInitializer.getController();
        controller.release(4);
        controller.getConfiguration().setSelectedGame(4);
        return SpiderActivityController.getInstance(controller, this);
    }
}
