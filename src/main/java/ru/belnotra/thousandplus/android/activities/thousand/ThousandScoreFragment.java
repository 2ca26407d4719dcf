/*
 * Hosts the score screen of the card game as a fragment and ties it to the shared game screen
 * controller for game 1 from the AndroidController singleton. It inflates the score layout, builds
 * the ad banner and applies the game background. Once the activity exists, it registers itself
 * with the controller, has the views built and applies the current configuration. Resume, pause,
 * destroy and configuration events then go to the banner and the controller.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

public class ThousandScoreFragment extends Fragment implements ThousandGameScreen {

	private static final String TAG = "ThousandScoreFragment";

	private Controller controller;
	private AdBanner adBanner;
	private ThousandGameScreenController gameScreenController;
	private ViewGroup mainView;

	/**
	 * Set in onAttach, which Android runs before onCreateView, where its resources are read for
	 * the ad unit id.
	 */
	private Activity mainActivity;

	@Override
	public int getScreenId() {
		return 0;
	}

	@Override
	public Object getScreen() {
		return mainActivity;
	}

	@Override
	public void onLockScreen(boolean lock) {
	}

	@Override
	public void onCustomDialog(boolean start) {
	}

	@Override
	public void finish() {
	}

	/**
	 * Takes the controller here so the later lifecycle steps can use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		controller = AndroidController.getInstance();
		gameScreenController = (ThousandGameScreenController) controller
				.getGameScreenController(1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Looks the controller up again if the field is still null, so the calls below always have
		// an object to work on.
		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (ThousandGameScreenController) controller
					.getGameScreenController(1);
		}

		// Order matters: the controller must know this fragment before initViews(false) builds the
		// views, and the views must exist before onStartActivity.
		gameScreenController.setScoreFragment(this);
		gameScreenController.initViews(false);

		// Applies the current configuration by hand because Android calls onConfigurationChanged
		// only on later changes; this needs adBanner, which onCreateView has already built.
		onConfigurationChanged(getResources().getConfiguration());

		gameScreenController.onStartActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		Log.v(TAG, "onAttach");
		super.onAttach(activity);

		mainActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");

		if (gameScreenController == null) {
			controller = AndroidController.getInstance();
			gameScreenController = (ThousandGameScreenController) controller
					.getGameScreenController(1);
		}

		View view = inflater.inflate(R.layout.thousand_score_screen, container, false);

		mainView = (ViewGroup) view.findViewById(R.id.viewScoreScreen);

		String adUnitId = mainActivity.getResources().getString(R.string.adunitid_thousand_score);
		// Passes the same container id twice, so both banner slots point at the upAdsCont view.
		adBanner = new AdBanner(controller, this, adUnitId, R.id.upAdsCont, R.id.upAdsCont);

		AppearenceScreen.setBgGame(mainActivity, gameScreenController);

		return view;
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		adBanner.onResume();
		gameScreenController.onResumeActivity();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();

		adBanner.onPause();
		gameScreenController.onPauseActivity();
	}

	/**
	 * Destroys the banner before the fragment's own teardown in super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");

		adBanner.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "onConfigurationChanged");

		gameScreenController.onConfigurationChanged(newConfig);

		// Rebuilds the ad view for the new orientation after the controller has handled the
		// change.
		adBanner.initAdView(newConfig.orientation);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public ViewGroup getMainView() {
		return mainView;
	}

	@Override
	public Window getWindow() {
		return null;
	}

	@Override
	public ViewPager getPager() {
		return null;
	}

	@Override
	public Map<Integer, CardContainer> getCardContainers() {
		return null;
	}

	@Override
	public void setBackground(Drawable background) {
	}

	@Override
	public Ad getAd() {
		return adBanner;
	}

	@Override
	public Collection<Ad> getAds() {
		return null;
	}

	@Override
	public void runOnUiThread(Runnable action) {
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return null;
	}

	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable action) {
	}

}
