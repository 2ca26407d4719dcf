/*
 * Snapshots only GameSpace.rowMove and restores it with copyTo; it streams under class id 118 and
 * version 1.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class MoveTrickLogStatus implements Streaming, LogStatus {

	public static final byte serialVersionUID = 1;
	
	private int mRowMove;
	
	@Override
	public byte getClassId() {
		return 118;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public MoveTrickLogStatus() {}

	public MoveTrickLogStatus(GameSpace gs) {
		mRowMove = gs.rowMove;
	}

	@Override
	public void copyTo(GameSpace gs) {
		gs.rowMove = mRowMove;
	}

	@Override
	public void write(ArgsOutputStream out) throws IOException {
		// rowMove is written as a single byte, so it must fit in a byte to survive read.
		out.writeByte(mRowMove);
	}

	@Override
	public void read(ArgsInputStream in) throws IOException {
		mRowMove = in.readByte();
	}
}
