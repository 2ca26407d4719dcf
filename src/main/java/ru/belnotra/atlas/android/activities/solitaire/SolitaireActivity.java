/*
 * Hosts the solitaire game screen: the base activity asks getActivityController for its
 * controller, and onCreate hands creation on to that controller.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class SolitaireActivity extends ControlledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, by which time ac must be set.
        ac.onCreate(this, savedInstanceState);
    }

    @Override
    public IActivityController getActivityController(Activity activity) {
        AppInitializer initializer = App.i().getAppInitializer();

        Controller controller = initializer.getController();

        // release and setSelectedGame both take game id 2, with release first, before the
        // solitaire controller is fetched with this activity.
        controller.release(2);
        controller.getConfiguration().setSelectedGame(2);

        return SolitaireActivityController.getInstance(controller, this);
    }

}
