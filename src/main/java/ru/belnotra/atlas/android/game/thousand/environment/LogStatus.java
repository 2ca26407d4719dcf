package ru.belnotra.atlas.android.game.thousand.environment;

/**
 * A game state snapshot kept in the move log; copyTo restores it on undo.
 */
public interface LogStatus {
	void copyTo(GameSpace gs);
}
