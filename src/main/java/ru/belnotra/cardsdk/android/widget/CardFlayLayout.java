/*
 * Card layout variant that makes no further fly layout and, once children drawing order is
 * enabled, draws its children in reverse, so the first child added ends up on top.
 */
package ru.belnotra.cardsdk.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CardFlayLayout extends CardLayout {
	
	public CardFlayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardFlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardFlayLayout(Context context) {
		super(context);
	}
	
	@Override
	public CardLayout createFlyLayout() {
		return null;
	}
	
	@Override
	public void setChildrenDrawingOrderEnabled(boolean enabled) {
		super.setChildrenDrawingOrderEnabled(enabled);
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// For 3 children, drawing step 0 draws child 2 and step 2 draws child 0.
		return childCount - i - 1;
	}
}
