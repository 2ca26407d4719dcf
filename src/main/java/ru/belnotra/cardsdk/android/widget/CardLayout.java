package ru.belnotra.cardsdk.android.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Card views are children of this layout, optionally with a BlankView at getBlankViewIndex().
 * Every card view carries its pack as an Integer tag, and the static helpers rely on that tag.
 */
public abstract class CardLayout extends RelativeLayout {
	private static final String TAG = "CardLayout";

	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int UNDEFINED = 0;
	
	public static final int FACE_OPEN = 1;
	public static final int FACE_CLOSED = 2;
	
	public BaseParent baseParent;
	
	public OnClickListener cardClickListener;
	public OnTouchListener cardTouchListener;
	public OnFocusChangeListener cardFocusListener;
	public boolean supportDragMode = false;
	public boolean  dragMode = false;
	public int  		imgBgCardResId;
	public int 		face = 0;
	public BlankView blankView;
	public int orientation = VERTICAL;
	public int orderSortedCards;
	
	/** gap between cards */
	protected int stepX;
	protected int stepY;
	/** stepX * density, see {@link android.util.DisplayMetrics} */
	protected int stepXDp;
	/** alternative gap between cards */
	protected int stepAltX;
	protected int stepAltY;
	/** stepAltX * density, see {@link android.util.DisplayMetrics} */
	protected int stepXAltDp;
	protected float density;
	
	/** A LayoutTransition which defines the default animations */
	private LayoutTransition mTransition;
	
	/** Save original XY of the moved view*/
	private SparseArray<Point> mMovedPoints;
	
	/** 
	 * Constructor 
	 */
	public CardLayout(Context context) {
		super(context);
		init();
	}

	/** 
	 * Constructor 
	 */
	public CardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** 
	 * Constructor 
	 */
	public CardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/** Create fly layout */
	public abstract CardLayout createFlyLayout();
	
	@Override
	public boolean isInEditMode() {
		return true;
	}
	
	/** Enable or disable {@link #mTransition LayoutTransition} */
	public void setEnableLayoutTransition(boolean value) {
		// mTransition is saved in init, so a transition turned off by passing null can be restored
		// later.
		setLayoutTransition(value ? mTransition : null);
	}
	
	/**
	 * copy base parent, card background, blank view and step fields; listeners and drag mode are not copied
	 * 
	 * @param srcCardLayout source card layout
	 */
	public void copyFrom(CardLayout srcCardLayout) {
		// The dp steps are copied as they are, not recomputed from this layout's density.
		baseParent = srcCardLayout.baseParent;
		imgBgCardResId = srcCardLayout.imgBgCardResId;
		blankView = srcCardLayout.blankView;
		
		//protected numerics
		stepY = srcCardLayout.stepY;
		
		stepX = srcCardLayout.stepX;
		
		stepAltY = srcCardLayout.stepAltY;
		
		stepAltX = srcCardLayout.stepAltX;
		
		stepXAltDp = srcCardLayout.stepXAltDp;
		
		stepXDp = srcCardLayout.stepXDp;
	}

	/** 
	 * remove all card views
	 */
	public void removeAllCardViews() {
			// For example, 5 children with the blank view at index 0 give removeViews(1, 4). When
			// the blank view sits at any other index, the last child is the one kept.
			final int numberCardViews = getChildCount();
			if (numberCardViews == 0)
				return;
			
			int start = 0;
			int count = numberCardViews;
			
			if (isBlankView()) {
				count--;
				if (getBlankViewIndex() == 0)
					start++;
			}				
			
			removeViews(start, count);
	}
	
	/** 
	 * Returns count of card views not system views (ex blank view)
	 * @return card views count
	 */
	public int getCardViewsCount() {
		int result = getChildCount();
		if (isBlankView())
			result--;
		return result;
	}
	/** 
	 * Get card view at position 
	 * @param position position of the view to return
	 * @return CardView
	 */
	public CardView getCardViewAt(int position) {
		// Positions count card views only, so position 0 maps to child 1 when the blank view is
		// first.
		int idx = (isBlankView() && getBlankViewIndex() == 0) ? position + 1 : position;
		return (CardView) getChildAt(idx);
	}
	
