/*
 * Declares the AUTO_MOVE_ALL dialog id and a streamable dialog class that returns it. Class id 92
 * and version 1 are what the class reports for streaming.
 */
package ru.belnotra.atlas.android.game;

import ru.belnotra.cardsdk.game.GameDialog;

public class GameDialogList {
	public static final int AUTO_MOVE_ALL = 0;
	
	public static class DialogAutoMoveAll
		extends GameDialog {
		public static final long serialVersionUID = 1;
		
		@Override public byte getClassId() {
			return 92;
		}
		
		@Override public byte getClassVersion() {
			return 1;
		}
		
		@Override public int getId() {
			return AUTO_MOVE_ALL;
		}
	}
}
