/*
 * Fans a hand of card views in one row or column with overlap, keeping a blank view under the
 * first card when it is the first child. Measuring runs the parent measure, computes a minimum
 * width for a whole hand through onMinimumWidth, then measures again. onLayout picks
 * layoutVertical for orientation 1 and layoutHorizontal otherwise. Horizontal placement is driven
 * by mStepXs, a per-child list of x offsets that calculateSuitGroupStepXs rebuilds. It uses
 * tighter steps within a suit, a zero step where the blank view shares a spot, and scales steps
 * down when a fixed width is too narrow; vertical placement uses one even step.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.CardLayout;

public class CardLinearLayout extends CardLayout {
    private static final String TAG = "CardLinearLayout";
   
    protected int mGravity = Gravity.LEFT | Gravity.TOP;
    protected int mOrientation = 0; 
    protected float mOverlapX = 1;
    protected float mOverlapY = 1;
    protected float mSuitOverlapX = 1;
    protected int mLayoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    protected int mLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    /**
     * Hand size reserved by onMinimumWidth; 1 or less falls back to the current child count.
     */
    private int mMaxCount;
    /**
     * Largest row width found in the current measure pass.
     */
    private int mMinWidth;
    
    /**
     * One x step per child, entry i being the distance from child i-1 to child i; onMinimumWidth
     * and layoutHorizontal both rebuild it before use.
     */
    private ArrayList<Float> mStepXs;
        
    public CardLinearLayout(Context context) {
        super(context);
        
        // Every constructor must create the list, since each horizontal layout writes into it.
        mStepXs = new ArrayList<Float>();
    }

    public CardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mStepXs = new ArrayList<Float>();
        
        initFromAttributes(context, attrs);
    }

    public CardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mStepXs = new ArrayList<Float>();
        
        initFromAttributes(context, attrs);     
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLinearLayout);
        
        mGravity = typedArray.getInt(R.styleable.CardLinearLayout_android_gravity, mGravity);
        mOrientation = typedArray.getInt(R.styleable.CardLinearLayout_android_orientation, mOrientation);
        mOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_overlapX, mOverlapX);
        mOverlapY = typedArray.getFloat(R.styleable.CardLinearLayout_overlapY, mOverlapY);
        mSuitOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_suitOverlapX, mSuitOverlapX);
        // getLayoutDimension keeps the WRAP_CONTENT and MATCH_PARENT constants as well as pixel
        // sizes, and later code compares this value with WRAP_CONTENT.
        mLayoutWidth = typedArray.getLayoutDimension(R.styleable.CardLinearLayout_android_layout_width, mLayoutWidth);
        mLayoutHeight = typedArray.getLayoutDimension(R.styleable.CardLinearLayout_android_layout_height, mLayoutHeight);
        
        typedArray.recycle();
    }
    
    /**
     * Takes effect at the next measure, when onMinimumWidth reserves width for this many cards.
     */
    public void setMaxCardCount(int maxCount) {
    	mMaxCount = maxCount;
    }
    
    /**
     * Changes the vertical overlap cap used by the next vertical layout.
     */
    public void setOverlapY(float v) {
    	mOverlapY = v;
    }
    
	/**
	 * Returns a new CardLayoutHome that has been passed this layout through copyFrom.
	 */
	public CardLayout createFlyLayout() {
	    final CardLayoutHome flyLayout = new CardLayoutHome(getContext());
	    flyLayout.copyFrom(this);
	    
	    return flyLayout;
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // mMinWidth is reset first, so the max() in onMinimumWidth compares only values from this
        // pass; the measure is then repeated, so this pass's width takes it.
        mMinWidth = 0;
        onMinimumWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only orientation 1 is vertical; any other value, including the default 0, lays out a
        // row.
        if (mOrientation == 1) {
        	layoutVertical(changed, left, top, right, bottom);
        } else {
        	layoutHorizontal(changed, left, top, right, bottom);
        }
    }
    
    private void layoutVertical(boolean changed, int left, int top, int right, int bottom) {
		int size = getChildCount();
        if (size == 0) {
            return;
        }
        
        final View firstChild = getChildAt(0);
        // A blank view that is the first child shares the first card's spot and adds no step, so
        // size becomes the number of gaps between cards.
        final boolean isBlankView = firstChild.equals(blankView);
        size = size - (isBlankView ? 2 : 1);
        
        final float h = getMeasuredHeight();
        final float childHeight = firstChild.getMeasuredHeight();
        // Example: h = 400, cards 100 high, four cards and no blank view: size = 3, step = min(300
        // / 3, 100) = 100, and mOverlapY = 0.3 caps it to 30. Centred, y = (400 - (100 + 3 × 30))
        // / 2 = 105, so the cards start at 105, 135, 165 and 195.
        float step = (size > 0) 
        	? Math.min((h - childHeight) / size, childHeight) 
    		: 0;
        final float viewHeightDiv = childHeight * mOverlapY;
        float x = 0;
        float y = 0;
        
        if (step > viewHeightDiv) {
        	step = viewHeightDiv;
        }
        
        switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
        case Gravity.CENTER_VERTICAL:
        	y = (size > 0) 
	        		? (h - (childHeight + size * step)) / 2
	        		: (h - childHeight) / 2;
        	break;
        }
        
        if (isBlankView) {
        	final int cardViewWidth = firstChild.getMeasuredWidth();
        	
        	// The blank view gets the first card's height and the start point; the loop then lays
        	// the first card at the same, unchanged y.
        	blankView.layout((int) x, (int) y, (int) (cardViewWidth + x), (int) (childHeight + y));
        }
        
        // Cards start after the blank view, and y grows by the same step for each card, derived
        // from the first child's height.
        for (int i = isBlankView ? 1 : 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
                        
            final int cardViewWidth = getChildAt(i).getMeasuredWidth();
            final int cardViewHeight = getChildAt(i).getMeasuredHeight();
            
            child.layout((int) x, (int) y, (int) (cardViewWidth + x), (int) y + cardViewHeight);
            
            y += step;
        }        
    }
    
    private void layoutHorizontal(boolean changed, int left, int top, int right, int bottom) {
		final int count = getChildCount();
        if (count == 0) {
            return;
        }
        
        final View firstChild = getChildAt(0);
        
        // Rebuilt on each layout, so the current children and measured width are used.
        calculateSuitGroupStepXs(mStepXs, count, firstChild);
        
        float x = 0;
        float childsWidth = calculateChildsWidth(mStepXs, count);
        final float w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        boolean isReversed = false;
       	// CENTER_HORIZONTAL centres the whole fanned row; RIGHT puts the first card at the right
       	// edge and fans the rest leftwards; other gravities start at x = 0.
       	switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
       	case Gravity.CENTER_HORIZONTAL:
       		x = (w - childsWidth) / 2;
       		break;
       	case Gravity.RIGHT:
       		final int cardViewWidth = firstChild.getMeasuredWidth();
       		x = w - cardViewWidth;
       		
       		isReversed = true;
       		break;
       	}            	
       	
        int y = 0;
        
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            // Step 0 is set to 0, so the first card sits at the start point and each later card
            // moves one step from the previous one.
            float step = mStepXs.get(i);
            
            if (isReversed) {
            	x -= step;
            } else {
            	x += step;
            }
            
            final int cardViewWidth = getChildAt(i).getMeasuredWidth();
            final int cardViewHeight = getChildAt(i).getMeasuredHeight();
            
            // Vertical centring uses each card's own height; without it cards align to the top.
            switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
            	y = (h - cardViewHeight) / 2;
             	break;
            }

            child.layout((int) x, y, (int) (cardViewWidth + x), cardViewHeight + y);
        }            
    }
    
    /**
     * The minimum width is computed only for horizontal layouts with wrap_content width, for the
     * child count (mMaxCount cards, and the blank view if any), as onLayout places them. This call
     * overwrites mStepXs.
     */
    protected void onMinimumWidth() {
    	int c = getChildCount();
    	
    	if (c != 0) {
    		final View firstChild = getChildAt(0);
        	final boolean isBlankView = firstChild.equals(blankView);
        	// Example: mMaxCount = 6 with the blank view first gives c = 7, so the width covers a
        	// full hand even while fewer cards are present.
        	c = mMaxCount > 1 ? mMaxCount + (isBlankView ? 1 : 0) : c;
        	
        	if (mOrientation != 1) {
        		if (mLayoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
    				calculateSuitGroupStepXs(mStepXs, c, firstChild);
    	        	int w = (int) calculateChildsWidth(mStepXs, c);
    	        	
    	        	mMinWidth = Math.max(w, mMinWidth);
    	        	setMinimumWidth(mMinWidth);
        		}
        	}
    	}
    }
    
    /**
     * Fills stepXs with count entries from a base step of the card width capped at width ×
     * mOverlapX. When mSuitOverlapX is anything but 1, a card of the same suit as the previous one
     * gets 0.7 of the base step; the value itself only selects this mode. Indices past the last
     * child, and children without a tag, get the full step and end the suit run.
     */
    private void calculateSuitGroupStepXs(List<Float> stepXs, int count, View firstChild) {
    	final boolean isBlankView = firstChild.equals(blankView);
    	final float childWidth = firstChild.getMeasuredWidth();
    	final float w = getMeasuredWidth();
    	float step = childWidth;
		final float viewWidthDiv = childWidth * mOverlapX;
		
		if (step > viewWidthDiv) {
			step = viewWidthDiv;
		}
		
		stepXs.clear();
		int lastIndex = -1;
		for (int i = 0; i < count; ++i) {
			if (mSuitOverlapX == 1) {
				stepXs.add(step);
			} else {
		    	final View child = getChildAt(i);
		    	int index = -1;
		    	if (child != null && child.getTag() != null) {
		    		final int pack = (Integer) child.getTag();
		    		index = Pack.getCard(pack);
		    	}
		    	
		    	// cards of the same suit are packed closer together
		    	if (index != -1 && lastIndex != -1 && UCard.getSuit(index) == UCard.getSuit(lastIndex)) {
	    			stepXs.add(step * 0.7f);
		    	} else {
		    		stepXs.add(step);
		    	}

		    	lastIndex = index;
			}
		}
		
		if (count > 0) {
			// The first card never moves from the start point.
			stepXs.set(0, 0f);
		}
		
        correctionStepXs(stepXs, count, isBlankView);
        
        // For a fixed or match_parent width, a row wider than the view is squeezed by factor = (w
        // - card width) / (row width - card width), so it ends exactly at w. Example: card 100,
        // steps summing to 500, w = 400: factor = 300 / 500 = 0.6, steps now sum to 300 and the
        // row is 400 wide.
        if (mLayoutWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
        	float childsWidth = calculateChildsWidth(stepXs, count); 
        	
        	if (childsWidth > w) {
        		float factor = (w - childWidth) / (childsWidth - childWidth); 
        		for (int i = 0; i < count; ++i) {
        			float stepX = stepXs.get(i) * factor; 
        			stepXs.set(i, stepX);
        		}
        	}
        }
    }
    
    /**
     * Zeroes the second step when the first child is the blank view, so the first card lies on top
     * of it; being protected, a subclass can replace this rule.
     */
    protected void correctionStepXs(List<Float> stepXs, int count, boolean isBlankView) {
    	if (count > 1 && isBlankView) {
    		stepXs.set(1, 0f);
    	}    	
    }

    /**
     * Row width is the first child's width plus the first count steps; it needs at least one child
     * and count entries in stepXs. Example: width 80 with steps 0, 28, 40 gives 148.
     */
    protected float calculateChildsWidth(List<Float> stepXs, int count) {
    	float width = getChildAt(0).getMeasuredWidth();
    	
    	for (int i = 0; i < count; ++i) {
    		width += stepXs.get(i);
    	}
    	
    	return width;    	
    }
    
}