	/** Return index of blank view in layout view container */
	public int getBlankViewIndex() {
		return 0;
	}
	
	/** 
	 * Get blank view 
	 * @return BlankView
	 */
	public BlankView getBlankView() {
		return isBlankView() ? (BlankView) getChildAt(getBlankViewIndex()) : null;
	}
	
	/**
	 * @param movedPack movable pack
	 * @param point coordinates movable pack
	 */
	public void putMovedPoint(int movedPack, Point point) {
		if (mMovedPoints == null)
			mMovedPoints = new SparseArray<Point>();
		// Keyed by card number in deck, so getMovedPoint finds the point for any pack that maps to
		// the same value.
		mMovedPoints.put(Pack.getCardNDeck(movedPack), point);
	}
	
	public Point getMovedPoint(int movedPack) {
		return mMovedPoints == null ? null : mMovedPoints.get(Pack.getCardNDeck(movedPack));
	}
	
	/** clear moved points */
	public void clearMovedPoints() {
		if (mMovedPoints != null)
			mMovedPoints.clear();
	}
	
	/**
	 * @param dragMode if set to true activate drag mode
	 */
	public void setActivationDragMode(boolean dragMode) {
		this.dragMode = dragMode;
		
		// A touch listener is set only when drag mode is requested and the layout supports it;
		// otherwise it is cleared.
		OnTouchListener touchListener = dragMode && supportDragMode ? cardTouchListener : null;
		for (int i = 0; i < getCardViewsCount(); ++i) {
			View v = getCardViewAt(i);
			v.setOnTouchListener(touchListener);
		}
		
		if (blankView != null)
			blankView.setSelected(false);
	}

	/**
	 * Get sort packs. null - no sort pack  
	 * @return sorted pack
	 */
	protected Collection<Integer> getSortedPacks() {
		return null;
	}
	
	/** 
	 * initialization of steps from the view tag
	 * */
	void init() {
		// The tag must read "stepX_stepAltX_stepY_stepAltY", for example "20_10_30_15". Any other
		// number of parts leaves all steps at 0, and a part that is not a number throws
		// NumberFormatException.
		density = getContext().getResources().getDisplayMetrics().density;
		String s = (String) getTag();
		if (s != null) {
			String[] splt = Utilites.split(s, "_");
			if (splt != null && splt.length == 4) {
				stepX = Integer.parseInt(splt[0]);
				stepAltX = Integer.parseInt(splt[1]);
				stepY = Integer.parseInt(splt[2]);
				stepAltY = Integer.parseInt(splt[3]);
			}
		}
		// For example, stepX 20 at density 2.0 gives stepXDp 40.
		stepXDp = (int) Math.round(stepX * density);
		stepXAltDp = (int) Math.round(stepAltX * density);
		mTransition = getLayoutTransition();
	}	
	
	/**
	 * Check is blank view in this layout
	 * @return return true if found blank view otherwise false
	 */
	protected boolean isBlankView() {
		// An empty layout has no blank view.
		return (getChildCount() > 0) && (getChildAt(getBlankViewIndex()) instanceof BlankView);
	}

	/** Set the pack as tag of the view and refresh its drawable */
	public static void setFaceCardAndView(CardView v, int pack, int cardResourceIdx, int designDeck) {
		v.setTag(pack);
		refreshDrawable(v, PackWrapper.getSuitedImgResId(pack), cardResourceIdx, designDeck);
	}
	
	/** Refresh view in PackWrapper and set new image to image view */
	public static void refreshDrawableByPack(CardLayout cardLayout, int pack, int cardResourceIdx, int designDeck) {
		CardView v = (CardView) PackWrapper.getView(cardLayout, pack);
		if (v == null)
			return;
		boolean face = Pack.isFlag(pack, 8192);
		refreshDrawable(v, face ? PackWrapper.getImgFaceResId(pack) : PackWrapper.getImgBackResId(pack), cardResourceIdx, designDeck);
	}

