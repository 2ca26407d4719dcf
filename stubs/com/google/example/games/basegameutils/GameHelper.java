/*
 * Stand-in for the Play Games sign-in helper (Google's BaseGameUtils sample, not a published
 * artifact). It starts signed out; a user-initiated sign-in signs in one local stand-in player at
 * once and calls back onSignInSucceeded; logOut signs out. No invitation ever arrives.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient mApiClient = new GoogleApiClient();
    private Activity mActivity;
    private GameHelperListener mListener;
    private boolean mSignedIn;

    /**
     * The clientsToUse flags are ignored here, whereas the real helper uses them to choose which
     * Play services clients to connect.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {}

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
    }

    public void onStop() {}

    /**
     * Results are ignored, unlike the real helper, which uses them to finish sign-in resolution.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {}

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public void beginUserInitiatedSignIn() {
        mSignedIn = true;
        if (mListener != null) mListener.onSignInSucceeded();
    }

    public void logOut() {
        mSignedIn = false;
    }

    public Invitation getInvitation() {
        return null;
    }

    public String getInvitationId() {
        return null;
    }

    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(mActivity).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
