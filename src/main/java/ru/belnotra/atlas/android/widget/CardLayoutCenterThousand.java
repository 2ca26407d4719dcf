/*
 * Stacks cards vertically, each centered horizontally in the container. In the default mode the
 * whole stack is centered vertically. With mode set, it starts at the top and steps are cut to a
 * third; setMode requests a relayout. The fly layout is a copy of this same class.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutCenterThousand extends CardLayout {
	private static final String TAG = "CardLayoutCenterThousandG5";

	private boolean mMode;

	public CardLayoutCenterThousand(Context context) {
		super(context);
	}

	public CardLayoutCenterThousand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutCenterThousand(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayoutCenterThousand cardLayout = new CardLayoutCenterThousand(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	public void setMode(boolean mode) {
		this.mMode = mode;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int size = getChildCount();
		// Empty containers defer entirely to the superclass layout.
		if (size == 0)
			super.onLayout(changed,  l,  t,  r,  b);
		else {
			final float contH = (float)getMeasuredHeight();
			final int contW = getMeasuredWidth();
			final float viewHeight = getChildAt(0).getMeasuredHeight();
			// Spreads the spare height over size - 1 gaps, capped at one card height. With a 500
			// px container and 100 px cards, 5 cards give 100 and 9 cards give 50. With a single
			// card and spare height, the float division yields infinity and min falls back to the
			// card height.
			float stepY = Math.min((contH - viewHeight) / (size - 1), viewHeight);
			float y = 0;
			if (stepY > viewHeight / 1)
				stepY = viewHeight / 1;
			if (mMode)
				stepY /= 3;
			else
				y = (contH - (((size-1) * stepY) + viewHeight)) / 2;
			View child;
			for (int i = 0; i < size; i++) {
				child = getChildAt(i);
				final int cardViewWidth = getChildAt(i).getMeasuredWidth();
				final int cardViewHeight = getChildAt(i).getMeasuredHeight();
				int x = (contW - cardViewWidth) / 2;
				child.layout(x, (int)y, x + cardViewWidth, (int)y + cardViewHeight);
				y += stepY;
			}
		}
	}
}
