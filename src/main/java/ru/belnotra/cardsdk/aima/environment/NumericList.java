package ru.belnotra.cardsdk.aima.environment;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

/**
 * Фиктивный список целых чисел. Фиктивный список
 * позволяет указать колонку, с которой будем работать
 */
public abstract class NumericList implements List<Integer> {

	private static final String TAG = "NumericList";
	/**
	 * Marks an empty row. The list keeps a fixed size, and emptied rows hold this value instead of
	 * being removed.
	 */
	private static final byte EMPTY = -1;
	protected int mCol;
	/**
	 * Saved columns for nested store and restore pairs.
	 */
	private Stack<Integer> mStoreCols = new Stack<>();

	public static int calculateSuit(List<Integer> aPacks, int aSuit) {
		return calculateCard(aPacks, EMPTY, aSuit);
	}

	public static int calculateCard(List<Integer> aPacks) {
		return calculateCard(aPacks, EMPTY, EMPTY);
	}

	public static int calculateValue(List<Integer> aPacks, int aValue) {
		return calculateCard(aPacks, aValue, EMPTY);
	}

	/**
	 * Calculate count of cards in the pack, include only cards that match for pack parameters
	 *
	 * @param aPacks pack
	 * @param aValue value of the card, or EMPTY for not necessary value
	 * @param aSuit suit of card, or EMPTY for not necessary suit
	 * @return count cards
	 */
	public static int calculateCard(List<Integer> aPacks, int aValue, int aSuit) {
		int result = 0;
		// A non-negative value is reduced modulo 13, so 14 becomes 1. EMPTY stays -1 because the
		// Java remainder keeps the sign of the dividend.
		aValue = aValue % 13;
		// Each filter combination has its own loop. EMPTY rows are never counted.
		if (aValue == EMPTY && aSuit == EMPTY) {
			for (int row = 0; row < aPacks.size(); row++) {
				final int pack = aPacks.get(row);
				if (pack == EMPTY) continue;
				result++;
			}
		} else if (aValue == EMPTY) {
			for (int row = 0; row < aPacks.size(); row++) {
				final int pack = aPacks.get(row);
				if (pack == EMPTY) continue;
				final int card = Pack.getCard(pack);
				if (UCard.getSuit(card) != aSuit) continue;
				result++;
			}
		} else if (aSuit == EMPTY) {
			for (int row = 0; row < aPacks.size(); row++) {
				final int pack = aPacks.get(row);
				if (pack == EMPTY) continue;
				final int card = Pack.getCard(pack);
				if (UCard.getValue(card) != aValue) continue;
				result++;
			}
		} else {
			for (int row = 0; row < aPacks.size(); row++) {
				final int pack = aPacks.get(row);
				if (pack == EMPTY) continue;
				final int card = Pack.getCard(pack);
				if (UCard.getValue(card) != aValue || UCard.getSuit(card) != aSuit) continue;
				result++;
			}
		}
		return result;
	}

	/**
	 * Moves the non-empty packs to the front in their original order. What fills the tail depends
	 * on this list's clear and add.
	 */
	public static void removeToVoids(List<Integer> aPacks) {
		List<Integer> result = new ArrayList<>();
		for (int row = 0; row < aPacks.size(); row++) {
			final int pack = aPacks.get(row);
			if (pack == EMPTY) continue;
			result.add(pack);
		}
		aPacks.clear();
		aPacks.addAll(result);
	}

	/**
	 * Find first pack of exist card in list
	 *
	 * @param aPacks pack
	 * @param aValue value of the card, or EMPTY for not necessary value
	 * @param aSuit suit of card, or EMPTY for not necessary suit
	 * @return pack
	 */
	public static int getPack(List<Integer> aPacks, int aValue, int aSuit) {
		int result = EMPTY;
		// Returns the first match in row order, or EMPTY when nothing matches or the list has no
		// rows.
		aValue = aValue % 13;
		for (int row = 0; row < aPacks.size(); row++) {
			final int pack = aPacks.get(row);
			if (pack == EMPTY) continue;
			final int card = Pack.getCard(pack);
			if ((aValue == EMPTY || UCard.getValue(card) == aValue) && (aSuit == EMPTY || UCard.getSuit(card) == aSuit)) {
				result = pack;
				break;
			}
		}
		return result;
	}

	/**
	 * Find first pack of exist card in list
	 *
	 * @param aPacks pack
	 * @param aValue value of the card, or EMPTY for not necessary value
	 * @param aSuit suit of card, or EMPTY for not necessary suit
	 * @return pack
	 */
	public static int getPack(int[] aPacks, int aValue, int aSuit) {
		int result = EMPTY;
		aValue = aValue % 13;
		for (int pack : aPacks) {
			if (pack == EMPTY) continue;
			final int card = Pack.getCard(pack);
			if ((aValue == EMPTY || UCard.getValue(card) == aValue) && (aSuit == EMPTY || UCard.getSuit(card) == aSuit)) {
				result = pack;
				break;
			}
		}
		return result;
	}

