/*
 * Lays cards out in one horizontal line around a center point. Cards whose QKA value is below 9
 * fan leftwards, and cards of 9 and up fan rightwards from the center. Child 0 is never placed by
 * either loop; the blank view takes the first slot left of center. Packs are sorted with
 * NineCardComparator, and the fly layout is a CardLayoutColumn copy.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collection;
import java.util.TreeSet;

import ru.belnotra.atlas.android.game.nine.NineCardComparator;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutCenterLine extends CardLayout {
	public CardLayoutCenterLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutCenterLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutCenterLine(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutColumn(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	@Override
	protected Collection<Integer> getSortedPacks() {
		return new TreeSet<Integer>(new NineCardComparator());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int size = getChildCount();
		if (size == 0)
			return;
		final int contW = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
		final float cardViewWidth = getChildAt(0).getMeasuredWidth();
		final int cardViewHeight = getChildAt(0).getMeasuredHeight();
		// With 800 px of content and 100 px cards: (800 - 200) / 7 * 3 + 100 ≈ 357.1 for the
		// center. The left run then starts at ≈ 257.1.
		final float xCenter = (contW - cardViewWidth * 2) / 7 * 3 + cardViewWidth;
		float x = xCenter - cardViewWidth;
		float stepXDP;

		if (blankView != null)
			blankView.layout((int)x, 0, (int)(x + cardViewWidth), cardViewHeight);
		// cards below nine go to the left of the center
		stepXDP = Math.min((xCenter - cardViewWidth) / 3, cardViewWidth);
		View child;
		int pack, card, cardViewWidthTmp, cardViewHeightTmp;
		// Runs from the last child down to index 1, so the highest-index low card sits nearest the
		// center and earlier ones step further left. Tags must be Integers, or the cast throws;
		// tag -1 is skipped.
		for (int i = size - 1; i > 0; i--) {
			child = getChildAt(i);
			pack = (int)child.getTag();
			if (pack == -1)
				continue;
			card = Pack.getCard(pack);
			if (UCard.getValueQKA(card) >= 9)
				continue;
			cardViewWidthTmp = getChildAt(i).getMeasuredWidth();
			cardViewHeightTmp = getChildAt(i).getMeasuredHeight();
			child.layout((int)x, 0, (int)(x + cardViewWidthTmp), cardViewHeightTmp);
			x -= stepXDP;
		}
		// the rest go to the right of the center
		x = xCenter;
		// Splits the space right of the first high card into four steps. With the same numbers:
		// (800 - 357.1 - 100) / 4 ≈ 85.7, capped at the card width.
		stepXDP = Math.min((contW - xCenter - cardViewWidth) / 4, cardViewWidth);
		for (int i = 1; i < size; i++) {
			child = getChildAt(i);
			pack = (int)child.getTag();
			if (pack == -1)
				continue;
			card = Pack.getCard(pack);
			if (UCard.getValueQKA(card) <= 8)
				continue;
			cardViewWidthTmp = getChildAt(i).getMeasuredWidth();
			cardViewHeightTmp = getChildAt(i).getMeasuredHeight();
			child.layout((int) x, 0, (int) (x + cardViewWidthTmp), cardViewHeightTmp);
			x += stepXDP;
		}
	}
}
