package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;

/**
 * An activity whose work is done by an IActivityController that outlives it.
 */
public interface IActivity
{
	IActivityController getActivityController(Activity activity);
}
