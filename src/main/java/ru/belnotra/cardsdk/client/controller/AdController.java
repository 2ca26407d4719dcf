/*
 * Fans each Ad call out to a list of registered Ad objects, in the order they were added, so the
 * caller can treat many ads as one.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.res.Configuration;

import java.util.ArrayList;

import ru.belnotra.cardsdk.client.ui.Ad;

public class AdController implements Ad
{
	ArrayList<Ad> ads = new ArrayList<>();

	/**
	 * Returns this so additions can be chained. The same Ad added twice receives every call twice.
	 */
	public AdController add(Ad ad)
	{
		ads.add(ad);
		return this;
	}

	public void clear()
	{
		ads.clear();
	}

	@Override
	public void show(Runnable postAction)
	{
		for (Ad ad : ads) ad.show(postAction);
	}

	@Override
	public void create(int backgroundColor)
	{
		for (Ad ad : ads) ad.create(backgroundColor);
	}

	@Override
	public void setEnabled(boolean value)
	{
		for (Ad ad : ads) ad.setEnabled(value);
	}

	@Override
	public void onPause()
	{
		for (Ad ad : ads) ad.onPause();
	}

	@Override
	public void onResume()
	{
		for (Ad ad : ads) ad.onResume();
	}

	@Override
	public void onDestroy()
	{
		for (Ad ad : ads) ad.onDestroy();
		// Clearing after the loop means later calls reach nothing until new ads are added.
		ads.clear();
	}

	@Override
	public void onNetConnected()
	{
		for (Ad ad : ads) ad.onNetConnected();
	}

	@Override
	public void onNetNotAvailable()
	{
		for (Ad ad : ads) ad.onNetNotAvailable();
	}

	@Override
	public void onCreate()
	{
		// Drops all registered ads, so add has to be called after onCreate, not before it.
		ads.clear();
	}

	@Override
	public void updateConfiguration(Configuration newConfig)
	{
		for (Ad ad : ads) ad.updateConfiguration(newConfig);
	}
}
