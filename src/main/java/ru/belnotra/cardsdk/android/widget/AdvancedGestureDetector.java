package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The <code>AdvancedGestureDetector</code> class help handle additional cases in standard touch event processing
 * 
 */
public class AdvancedGestureDetector extends GestureDetector.SimpleOnGestureListener {
	/**
	 * TAG is kept for logging even though nothing in this class uses it yet.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "AdvancedGestureDetector";
	
	private SwipeDetector mDetector;
	private ClothOnGestureListener mListener;
	
	/**
	 * Constructor 
	 * @param context application context
	 * @param listener touch event listener
	 */
	public AdvancedGestureDetector(Context context, ClothOnGestureListener listener) {
		// The swipe thresholds are given the display density, so swipe distances scale with screen
		// density instead of raw pixels.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.mDetector = new SwipeDetector(dm.density);
		this.mListener = listener;
	}
	
	/**
	 * Only notifies the listener; the event itself is not passed on.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		mListener.onShowPress();
	}
	
	/**
	 * Fires only once the gesture can no longer become a double tap, so a double tap never also
	 * reports a single tap. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		mListener.onSingleTap();
		return false;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mListener.onDoubleTap();
		return false;
	}

	/**
	 * Vertical swipes are tested before horizontal ones, so a diagonal fling that passes both
	 * tests is reported only as up or down. At most one swipe handler runs, and the result of that
	 * handler is ignored because onFling always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mDetector.isSwipeDown(e1, e2, velocityY))
			onSwipeDown(e1, e2, velocityX, velocityY);
		else if (mDetector.isSwipeUp(e1, e2, velocityY))
			onSwipeUp(e1, e2, velocityX, velocityY);
		else if (mDetector.isSwipeLeft(e1, e2, velocityX))
			onSwipeLeft(e1, e2, velocityX, velocityY);
		else if (mDetector.isSwipeRight(e1, e2, velocityX))
			onSwipeRight(e1, e2, velocityX, velocityY);
		return false;
	}
	
	/**
	 * Handle swipe down event
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return always false
	 */
	public boolean onSwipeDown(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	/**
	 * Handle swipe up event
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return always false
	 */
	public boolean onSwipeUp(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	/**
	 * Handle swipe left event
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return always false
	 */
	public boolean onSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	/**
	 * Handle swipe right event
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return always false
	 */
	public boolean onSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}	
}
