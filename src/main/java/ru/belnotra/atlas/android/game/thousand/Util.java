/*
 * Holds only a log tag constant and has no methods.
 */
package ru.belnotra.atlas.android.game.thousand;

public final class Util {
	private static final String TAG = "thousand.Util";
}