	/**
	 * Set new image only if old image id is not the same
	 * @param cardView view
	 * @param resId image identify
	 * @param cardResourceIdx resource index
	 * @param designDeck design deck
	 */
	public static void refreshDrawable(CardView cardView, int resId, int cardResourceIdx, int designDeck) {
		// An equal id skips reloading the image, so a new image is loaded only when the id
		// changes.
		if (resId != cardView.imgResId) {
			cardView.imgResId = resId;
			CardView.setDrawable(cardView, cardResourceIdx, designDeck);
		}
	}
	
	/**
	 * Resorting cards in card layout
	 * @param cardLayout container
	 */
	public static void resortingCards(CardLayout cardLayout, int cardResourceIdx, int designDeck) {
		CardLayout.addCards(cardLayout, null, cardResourceIdx, designDeck);
	}
	
	public static void refreshBlankView(CardLayout cardLayout, String sw, int cardResourceIdx, int designDeck) {
		BlankView blankView = cardLayout.blankView;
		String name = PackWrapper.createImageName(sw, blankView.imageNameDef, designDeck);
		BlankView.setBlankDrawable(blankView, name, cardResourceIdx, designDeck);
	}
	
	/**
	 * Validate action for each card view (set enable/disable value by call {@link android.view.View#setEnabled(boolean)}) 
	 * 
	 * @param cardLayout card layout
	 * @param disableCardNDecks disabled cards
	 */
	public static void validateDisable(CardLayout cardLayout, Collection<Integer> disableCardNDecks) {
		// Every card whose number is in the collection is disabled. A null collection leaves every
		// card disabled.
		for (int i = 0, size = cardLayout.getCardViewsCount(); i < size; ++i) {
			CardView cardView = cardLayout.getCardViewAt(i);
			int v = Pack.getCardNDeck((Integer) cardView.getTag());
			boolean enabled = disableCardNDecks != null && !disableCardNDecks.contains(v); 
    		cardView.setEnabled(enabled);
    		cardView.setClickable(enabled);
		}
	}
	
	/**
	 * With a sorted collection, the existing cards and the new packs are merged, all card views
	 * are removed, and the cards are re-added in the collection's order. Without one, the packs
	 * are appended after the existing cards. When packs is null as well, the existing cards are
	 * re-added in their current order.
	 */
	public static void addCards(CardLayout cardLayout, Collection<Integer> packs, int cardResourceIdx, int designDeck) {
		Collection<Integer> cardsInLayout = cardLayout.getSortedPacks();
		if (cardsInLayout == null && packs == null)
			cardsInLayout = new ArrayList<Integer>();
		
		if (cardsInLayout != null) {
			for (int i = 0, size = cardLayout.getCardViewsCount(); i < size; ++i) {
				CardView cardView = cardLayout.getCardViewAt(i);
				
				int pack = (Integer) cardView.getTag();
				cardsInLayout.add(pack);
			}
			cardLayout.removeAllCardViews();
			if (packs != null)
				cardsInLayout.addAll(packs);
		}else {
			cardsInLayout = packs;
		}
		
		for (int pack : cardsInLayout)
			addCard(cardLayout, pack, cardResourceIdx, designDeck);
	}
	
	public static void addCard(CardLayout cardLayout, int pack, int cardResourceIdx, int designDeck) {
		Collection<Integer> cardsInLayout = cardLayout.getSortedPacks();
		if (cardsInLayout == null) {
			addCardInternal(cardLayout, pack, cardResourceIdx, designDeck);
		}else {
			for (int i = 0, size = cardLayout.getCardViewsCount(); i < size; ++i) {
				CardView cardView = cardLayout.getCardViewAt(i);
				
				int rawPack = (Integer) cardView.getTag();
				cardsInLayout.add(rawPack);
			}
			cardLayout.removeAllCardViews();
			// A pack of -1 only re-sorts the existing cards.
			if (pack != -1)
				cardsInLayout.add(pack);
			
			for (int rawPack : cardsInLayout) {
				addCardInternal(cardLayout, rawPack, cardResourceIdx, designDeck);
			}
		}
	}
	
