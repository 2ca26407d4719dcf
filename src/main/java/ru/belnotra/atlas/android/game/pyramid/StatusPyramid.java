/*
 * Snapshot of a pyramid referee's score, deck views, home-move streak and deck returns, built by
 * RefereePyramid.createStatus and applied back by its copyFrom.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.io.IOException;

import ru.belnotra.cardsdk.game.solitaire.Status;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class StatusPyramid extends Status {

	public static final byte serialVersionUID = 1;

	public int moveHomeCount;
	public int returnDeckCount;

	@Override
	public byte getClassId() {
		return 100;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public StatusPyramid() {
	}

	public StatusPyramid(int score , int viewsDeck , int moveHomeCount , int returnDeckCount) {
		super(score , viewsDeck);
		this.moveHomeCount = moveHomeCount;
		this.returnDeckCount = returnDeckCount;
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);

		// Written after the superclass fields as a byte then a short; read uses the same widths
		// and order.
		os.writeByte(moveHomeCount);
		os.writeShort(returnDeckCount);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);

		moveHomeCount = is.readByte();
		returnDeckCount = is.readShort();
	}

}
