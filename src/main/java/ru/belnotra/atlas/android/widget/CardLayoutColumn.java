/*
 * Lays cards out as a vertical column at the left edge. Each card advances the next one by
 * stepAltY if its pack has flag 8192, or by stepY otherwise; both steps are scaled by density.
 * When the column would overflow the height, both steps shrink by the same ratio. Blank or
 * untagged children sit at the top and do not advance. The fly layout is a column placed with
 * wrap-content width and match-parent height.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutColumn extends CardLayout {
	private static final String TAG = "CardLayoutColumnG5";

	public CardLayoutColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutColumn(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutColumn(getContext());
		cardLayout.copyFrom(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		cardLayout.setLayoutParams(lp);
		return cardLayout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int size = getChildCount();
		if (size == 0)
			return;
		float y = 0;
		// Inherited steps are converted to whole pixels before any scaling.
		float yDP = Math.round(stepY * density);
		float yAltDP = Math.round(stepAltY * density);
		View child;
		int pack, max = 0, min = 0;
		// count face-up (max) and face-down (min) cards
		for (int i = 0; i < size; i++) {
			child = getChildAt(i);
			pack = -1;
			if (child.getTag() != null)
				pack = (int)child.getTag();
			if (pack == -1 || Pack.isBlank(pack))
				continue;
			if (Pack.isFlag(pack, 8192))
				++max;
			else
				++min;
		}
		// The last card adds no step, so one card is removed from the flagged count when any
		// exist, otherwise from the other count. For example, 3 flagged and 2 unflagged give max 2
		// and min 2.
		max -= 1;
		if (max < 0) {
			max = 0;
			min -= 1;
			if (min < 0)
				min = 0;
		}
		final int cardViewWidth = getChildAt(0).getMeasuredWidth();
		final int cardViewHeight = getChildAt(0).getMeasuredHeight();
		final int height = getMeasuredHeight();
		// shrink the steps when the column does not fit in height
		float diff = max * yAltDP + min * yDP;
		if (diff != 0) {
			// With a 600 px column, 200 px cards and a total step of 500, ofY is 0.8. Both steps
			// are scaled so the steps total 400 and the column fits. A zero total skips this to
			// avoid dividing by zero.
			float ofY = (height - cardViewHeight) / diff;
			if (ofY < 1) {
				yAltDP *= ofY;
				yDP *= ofY;
			}
		}
		for (int i = 0; i < size; i++) {
			child = getChildAt(i);
			pack = -1;
			if (child.getTag() != null)
				pack = (int)child.getTag();
			// Blank or untagged children are pinned at the top and leave y unchanged.
			if (pack == -1 || Pack.isBlank(pack)) {
				child.layout(0, 0, cardViewWidth, cardViewHeight);
				continue;
			}
			child.layout(0, (int)y, cardViewWidth, (int)(y + cardViewHeight));
			if (Pack.isFlag(pack, 8192))
				y += yAltDP;
			else
				y += yDP;
		}
	}
}
