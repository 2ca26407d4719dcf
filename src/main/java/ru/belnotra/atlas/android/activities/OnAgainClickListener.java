package ru.belnotra.atlas.android.activities;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls onAgainClick only when the view is clicked again within the double-tap timeout, so a
 * single stray tap on a player bar does not open the profile editor.
 */
public abstract class OnAgainClickListener implements View.OnClickListener {

	private long mLastClickTime;

	@Override
	public void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		if (now - mLastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
			mLastClickTime = 0;
			onAgainClick(v);
		} else {
			mLastClickTime = now;
		}
	}

	public abstract void onAgainClick(View v);
}
