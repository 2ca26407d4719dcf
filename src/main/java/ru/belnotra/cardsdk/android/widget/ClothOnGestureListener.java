/*
 * Callbacks for show-press, single-tap, release and double-tap gestures.
 */
package ru.belnotra.cardsdk.android.widget;

public interface ClothOnGestureListener {

    public abstract void onShowPress();

    public abstract void onSingleTap();

    public abstract void onUp();

    public abstract void onDoubleTap();

}
