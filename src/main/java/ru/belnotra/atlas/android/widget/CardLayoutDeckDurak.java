/*
 * Adjusts a linear card layout for a deck. When there are more than two children and a blank view,
 * the second and third horizontal steps become plus and minus a third of the first child's width.
 * Total width is computed from the actual child count. clone returns null.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutDeckDurak extends CardLinearLayout {
	private static final String TAG = "CardLayoutDeckDurak";

	public CardLayoutDeckDurak(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutDeckDurak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutDeckDurak(Context context) {
		super(context);
	}

	@Override
	public CardLayout clone() {
		return null;
	}

	@Override
	protected void correctionStepXs(List<Float> stepXs, int count, boolean isBlankView) {
		if (count > 2 && isBlankView) {
			// Width is divided as an int before becoming a float, so 100 px gives 33.
			final float w = getChildAt(0).getMeasuredWidth() / 3;
			stepXs.set(1, w);
			stepXs.set(2, -1 * w);
		} else
			super.correctionStepXs(stepXs, count, isBlankView);
	}

	@Override
	protected float calculateChildsWidth(List<Float> stepXs, int count) {
		float result;
		// Ignores both arguments and uses the live child count. Two children report the second
		// child's width. Three or more add a third of the first child's width: 100 px cards give
		// 100 + 33 = 133.
		switch (getChildCount()) {
			case 0:
				result = 0;
				break;
			case 1:
				result = getChildAt(0).getMeasuredWidth();
				break;
			case 2:
				result = getChildAt(1).getMeasuredWidth();
				break;
			default:
				final float w = getChildAt(0).getMeasuredWidth() / 3;
				result = getChildAt(1).getMeasuredWidth() + w;
				break;
		}
		return result;
	}
}
