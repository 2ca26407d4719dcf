package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of a game screen whose swiping between pages can be switched off; setCurrentItem
 * still works then.
 */
public class GameViewPager extends ViewPager {

	private boolean mPaging = true;

	public GameViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaging(boolean paging) {
		mPaging = paging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPaging && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPaging && super.onTouchEvent(ev);
	}
}
