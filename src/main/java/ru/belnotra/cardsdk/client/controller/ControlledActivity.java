/*
 * Base activity that hands its lifecycle, key and dialog callbacks to an IActivityController
 * obtained in onCreate. Each override runs the platform's own handling first and then forwards to
 * the controller. Once release has set the controller to null, the forwarding is skipped.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

public abstract class ControlledActivity extends Activity implements IActivity, DialogOnClickListener
{
	private static final String TAG = "ControlledActivity";

	protected IActivityController ac;

	/**
	 * After this call every forwarding override below does nothing, and key events get only the
	 * default handling.
	 */
	public void release()
	{
		ac = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The controller is obtained before anything else so that its configuration can supply the
		// theme.
		ac = getActivityController(this);
		int themeId = ac.getController().getConfiguration().getThemeId();
		ac.setCurrentThemeId(themeId);
		// The theme and the window feature must be set before any content view is added, so
		// subclasses should call this onCreate before setContentView.
		setTheme(themeId);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (ac != null) ac.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (ac != null) ac.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (ac != null) ac.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (ac != null) ac.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (ac != null) ac.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (ac != null) ac.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (ac != null) ac.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (ac != null) ac.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (ac != null) ac.onSaveInstanceState(outState);
	}

	@Override
	public void finish()
	{
		super.finish();
		// The controller is told only after super.finish has asked the system to close the
		// activity.
		if (ac != null) ac.onFinishActivity();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// The controller handles the key first. A true result consumes it, while a false result or
		// a missing controller falls back to the default Activity handling.
		return ac == null ? super.onKeyUp(keyCode, msg) : ac.onKeyUp(keyCode, msg) ? true : super.onKeyUp(keyCode, msg);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// The controller sees the long press first. true from it consumes the event, and otherwise
		// the default handling runs.
		return ac == null ? super.onKeyLongPress(keyCode, event) : ac.onKeyLongPress(keyCode, event) ? true : super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data)
	{
		if (ac != null) ac.onClick(dialog, which, id, data);
	}

	@Override
	public void onCancel(DialogInterface dialog, int id, Bundle data)
	{
		if (ac != null) ac.onCancel(dialog, id, data);
	}
}
