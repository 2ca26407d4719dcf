/*
 * Lays out played cards as a cross around one start point: each child tagged with a pack number is
 * shifted toward the player that Pack.getLinkedPlayer links it to. Player 0's card moves down,
 * player 2's up, player 1's left and player 3's right. Settings come from the CardLinearLayout
 * styleable at construction, and onMeasure asks for two card heights. onLayout always hands off to
 * layoutHorizontal, which picks the start point from gravity and then asks getStepX and getStepY
 * for each card's offset.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLayoutTrick extends CardLayout {
	/**
	 * Defaults used when the view is built from code or when an attribute is absent;
	 * initFromAttributes overwrites them from XML.
	 */
	protected int mGravity = Gravity.LEFT | Gravity.TOP;
	/**
	 * Read from XML, but onLayout here ignores it and always lays out horizontally.
	 */
	protected int mOrientation = 0; 
	/**
	 * Fractions of a card's size that cap how far each player's card moves from the start point; 1
	 * allows a full card size.
	 */
	protected float mOverlapX = 1;
	protected float mOverlapY = 1;
	protected float mSuitOverlapX = 1;
	protected int mLayoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int mLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	
    /**
     * Built from code, no attributes are read, so the field defaults stay in force.
     */
    public CardLayoutTrick(Context context) {
        super(context);
    }

    public CardLayoutTrick(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public CardLayoutTrick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);     
    }

    /**
     * Each attribute falls back to the current field value; the TypedArray is recycled at the end
     * and must not be used after that.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLinearLayout);
        
        mGravity = typedArray.getInt(R.styleable.CardLinearLayout_android_gravity, mGravity);
        mOrientation = typedArray.getInt(R.styleable.CardLinearLayout_android_orientation, mOrientation);
        mOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_overlapX, mOverlapX);
        mOverlapY = typedArray.getFloat(R.styleable.CardLinearLayout_overlapY, mOverlapY);
        mSuitOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_suitOverlapX, mSuitOverlapX);
        mLayoutWidth = typedArray.getInt(R.styleable.CardLinearLayout_android_layout_width, mLayoutWidth);
        mLayoutHeight = typedArray.getInt(R.styleable.CardLinearLayout_android_layout_height, mLayoutHeight);
        
        typedArray.recycle();
    }
    
	/**
	 * Returns a new CardLayoutHome that has been passed this layout through copyFrom.
	 */
	public CardLayout createFlyLayout() {
	    final CardLayoutHome flyLayout = new CardLayoutHome(getContext());
	    flyLayout.copyFrom(this);
	    
	    return flyLayout;
	}
	
	/**
	 * When children exist and isBlankView() reports true, the new card is inserted just before the
	 * last child, so the last slot stays with the view getBlankViewIndex points to; otherwise it
	 * is appended.
	 */
	public void addView(View child) {		
		int c = getChildCount();
		if (c != 0 && isBlankView()) {			
			super.addView(child, c - 1);
		} else {
			super.addView(child);
		}
	}
	
	@Override
	public int getBlankViewIndex() {
		// Always the last child, the slot addView keeps in place.
		return getChildCount() - 1;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int c = getChildCount();
        if (c != 0) {
        	View child = getChildAt(0);
        	// With children, the minimum height becomes twice the first child's measured height,
        	// room for cards shifted up and down; it is set after the parent measure has run.
        	setMinimumHeight(child.getMeasuredHeight() * 2);
        }
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutHorizontal(changed, left, top, right, bottom);
    }
	
	private void layoutHorizontal(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
        if (count == 0) {
            return;
        }
        
        // The start point is (0,0) unless gravity centres it, and centring uses only the first
        // child's size.
        final float w = getMeasuredWidth();
        final float h = getMeasuredHeight();
        
        final View firstChild = getChildAt(0);
        float childsWidth = 0;
        float childsHeight = 0;
        float x = 0;
        float y = 0;
       	// With CENTER_HORIZONTAL, w = 400 and a first card 80 wide, x = (400 - 80) / 2 = 160, so
       	// an unshifted card sits in the middle; any other horizontal gravity leaves x at 0.
       	switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
       	case Gravity.CENTER_HORIZONTAL:
       		childsWidth = firstChild.getMeasuredWidth();
       		x = (w - childsWidth) / 2;
       		break;
       	}            	
       	
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.CENTER_VERTICAL:
        	childsHeight = firstChild.getMeasuredHeight();
        	y = (h - childsHeight) / 2;        	
        	break;
        }
        
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            
            // Children without a tag are not laid out here; a tag must be an Integer pack or the
            // cast throws.
            if (child.getTag() != null) {
	            final int cardViewWidth = getChildAt(i).getMeasuredWidth();
	            final int cardViewHeight = getChildAt(i).getMeasuredHeight();
	            
	            final int pack = (Integer) child.getTag(); 
	            final int playerId = Pack.getLinkedPlayer(pack);
	            	
	            // each card is offset from the start point towards the player it belongs to
	            final float childX = x + this.getStepX(w, cardViewWidth, playerId);
	            final float childY = y + this.getStepY(h, cardViewHeight, playerId);
            	
	            child.layout((int) childX, (int) childY, (int) (cardViewWidth + childX), (int) (cardViewHeight + childY));
            }
        }           
	}
	
	/**
	 * Vertical offset is 0 for players 1 and 3. For any other id it is min(h - card height, card
	 * height), capped at card height × mOverlapY and negated for player 2 so that card goes up.
	 * Example: h = 300, card 100 high, mOverlapY = 0.5: min(200, 100) = 100, capped to 50, so
	 * player 0 gets +50 and player 2 gets -50.
	 */
	protected float getStepY(float h, int childHeight, int playerId) {
		float step = 0;
		
		switch (playerId) {
        case 1:
        case 3:
        	step = 0;
        	break;
        default:
	        step = Math.min(h - childHeight, childHeight);
	        final float viewHeightDiv = childHeight * mOverlapY;
	        if (step > viewHeightDiv) {
	        	step = viewHeightDiv;
	        }
	        
	        if (playerId == 2) {
	        	step *= -1;
	        }
			
	        break;
        }
		
		return step;
	}
	
	/**
	 * Horizontal offset is 0 for players 0 and 2. Otherwise it is min(w - card width, card width),
	 * capped at card width × mOverlapX and negated for player 1 so that card goes left. Example: w
	 * = 400, card 80 wide, mOverlapX = 1: min(320, 80) = 80, so player 3 gets +80 and player 1
	 * gets -80.
	 */
	protected float getStepX(float w, int childWidth, int playerId) {
		float step = 0;
		
		switch (playerId) {
        case 0:
        case 2:
        	step = 0;
        	break;
        default:
	        step = Math.min(w - childWidth, childWidth);
	        final float viewWidthDiv = childWidth * mOverlapX;
	        if (step > viewWidthDiv) {
	        	step = viewWidthDiv;
	        }
            
	        if (playerId == 1) {
	        	step *= -1;
	        }
	        
	        break;
        }
		
		return step;
	}
}
