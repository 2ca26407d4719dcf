package ru.belnotra.cardsdk.android.widget;

import android.view.MotionEvent;

/**
 * Tells a fling from a swipe: far enough along one axis, not too far off it, and fast enough. The
 * limits are in dp, scaled by the display density.
 */
public class SwipeDetector
{
	private final float minDistance;
	private final float maxOffPath;
	private final float minVelocity;

	public SwipeDetector(float density)
	{
		minDistance = 100 * density;
		maxOffPath = 150 * density;
		minVelocity = 200 * density;
	}

	public boolean isSwipeDown(MotionEvent e1, MotionEvent e2, float velocityY)
	{
		return e1 != null && isSwipe(e2.getY() - e1.getY(), e2.getX() - e1.getX(), velocityY);
	}

	public boolean isSwipeUp(MotionEvent e1, MotionEvent e2, float velocityY)
	{
		return e1 != null && isSwipe(e1.getY() - e2.getY(), e2.getX() - e1.getX(), velocityY);
	}

	public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX)
	{
		return e1 != null && isSwipe(e1.getX() - e2.getX(), e2.getY() - e1.getY(), velocityX);
	}

	public boolean isSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX)
	{
		return e1 != null && isSwipe(e2.getX() - e1.getX(), e2.getY() - e1.getY(), velocityX);
	}

	private boolean isSwipe(float distance, float offPath, float velocity)
	{
		return distance > minDistance && Math.abs(offPath) < maxOffPath && Math.abs(velocity) > minVelocity;
	}
}
