/*
 * Game dialog identified by an id, which is the only field it streams.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class PlayDialog extends GameDialog {
	public static final long serialVersionUID = 1L;

	private int mId;

	@Override
	public byte getClassId() {
		return 25;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	public PlayDialog() {
		super();
	}

	public PlayDialog(int id) {
		mId = id;
	}

	@Override
	public int getId() {
		return mId;
	}

	/**
	 * The id is written as a single byte, and subclasses append their own fields after it.
	 */
	@Override
	public void write(ArgsOutputStream sos) throws IOException {
		sos.writeByte(mId);
	}

	@Override
	public void read(ArgsInputStream sis) throws IOException {
		mId = sis.readByte();
	}
}
