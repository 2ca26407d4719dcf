/*
 * Lays cards out in one row anchored at the left edge or, when the gravity attribute has the RIGHT
 * bit, at the right edge with offsets mirrored leftward. The trailing takeCard cards are spread by
 * stepXAltDp. The others stay stacked, with the stack shifting by stepXDp every ten cards.
 * onMeasure widens the minimum width when takeCard is not 1, and the fly layout is a
 * CardLayoutHome copy.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardView;

public class CardLayoutDeckFace extends CardLayout {
    private static final String TAG = "CardLayoutDeckFaceG5";

    /**
     * Number of trailing cards that advance the offset by the alternate step.
     */
    public int takeCard = 1;

    protected int mGravity = Gravity.TOP | Gravity.LEFT;
    protected boolean mGravityRight = false;

    public CardLayoutDeckFace(Context context) {
        super(context);
    }

    public CardLayoutDeckFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public CardLayoutDeckFace(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Reads the gravity from index 0 of the CardLinearLayout styleable, keeping top-left when
        // absent.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLinearLayout);
        mGravity = typedArray.getInt(0, mGravity);
        mGravityRight = (mGravity & Gravity.RIGHT) == Gravity.RIGHT;
        typedArray.recycle();
    }

    @Override
    public CardLayout createFlyLayout() {
        CardLayoutHome cardLayout = new CardLayoutHome(getContext());
        cardLayout.copyFrom(this);
        return cardLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() >= 2 && takeCard != 1) {
            // Reserves two alternate steps and three normal steps beyond one card: 100 px cards
            // with steps of 30 and 10 need 190 px.
            final int d = (stepXAltDp * 2) + (stepXDp * 3);
            final int cardViewWidth = getChildAt(0).getMeasuredWidth();
            setMinimumWidth(cardViewWidth + d);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int size = getChildCount();
        if (size == 0)
            return;
        View child = getChildAt(0);
        final int cardViewWidth = child.getMeasuredWidth();
        final int cardViewHeight = child.getMeasuredHeight();
        final int w = getMeasuredWidth();
        int x = 0, absX = 0;
        // Right gravity anchors the first card at the right edge, and offsets are negated below.
        if (mGravityRight)
            absX = w - cardViewWidth;

        CardView cardView;
        Integer card;
        for (int j = 0; j < size; j++) {
            cardView = (CardView) getChildAt(j);
            card = (Integer) cardView.getTag();
            if (card == null || Pack.isBlank(card)) {
                // Blank or untagged cards sit at the anchor and do not move the offset.
                cardView.layout(absX, 0, absX + cardViewWidth, cardViewHeight);
                continue;
            }
            int ofX = x;
            if (mGravityRight) ofX *= -1;
            cardView.layout(absX + ofX, 0, absX + ofX + cardViewWidth, cardViewHeight);
            // the last takeCard cards are spread out, the rest are stacked
            if (j > size - takeCard - 1)
                x += stepXAltDp;
            else {
                // Integer division makes the stack floor jump every ten cards: indexes 0 to 8 give
                // 0, 9 to 18 give one stepXDp, and 19 gives two. x never moves back. With 5 cards,
                // takeCard 3 and an alternate step of 30, cards 0 to 2 sit at 0, card 3 at 30 and
                // card 4 at 60.
                final int dis = (j + 1) / 10 * stepXDp;
                if (x < dis)
                    x = dis;
            }
        }
    }
}
