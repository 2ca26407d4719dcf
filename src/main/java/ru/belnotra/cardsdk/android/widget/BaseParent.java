/*
 * Declares one maximum-width query that card layouts and views share as their baseParent.
 */
package ru.belnotra.cardsdk.android.widget;

public interface BaseParent {
	int getMaxWidth();
}
