/*
 * Builds and refreshes the card layouts of a game screen, keyed by column and name. Subclasses
 * supply the fly actions, the layout for each action and the sorted packs per layout. run() first
 * strips leftover flying views, then initCardContainers rebuilds the map, redraws blank views and
 * repopulates cards, and finally the draw-completed callback runs. Any exception during the
 * rebuild restarts the game in new mode. Layout transitions are enabled only outside ECO mode,
 * above API 17, with a positive move duration and on hardware-accelerated layouts.
 */
package ru.belnotra.cardsdk.android.widget;

import android.animation.LayoutTransition;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.GameManager;

public abstract class CContainers implements Runnable {
	private static final String TAG = "CContainers";
	/**
	 * Static, so the flag set by the most recently constructed instance applies to every instance.
	 */
	private static boolean DEBUG;
	
	private Runnable mDrawCompletedAction;
	/**
	 * Keyed by CardLayout.getKey(column, name), which is column shifted left 8 bits OR name; for
	 * example column 2 and name 3 give key 515.
	 */
	private SparseArray<CardLayout> mCardLayouts = new SparseArray<CardLayout>();
	private IActivityController mAc;
	private GameConfig mGameConfig;
	private BaseParent mBaseParent;
	
	public abstract void onPause();
	public abstract PackList getPackList(int column, int name);
	public abstract Collection<Integer> getSortedPacks(int column, int name);
	protected abstract ArrayList<FlyAction> getFlyActions();
	protected abstract CardLayout getCardLayout(FlyAction flyAction);
	
	public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
		//Do nothing
	}
	
	public CContainers(IActivityController ac) {
		super();
		this.mAc = ac;
		this.mGameConfig = ac.getGameConfig();
		CContainers.DEBUG = ac.getController().app.isDebug();
	}

	public SparseArray<CardLayout> getCardLayouts() {
		return mCardLayouts;
	}

	/**
	 * Returns null when no layout is registered for that column and name.
	 */
	public CardLayout getCardLayouts(int column, int name) {
		return mCardLayouts.get(CardLayout.getKey(column, name));
	}

	public void setDrawCompletedAction(Runnable drawCompletedAction) {
		this.mDrawCompletedAction = drawCompletedAction;
	}
	
	public void setBaseParent(BaseParent baseParent) {
		this.mBaseParent = baseParent;
	}

	/**
	 * Return view by pack. If view not exists then return null.
	 * @param pack pack type
	 * @return view or null
	 */
	public View findViewByPack(int pack) {
		View result = null;
		CardLayout cl;
		// Layouts are searched in SparseArray index order, which is ascending key order, and the
		// first layout holding a view for the pack wins.
		for (int idx = 0, len = mCardLayouts.size(); idx < len; ++idx) {
			cl = mCardLayouts.valueAt(idx);
			result = PackWrapper.getView(cl, pack);
			if (result != null)
				break;
		}
		return result;
	}
	
	@Override
	public void run() {
		if (DEBUG) Log.v(TAG, "FillCardContainer run");

		Controller ctrl = mAc.getController();
		PackWrapper.refreshDesignDeck(ctrl.app.getSw(), mAc.getGameConfig().getDesignDeck(), 0);
		
		final ViewGroup mainView = mAc.getGameMainView();
		CardTouchListener.removeMovedView(mainView);
		// findViewWithTag returns a single match, so the search is repeated after each removal
		// until no flyView remains.
		View flyView = mainView.findViewWithTag("flyView");
		while (flyView != null) {
			mainView.removeView(flyView);
			flyView = mainView.findViewWithTag("flyView");
			if (DEBUG) Log.d(TAG, "remove flyView");
		}
		
		// The completion callback runs only if the rebuild finished; a throw from either is logged
		// and answered with a new game instead of propagating.
		try {
			initCardContainers();
			if (mDrawCompletedAction != null) {
				mDrawCompletedAction.run();
				if (DEBUG) Log.d(TAG, "FillCardContainer end");
			}
		}catch (Throwable th) {
			Log.e(TAG, "FillCardContainer error", th);
			mAc.startGame(GameManager.START_MODE_NEW);
		}
	}

	/** Update LayoutTransition for all CardLayouts */
	public void updateLayoutTransition() {
		// The flag is recomputed from the current move duration, and layouts without hardware
		// acceleration get their transition switched off regardless.
		boolean val = enableLayoutTransition(mGameConfig.getAnimationMove());
    	for (int i = 0; i < mCardLayouts.size(); ++i) {
    		CardLayout cardLayout = mCardLayouts.valueAt(i);
    		cardLayout.setEnableLayoutTransition(val && cardLayout.isHardwareAccelerated());
		}
	}

	protected void initCardContainers() {
		// Clearing first means a layout whose getCardLayout returns null drops out of the map for
		// this rebuild.
		mCardLayouts.clear();
		
		ArrayList<FlyAction> flyActions = getFlyActions();
        int designDeck = mAc.getGameConfig().getDesignDeck();
        int cardDensityDpi = mAc.getCardDensityDpi();
        String sw = mAc.getController().app.getSw();
        
    	int animationMove = mGameConfig.getAnimationMove();
    	boolean enableLayoutTransition = enableLayoutTransition(animationMove);

    	for (FlyAction flyAction : flyActions) {
            CardLayout cardLayout = getCardLayout(flyAction);
            if (cardLayout == null)
            	continue;
            
    		LayoutTransition layoutTransition = cardLayout.getLayoutTransition();
    		if (layoutTransition != null) {
    			// The transition lasts twice the move duration, so 150 gives 300 ms; clearing the
    			// appear and disappear animators stops added or removed views from being animated
    			// themselves.
    			layoutTransition.setDuration(animationMove*2);
    			layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
    			layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
    		}
    		cardLayout.setEnableLayoutTransition(enableLayoutTransition && cardLayout.isHardwareAccelerated());

    		// A later fly action with the same source column and name replaces the earlier layout
    		// under this key.
    		mCardLayouts.put(CardLayout.getKey(flyAction.fromX, flyAction.fromName), cardLayout);
            // Add cards
            Collection<Integer> packs = getSortedPacks(flyAction.fromX, flyAction.fromName);
            // Must be set before addCards, because each new card view copies the layout's
            // baseParent when it is created.
            cardLayout.baseParent = mBaseParent;
            
    		BlankView blankView = cardLayout.blankView;
    		// refreshBlankView reads fields of the blank view, so layouts without one skip it.
    		if (blankView != null) {
    			blankView.baseParent = mBaseParent;
    			blankView.setAdjustViewBounds(true);
        		CardLayout.refreshBlankView(cardLayout, sw, cardDensityDpi, designDeck);
    		}
    		// Only card views are removed and the blank view stays; a null pack collection leaves
    		// the layout empty.
    		cardLayout.removeAllCardViews();
    		
            if (packs != null) {
    			CardLayout.addCards(cardLayout, packs, cardDensityDpi, designDeck);
            }
    	}
	}
	
	private boolean enableLayoutTransition(int animationMove) {
		// All three conditions are required: ECO mode off, API level above JELLY_BEAN_MR1 (17) and
		// a positive move duration.
		return !mAc.getController().getConfiguration().isECOMode() && 
				Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && animationMove > 0;
	}

}
