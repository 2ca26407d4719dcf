/*
 * Startup activity that prepares the display and app initializer, then chooses the game to launch:
 * the saved selection if it is among the available games, else the first available one. It checks
 * that the ad activity is declared and the ads library loads; if either fails it shows a
 * non-cancelable dialog whose button finishes the activity. Otherwise it posts the game start to
 * the main thread, passing the controller a small implementation bound to this activity that shows
 * screens through ActivityControllerTools.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.ActivityControllerImplementation;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.util.Compat;

public class GameLoaderActivity extends Activity {

    private static final String TAG = "AndroidGameLoaderScreen";

    private static final boolean DEBUG = App.i().DEBUG;

    private Handler mHandler;

    public GameLoaderActivity() {
        // Created in the constructor, which runs on the main thread, so posted runnables run on
        // the main looper.
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Log.d(TAG, "onCreate");
        App app = App.i();
        Display d = getWindowManager().getDefaultDisplay();
        app.setupDisplay(d);

        AppInitializer ai = app.getAppInitializer();
        ai.init();

        final Controller controller = ai.getController();
        Configuration conf = controller.getConfiguration();
        int prevVer = controller.getPrevVersion();
        // A negative previous version runs loadingNewApp, which sets the default theme if none is
        // stored.
        if (prevVer < 0)
            loadingNewApp(conf);

        List<Integer> availableGamesId = new ArrayList<Integer>();
        // Fills availableGamesId with the ids of the games that can be launched; the list and
        // first id drive the choice below.
        AndroidActivityController.getMenuGameItems(this, null, availableGamesId, 0);

        int selGameId = conf.getSelectedGame();
        // The first available game is the fallback when the saved selection is not in the list.
        int launchGameId = availableGamesId.get(0);
        for (int gameId : availableGamesId)
            if (gameId == selGameId) {
                launchGameId = selGameId;
                break;
            }
        final int startGameId = launchGameId;

        int errAdMob = ConnectionResult.SUCCESS;

        PackageManager pm = getPackageManager();
        try {
            // Throws when the package has no AdActivity declared; catching Throwable below also
            // covers errors raised when the ads classes cannot be loaded.
            pm.getActivityInfo(
                new ComponentName(getApplicationInfo().packageName, "com.google.android.gms.ads.AdActivity"),
                0);
            // touching AdSize verifies that the ads library is present
            AdSize s = AdSize.SMART_BANNER;
        }
        catch (Throwable e) {
            Log.e(TAG, "adMob error");
            errAdMob = ConnectionResult.SERVICE_MISSING;
        }

        if (errAdMob != ConnectionResult.SUCCESS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String app_name = getString(R.string.app_name);
            CharSequence msg =
                getString(R.string.common_google_play_services_install_text, app_name);
            // Not cancelable, so the only way out is the button, which closes the activity.
            builder.setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            // The game is not started when the ads check fails.
            return;
        }

        if (DEBUG) Log.d(TAG, "selGameId=" + selGameId + " launchGameId=" +
            launchGameId + "  language=" +
            Compat.getLocale(getResources().getConfiguration()).getLanguage());

        // Posting defers the game start until after onCreate has returned.
        mHandler.post(new Runnable() {
            public void run() {
                AndroidActivityController.startAnotherGame(controller,
                    new ActivityControllerImplementation() {
                        @Override
                        public Activity getActivity() {
                            return GameLoaderActivity.this;
                        }

                        @Override
                        public void showScreen(IActivityController ac, int screenId) {
                            try {
                                // Exceptions while showing a screen are printed and not passed on
                                // to the controller.
                                ActivityControllerTools.showScreen(ac, screenId);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, startGameId);
            }
        });
    }

    private void loadingNewApp(Configuration conf) {
        // An existing theme choice is kept; only a missing one is set to the material theme.
        if (!conf.existTheme())
            conf.setTheme(getString(R.string.settings_themes_material));
    }
}
