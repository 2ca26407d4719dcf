/*
 * Carries the two values a solitaire referee can roll back, score and viewsDeck, and streams them
 * as two big-endian ints in field order. read has to consume exactly what write produced, since
 * the stream holds no field lengths or names.
 */
package ru.belnotra.cardsdk.game.solitaire;

import java.io.IOException;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ClassIds;
import ru.belnotra.cardsdk.util.Streaming;

/**
 * Snapshot of a Referee's undoable state, taken before and after each move and restored by
 * Referee.copyFrom.
 */
public class Status implements Streaming {

	public int score;
	public int viewsDeck;

	public Status() {}

	public Status(int score, int viewsDeck) {
		this.score = score;
		this.viewsDeck = viewsDeck;
	}

	@Override
	public byte getClassId() {
		return ClassIds.SOLITAIRE_STATUS;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	/**
	 * The order of the two writes must match the order of the reads below.
	 */
	@Override
	public void write(ArgsOutputStream os) throws IOException {
		os.writeInt(score);
		os.writeInt(viewsDeck);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		score = is.readInt();
		viewsDeck = is.readInt();
	}

}
