/*
 * Keeps an undo/redo history of moves as a list with a cursor, ixNext, pointing just past the
 * latest applied move. Undo steps back with getPrevMove, redo steps forward with getNextMove, and
 * adding a move after an undo drops the moves that had been undone. The log is itself a Move, so
 * it streams its inherited fields before the history.
 */
package ru.belnotra.cardsdk.game;

import java.io.IOException;
import java.util.Vector;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class MoveLog extends Move {
	public static final long serialVersionUID = 1L;

	private Vector<Move> moveList = new Vector<Move>();
	private int ixNext = 0;

	/**
	 * History cap; once it is exceeded, the oldest move is dropped and the cursor shifts down by
	 * one.
	 */
	private int maxLogSize = Short.MAX_VALUE;

	@Override
	public byte getClassId() {
		return 5;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	@Override
	public int getId() {
		return MOVELOG_ID;
	}

	public void removeAllMoves() {
		moveList.clear();
		ixNext = 0;
	}

	public int size() {
		return moveList.size();
	}

	public Move getMoveAt(int ix) {
		return moveList.get(ix);
	}

	/**
	 * Example: with 5 moves and ixNext 3 after two undos, the list is cut to 3, the new move
	 * appended and ixNext becomes 4. The cursor is first clamped into 0..size so it cannot index
	 * outside the list.
	 */
	public void add(Move move) {
		if (ixNext < 0)
			ixNext = 0;
		if (ixNext < moveList.size()) {
			moveList.setSize(ixNext); // new history branch
		}
		if (ixNext > moveList.size())
			ixNext = moveList.size();
		moveList.add(move);
		ixNext++;
		if (moveList.size() > maxLogSize) {
			moveList.remove(0);
			ixNext--;
		}
	}

	/**
	 * Moves the cursor back one and returns the move it now points at, the latest applied move; at
	 * the start the cursor stays at 0 and null is returned.
	 */
	public Move getPrevMove() {
		Move ret = null;
		ixNext--;
		if (ixNext < 0) {
			ixNext = 0;
		} else {
			if (ixNext < moveList.size()) {
				ret = moveList.get(ixNext);
			}
		}
		return ret;
	}

	public Move getCurrentMove() {
		final int ix = ixNext - 1;
		Move ret = null;
		if (ix >= 0 && ix < moveList.size()) {
			ret = moveList.get(ix);
		}
		return ret;
	}

	/**
	 * Returns the move at the cursor and advances past it, or null when there is nothing left to
	 * redo.
	 */
	public Move getNextMove() {
		Move ret = null;
		if (ixNext >= moveList.size()) {
		} else {
			ret = moveList.get(ixNext);
			ixNext++;
		}
		return ret;
	}

	public boolean isUndo() {
		return ixNext > 0 && ixNext - 1 < moveList.size();
	}

	public boolean isRedo() {
		return ixNext > -1 && ixNext < moveList.size();
	}

	@Override
	public Move createReverse() {
		final int size = moveList.size();
		final MoveLog ret = new MoveLog();
		// Walks the history newest first, so the new log holds the inverted moves in opposite
		// order.
		for (int ix = size - 1; ix > -1; ix--) {
			Move move = moveList.get(ix);
			final Move moveIx = move.createReverse();
			ret.add(moveIx);
		}

		return ret;
	}

	@Override
	public void write(ArgsOutputStream sos) throws IOException {
		super.write(sos);
		final int size = moveList.size();
		sos.writeInt(size);
		for (int ix = 0; ix < size; ix++) {
			final Move move = moveList.get(ix);
			sos.writeStreaming(move);
		}
		sos.writeInt(ixNext);
		sos.writeInt(maxLogSize);
	}

	@Override
	public void read(ArgsInputStream sis) throws IOException {
		super.read(sis);
		moveList.clear();
		final int size = sis.readInt();
		for (int ix = 0; ix < size; ix++) {
			final Move move = (Move) sis.readStreaming();
			moveList.add(move);
		}
		ixNext = sis.readInt();
		maxLogSize = sis.readInt();
	}

}
