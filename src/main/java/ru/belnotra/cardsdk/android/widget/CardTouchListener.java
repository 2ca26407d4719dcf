/*
 * Drags a card, or the stack it belongs to, from a CardLayout across the game's main view and
 * plays the move when it is released over a valid target. ACTION_DOWN builds a floating copy (the
 * moved view) inside the main view and hides the originals. ACTION_MOVE shifts the copy by its
 * margins and highlights the first crossed target that gives a move. ACTION_UP is posted back to
 * run(), which plays the move, falls back to a tap move, or restores everything. Move results per
 * target are cached for the current gesture, and onTouch and onCancel are synchronized because
 * both change the shared drag state.
 */
package ru.belnotra.cardsdk.android.widget;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public final class CardTouchListener implements View.OnTouchListener, LockedOnAction, Runnable {

    private static final String TAG = "CardTouchListener";

    private GameScreenController mGsc;

    private GameConfig mGameConfig;

    private ImageView mSrcView;

    private ViewGroup mMovedView;

    private CardLayout mSrcCardLayout;

    /**
     * True only after ACTION_DOWN has built a moved view; UP and MOVE events are ignored until
     * then.
     */
    private boolean mActionDown = false;

    /** 100 ms in nanoseconds */
    private static final int DELAY_DRAG1 = 100000000;

    /** 250 ms in nanoseconds */
    private static final int DELAY_DRAG2 = 250000000;

    /**
     * mDrag1 turns on once a move event arrives at least 100 ms after ACTION_DOWN, and mDrag2 once
     * one arrives after 250 ms; only mDrag2 is read later, by move(), to tell a drag from a tap.
     */
    private boolean mDrag1, mDrag2;

    /**
     * System.nanoTime() at ACTION_DOWN, the base for both drag delays.
     */
    private long mTimePoint;

    /**
     * Last UP or MOVE action, read by run() when the posted runnable executes.
     */
    private int mAction;

    private int mSrcPack;

    /**
     * Views hidden for the drag, keyed by Pack.getCardNDeck of their tag; they are shown again
     * when the drag ends, except those that move() removes from this map.
     */
    private ArrayMap<Integer, View> mInvisibleViews = new ArrayMap<>();

    /**
     * Scratch rect for getGlobalVisibleRect calls where only the offset is used.
     */
    private Rect mBlankRect = new Rect();

    /**
     * Screen offset of the touched card at ACTION_DOWN, which becomes the moved view's starting
     * position.
     */
    private Point globalOffset = new Point();

    private boolean mLockTouch = false;

    public static final String TAG_MOVEDVIEW = "movedView";

    /**
     * Reused result buffer of getCrossTargetViews, so each call overwrites the list the previous
     * call returned.
     */
    private ArrayList<View> mCrossTargetViews = new ArrayList<>();

    private List<View> mTargetViews = new ArrayList<>();

    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Margins are kept as floats so fractional touch deltas add up: three moves of 0.4 px reach
     * 1.2 and shift the view 1 px, where int margins would stay at 0.
     */
    private float mLastLeftMargin;
    private float mLastTopMargin;

    /**
     * Move results per target pack for the current source pack, cleared on each ACTION_DOWN; this
     * map and the actions map are filled together by initCashViewsActionsToMove.
     */
    private SparseArray<List<View>> mCashViewsToMove = new SparseArray<>();

    private SparseArray<List<FlyAction>> mCashActionsToMove = new SparseArray<>();

    /**
     * Views currently set selected, so releaseHighlightedViews can unselect exactly those.
     */
    private ArrayList<View> mHighlightedViews = new ArrayList<>();

    private CardTapListener cardTapListener;

    private ViewGroup.MarginLayoutParams mMovedViewLP;

    public CardTouchListener(GameScreenController gameScreenController) {
        mGsc = gameScreenController;
        mGameConfig = gameScreenController.getGameConfig();
        cardTapListener = new CardTapListener(mGsc);
    }

    @Override
    public void setLockTouch(boolean lockTouch) {
        // The lock is passed to the tap listener too, so the tap-move fallback obeys the same
        // lock.
        mLockTouch = lockTouch;
        cardTapListener.setLockTouch(lockTouch);
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        boolean res = true;
        // While touch is locked and there is no UI move, the event goes to the controller and is
        // not consumed.
        if (mLockTouch && !mGsc.getGamePlayMechanics().hasOnUiMove()) {
            mGsc.onTouch(v, event);
            res = false;
        } else if (mSrcView != null && mSrcView != v) {
            onCancel();
            res = false;
        }
        else {
            ImageView fromImageView = (ImageView) v;
            mSrcView = fromImageView;

            // The view's tag holds its pack as an Integer; a view without one fails the unboxing
            // cast.
            mSrcPack = (int) v.getTag();

            // Masking with 0xFF drops the pointer index bits and leaves the base action code.
            int action = event.getAction() & 0xFF;

            if (action == MotionEvent.ACTION_DOWN) {
                mAction = action;
                mDrag2 = mDrag1 = mActionDown = false;
                mTimePoint = System.nanoTime();
                // A new drag needs UI moves enabled, no lock and no open menu; otherwise the
                // gesture is released and not consumed.
                if (!mGsc.getGamePlayMechanics().hasOnUiMove() || mLockTouch || mGsc.isOpenMenu()) {
                    mSrcView = null;
                    res = false;
                } else {
                    // mSrcCardLayout must be set before getMovedView, which reads it to find and
                    // hide the cards.
                    mSrcCardLayout = (CardLayout) v.getParent();
                    mMovedView = getMovedView(fromImageView);
                    ViewGroup movedView = mMovedView;
                    if (movedView == null) {
                        res = false;
                    } else {
                        clearPointMovedView();
                        movedView.setTag(TAG_MOVEDVIEW);

                        mActionDown = true;

                        mGsc.setSelectCard(mSrcPack, false);

                        // The touched view's screen offset becomes the copy's left margin; the top
                        // margin is made relative to the main view's content by subtracting the
                        // main view's offset and top padding, so the copy appears over the card.
                        v.getGlobalVisibleRect(mBlankRect, globalOffset);
                        ViewGroup mainView = mGsc.getGameMainView();
                        mainView.addView(movedView);
                        Point mainGlobalOffset = new Point();
                        mainView.getGlobalVisibleRect(mBlankRect, mainGlobalOffset);
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();

                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) movedView.getLayoutParams();
                        mMovedViewLP = lp;
                        lp.leftMargin = globalOffset.x;
                        lp.topMargin = globalOffset.y - (mainGlobalOffset.y + mainView.getPaddingTop());

                        mLastLeftMargin = lp.leftMargin;
                        mLastTopMargin = lp.topMargin;

                        v.setVisibility(View.INVISIBLE);

                        // Negative right and bottom margins as large as the main view cancel the
                        // space taken by the left and top margins, so a parent that respects
                        // margins does not shrink the copy as it nears the right or bottom edge.
                        lp.bottomMargin = mainView.getHeight() * -1;
                        lp.rightMargin = mainView.getWidth() * -1;

                        // Candidate targets are fetched once per gesture, and cached move results
                        // are reset because they depend on the source pack.
                        mTargetViews = mGsc.getTargetViews(mSrcPack);
                        mCashViewsToMove.clear();
                        mCashActionsToMove.clear();

                    }
                }
            } else if (mActionDown && action == MotionEvent.ACTION_UP) {
                mAction = action;
                ViewGroup mainView = mGsc.getGameMainView();
                // The release is handled later on the main view's message queue through run(), not
                // inside the touch callback.
                mainView.post(this);
            } else if (mActionDown && action == MotionEvent.ACTION_MOVE) {
                mAction = action;
                // Move events in the first 100 ms after ACTION_DOWN are consumed without moving
                // the view.
                if (!mDrag1) {
                    if (System.nanoTime() - mTimePoint < DELAY_DRAG1) {
                        return true;
                    }
                }
                mDrag1 = true;

                if (!mDrag2) {
                    if (System.nanoTime() - mTimePoint > DELAY_DRAG2) {
                        mDrag2 = true;
                    }
                }

                ViewGroup movedView = mMovedView;
                if (movedView != null && mMovedViewLP != null) {

                    float x = event.getX();
                    float y = event.getY();

                    float dx = x - mLastTouchX;
                    float dy = y - mLastTouchY;

                    mLastTouchX = x;
                    mLastTouchY = y;

                    mLastLeftMargin += dx;
                    mLastTopMargin += dy;

                    mMovedViewLP.leftMargin = (int) mLastLeftMargin;
                    mMovedViewLP.topMargin = (int) mLastTopMargin;

                    // Skipping requestLayout while one is already pending avoids repeating it on
                    // every move event.
                    if (!movedView.isLayoutRequested()) {
                        movedView.requestLayout();
                    }

                    moveAction();
                }
            }
            else {
                // Any other action, such as ACTION_CANCEL, or an UP or MOVE event without a
                // started drag, shows the hidden cards again and removes the moved view.
                ViewGroup movedView = mMovedView;
                if (movedView != null) {
                    ViewGroup mainView = mGsc.getGameMainView();

                    fromImageView.setVisibility(View.VISIBLE);
                    removeMovedView(mainView);
                    clearPointMovedView();

                    for (View view : mInvisibleViews.values()) view.setVisibility(View.VISIBLE);
                    mainView.invalidate();
                }

                mSrcView = null;
            }

        }
        return res;
    }

    @Override
    public void run() {
        // Acts on mAction as it stands when the runnable runs.
        switch (mAction) {
            case MotionEvent.ACTION_UP:
                upAction();
                break;
            case MotionEvent.ACTION_MOVE:
                moveAction();
                break;
        }
    }

    /**
     * Ends a drag. Highlights are dropped first, and then move() decides the outcome. On failure
     * the copy is removed and the source card is shown; on success the copy stays and the screen
     * position of each card in it is stored in the source layout. In both cases, hidden views not
     * taken by the move are shown again.
     */
    private void upAction() {
        ImageView fromImageView = mSrcView;
        ViewGroup movedView = mMovedView;

        releaseHighlightedViews();

        if (fromImageView != null && movedView != null) {

            boolean move = move();
            if (!move) {
                fromImageView.setVisibility(View.VISIBLE);

                removeMovedView(mGsc.getGameMainView());
                clearPointMovedView();
            } else {
                for (int i = 0; i < movedView.getChildCount(); i++) {
                    View view = movedView.getChildAt(i);
                    setMovedPoint(view);
                }
            }

            for (View view : mInvisibleViews.values()) view.setVisibility(View.VISIBLE);
            mSrcView = null;
        }

    }

    /**
     * Records the view's screen position in the source layout under its pack. This is skipped when
     * the view is not visible, when either coordinate is 0, or when mSrcCardLayout was cleared for
     * a tap move.
     */
    private void setMovedPoint(View view) {
        Point point = new Point();
        boolean res = view.getGlobalVisibleRect(mBlankRect, point);

        CardLayout srcCardLayout = mSrcCardLayout;
        if (res && srcCardLayout != null && point.x != 0 && point.y != 0) {
            Integer pack = (Integer) view.getTag();
            if (pack != null) srcCardLayout.putMovedPoint(pack, point);
        }

    }

    /**
     * Highlights the first crossed target whose cached result has views to move, together with
     * those views and each card in the moved view whose Pack.getCard matches one of them. Targets
     * with no views are skipped, and if none remains every highlight is removed.
     */
    private void moveAction() {
        ImageView fromImageView = this.mSrcView;
        if (fromImageView == null) {
            releaseHighlightedViews();
            return;
        }

        Collection<View> targetViews = getCrossTargetViews();

        if (targetViews.isEmpty()) {
            releaseHighlightedViews();
            return;
        }

        for (View targetView : targetViews) {

            int targetPack = (int) targetView.getTag();

            initCashViewsActionsToMove(targetPack);

            List<View> viewsToMove = mCashViewsToMove.get(targetPack);
            if (viewsToMove.size() == 0) continue;

            releaseHighlightedViews();

            for (View view : viewsToMove) {
                if (view == null) continue;
                view.setSelected(true);
                mHighlightedViews.add(view);
            }

            targetView.setSelected(true);
            mHighlightedViews.add(targetView);

            ViewGroup movedView = mMovedView;

            int count = movedView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = movedView.getChildAt(i);

                int pack = (int) view.getTag();
                int card = Pack.getCard(pack);

                for (View view2 : viewsToMove) {
                    if (view2 == null) continue;

                    int pack2 = (int) view2.getTag();
                    int card2 = Pack.getCard(pack2);

                    if (card == card2) {
                        view.setSelected(true);
                        mHighlightedViews.add(view);
                        break;
                    }
                }
            }

            // Only one target is highlighted: the first crossing one in mTargetViews order.
            return;
        }

        releaseHighlightedViews();
    }

    /**
     * Aborts a drag from outside the touch flow by removing the copy and showing the source and
     * hidden cards; the source view and highlights are cleared even when no copy exists.
     */
    public synchronized void onCancel() {
        ImageView fromImageView = mSrcView;
        ViewGroup movedView = mMovedView;
        ViewGroup mainView = mGsc.getGameMainView();

        if (mainView != null && movedView != null) {
            removeMovedView(mainView);

            if (mInvisibleViews != null) {
                if (fromImageView != null) {
                    fromImageView.setVisibility(View.VISIBLE);
                }
                for (View view : mInvisibleViews.values()) view.setVisibility(View.VISIBLE);
            }

            mainView.invalidate();
            clearPointMovedView();
        }
        mSrcView = null;
        releaseHighlightedViews();
    }

    /**
     * Computes the views and fly actions for moving the current source pack to targetPack once per
     * gesture; if either cache entry is missing, both are rebuilt.
     */
    private void initCashViewsActionsToMove(int targetPack) {
        List<View> viewsToMove = mCashViewsToMove.get(targetPack);
        List<FlyAction> actions = mCashActionsToMove.get(targetPack);
        if (viewsToMove == null || actions == null) {
            viewsToMove = new ArrayList<>();
            actions = new ArrayList<>();
            mGsc.createViewsActionsToMove(mSrcPack, targetPack, viewsToMove, actions);

            mCashViewsToMove.put(targetPack, viewsToMove);
            mCashActionsToMove.put(targetPack, actions);
        }
    }

    private void releaseHighlightedViews() {
        for (View view : mHighlightedViews) view.setSelected(false);
        mHighlightedViews.clear();
    }

    /**
     * Collects targets whose screen rect overlaps the moved view, skipping null entries, the
     * source view and views that share the source's parent.
     */
    private List<View> getCrossTargetViews() {
        mCrossTargetViews.clear();
        ImageView fromImageView = mSrcView;

        ViewGroup movedView = mMovedView;
        if (fromImageView == null || movedView == null) return mCrossTargetViews;

        for (View view : mTargetViews) {
            if (fromImageView == view) continue;
            if (view == null) continue;
            if (fromImageView.getParent() == view.getParent()) continue;

            if (isCross(view, movedView)) mCrossTargetViews.add(view);
        }

        return mCrossTargetViews;
    }

    /**
     * Rect.intersects needs a non-empty overlap, so rects that only share an edge do not count.
     */
    private boolean isCross(View v1, View v2) {
        Rect r1 = new Rect();
        v1.getGlobalVisibleRect(r1);

        Rect r2 = new Rect();
        v2.getGlobalVisibleRect(r2);

        return Rect.intersects(r1, r2);
    }

    /**
     * Plays the move to the first crossed target that has fly actions and returns true; if every
     * crossed target has none, it shows a wrong-move hint. With no crossing, a release before 250
     * ms, and tap moving enabled, it returns the tap listener's result and clears the layout so no
     * points get recorded. For example, a release at 200 ms over nothing tries a tap move, and at
     * 300 ms it returns false.
     */
    private boolean move() {
        ImageView fromImageView = mSrcView;
        if (fromImageView == null) return false;

        Collection<View> targetViews = getCrossTargetViews();

        if (targetViews.isEmpty()) {
            if (!mDrag2 && mGameConfig.isMoveByTapping()) {
                mSrcCardLayout = null;
                return cardTapListener.onDoubleClick(mSrcPack);
            }
            return false;
        }

        for (View targetView : targetViews) {
            int targetPack = (int) targetView.getTag();

            initCashViewsActionsToMove(targetPack);

            List<View> viewsToMove = mCashViewsToMove.get(targetPack);
            List<FlyAction> actions = mCashActionsToMove.get(targetPack);

            if (actions.size() == 0) continue;

            // Cards that fly are dropped from mInvisibleViews, so upAction leaves them hidden.
            for (int i = 0; i < viewsToMove.size(); i++) {
                View view = viewsToMove.get(i);
                if (view == null) continue;
                int cardNDeck = Pack.getCardNDeck((int) view.getTag());
                mInvisibleViews.remove(cardNDeck);
            }

            mGsc.moveByUser(actions, true);
            return true;
        }

        mGsc.showWrongMove();
        return false;
    }

    /**
     * Builds the floating copy for the touched pack's sub-packs and hides the originals. For one
     * sub-pack only the touched view is hidden; otherwise every card view in the source layout
     * whose pack is listed is hidden. It returns null, with nothing hidden, when the tag is
     * missing or the controller gives no sub-packs.
     */
    private ViewGroup getMovedView(ImageView v) {
        mInvisibleViews.clear();

        Integer pack = (Integer) v.getTag();
        if (pack == null) return null;

        List<Integer> trueSubPacks = mGsc.getSubPacks(pack);
        if (trueSubPacks.size() == 0) return null;

        CardLayout srcCardLayout = mSrcCardLayout;

        /** Create movedView */
        if (trueSubPacks.size() == 1) {
            View touchedCardView = mSrcView;
            touchedCardView.setVisibility(View.INVISIBLE);

            int pack1 = (int) touchedCardView.getTag();
            mInvisibleViews.put(Pack.getCardNDeck(pack1), touchedCardView);
        } else {
            int count = srcCardLayout.getCardViewsCount();
            for (int i = 0; i < count; i++) {
                View cardView = srcCardLayout.getCardViewAt(i);
                int pack1 = (int) cardView.getTag();
                if (trueSubPacks.contains(pack1)) {
                    cardView.setVisibility(View.INVISIBLE);
                    mInvisibleViews.put(Pack.getCardNDeck(pack1), cardView);
                }
            }
        }

        CardLayout movedView = srcCardLayout.createFlyLayout();

        CardLayout.addCards(movedView, trueSubPacks,
                mGsc.getCardDensityDpi(), mGameConfig.getDesignDeck());

        // A copy holding several cards takes the parent's full height, while a single card wraps
        // its content.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (trueSubPacks.size() > 1) height = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height);
        movedView.setLayoutParams(lp);

        return movedView;
    }

    /**
     * Removes the first view tagged as the moved view from the group; the method is static and
     * needs no listener instance.
     */
    public static void removeMovedView(ViewGroup viewGroup) {
        View view = viewGroup.findViewWithTag(TAG_MOVEDVIEW);
        if (view != null) viewGroup.removeView(view);
    }

    private void clearPointMovedView() {
        CardLayout srcCardLayout = mSrcCardLayout;
        if (srcCardLayout != null) srcCardLayout.clearMovedPoints();
    }

}
