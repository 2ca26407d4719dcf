/*
 * Play dialog bound to a player seat, adding the player to the streamed dialog id.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class MPPlayDialog extends PlayDialog {
	public static final long serialVersionUID = 1L;

	private int mPlayer;

	@Override
	public byte getClassId() {
		return 26;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	public MPPlayDialog() {
		super();
	}

	public MPPlayDialog(int id, int player) {
		super(id);
		mPlayer = player;
	}

	public int getPlayer() {
		return mPlayer;
	}

	@Override
	public void write(ArgsOutputStream sos) throws IOException {
		super.write(sos);
		// The player is written as one byte after the parent's id, and read takes the fields back
		// in the same order.
		sos.writeByte(mPlayer);
	}

	@Override
	public void read(ArgsInputStream sis) throws IOException {
		super.read(sis);
		mPlayer = sis.readByte();
	}

}
