package ru.belnotra.cardsdk.client.ui;

import android.content.res.Configuration;

/**
 * An advertisement on a screen, driven by the screen's lifecycle, network and configuration
 * callbacks. AdController fans each call out to several ads.
 */
public interface Ad
{
	/** Shows the ad if it can, then runs postAction (at once when no ad is shown). */
	void show(Runnable postAction);

	void create(int orientation);

	void setEnabled(boolean value);

	void onCreate();

	void onPause();

	void onResume();

	void onDestroy();

	void onNetConnected();

	void onNetNotAvailable();

	void updateConfiguration(Configuration newConfig);
}
