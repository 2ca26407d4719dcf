/*
 * Base controller for one fragment. It stores the activity and fragment it is attached to and
 * passes the create, resume, pause, destroy, network and configuration events on to its own
 * AdController. Other lifecycle hooks are left empty for subclasses to fill.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * @hide
 */
public class FragmentController implements IFragmentController {

    private Activity mActivity;
    private ControlledFragment mControlledFragment;

    protected IActivityController gsc;

    /**
     * Created with the controller, so getAdController never returns null and it can receive events
     * before onAttach.
     */
    protected AdController adController = new AdController();

    protected FragmentController(IActivityController gsc) {
        this.gsc = gsc;
    }

    // --------------- IContextController

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Works only after onAttach has set the activity; before that mActivity is null.
     */
    public Resources getResources() {
        return mActivity.getResources();
    }

    // --------------- IFragmentController

    @Override
    public ControlledFragment getControlledFragment() {
        return mControlledFragment;
    }

    @Override
    public AdController getAdController() {
        return adController;
    }

    // --------------- Activity Event's

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFragmentAttach(ControlledFragment fragment) {
        mControlledFragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adController.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base controller supplies no view of its own.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Goes through updateConfiguration, so a subclass that overrides updateConfiguration
        // handles both direct calls and configuration-change events.
        updateConfiguration(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
        adController.onDestroy();
    }

    @Override
    public void onResume() {
        adController.onResume();
    }

    @Override
    public void onPause() {
        adController.onPause();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onNetConnected() {
        adController.onNetConnected();
    }

    @Override
    public void onNetNotAvailable() {
        adController.onNetNotAvailable();
    }

    @Override
    public void updateConfiguration(Configuration newConfig) {
        adController.updateConfiguration(newConfig);
    }

    @Override
    public void onLockUi(int playerFrom, int playerTo, boolean segmentated, boolean isPause) {
    }

    @Override
    public void onLockUi(boolean isLock) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onCurrentItemPage(int value) {
    }
}
