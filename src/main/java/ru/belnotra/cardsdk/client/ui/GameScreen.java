/*
 * A game screen adds what game code needs from its host: card containers keyed by integer, the
 * main view group, ads, dialog and lock overlays, and UI-thread execution.
 */
package ru.belnotra.cardsdk.client.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.game.Smart;

public interface GameScreen extends Screen {
	public CardDoubleClickListener getCardDoubleClickListener();
	public Map<Integer, CardContainer> getCardContainers();
	/**
	 * ViewTouchListener reads this view's size for drag margins and invalidates it to redraw.
	 */
	public ViewGroup getMainView();
	public Collection<Ad> getAds();
	public Ad getAd();
	public void onCustomDialog(boolean show);
	public void startActivityForResult(Intent intent, int requestCode);
	public void onLockScreen(boolean show);
	public void runOnUiThread(Runnable runnable);
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable runnable);
	public void setBackground(Drawable background);
}