	private static void addCardInternal(CardLayout cardLayout, final int pack, int cardResourceIdx, int designDeck) {
		Context context = cardLayout.getContext();
		CardView cardView = CardView.createCardView(context, pack, cardResourceIdx, designDeck);
		cardView.setAdjustViewBounds(true);
		cardView.setTag(pack);
		// The pack-to-view mapping is registered before the view is attached, so getView finds it
		// for later lookups.
		PackWrapper.setView(cardLayout, pack, cardView);

		cardView.baseParent = cardLayout.baseParent;
		
		cardLayout.addView(cardView);
		
		if (cardLayout.imgBgCardResId != 0)
			cardView.setBackgroundResource(cardLayout.imgBgCardResId);
		// Cards take the blank view's padding so they line up with it.
		if (cardLayout.blankView != null)
			cardView.setPadding(cardLayout.blankView.getPaddingLeft(), cardLayout.blankView.getPaddingTop(), 
					cardLayout.blankView.getPaddingRight(), cardLayout.blankView.getPaddingBottom());
		
		
		cardView.setOnTouchListener(cardLayout.cardTouchListener);
		cardView.setOnClickListener(cardLayout.cardClickListener);
		cardView.setOnTouchListener(cardLayout.dragMode && cardLayout.supportDragMode ? cardLayout.cardTouchListener : null);

		final boolean visibility = Pack.isFlag(pack, 4096);
		cardView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);

		final boolean valClickable = cardLayout.cardClickListener != null;
		final boolean toFace = Pack.isFlag(pack, 8192);

		cardView.setClickable(valClickable);

		cardView.setFocusableInTouchMode(false);

		// Only face cards can take focus, and never in touch mode.
		cardView.setFocusable(toFace);
	}
	
	/**
	 * Remove cards from card container
	 * 
	 * @param cardLayout card layout for remove views
	 * @param packs packs for remove. All views must be exists in card layout
	 */
	public static void removeCards(CardLayout cardLayout, List<Integer> packs) {
		// Works from the end of the list to the start; an empty list removes nothing.
		int idx = packs.size() - 1;
		while (idx > -1) {
			removeCard(cardLayout, packs.get(idx));
			--idx;
		}
	}

	public static void removeCard(CardLayout cardLayout, int pack) {
		ImageView v = (ImageView) PackWrapper.getView(cardLayout, pack);
		if (v != null) {
			// A view that is not a child is only logged; the pack mapping is still cleared.
			int index = cardLayout.indexOfChild(v);
			if (index < 0)
				Log.e(TAG, "error remove card " + PackWrapper.getImageName(pack));
			cardLayout.removeView(v);
			PackWrapper.setView(cardLayout, pack, null);
		}
	}

	/**
	 * Return target view. If card container is empty return {@link #getBlankView() blankView}.
	 */
	public static View getTargetView(CardLayout cardLayout, int srcPack) {
		// Falls back to the layout itself when there are no cards and no blank view. With cards
		// present, the result is null when srcPack has no view.
		View result;
		int childsCount = cardLayout.getCardViewsCount();
		if (childsCount == 0) {
			BlankView bv = cardLayout.getBlankView();
			result = bv != null ? bv : cardLayout;
		}else {
			result = PackWrapper.getView(cardLayout, srcPack);
		}
		return result;
	}
	
	/**
	 * name must fit in 0..255 or it overlaps the column bits; for example, column 2 and name 5
	 * give 512 | 5 = 517.
	 */
	public static int getKey(int column, int name) {
		return column << 8 | name;
	}
}
