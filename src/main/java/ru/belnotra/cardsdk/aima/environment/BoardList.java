/*
 * Presents one column of a shared byte array as a list of integers. init stores the array and
 * selects the column; get, set and the iterator add getColumnStartIndex() to the row, and set and
 * the iterator are bounded by size().
 */
package ru.belnotra.cardsdk.aima.environment;

import android.support.annotation.NonNull;

import java.util.Iterator;

public abstract class BoardList extends NumericList {

	public static final int MAX_PLAYERS = 3;
	/**
	 * Held by reference from init, so set writes straight into the caller's array.
	 */
	protected byte[] mBoard;

	public void init(byte[] aBoard, int aPlayer) {
		mBoard = aBoard;
		setColumn(aPlayer);
	}

	@Override
	public Integer get(int aRow) {
		final int ix = getColumnStartIndex();
		int result = mBoard[ix + aRow];
		return result;
	}

	@NonNull
	@Override
	public Iterator<Integer> iterator() {
		return new ColumnIterator();
	}

	@Override
	public Integer set(int index, Integer object) {
		// Rows are relative to the column; for example, a column starting at 10 with row 2 reaches
		// mBoard[12].
		if (index >= size() || index < 0) throw new ArrayIndexOutOfBoundsException();
		final int data = object;
		final int i = getColumnStartIndex() + index;
		final int prevData = mBoard[i];
		// The cast keeps only the low 8 bits, so values outside -128..127 wrap, while -1 survives
		// and reads back as -1 because byte is signed.
		mBoard[i] = (byte) data;
		return prevData;
	}

	private class ColumnIterator implements Iterator<Integer> {

		/**
		 * The bounds are fixed when the iterator is created.
		 */
		int index = getColumnStartIndex();
		int endIndex = index + size();

		@Override
		public boolean hasNext() {
			return index < endIndex;
		}

		@Override
		public Integer next() {
			final int result = mBoard[index];
			index++;
			return result;
		}

		@Override
		public void remove() {
		}
	}

}
