/*
 * Flips one card in place from its fromPack face to its toPack face in two halves, each turning
 * through 90 degrees. start() finds the card's view in its source layout and builds a flying copy
 * inside the parent fly layout. It then builds two Translate3dAnimation configurations that meet
 * at the midpoint between mPointTopSrcView and the target view's screen position, and starts the
 * first half. DisplayNextView redraws the copy with toPack and runs the second half, and
 * AnimationEnd removes the copy and resumes the game thread. Sound starts are de-duplicated
 * through the soundStartOffset list in the shared RelocateData.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardView;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.game.AnimateAction;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Also serves as the Runnable that plays the move sound, either directly from doSound() or posted
 * with a delay.
 */
class Rotation implements Runnable {

	
	private static final String TAG = "Rotation";
	
	RelocateItem mRelocateItem;
	private CardLayout mCardLayout;
	CardLayout flyCardLayout;
	CardFlayLayout mParentFlyLayout;
	
	int mCardDensityDpi;
	
	Point mPointTopSrcView;
	
	protected IActivityController mAc;
	
	ViewGroup mMainView;
	SparseArray<CardLayout> mCardLayouts;
	
	int mDesignDeck;
	boolean mLeftHanded;
	boolean mECOMode;
	
	/**
	 * Package-visible and not set in this class; resumeGameThread() does nothing until it is true.
	 */
	boolean postAnimateAction;
	
	Translate3dAnimation.Configuration mTranslateConfig2;
	
	private AnimateAction mAnimateAction;
	RelocateData mRelocateData;
	private int mNumAnimation;
	
	Rotation(RelocateData relocateData, RelocateItem relocateItem,
			Point pointTopSrcView, int numAnimation) {
		mRelocateData = relocateData;
		mRelocateItem = relocateItem;
		mPointTopSrcView = pointTopSrcView;
		
		mAnimateAction = relocateData.animateAction;
		
		mAc = relocateData.gsc;
		mMainView = mAc.getGameMainView();
		
		mCardLayouts = mAc.getCardContainers().getCardLayouts();
		
		GameConfig gameConfig = mAc.getGameConfig();
		mDesignDeck = gameConfig.getDesignDeck();
		
		mLeftHanded = gameConfig.isLeftHanded();
		mECOMode = mAc.getController().getConfiguration().isECOMode();
		
		mCardDensityDpi = mAc.getCardDensityDpi();
		
		mNumAnimation = numAnimation;
	}
	
	/* package */ void resumeGameThread() {
		// Every early exit in start() and the final animation end come here, so the waiting action
		// runs on each of those paths.
		if (mAnimateAction != null && postAnimateAction) {
			mAnimateAction.run();
		}
	}
	
