/*
 * Implements every IActivityController method with an empty body or a fixed default result: false
 * for each boolean, 0 for each int and null for each object. ControlledActivity forwards its
 * lifecycle, key and dialog callbacks to an IActivityController, so an instance of this class
 * accepts all of them and changes nothing. A subclass can override only the members it needs and
 * inherit these defaults for the rest. No method reads or writes a field, so the class holds no
 * state and the order of calls does not matter.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.LockedOnAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;

public class ActivityControllerImplementation implements IActivityController
{
	/**
	 * ControlledActivity reaches these configuration and lifecycle callbacks after its own super
	 * call. Because the bodies are empty, the activity gets only the platform's default behaviour.
	 */
	@Override public void updateConfiguration(Configuration newConfig) {}
	@Override public void onCreate(Activity activity, Bundle savedInstanceState) {}
	@Override public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {}
	@Override public void onLockUi(boolean lock) {}
	@Override public void onDestroy() {}
	@Override public void onResume() {}
	@Override public void onPause() {}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	@Override public void onConfigurationChanged(Configuration newConfig) {}
	@Override public void onStart() {}
	@Override public void onStop() {}
	@Override public void onNetConnected() {}
	@Override public void onNetNotAvailable() {}

	@Override public void onWindowFocusChanged(boolean hasFocus) {}
	@Override public void onSaveInstanceState(Bundle outState) {}
	@Override public void onFinishActivity() {}
	/**
	 * Returning false makes ControlledActivity.onKeyUp fall through to the default Activity
	 * handling, so no key release is consumed here.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent msg) { return false; }
	/**
	 * Returning false here means ControlledActivity.onKeyLongPress falls back to the default
	 * Activity handling.
	 */
	@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }

	@Override public void onCurrentItemPage(int itemPage) {}
	/**
	 * AlertDialogFragment routes button, list-item and cancel events through ControlledActivity to
	 * these two methods. It passes the dialog id and the data Bundle given to its Builder, and
	 * both are ignored here.
	 */
	@Override public void onClick(DialogInterface dialog, int which, int id, Bundle data) {}
	@Override public void onCancel(DialogInterface dialog, int id, Bundle data) {}

	/**
	 * Returns 0 even after setCurrentThemeId, because that setter stores nothing.
	 */
	@Override public int getCurrentThemeId() { return 0; }
	/**
	 * ControlledActivity.onCreate reads the theme id through getController().getConfiguration(),
	 * so a controller used with that activity needs this method to return a non-null Controller.
	 */
	@Override public Controller getController() { return null; }
	@Override public int getGameId() { return 0; }
	@Override public GameConfig getGameConfig() { return null; }
	@Override public GameCustom getGameCustom() { return null; }
	@Override public void startGame(int typeStart) {}

	/**
	 * With both checks false, callers see neither multiplayer role.
	 */
	@Override public boolean isMPServer() { return false; }
	@Override public boolean isMPClient() { return false; }
	@Override public void setActivationDragMode(boolean drugMode) {}
	@Override public void setFullScreen(boolean fullScreen) {}

	@Override public IGamePlayMechanics getGamePlayMechanics() { return null; }
	@Override public void setGameManager(IGamePlayMechanics gameManager) {}
	@Override public AccumulatedStatistics getAccumulatedStatistics() { return null; }

	@Override public String getPlayerNameById(int player) { return null; }
	@Override public void setPagingGameScreen(boolean newValue) {}
	@Override public void setBackground(Drawable mainViewDrawable, Drawable gameArenaViewDrawable) {}
	@Override public boolean allowedEditProfile(int player) { return false; }
	@Override public ProfileManager.Profile getProfile(int player) { return null; }
	@Override public void setProfile(int player, ProfileManager.Profile profile) {}
	@Override public void onProfileChanged() {}

	@Override public int getCardDensityDpi() { return 0; }
	@Override public ViewGroup getGameMainView() { return null; }
	@Override public void invalidateKeepScreenOn() {}

	@Override public void showToast(CharSequence string) {}
	@Override public void setMainView(int viewId, ViewGroup mainView) {}

	@Override public void onPermitGameManager() {}
	@Override public int getChatFragmentId() { return 0; }
	@Override public OnlineManager getOnlineManager() { return null; }
	@Override public int getCurrentItemPage() { return 0; }
	@Override public int getGameFragmentId() { return 0; }
	@Override public void setGameArenaView(ViewGroup gameArenaView) {}

	@Override public LockedOnAction getCardDoubleClickListener() { return null; }
	/**
	 * Returns null rather than an empty SparseArray, so a caller that iterates the result has to
	 * check for null first.
	 */
	@Override public SparseArray<IFragmentController> getFragmentControllers() { return null; }
	@Override public void showScreen(IActivityController activityController, int screenId) {}
	@Override public void showStatisticScreen(int index) {}
	/**
	 * Reports false whatever setActivationDragMode was given, since that setter keeps no value.
	 */
	@Override public boolean hasDragMod() { return false; }
	@Override public IMenuManager getMenuManager() { return null; }
	@Override public void fillCardCont(GameFields gameFields, Runnable drawCompletedAction) {}
	@Override public void relocateCardViews(Collection<Integer> toPlayers, RelocateData relocateData) {}
	@Override public CContainers getCardContainers() { return null; }
	@Override public void applyWindowInsets(View v) {}
	@Override public void playSound(int id, float rate) {}
	@Override public void playCardSound(int soundId, float rate) {}
	@Override public void setCurrentThemeId(int themId) {}

	/**
	 * Returns null. A subclass that needs the hosting Activity has to keep the one passed to
	 * onCreate and return it here.
	 */
	@Override public Activity getActivity() { return null; }
	@Override public void onSignInFailed() {}
	@Override public void onSignInSucceeded() {}

	@Override public boolean onTouch(View v, MotionEvent event) { return false; }
}
