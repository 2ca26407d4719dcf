/*
 * Lays cards out left to right in one row, with child 0, the blank view, placed after the last
 * card. The step is capped by a linked container's last computed step. Adding a card through
 * addView(View) hides the inherited blank view. The fly layout is a CardLayoutHome copy.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutHomeDurak extends CardLayout {
    /**
     * Optional peer whose stored stepX caps this one's. While it is null, no cap applies.
     */
    private CardLayoutHomeDurak relativeContainer;

    public CardLayoutHomeDurak(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CardLayoutHomeDurak(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardLayoutHomeDurak(Context context) {
        super(context);
    }

    public void setRelativeContainer(CardLayoutHomeDurak relativeContainer) {
        this.relativeContainer = relativeContainer;
    }

    @Override
    public CardLayout createFlyLayout() {
        CardLayout cardLayout = new CardLayoutHome(getContext());
        cardLayout.copyFrom(this);
        return cardLayout;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        if (blankView != null)
            blankView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = getChildCount();
        if (size == 0)
            return;
        final int contW = getMeasuredWidth();
        int cardViewWidth, cardViewHeight;
        View child, blankView = getChildAt(0);
        // (size + 1) - 1 equals size, so the spare width is shared among size slots, capped at one
        // card width. With 700 px and 100 px cards, 4 children give 100 and 10 children give 60.
        float x = 0, viewWidth = blankView.getMeasuredWidth(), stepX = Math.min((contW - viewWidth) / ((size + 1) - 1), viewWidth);
        // never step wider than the linked container
        if (relativeContainer != null && relativeContainer.stepX > 0 && relativeContainer.stepX < stepX)
            stepX = relativeContainer.stepX;
        // Stored as an int so a linked container can read it; truncation turns 66.6 into 66. A
        // zero or negative peer step is ignored.
        this.stepX = (int) stepX;
        for (int i = 1; i < size; i++) {
            child = getChildAt(i);
            cardViewWidth = getChildAt(i).getMeasuredWidth();
            cardViewHeight = getChildAt(i).getMeasuredHeight();
            child.layout((int) x, 0, (int) (x + cardViewWidth), cardViewHeight);
            x += stepX;
        }
        cardViewHeight = blankView.getMeasuredHeight();
        // The blank view lands right after the last card, at (size - 1) * stepX.
        blankView.layout((int) x, 0, (int) (x + viewWidth), cardViewHeight);
    }
}
