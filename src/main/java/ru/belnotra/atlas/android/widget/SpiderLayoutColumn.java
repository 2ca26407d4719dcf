package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.aima.environment.Pack;

public class SpiderLayoutColumn extends CardLayoutColumn {
	public SpiderLayoutColumn(Context context) {
		super(context);
	}

	public SpiderLayoutColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this one-argument addView marks the card. The view's tag must already hold an Integer,
	 * or the cast throws.
	 */
	@Override
	public void addView(View view) {
		// Sets attribute flag 16384 on the card tag before adding it to the column
		view.setTag(Pack.setAttr((Integer)view.getTag(), 16384, true));
		super.addView(view);
	}
}
