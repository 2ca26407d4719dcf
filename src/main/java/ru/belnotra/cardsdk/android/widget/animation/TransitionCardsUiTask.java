/*
 * Moves cards between card layouts when a relocation is applied, either at once or through
 * animated transitions. run() looks up the source and target layouts for each item in the shared
 * card-layout array and adds the card to the target. It then either removes the card from the
 * source right away or builds a Transition for it. Finally it posts StartTransitions to the main
 * view, which prepares one tagged fly layout and starts every collected transition in it. When
 * nothing ends up animated, the relocation's animate action runs directly instead.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;

public final class TransitionCardsUiTask implements Runnable
{
	static final String TAG = "TransitionCardsUiTask";

	/**
	 * Tag that StartTransitions uses to find the fly layout inside the main view and reuse it, so
	 * repeated runs share one overlay.
	 */
	public static final String TAG_FLYVIEW = "flyView";
	private RelocateData mRelocateData;
	private AnimateAction mAnimateAction;
	private int mDesignDeck;
	private int mCardDensityDpi;
	private ViewGroup mMainView;
	private SparseArray<CardLayout> mCardLayouts;
	/**
	 * Only its lowest bit is read: when that bit is clear, the fly layout gets custom child
	 * drawing order enabled.
	 */
	private int mZOrdering;

	public TransitionCardsUiTask(RelocateData relocateData)
	{
		mRelocateData = relocateData;
		mAnimateAction = relocateData.animateAction;

		IActivityController controller = relocateData.gsc;

		mDesignDeck = controller.getGameConfig().getDesignDeck();
		mCardDensityDpi = controller.getCardDensityDpi();

		mMainView = controller.getGameMainView();

		mCardLayouts = controller.getCardContainers().getCardLayouts();

		mZOrdering = relocateData.zOrdering;
	}

	@Override
	public void run()
	{
		// With an action and no items, nothing needs moving, so the action runs at once. With no
		// action and no items, the else branch still runs and posts an empty transition list.
		if (mAnimateAction != null && mRelocateData.relocateItems.size() == 0)
		{
			mAnimateAction.run();
		} else
		{
			List<RelocateItem> relocateItems = mRelocateData.relocateItems;

			int size = relocateItems.size();

			ArrayList<Transition> transitions = new ArrayList<Transition>(size);

			int numAnimation = 0;

			for (RelocateItem relocateItem : relocateItems)
			{
				FlyAction flyAction = relocateItem.flyAction;

				int fromKey = CardLayout.getKey(flyAction.fromX, flyAction.fromName);
				int toKey = CardLayout.getKey(flyAction.toX, flyAction.toName);

				CardLayout from = mCardLayouts.get(fromKey);
				CardLayout to = mCardLayouts.get(toKey);

				Point screenPoint = null;

				// An item is skipped entirely, and no card moves for it, if its source or target
				// layout is not registered under the computed key or its card has no view in the
				// source.
				if (from != null && to != null)
				{
					int pack = relocateItem.fromPack;

					View view = PackWrapper.getView(from, pack);

					if (view != null)
					{
						boolean isVisibleRect = true;

						Rect outRect = new Rect();

						if (mRelocateData.getAnimate() > 0)
						{
							// A point stored earlier for this pack on the source layout is used
							// and then cleared; the view's on-screen position is measured only
							// when no such point exists.
							screenPoint = from.getMovedPoint(pack);

							if (screenPoint != null)
							{
								from.putMovedPoint(pack, null);
							}

							if (screenPoint == null)
							{
								screenPoint = new Point();

								isVisibleRect = view.getGlobalVisibleRect(outRect, screenPoint);
							}
						}

						// When animation is off or the card's view is not visible on screen, the
						// card is placed directly and removed from the source, and any moved view
						// on the main view is dropped.
						if (!isVisibleRect || mRelocateData.getAnimate() == 0)
						{
							CardLayout.addCard(to, relocateItem.toPack, mCardDensityDpi, mDesignDeck);
							CardLayout.removeCard(from, relocateItem.fromPack);

							CardTouchListener.removeMovedView(mMainView);
						} else
						{
							// Clears attribute flag 4096 on the target pack before the card is
							// added, and the item keeps the changed value for its transition. The
							// source card is not removed on this path.
							relocateItem.toPack = Pack.setAttr(relocateItem.toPack, 4096, false);

							CardLayout.addCard(to, relocateItem.toPack, mCardDensityDpi, mDesignDeck);

							Transition transition = new Transition(mRelocateData, relocateItem, screenPoint, numAnimation);
							transitions.add(transition);

							// The index passed to each transition counts only animated items: if
							// items 0 and 2 are animated and item 1 is placed directly, they get
							// indices 0 and 1.
							numAnimation++;
						}
					}
				}
			}

			final int countAnimation = transitions.size();

			if (countAnimation == 0 && mAnimateAction != null)
			{
				mAnimateAction.run();
			} else
			{
				if (countAnimation > 0)
				{
					// Exactly one transition is flagged: the first when the start offset is
					// negative, otherwise the last.
					if (mRelocateData.startOffset < 0)
					{
						transitions.get(0).postAnimateAction = true;
					} else
					{
						transitions.get(countAnimation - 1).postAnimateAction = true;
					}
				}

				// Posted to the main view's queue, so the transitions start in a later pass rather
				// than inside this run.
				mMainView.post(new StartTransitions(transitions));
			}
		}
	}

	final class StartTransitions implements Runnable
	{
		ArrayList<Transition> transitions;

		private StartTransitions(ArrayList<Transition> transitions)
		{
			this.transitions = transitions;
		}

		@Override
		public void run()
		{
			CardFlayLayout flyLayout = (CardFlayLayout) mMainView.findViewWithTag(TAG_FLYVIEW);

			if (flyLayout == null)
			{
				flyLayout = new CardFlayLayout(mMainView.getContext());
				flyLayout.setTag(TAG_FLYVIEW);

				mMainView.addView(flyLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else
			{
				// When the overlay is reused, children left from a previous batch are cleared
				// before the new transitions start.
				flyLayout.removeAllViews();
			}

			flyLayout.setChildrenDrawingOrderEnabled((mZOrdering & 1) == 0);

			for (Transition transition : transitions)
			{
				transition.start(flyLayout);
			}
		}
	}

	/**
	 * Builds a copy layout from the target for a flying card. The source pack is added to it, its
	 * view is cast to ImageView, made visible and non-interactive, and an animation drawing cache
	 * is kept.
	 */
	static CardLayout createFlyCardLayout(RelocateItem relocateItem, CardLayout to, int cardDensityDpi, int designDeck)
	{
		CardLayout cardLayout = to.createFlyLayout();

		CardLayout.addCard(cardLayout, relocateItem.fromPack, cardDensityDpi, designDeck);

		ImageView iv = (ImageView) PackWrapper.getView(cardLayout, relocateItem.fromPack);

		iv.setVisibility(View.VISIBLE);

		iv.setFocusable(false);
		iv.setClickable(false);
		iv.setLongClickable(false);

		cardLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		return cardLayout;
	}
}
