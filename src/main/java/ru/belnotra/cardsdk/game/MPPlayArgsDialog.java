/*
 * Multiplayer play dialog that carries one extra integer argument, streamed after the parent's id
 * and player fields.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class MPPlayArgsDialog extends MPPlayDialog {
	public static final long serialVersionUID = 1L;

	private int mArg1 = 0;

	@Override
	public byte getClassId() {
		return 24;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	public MPPlayArgsDialog() {
		super();
	}

	public MPPlayArgsDialog(int id, int player) {
		super(id, player);
	}

	@Override
	public void write(ArgsOutputStream sos) throws IOException {
		super.write(sos);
		sos.writeInt(mArg1);
	}

	@Override
	public void read(ArgsInputStream sis) throws IOException {
		super.read(sis);
		mArg1 = sis.readInt();
	}

	public int getArg1AsInt() {
		return mArg1;
	}

	public MPPlayArgsDialog setArg1(int arg1) {
		mArg1 = arg1;
		return this;
	}

	/**
	 * Stores true as 1 and false as 0, and getArg1AsBool treats any nonzero value as true. The
	 * return type is MPPlayDialog, so chaining another subclass setter after this call needs a
	 * cast.
	 */
	public MPPlayDialog setArg1(boolean arg1) {
		mArg1 = (arg1) ? 1 : 0;
		return this;
	}

	public boolean getArg1AsBool() {
		return(0 != mArg1);
	}

}
