/*
 * Moves a card from a source layout to a target layout and reuses most of Rotation's setup.
 * start() removes the card from its source right away and locates the target view on screen. It
 * then builds the flying copy from the target layout and chooses one of two animations from flag
 * 8192 on the two packs. When that flag is the same on both packs, the card makes a single
 * straight slide. When it differs, the card makes a two-half 3D flip whose direction can be forced
 * by rotationDirection. Every ending, early or final, goes through setVisibleTargetView() so the
 * card appears in the target. Durations here ignore ECO mode, which also applies to the inherited
 * sound in run().
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;

public final class Transition extends Rotation implements Runnable {
	
	
	private static final String TAG = "Transition";
	
	private CardLayout mTargetCardLayout;
	
	public Transition(RelocateData relocateData, RelocateItem relocateItem,
			Point pointTopSrcView, int numAnimation) {
		super(relocateData, relocateItem, pointTopSrcView, numAnimation);
	}

	@Override
	public void start(CardFlayLayout parentFlyLayout) {
		mParentFlyLayout = parentFlyLayout;
		
		Point pointTopTargetView = new Point();
		Rect blankRect = new Rect();
		
		
		FlyAction flyAction = mRelocateItem.flyAction;
		
		
		int srcKey = CardLayout.getKey(flyAction.fromX, flyAction.fromName);
		int targetKey = CardLayout.getKey(flyAction.toX, flyAction.toName);
		
		CardLayout srcCardLayout = mCardLayouts.get(srcKey);
		mTargetCardLayout = mCardLayouts.get(targetKey);
		
		if (srcCardLayout == null) {
			Log.w(TAG, "srcCardLayout is NULL");
			resumeGameThread();
			return;
		}
		
		
		// The card leaves the source before any later exit. Those with a target layout call
		// setVisibleTargetView() so the card still appears in the target.
		CardLayout.removeCard(srcCardLayout, mRelocateItem.fromPack);
		
		
		// This happens before the target check, so it applies even when the move is abandoned.
		CardTouchListener.removeMovedView(mMainView);
		
		if (mTargetCardLayout == null) {
			Log.w(TAG, "mTargetCardLayout is NULL");
			resumeGameThread();
			return;
		}
		
		View targetView = CardLayout.getTargetView(mTargetCardLayout, mRelocateItem.fromPack);
		
		
		Rect rectTargetView = new Rect();
		
		if (targetView != null) {
			if (!targetView.getGlobalVisibleRect(rectTargetView, pointTopTargetView)) {
				setVisibleTargetView();
				resumeGameThread();
				return;
			}
		} else {
			setVisibleTargetView();
			resumeGameThread();
			return;
		}
		
		// In ECO mode fromPack itself is changed to carry toPack's flag 8192, so the two flags
		// always match and the plain slide is used instead of a flip.
		boolean toCardIsFace = Pack.isFlag(mRelocateItem.toPack, 8192);
		boolean fromCardIsFace;
		
		if (mECOMode) {
			mRelocateItem.fromPack = Pack.setAttr(mRelocateItem.fromPack, 8192, toCardIsFace);
			fromCardIsFace = toCardIsFace;
		} else {
			fromCardIsFace = Pack.isFlag(mRelocateItem.fromPack, 8192);
		}
		
		
		
		
		// Unlike Rotation, the copy is built from the target layout.
		flyCardLayout = TransitionCardsUiTask
				.createFlyCardLayout(mRelocateItem, mTargetCardLayout, mCardDensityDpi, mDesignDeck);
		
		if (flyCardLayout == null) {
			setVisibleTargetView();
			resumeGameThread();
			return;
		}
		
		flyCardLayout.setVisibility(View.INVISIBLE);
		
		parentFlyLayout.addView(flyCardLayout);
		
		
		final Point mainViewTopPoint = new Point();
		mMainView.getGlobalVisibleRect(blankRect, mainViewTopPoint);
		final int topPointY = mainViewTopPoint.y + mMainView.getPaddingTop();
		
		
		Translate3dAnimation.Configuration translateConfig1 = new Translate3dAnimation.Configuration();
		
		translateConfig1.fromDegrees = 0;
		// rotationDirection 1 turns 0 to -90 and then 90 to 0, and 2 is the mirror. Any other
		// value falls back to the handedness and face rule used by Rotation.
		switch (mRelocateData.rotationDirection) {
			case 1:
				translateConfig1.toDegrees = -90.0f;
				break;
				
			case 2:
				translateConfig1.toDegrees = 90.0f;
				break;
				
			default:
				if (mLeftHanded) {
					translateConfig1.toDegrees = fromCardIsFace ? 90.0f : -90.0f;
				} else {
					translateConfig1.toDegrees = fromCardIsFace ? -90.0f : 90.0f;
				}
				break;
		}
		
		translateConfig1.centerX = rectTargetView.width() / 2.0f;
		translateConfig1.centerY = rectTargetView.height() / 2.0f;
		
		translateConfig1.fromXDelta = mPointTopSrcView.x;
		translateConfig1.fromYDelta = mPointTopSrcView.y - topPointY;
		
		
		mTranslateConfig2 = new Translate3dAnimation.Configuration();
		
		switch (mRelocateData.rotationDirection) {
			case 1:
				mTranslateConfig2.fromDegrees = 90.0f;
				break;
				
			case 2:
				mTranslateConfig2.fromDegrees = -90.0f;
				break;
				
			default:
				if (mLeftHanded) {
					mTranslateConfig2.fromDegrees = fromCardIsFace ? -90.0f : 90.0f;
				} else {
					mTranslateConfig2.fromDegrees = fromCardIsFace ? 90.0f : -90.0f;
				}
				break;
		}
		
		
		mTranslateConfig2.toDegrees = 0;
		mTranslateConfig2.centerX = translateConfig1.centerX;
		mTranslateConfig2.centerY = translateConfig1.centerY;
		
		mTranslateConfig2.toXDelta = pointTopTargetView.x;
		mTranslateConfig2.toYDelta = pointTopTargetView.y - topPointY;
		
		
		translateConfig1.toXDelta = translateConfig1.fromXDelta
				+ (mTranslateConfig2.toXDelta - translateConfig1.fromXDelta) * 0.5f;
		
		translateConfig1.toYDelta = translateConfig1.fromYDelta
				+ (mTranslateConfig2.toYDelta - translateConfig1.fromYDelta) * 0.5f;
		
		
		mTranslateConfig2.fromXDelta = translateConfig1.toXDelta;
		mTranslateConfig2.fromYDelta = translateConfig1.toYDelta;
		
		
		mTranslateConfig2.disableRotate = translateConfig1.disableRotate = mECOMode;
		
		// a card that keeps its side only slides; otherwise it flips halfway
		if (fromCardIsFace == toCardIsFace) {
			applyTranslate(translateConfig1, mTranslateConfig2);
		} else {
			applyTranslate3d(translateConfig1);
		}
	}
	
	
	@Override
	protected int getAnimationDuration() {
		return mRelocateData.getAnimate();
	}
	
	
	private void applyTranslate3d(Translate3dAnimation.Configuration config) {
		Animation animation = new Translate3dAnimation(config);
		
		// Half of the full duration for each half, even in ECO mode.
		animation.setDuration(mRelocateData.getAnimate() / 2);
		animation.setRepeatCount(0);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new DisplayNextView());
		
		animation.setStartOffset(getStartOffset());
		
		flyCardLayout.startAnimation(animation);
	}
	
	private final class DisplayNextView implements Animation.AnimationListener, Runnable {
		
		long prevDuration = 0;
		
		public void onAnimationStart(Animation animation) {
			// Not zeroed in ECO mode, unlike Rotation; the second half mirrors the first.
			prevDuration = animation.getDuration();
			doSound((int) animation.getStartOffset());
		}
		
		public void onAnimationEnd(Animation animation) {
			flyCardLayout.post(this);
		}
		
		public void onAnimationRepeat(Animation animation) {
		}

		public void run() {
			CardLayout.refreshDrawableByPack(flyCardLayout, mRelocateItem.toPack,
					mCardDensityDpi, mDesignDeck);
			
			// Between the halves, the custom drawing order is enabled only when bit 2 of zOrdering
			// is clear: zOrdering 3 disables it, and 1 enables it.
			mParentFlyLayout.setChildrenDrawingOrderEnabled((mRelocateData.zOrdering & 2) == 0);
			
			
			Animation animation = new Translate3dAnimation(mTranslateConfig2);
			animation.setDuration(prevDuration);
			animation.setRepeatCount(0);
			animation.setInterpolator(new DecelerateInterpolator());
			
			// false, because the sound already played when the first half started.
			animation.setAnimationListener(new AnimationEnd(false));
			
			// The second half starts immediately rather than repeating the stagger offset.
			animation.setStartOffset(0);

			flyCardLayout.startAnimation(animation);
		}
	}
	
	
	/**
	 * Ends both the slide and the flip; mPlaySound is true only for the single slide, which has no
	 * earlier stage to play the sound.
	 */
	private final class AnimationEnd implements Animation.AnimationListener, Runnable {
		
		boolean mPlaySound;
		
		public AnimationEnd(boolean playSound) {
			mPlaySound = playSound;
		}
		
		public void onAnimationEnd(Animation animation) {
			// The game resumes at once, while the view swap waits for the posted run().
			mMainView.post(this);
			resumeGameThread();
		}
	
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationStart(Animation animation) {
			if (mPlaySound) {
				doSound((int) animation.getStartOffset());
			}
		}

		/**
		 * The real target view is shown before the copy is hidden, so the card stays visible.
		 */
		public void run() {
			setVisibleTargetView();
			
			flyCardLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Does nothing if the target layout has no view for toPack. Otherwise it tags that view with
	 * toPack with flag 4096 set, then shows it.
	 */
	private void setVisibleTargetView() {
		View targetView = PackWrapper.getView(mTargetCardLayout, mRelocateItem.toPack);
		
		if (targetView != null) {
			int packTag = Pack.setAttr(mRelocateItem.toPack, 4096, true);
			targetView.setTag(Integer.valueOf(packTag));

			targetView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One straight move from the first half's start to the second half's end, using the full
	 * duration with ease-in-out.
	 */
	private void applyTranslate(Translate3dAnimation.Configuration config1,
			Translate3dAnimation.Configuration config2) {
		
		Animation animation = new TranslateAnimation(
				config1.fromXDelta,
				config2.toXDelta,
				config1.fromYDelta,
				config2.toYDelta);
		
		animation.setDuration(mRelocateData.getAnimate());
		animation.setRepeatCount(0);
		
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		animation.setAnimationListener(new AnimationEnd(true));
		animation.setStartOffset(getStartOffset());
		
		flyCardLayout.startAnimation(animation);
	}
}