	public void start(CardFlayLayout parentFlyLayout) {
		mParentFlyLayout = parentFlyLayout;
		
		Point pointTopTargetView = new Point();
		Rect blankRect = new Rect();
		
		FlyAction flyAction = mRelocateItem.flyAction;
		
		// The key is built from the fly action's source coordinate and name; a miss means there is
		// no layout to animate, so the game resumes at once.
		int key = CardLayout.getKey(flyAction.fromX, flyAction.fromName);
		mCardLayout = mCardLayouts.get(key);
		
		if (mCardLayout == null) {
			Log.w(TAG, "mCardLayout is NULL");
			resumeGameThread();
			return;
		}
		
		CardView cardView = (CardView) PackWrapper.getView(mCardLayout, mRelocateItem.fromPack);
		
		if (cardView == null) {
			Log.w(TAG, "cardView is NULL");
			resumeGameThread();
			return;
		}
		
		// The view in the layout gets the toPack face now, before it is hidden below.
		CardLayout.setFaceCardAndView(cardView, mRelocateItem.toPack, mCardDensityDpi,
				mDesignDeck);
		
		View targetView = CardLayout.getTargetView(mCardLayout, mRelocateItem.fromPack);
		
		Rect rectTargetView = new Rect();
		
		if (targetView != null) {
			// A false result means the target is not on screen; the flip is skipped and the game
			// continues.
			if (!targetView.getGlobalVisibleRect(rectTargetView, pointTopTargetView)) {
				resumeGameThread();
				return;
			}
		} else {
			resumeGameThread();
			return;
		}
		
		final Point mainViewTopPoint = new Point();
		mMainView.getGlobalVisibleRect(blankRect, mainViewTopPoint);
		// Deltas are measured from the main view's content top: with the main view at screen y=50
		// and top padding 10, topPointY is 60, and a source top of y=300 gives fromYDelta 240.
		final int topPointY = mainViewTopPoint.y + mMainView.getPaddingTop();
		
		
		flyCardLayout = TransitionCardsUiTask.createFlyCardLayout(mRelocateItem, mCardLayout,
				mCardDensityDpi, mDesignDeck);
		
		if (flyCardLayout == null) {
			resumeGameThread();
			return;
		}
		
		// The copy stays hidden until its animation runs, and the real card is hidden so that only
		// the copy is seen moving.
		cardView.setVisibility(View.INVISIBLE);
		
		flyCardLayout.setVisibility(View.INVISIBLE);
		
		parentFlyLayout.addView(flyCardLayout);
		
		
		boolean fromCardIsFace = Pack.isFlag(mRelocateItem.fromPack, 8192);
		
		
		Translate3dAnimation.Configuration translateConfig1 =
			new Translate3dAnimation.Configuration();
		
		translateConfig1.fromDegrees = 0;
		
		// The halves turn the angle the same way, for example 0 to -90 and then 90 to 0, so the
		// face swap happens edge-on; left-handed mode mirrors the sign.
		if (mLeftHanded) {
			translateConfig1.toDegrees = fromCardIsFace ? 90.0f : -90.0f;
		} else {
			translateConfig1.toDegrees = fromCardIsFace ? -90.0f : 90.0f;
		}
		
		// Both halves pivot on the centre of the target's visible rectangle.
		translateConfig1.centerX = rectTargetView.width() / 2.0f;
		translateConfig1.centerY = rectTargetView.height() / 2.0f;
		
		translateConfig1.fromXDelta = mPointTopSrcView.x;
		translateConfig1.fromYDelta = mPointTopSrcView.y - topPointY;
		
		
		mTranslateConfig2 = new Translate3dAnimation.Configuration();
		if (mLeftHanded) {
			mTranslateConfig2.fromDegrees = fromCardIsFace ? -90.0f : 90.0f;
		} else {
			mTranslateConfig2.fromDegrees = fromCardIsFace ? 90.0f : -90.0f;
		}
		
		mTranslateConfig2.toDegrees = 0;
		mTranslateConfig2.centerX = translateConfig1.centerX;
		mTranslateConfig2.centerY = translateConfig1.centerY;
		
		mTranslateConfig2.toXDelta = pointTopTargetView.x;
		mTranslateConfig2.toYDelta = pointTopTargetView.y - topPointY;
		
		
		// The first half ends halfway along the path: from x=100 to x=300 gives toXDelta 200,
		// which is where the second half starts.
		translateConfig1.toXDelta = translateConfig1.fromXDelta
				+ (mTranslateConfig2.toXDelta - translateConfig1.fromXDelta) * 0.5f;
		
		translateConfig1.toYDelta = translateConfig1.fromYDelta
				+ (mTranslateConfig2.toYDelta - translateConfig1.fromYDelta) * 0.5f;
		
		mTranslateConfig2.fromXDelta = translateConfig1.toXDelta;
		mTranslateConfig2.fromYDelta = translateConfig1.toYDelta;
		
		// In ECO mode neither half rotates, and getAnimationDuration() also returns 0.
		translateConfig1.disableRotate = mTranslateConfig2.disableRotate = mECOMode;
		
		applyTranslate3d(translateConfig1);
	}
	
	
	
	private void applyTranslate3d(Translate3dAnimation.Configuration config) {
		Animation animation = new Translate3dAnimation(config);
		
		// Each half gets half the total duration: 400 gives 200 per half, and 0 in ECO mode.
		animation.setDuration(getAnimationDuration() / 2);
		animation.setRepeatCount(0);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new DisplayNextView());
		
		animation.setStartOffset(getStartOffset());
		
