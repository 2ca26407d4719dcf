/*
 * Launches the first game on app start. onCreate sets up the display and initializes the app with
 * this activity. It then asks for the list of available game ids and starts the saved selected
 * game if that id is in the list, or otherwise the first available game.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.AppInitializer;
import ru.belnotra.thousandplus.android.controller.AndroidGameScreenController;

public class AndroidGameLoaderScreen extends Activity implements Screen
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.i().setupDisplay(getWindowManager().getDefaultDisplay());
		AppInitializer appInitializer = App.i().getAppInitializer();
    appInitializer.init(this);
    Controller controller = appInitializer.getController();
   
		List<Integer> availableGamesId = new ArrayList<Integer>();
    // The list passed in is filled by this call; the following code expects it to hold at least
    // one id, because an empty list makes get(0) throw.
    AndroidGameScreenController.getMenuGameItems(this, null, availableGamesId, 0);
    int selGameId = controller.getConfiguration().getSelectedGame();
    // Falls back to the first entry. For example, with available ids [3, 5] and a saved selection
    // of 7, game 3 is launched; with a saved selection of 5, game 5 is launched.
    int launchGameId = availableGamesId.get(0);
    for(int gameId : availableGamesId)
    {
      if(gameId == selGameId) {
        launchGameId = selGameId;
        break;
      }
    }
    if(App.i().DEBUG) {
      Log.d(TAG, "selGameId="+selGameId+" launchGameId="+launchGameId);
    }
    AndroidGameScreenController.startAnotherGame(controller, this, launchGameId);
	}

	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		// The loader always reports screen id 0.
		return 0;
	}

	private static final String TAG = "AndroidGameLoaderScreen";
}
