/*
 * Turns a RelocateData batch into card rotations. Each item's source view is found through
 * CardLayout keys and PackWrapper; it then either gets its new face at once or gets a Rotation.
 * The Rotations start from a Runnable posted to the main view, inside an overlay tagged "flyView"
 * that is created on first use and emptied on reuse. The batch's AnimateAction runs directly when
 * nothing is animated; otherwise one Rotation is marked to run it.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardView;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;

/**
 * Rotate component cards (ui thread).
 */
public final class RotateCardsUiTask implements Runnable {

	private static final String TAG = "RotateCardsUiTask";

	private ViewGroup mMainView;
	private RelocateData mRelocateData;
	private List<RelocateItem> mRelocateItems;
	private AnimateAction mAnimateAction;
	private SparseArray<CardLayout> mCardLayouts;
	private int mZOrdering;

	private int mDesignDeck;
	private int mCardDensityDpi;

	/**
	 * Конструктор.
	 * 
	 * @param relocateData
	 *            Animation movement data.
	 */
	public RotateCardsUiTask(final RelocateData relocateData) {
		mRelocateData = relocateData;
		mRelocateItems = relocateData.relocateItems;
		mAnimateAction = relocateData.animateAction;

		IActivityController ac = relocateData.gsc;
		mMainView = ac.getGameMainView();

		mCardLayouts = ac.getCardContainers().getCardLayouts();
		mZOrdering = relocateData.zOrdering;
		// Design deck and density are read once here and used for every item in this batch.
		mDesignDeck = ac.getGameConfig().getDesignDeck();
		mCardDensityDpi = ac.getCardDensityDpi();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// An empty batch that has an action skips the overlay entirely.
		if (mAnimateAction != null && mRelocateItems.size() == 0) {
			mAnimateAction.run();
			return;
		}

		final int itemSize = mRelocateItems.size();
		final ArrayList<Rotation> rotatations = new ArrayList<Rotation>(itemSize);

		CardView srcView;
		int numAnimation = 0;

		for (final RelocateItem item : mRelocateItems) {
			final FlyAction flyAction = item.flyAction;

			final int fromKey = CardLayout.getKey(flyAction.fromX, flyAction.fromName);
			final CardLayout srcCardLayout = mCardLayouts.get(fromKey);
			// Items are skipped when no layout matches the key or the layout's face is 1.
			if (srcCardLayout == null || srcCardLayout.face == 1) {
				continue;
			}

			srcView = (CardView) PackWrapper.getView(srcCardLayout, item.fromPack);
			if (srcView == null) {
				Log.w(TAG, "srcView is NULL");
				continue;
			}

			boolean skipAnimate = false;
			Point pointTopSrcView = null;

			// getGlobalVisibleRect fills the point with the view's global offset and returns false
			// when no part of the view is visible; such a card changes face without animation.
			if (mRelocateData.getAnimate() > 0) {
				pointTopSrcView = new Point();
				skipAnimate = srcView.getGlobalVisibleRect(new Rect(), pointTopSrcView) == false;
			}

			// When getAnimate is 0, which includes a missing or cancelled game thread, the
			// destination face is applied directly.
			if (skipAnimate || mRelocateData.getAnimate() == 0) {
				CardLayout.setFaceCardAndView(srcView, item.toPack, mCardDensityDpi, mDesignDeck);
				continue;
			}

			// numAnimation counts only animated items, so the Rotations get dense indexes 0, 1, 2
			// even when items in between were skipped.
			final Rotation rotate = new Rotation(mRelocateData, item, pointTopSrcView, numAnimation);
			rotatations.add(rotate);
			numAnimation++;
		}

		final int rotationSize = rotatations.size();
		if (rotationSize == 0 && mAnimateAction != null) {
			mAnimateAction.run();
			return;
		}

		if (rotationSize > 0) {

			// The marked rotation runs the animate action when it ends
			if (mRelocateData.startOffset < 0) {
				// A negative startOffset marks the first Rotation, otherwise the last one; with
				// three rotations and startOffset 0 that is index 2.
				final Rotation lastRotation = rotatations.get(0);
				lastRotation.postAnimateAction = true;
			} else {
				final Rotation lastRotation = rotatations.get(rotationSize - 1);
				lastRotation.postAnimateAction = true;
			}

		}

		// With an empty batch and no action, this still runs and creates or clears the overlay.
		mMainView.post(new Runnable() {
			@Override
			public void run() {

				CardFlayLayout flyView = (CardFlayLayout) mMainView.findViewWithTag("flyView");
				if (flyView == null) {
					flyView = new CardFlayLayout(mMainView.getContext());
					flyView.setTag("flyView");
					// Both -1 values mean MATCH_PARENT, so the overlay covers the whole main view.
					mMainView.addView(flyView, -1, -1);
				} else {
					// Clearing drops views from an earlier batch before the new rotations add
					// theirs.
					flyView.removeAllViews();
				}

				// Only bit 0 of zOrdering counts: ORDERING_TOP (0) and ORDERING_END_BOTTOM (2)
				// enable custom drawing order, while ORDERING_START_BOTTOM (1) and ORDERING_BOTTOM
				// (3) disable it.
				flyView.setChildrenDrawingOrderEnabled((mZOrdering & 1) == 0);

				for (Rotation rotatation : rotatations) {
					rotatation.start(flyView);
				}

			}
		});

	}
}
