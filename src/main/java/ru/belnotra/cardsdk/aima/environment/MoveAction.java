/*
 * Holds one card move as four public coordinates and turns it into text, into the Streaming format
 * or into a copy. write emits fromX, fromY, toX and toY as ints, and read consumes them in that
 * same order, so the two must change together. getClassId and getClassVersion label the record for
 * the stream.
 */
package ru.belnotra.cardsdk.aima.environment;

import java.io.IOException;
import java.io.Serializable;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class MoveAction implements Serializable, Streaming, Cloneable {

	public static final long serialVersionUID = 1L;

	public int fromX;
	public int fromY;
	public int toX;
	public int toY;

	public byte getClassId() {
		return 15;
	}

	public byte getClassVersion() {
		return 1;
	}

	public MoveAction() {
	}

	public MoveAction(int fromX, int fromY, int toX, int toY) {
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}

	public String describeType() {
		return getClass().getSimpleName();
	}

	public String describeAttributes() {
		StringBuilder result = new StringBuilder();
		// For example, a move from 1,2 to 3,0 gives [From 1,2 To 3,0], and toString prefixes it
		// with the class name.
		result.append("[").append("From ").append(fromX).append(",")
				.append(fromY);
		result.append(" To ").append(toX).append(",").append(toY);
		result.append("]");
		return result.toString();
	}

	@Override
	public String toString() {
		return (describeType() + describeAttributes());
	}

	@Override
	public void write(ArgsOutputStream aOut) throws IOException {
		aOut.writeInt(fromX);
		aOut.writeInt(fromY);
		aOut.writeInt(toX);
		aOut.writeInt(toY);
	}

	@Override
	public void read(ArgsInputStream aIn) throws IOException {
		fromX = aIn.readInt();
		fromY = aIn.readInt();
		toX = aIn.readInt();
		toY = aIn.readInt();
	}

	@Override
	public MoveAction clone() {
		MoveAction result = null;
		try {
			// A field-by-field copy is enough because all four fields are primitives.
			result = (MoveAction) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

}
