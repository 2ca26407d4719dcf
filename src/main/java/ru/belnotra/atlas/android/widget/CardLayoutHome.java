/*
 * Keeps the superclass measuring and layout unchanged, and only makes its fly layout another
 * instance of this class that copies this one's state through copyFrom.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutHome extends CardLayout {
	public CardLayoutHome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutHome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutHome(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutHome(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}
}
