/*
 * Lets a view be dragged with one finger by shifting its margin layout params by the raw
 * screen-coordinate distance the finger has moved. A press records the start point and gives the
 * view negative bottom and right margins the size of the main view. Each move then adds the
 * whole-pixel change to the left and top margins and asks for a new layout. Release and other
 * actions only redraw the main view.
 */
package ru.belnotra.cardsdk.android.widget;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.GameScreen;

public final class ViewTouchListener implements View.OnTouchListener {
	private static final String TAG = "ViewTouchListener";
	public static final String TAG_MOVEDVIEW = "movedView";
	//move card
	private float mLastTouchX;
	private float mLastTouchY;
	private ViewGroup.MarginLayoutParams movedViewLP;
	private ViewGroup mainView;
	/**
	 * Becomes true on the first accepted press; moves and releases are ignored until then.
	 */
	private boolean actionDown = false;
	private Rect blankRect = new Rect(); 
	/**
	 * Checked only when a press starts, so a drag already under way keeps going after the lock is
	 * set.
	 */
	private boolean lockTouch = false;
	
	public ViewTouchListener(GameScreen deckGame, GameScreenController deckGameController) {
		this.mainView = deckGame.getMainView();
	}
	
	public void setLockTouch(boolean flag) {
		this.lockTouch = flag;
	}
	
	@Override
	public synchronized boolean onTouch(View v, MotionEvent me) {
		Log.d(TAG, "onTouch");
		// Masking strips the pointer index bits, so multi-touch actions compare equal to their
		// base codes.
		int action = me.getAction() & MotionEvent.ACTION_MASK;
		if(action == MotionEvent.ACTION_DOWN) {
			// Returning false for the press tells Android not to send the rest of this gesture
			// here.
			if(lockTouch) return false;
			actionDown = true;
			Point clickedLocation = new Point();
			v.getGlobalVisibleRect(blankRect, clickedLocation);
			Point eviv = new Point();
			mainView.getGlobalVisibleRect(blankRect, eviv);
			mLastTouchX = me.getRawX();
			mLastTouchY = me.getRawY();
			// The view's layout params must be MarginLayoutParams, or this cast throws
			// ClassCastException.
			movedViewLP = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
			movedViewLP.bottomMargin = mainView.getHeight()*-1;
			movedViewLP.rightMargin = mainView.getWidth()*-1;
		} else if(actionDown && me.getAction() == MotionEvent.ACTION_UP) {
			Log.d(TAG, "MotionEvent.ACTION_UP");
			mainView.invalidate();
		} else if(actionDown && action == MotionEvent.ACTION_MOVE) {
			if(movedViewLP != null) {
				float x = me.getRawX();
				float y = me.getRawY();
				Log.d(TAG, "MotionEvent me.getX()=" + x);
				// The cast truncates toward zero: last 100.0 and raw 103.7 give dx 3, and the last
				// position becomes 103.0.
				final int dx = (int)(x - mLastTouchX);
				final int dy = (int)(y - mLastTouchY);
				mLastTouchX += dx;
				mLastTouchY += dy;
				// Only the whole-pixel part is applied; the fraction stays in the last touch
				// position and carries into the next move.
				movedViewLP.leftMargin += dx;
				movedViewLP.topMargin += dy;
				// Changing margins alone does nothing on screen until a layout pass runs.
				v.requestLayout();
			}
		} else if(v != null && v != null) {
			mainView.invalidate();
		}
		return true;
	}
}
