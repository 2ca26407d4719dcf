/*
 * Tracks the running app's version history and owns the per-game screen controllers and the Google
 * Play games sign-in helper. The constructor records the current version at once, so isUpdateApp
 * and getPrevVersion are ready right away. Screen controllers are kept by game id, and sign-in
 * callbacks from GameHelper are passed to the controller of the game that Configuration reports as
 * selected. release trims the controllers, configuration, statistics and customization down to
 * that one game.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;

import com.google.example.games.basegameutils.GameHelper;

import java.util.List;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.util.Utilites;

public class Controller implements GameHelper.GameHelperListener
{
    private static final String TAG_LOG = "Controller";

    public int minMPVersion;

    protected Customization customization = null;
    protected Configuration configuration = null;

    public static IApp application;

    private boolean updateApp = false;
    private int prevVersion;

    /**
     * Passed to the GameHelper constructor in onCreateActivity as its set of requested clients.
     */
    protected int mRequestedClients = 5;

    // Set to true to enable debug logging.
    protected boolean mDebugLog = true;

    public IApp app;

    public Controller(Configuration configuration, Customization customization, IApp app)
    {
        this.configuration = configuration;
        this.customization = customization;
        this.app = app;

        // Must run after the fields are assigned, because it reads both configuration and
        // customization.
        updateHistoryVersions();
    }

    /**
     * локальные ресурсы,которые создает игра
     *
     * @hide
     */

    private final SparseArray<IActivityController> gameScreenControllerList = new SparseArray<IActivityController>();

    public IActivityController getGameScreenController(int gameIndex)
    {
        return gameScreenControllerList.get(gameIndex);
    }

    public void putGameScreenController(IActivityController gsc)
    {
        // Controllers are keyed by getGameId, so a second controller with the same id replaces the
        // first; a null argument is ignored.
        if (gsc != null)
            gameScreenControllerList.put(gsc.getGameId(), gsc);
    }

    /**
     * @param id
     * @hide
     */
    void removeAllGameScreenControllerExcluding(int id)
    {
        // The kept controller is read before clear() would drop it. If none is registered for id,
        // putGameScreenController ignores the null and the list stays empty.
        IActivityController tmp = getGameScreenController(id);

        gameScreenControllerList.clear();

        putGameScreenController(tmp);
    }

    public void release(int selectedGameIndex)
    {
        // Keeps only the selected game's data in each store, then asks the runtime for a garbage
        // collection to reclaim what was dropped.
        removeAllGameScreenControllerExcluding(selectedGameIndex);
        configuration.removeAllGameConfigExcluding(selectedGameIndex);
        configuration.removeAllAccumulatedStatisticsExcluding(selectedGameIndex);
        customization.removeAllGameCustomExcluding(selectedGameIndex);

        System.gc();
    }

    public void showScreen(IActivityController screenController, int id)
    {
        try
        {
            screenController.showScreen(screenController, id);
        }
        catch (Exception e)
        {
            Log.e(TAG_LOG, "Cannot show screen: " + id, e);
        }
    }

    // ----------------------------------------------

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public Customization getCustomization()
    {
        return customization;
    }

    // ----------------------------------------------

    public void updateHistoryVersions()
    {
        // The history is a ';'-separated list of versions, and its last entry is the version seen
        // on the previous run.
        List<Integer> versionsList = Utilites.convertStringToList(getConfiguration().getHistoryVersions(), ";");

        prevVersion = -1;
        int version = getCustomization().getVersion();

        // Example: history "3;4;5" with current version 6 gives prevVersion 5 and flags an update.
        // An empty history leaves prevVersion at -1 with no update flag, and a lower version is
        // recorded without the flag.
        if (versionsList.size() > 0)
        {
            prevVersion = versionsList.get(versionsList.size() - 1);

            if (version > prevVersion)
            {
                updateApp = true;
                configuration.setRecentChanges(true);
            }
        }

        // Writes only when the version changed, so "3;4;5" becomes "3;4;5;6". The oldest entry is
        // dropped once the list grows past 10, so at most 10 versions are kept.
        if (prevVersion != version)
        {
            versionsList.add(version);
            if (versionsList.size() > 10) versionsList.remove(0);
            getConfiguration().setHistoryVersions(Utilites.convertListToString(versionsList, ";"));
        }
    }

    public boolean isUpdateApp()
    {
        return updateApp;
    }

    public int getPrevVersion()
    {
        return prevVersion;
    }

    public ProfileManager getProfileManager()
    {
        return null;
    }

    // --------------- google play API

    /**
     * The game helper object.
     */
    private GameHelper mGameHelper;

    public GameHelper getGameHelper()
    {
        return mGameHelper;
    }

    public void onCreateActivity(Activity a)
    {
        // The helper is created only when this returns 0, and only once. Later activities reuse
        // the first helper whatever activity they pass.
        if (customization.isSupportGooglePlayServices() == 0)
        {
            if (mGameHelper == null)
            {
                mGameHelper = new GameHelper(a, mRequestedClients);
                mGameHelper.enableDebugLog(mDebugLog);
                // Registers this controller as the listener, which routes the sign-in callbacks
                // below back here.
                mGameHelper.setup(this);
            }
        }
    }

    public void onClickExitApp()
    {
        if (mGameHelper != null)
        {
            mGameHelper = null;
        }
    }

    @Override
    public void onSignInFailed()
    {
        IActivityController gsc = getGameScreenController(configuration.getSelectedGame());
        if (gsc != null)
        {
            gsc.onSignInFailed();
        }
    }

    @Override
    public void onSignInSucceeded()
    {
        // The minimum version loads on a background thread. Until it finishes, minMPVersion keeps
        // its initial 0, which isMinVersion compares against.
        new Thread(new Runnable() {
            @Override
            public void run() {
                minMPVersion = Utilites.loadMinVersion(customization.getUrlLastVersion());
            }
        }).start();
        configuration.onSignInSucceeded();
        IActivityController gsc = getGameScreenController(configuration.getSelectedGame());
        if (gsc != null)
        {
            gsc.onSignInSucceeded();
        }
    }

    public boolean isMinVersion()
    {
        return customization.getVersion() >= minMPVersion;
    }
}
