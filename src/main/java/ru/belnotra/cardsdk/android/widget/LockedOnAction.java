package ru.belnotra.cardsdk.android.widget;

/**
 * A card touch or click handler that can be locked while the game thread works.
 */
public interface LockedOnAction
{
	void setLockTouch(boolean lockTouch);
}
