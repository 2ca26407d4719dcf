/*
 * Base fragment that delegates its lifecycle to an IFragmentController returned by
 * getFragmentController in onAttach. Each callback runs the Fragment's own handling first and then
 * forwards to the controller, unless release has cleared it. View creation is left entirely to the
 * controller.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ControlledFragment extends Fragment
{
	private static final String TAG = "ControlledFragment";

	private IFragmentController mFc;

	abstract protected IFragmentController getFragmentController(Activity activity);

	public void release()
	{
		mFc = null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The controller is fetched again on every attach, so a fragment re-attached after release
		// gets one back. The controller is told about both the activity and this fragment.
		mFc = getFragmentController(activity);
		mFc.onAttach(activity);
		mFc.onFragmentAttach(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (mFc != null) mFc.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Relies on onAttach having set the controller, which the Fragment lifecycle runs before
		// onCreateView. The view the controller builds becomes the fragment's view.
		return mFc.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (mFc != null) mFc.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mFc != null) mFc.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mFc != null) mFc.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mFc != null) mFc.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mFc != null) mFc.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (mFc != null) mFc.onPause();
	}

	@Override
	public void onDetach()
	{
		// Detach is not forwarded, so the controller stays in place until release or the next
		// onAttach replaces it.
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mFc != null) mFc.onSaveInstanceState(outState);
	}
}
