/*
 * Receives the lifecycle calls a ControlledFragment forwards, from attach to onActivityCreated,
 * and exposes that fragment and its ad controller.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Does the work of a ControlledFragment, which forwards its lifecycle here.
 */
public interface IFragmentController extends IContextController
{
	ControlledFragment getControlledFragment();

	AdController getAdController();

	void onAttach(Activity activity);

	/**
	 * Gets the fragment itself, while onAttach gets only the activity.
	 */
	void onFragmentAttach(ControlledFragment fragment);

	void onCreate(Bundle savedInstanceState);

	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	void onActivityCreated(Bundle savedInstanceState);
}