		flyCardLayout.startAnimation(animation);
	}
	
	/**
	 * Connects the two halves; prevDuration carries the first half's length into the second.
	 */
	private final class DisplayNextView implements Animation.AnimationListener, Runnable {
		
		long prevDuration = 0;
		
		public void onAnimationStart(Animation animation) {
			prevDuration = mECOMode ? 0 : animation.getDuration();
			doSound((int) animation.getStartOffset());
		}
		
		public void onAnimationEnd(Animation animation) {
			// The second half is posted rather than started inside the end callback of the first.
			flyCardLayout.post(this);
		}
		
		public void onAnimationRepeat(Animation animation) {
		}

		public void run() {
			CardLayout.refreshDrawableByPack(flyCardLayout, mRelocateItem.toPack,
					mCardDensityDpi, mDesignDeck);
			
			Animation animation = new Translate3dAnimation(mTranslateConfig2);
			animation.setDuration(prevDuration);
			animation.setRepeatCount(0);
			animation.setInterpolator(new DecelerateInterpolator());
			
			animation.setAnimationListener(new AnimationEnd());
			
			flyCardLayout.startAnimation(animation);
		}
	}
	
	/*package*/ void doSound(int startOffset) {
		int relocateDataStartOffset = mRelocateData.startOffset;
		if (relocateDataStartOffset == 0) {
			if (!mRelocateData.soundStartOffset.contains(relocateDataStartOffset)) {
				mRelocateData.soundStartOffset.add(Integer.valueOf(relocateDataStartOffset));
				run();
			}
		} else {
			relocateDataStartOffset = Math.abs(relocateDataStartOffset);
			int startOffsetRounded;
			if (relocateDataStartOffset > 0 && relocateDataStartOffset < mRelocateData.getAnimate()) {
				startOffsetRounded = startOffset - startOffset % (relocateDataStartOffset * 2);
			} else {
				startOffsetRounded = startOffset;
			}
			if (!mRelocateData.soundStartOffset.contains(startOffsetRounded)) {
				mRelocateData.soundStartOffset.add(Integer.valueOf(startOffsetRounded));
				mMainView.postDelayed(this, startOffset);
			}
		}
	}
	
	/**
	 * Final stage: it can restore the source view, then removes the copy on a later UI pass.
	 */
	private final class AnimationEnd implements Animation.AnimationListener, Runnable {
		
		public void onAnimationEnd(Animation animation) {
			try {
				// With flag 4096 on fromPack, the view hidden in start() is shown again; a failure
				// here is logged so that resumeGameThread() still runs.
				if (Pack.isFlag(mRelocateItem.fromPack, 4096)) {
					ImageView imageView = (ImageView) PackWrapper.getView(mCardLayout, mRelocateItem.fromPack);
					imageView.setVisibility(View.VISIBLE);
				}
				mMainView.post(this);
			} catch (Throwable e) {
				Log.e(TAG, "onAnimationEnd error", e);
			}
			resumeGameThread();
		}
	
		public void onAnimationRepeat(Animation animation) {
		}
		
		public void onAnimationStart(Animation animation) {
		}

		public void run() {
			mParentFlyLayout.removeView(flyCardLayout);
			
			mParentFlyLayout.invalidate();
		}
	}
	
	protected int getAnimationDuration() {
		return mECOMode ? 0 : mRelocateData.getAnimate();
	}
	
	/**
	 * A positive step staggers cards in list order. A negative step reverses the order: with 4
	 * items and step -50, animation 0 starts at 150 and animation 3 starts at 0.
	 */
	protected int getStartOffset() {
		final int startOffset = mRelocateData.startOffset;
		
		int result;
		
		if (startOffset == 0) {
			result = 0;
		} else if (startOffset < 0) {
			result = (mRelocateData.relocateItems.size() - (mNumAnimation + 1)) * Math.abs(startOffset);
		} else {
			result = mNumAnimation * startOffset;
		}
		
		return result;
	}
	
	

	/**
	 * Plays nothing when the duration is 0 (ECO mode here) or when there is no action or sound id.
	 */
	public void run() {
		final float duration = getAnimationDuration();
		
		if (duration == 0) {
			return;
		}
		
		if (mAnimateAction == null) { return; }
		
		if (mAnimateAction.soundResId != 0 && mMainView != null) {
			float mobileCardSoundDuration = Utilites.getSoundDuration(mMainView.getContext(), mAnimateAction.soundResId);
			
			// The playback rate is the sound length over the animation length, kept within 0.75 to
			// 1.25: a ratio of 600/400 = 1.5 is clamped to 1.25.
			float speed = mobileCardSoundDuration / duration;
			speed = Math.max(speed, 0.75f);
			speed = Math.min(speed, 1.25f);
			
			mAc.playCardSound(mAnimateAction.soundResId, speed);
		}
	}
}
