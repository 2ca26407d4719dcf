/*
 * A host screen as seen by game code: its id, its window and a way to finish it.
 */
package ru.belnotra.cardsdk.client.ui;

import android.view.Window;

public interface Screen {
	public Object getScreen();
	public int getScreenId();
	public void finish();
	public Window getWindow();
}
