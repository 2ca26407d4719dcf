/*
 * Tells the game screen controller of the currently selected game whether the device has a
 * connected default network each time a connectivity broadcast arrives. It reaches that controller
 * through App.i(), the AppInitializer and the Controller, and if any link is missing it logs which
 * one and kills its own process. When app.DEBUG is set it also logs the flags of every network the
 * ConnectivityManager tracks.
 */
package ru.belnotra.atlas.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final String TAG_LOG = "NetworkChangeReceiver";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(TAG_LOG, "onReceive");
        try
        {
            App app = App.i();
            if(app == null)
            {
                Log.v(TAG_LOG, "app == null");
                // Killing this app's own pid ends the process, so nothing after a missing link in
                // this chain runs; the same happens for each of the four checks.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else
            {
                AppInitializer appInitializer = app.getAppInitializer();
                if(appInitializer == null)
                {
                    Log.v(TAG_LOG, "initializer == null");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                else
                {
                    Controller controller = appInitializer.getController();
                    if(controller == null)
                    {
                        Log.v(TAG_LOG, "controller == null");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    else
                    {
                        // The controller is looked up by the selected game index from the
                        // configuration, so only the screen of the game chosen right now hears
                        // about the network.
                        int selGame = controller.getConfiguration().getSelectedGame();
                        IActivityController gameScreenController = controller.getGameScreenController(selGame);
                        if(gameScreenController == null)
                        {
                            Log.v(TAG_LOG, "gameScreenController == null");
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        else
                        {
                            // A null ConnectivityManager is only logged, so the controller is told
                            // neither connected nor unavailable for this broadcast.
                            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (conn == null)
                                Log.e(TAG_LOG, "NetworkConnectivityReceiver: Connectivity Manager is null!");
                            else
                            {
                                if(app.DEBUG)
                                {
                                    // getAllNetworkInfo lists every network the manager knows;
                                    // each flag is printed as 1 or 0 to keep the debug line
                                    // compact.
                                    NetworkInfo[] networkInfo = conn.getAllNetworkInfo();
                                    for(NetworkInfo ni: networkInfo)
                                    {
                                        Log.d(TAG_LOG, "NetworkConnectivityReceiver: " +
                                                " available=" + (ni.isAvailable() ? 1 : 0) +
                                                ", connected=" + (ni.isConnected() ? 1 : 0) +
                                                ", connectedOrConnecting=" + (ni.isConnectedOrConnecting() ? 1 : 0) +
                                                ", failover=" + (ni.isFailover() ? 1 : 0) +
                                                ", roaming=" + (ni.isRoaming() ? 1 : 0) +
                                                ", networkName=" + ni.getTypeName());
                                    }
                                }
                                // Only the active network decides the outcome: a network that
                                // exists but is not connected, or no active network at all (null),
                                // both lead to onNetNotAvailable.
                                NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
                                if (activeNetworkInfo != null)
                                {
                                    if (activeNetworkInfo.isConnected())
                                        gameScreenController.onNetConnected();
                                    else
                                        gameScreenController.onNetNotAvailable();
                                }
                                else
                                    gameScreenController.onNetNotAvailable();
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable keeps failures in the lookup chain or in the controller callbacks
            // inside this method; they are logged and onReceive returns normally.
            Log.e(TAG_LOG, TAG_LOG + " error", e);
        }
    }
}