	public static int indexOfCard(List<Integer> aPacks, int aCard) {
		int result = -1;
		for (int row = 0, size = aPacks.size(); row < size; row++) {
			final int pack = aPacks.get(row);
			if (pack == EMPTY) continue;
			// Compares card and deck bits, so the same card from another deck does not match. The
			// result is a row index or -1.
			if (Pack.getCardNDeck(pack) != aCard) continue;
			result = row;
			break;
		}
		return result;
	}

	/**
	 * Set column which this list will be work.
	 *
	 * @param aCol column number
	 * @return modified instance of list
	 */
	public NumericList setColumn(int aCol) {
		mCol = aCol;
		return this;
	}

	/**
	 * Column which this list will be work
	 *
	 * @return column number
	 */
	public int getColumn() {
		return mCol;
	}

	/**
	 * Return data of desired column and row
	 * @param aCol number of column
	 * @param aRow number of row
	 * @return integer data
	 */
	public int get(int aCol, int aRow) {
		// The column change outlives the call. Wrap it in store and restore to keep the caller's
		// column.
		mCol = aCol;
		return get(aRow);
	}

	/**
	 * Store number of columns
	 */
	public void store() {
		mStoreCols.push(mCol);
	}

	/**
	 * Restore number of columns
	 */
	public void restore() {
		// An unmatched restore only logs and leaves the column unchanged.
		if (mStoreCols.empty()) Log.w(TAG, "restore without call store");
		else mCol = mStoreCols.pop();
	}

	@Override
	public void add(int aIndex, Integer aObject) {
		final int size = size();
		for (int row = size - 1; row >= aIndex; row--) {
			final int item = get(row);
			if (row + 1 < size) set(row + 1, item);
		}
		set(aIndex, aObject);
	}

	@Override
	public boolean add(Integer aObject) {
		// Fills the first EMPTY row. When no EMPTY row is left, the object is dropped but true is
		// still returned.
		for (int row = 0; row < size(); row++) {
			if (get(row) == EMPTY) {
				set(row, aObject);
				break;
			}
		}
		return true;
	}

	/**
	 * Works like add, but returns the row used, or -1 when every row is occupied.
	 */
	public int set(Integer aObject) {
		int result = -1;
		for (int row = 0; row < size(); row++) {
			if (get(row) == EMPTY) {
				set(row, aObject);
				result = row;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean addAll(int aIndex, Collection<? extends Integer> aCollection) {
		return false;
	}

	@Override
	public boolean addAll(Collection<? extends Integer> aCollection) {
		for (int pack : aCollection) {
			add(pack);
		}
		// Returns true for any non-empty collection, even if some items found no free row.
		return aCollection.size() > 0;
	}

	@Override
	public void clear() {
	}

	@Override
	public boolean contains(Object aObject) {
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> aCollection) {
		return false;
	}

	@Override
	public Integer get(int aRow) {
		return null;
	}

	@Override
	public int indexOf(Object aObject) {
		final int size = size();
		int result = -1;
		for (int row = 0; row < size; row++) {
			final int pack = get(row);
			// EMPTY rows are skipped, so indexOf(-1) is always -1.
			if (pack == EMPTY) continue;
			if (!aObject.equals(pack)) continue;
			result = row;
			break;
		}
		return result;
	}

	@Override
	public boolean isEmpty() {
		// Counts rows that are not EMPTY, so a list holding only EMPTY rows is empty even when
		// size() is not 0.
		boolean result = calculateCard(this) == 0;
		return result;
	}

	@NonNull
	@Override
	public Iterator<Integer> iterator() {
		return null;
	}

	@Override
	public int lastIndexOf(Object aObject) {
		return 0;
	}

	@NonNull
	@Override
	public ListIterator<Integer> listIterator() {
		return null;
	}

	@NonNull
	@Override
	public ListIterator<Integer> listIterator(int aIndex) {
		return null;
	}

	@Override
	public Integer remove(int aRow) {
		// The row is set to EMPTY rather than removed. Later rows keep their indices and size does
		// not change.
		final int result = get(aRow);
		set(aRow, (int) EMPTY);
		return result;
	}

	@Override
	public boolean remove(Object aObject) {
		boolean result = false;
		for (int row = 0; row < size(); row++) {
			// Only the first matching row is cleared.
			if (aObject.equals(get(row))) {
				set(row, (int) EMPTY);
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> aCollection) {
		return false;
	}

	@Override
	public boolean retainAll(Collection<?> aCollection) {
		return false;
	}

	@Override
	public Integer set(int aIndex, Integer aObject) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

	/**
	 * @param aFromPos start index
	 * @param aToPos end index
	 * @return new list contains part of this list
	 */
	@NonNull
	@Override
	public List<Integer> subList(int aFromPos, int aToPos) {
		// Returns a copy, so writes to it do not reach this list. EMPTY rows are copied as -1.
		List<Integer> result = new ArrayList<>();
		for (int row = aFromPos; row < aToPos; row++) {
			result.add(get(row));
		}
		return result;
	}

	/**
	 * Order of cards in list
	 *
	 * @return pack of cards with data
	 */
	@NonNull
	@Override
	public Object[] toArray() {
		// Holds one entry per row, with EMPTY rows included as -1.
		Object[] result = new Object[size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = get(i);
		}
		return result;
	}

	@NonNull
	@Override
	public <T> T[] toArray(T[] aArray) {
		return null;
	}

	protected abstract int getColumnStartIndex();

}
