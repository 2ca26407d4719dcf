package ru.belnotra.atlas.android.game;

import android.os.Bundle;

/**
 * Turns the game's system-message bundles into chat text and describes the current contract.
 */
public interface IMessageFactory {

	String getMessage(Bundle data, boolean multiPlayer);

	String contractToStringShort();
}
