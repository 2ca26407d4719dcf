/*
 * Views one column of a shared int array of packs as a list and caches, per column, the count of
 * non-empty packs. The mutating methods drop the current column's cache entry and the -1 entry, so
 * getPackCount recomputes lazily on its next call; clear records 0 instead. store and restore push
 * and pop the column and the array reference together, and the cache is wiped whenever the array
 * object changes.
 */
package ru.belnotra.cardsdk.aima.environment;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

public abstract class PackList extends NumericList {

	private static final String TAG = "PackList";
	private int[] mPacks;
	private Stack<int[]> mStorePacks = new Stack<>();
	/**
	 * Maps a column to its non-empty pack count; a missing key means the count has not been
	 * computed yet.
	 */
	private SparseIntArray packCounts = new SparseIntArray();

	public int[] getPacks() {
		return mPacks;
	}

	public void init(int[] packs, int aCol) {
		// Counts are tied to the array's identity, so a new array clears them, while passing the
		// same array keeps them even if its contents changed elsewhere.
		if(packs != mPacks) packCounts.clear();
		mPacks = packs;
		setColumn(aCol);
	}

	@Override
	public void store() {
		// The column and the array are saved as a pair, so calls to store and restore must match
		// up.
		super.store();
		mStorePacks.push(mPacks);
	}

	@Override
	public void restore() {
		super.restore();
		if (mStorePacks.empty()) Log.w(TAG, "restore without call store");
		else {
			final int[] packs = mStorePacks.pop();
			// Cached counts belong to one array, so bringing back a different array drops them all.
			if (packs != mPacks) packCounts.clear();
			mPacks = packs;
		}
	}

	@Override
	public Integer get(int aRow) {
		final int ix = getColumnStartIndex();
		int result = mPacks[ix + aRow];
		return result;
	}

	@NonNull
	@Override
	public Iterator<Integer> iterator() {
		return new ColumnIterator();
	}

	@NonNull
	@Override
	public ListIterator<Integer> listIterator() {
		return new ColumnListIterator();
	}

	private class ColumnListIterator implements ListIterator<Integer> {

		int nextIndex = getColumnStartIndex();
		/**
		 * nextIndex is an absolute position in mPacks, while prevIndex is relative to the column.
		 * For example, with a column starting at 20, one call to next leaves nextIndex at 21 and
		 * prevIndex at 0.
		 */
		int prevIndex = -1;
		int objectIndex;
		int endIndex = nextIndex + size();
		/**
		 * Captured at creation so that remove and set invalidate the column the iterator was built
		 * for, even if mCol changes later.
		 */
		final int column = mCol;

		@Override
		public void add(Integer aObject) {
		}

		@Override
		public boolean hasNext() {
			return nextIndex < endIndex;
		}

		@Override
		public boolean hasPrevious() {
			return false;
		}

		@Override
		public Integer next() {
			// Remembers the last element returned, so that remove and set know which slot to
			// write.
			objectIndex = nextIndex;
			final int result = mPacks[objectIndex];
			nextIndex++;
			prevIndex++;
			return result;
		}

		@Override
		public int nextIndex() {
			return nextIndex;
		}

		@Override
		public Integer previous() {
			objectIndex = nextIndex - 1;
			final int result = mPacks[objectIndex];
			nextIndex--;
			prevIndex--;
			return result;
		}

		@Override
		public int previousIndex() {
			return prevIndex;
		}

		@Override
		public void remove() {
			packCounts.delete(column);
			packCounts.delete(-1);
			// Writes -1 to mark the slot empty instead of shifting the later rows up.
			mPacks[objectIndex] = -1;
		}

		@Override
		public void set(Integer aObject) {
			int pack = aObject;
			packCounts.delete(column);
			packCounts.delete(-1);
			mPacks[objectIndex] = pack;
		}
	}

	private class ColumnIterator implements Iterator<Integer> {
		int index = getColumnStartIndex();
		int endIndex = index + size();

		@Override
		public boolean hasNext() {
			return index < endIndex;
		}

		@Override
		public Integer next() {
			final int result = mPacks[index];
			index++;
			return result;
		}

		@Override
		public void remove() {
		}
	}

	@Override
	public void add(int aIndex, Integer aObject) {
		// super.add writes through the overridden set, which also drops the entry; deleting it
		// again here covers the final state.
		super.add(aIndex, aObject);
		packCounts.delete(mCol);
		packCounts.delete(-1);
	}

	@Override
	public boolean add(Integer aObject) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.add(aObject);
	}

	@Override
	public int set(Integer aObject) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.set(aObject);
	}

	@Override
	public boolean addAll(int aIndex, Collection<? extends Integer> aCollection) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.addAll(aIndex, aCollection);
	}

	@Override
	public boolean addAll(Collection<? extends Integer> aCollection) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.addAll(aCollection);
	}

	@Override
	public Integer remove(int aRow) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.remove(aRow);
	}

	@Override
	public boolean remove(Object aObject) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.remove(aObject);
	}

	@Override
	public boolean removeAll(Collection<?> aCollection) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.removeAll(aCollection);
	}

	@Override
	public boolean retainAll(Collection<?> aCollection) {
		packCounts.delete(mCol);
		packCounts.delete(-1);
		return super.retainAll(aCollection);
	}

	@Override
	public boolean isEmpty() {
		// Uses the cached count rather than rescanning the column on each call.
		return getPackCount() == 0;
	}

	@Override
	public Integer set(int aRow, Integer aObject) {
		// Rows outside 0..size()-1 throw before any write or cache change happens.
		if (aRow >= size() || aRow < 0) throw new ArrayIndexOutOfBoundsException();
		packCounts.delete(mCol);
		packCounts.delete(-1);
		final int i = getColumnStartIndex() + aRow;
		final int prevPack = mPacks[i];
		mPacks[i] = aObject;
		return prevPack;
	}

	@Override
	public void clear() {
		final int start = getColumnStartIndex();
		final int end = start + size();
		// Clear with empty numbers
		Arrays.fill(mPacks, start, end, -1);
		// A cleared column is known to hold zero packs, so the count is stored directly rather
		// than dropped.
		packCounts.put(mCol, 0);
		packCounts.delete(-1);
	}

	/**
	 * Get pack count
	 *
	 * @return number of exist pack (not empty)
	 */
	public int getPackCount() {
		// The -1 default marks a column that is not cached. The first call scans the column with
		// calculateCard, and later calls return the stored value until a change drops it.
		int packCount = packCounts.get(mCol, -1);
		if (packCount == -1) {
			packCount = calculateCard(this);
			packCounts.put(mCol, packCount);
		}
		return packCount;
	}

	/**
	 * Set column which this list will be work.
	 *
	 * @param aCol column number
	 * @return modified instance of list
	 */
	public PackList setColumn(int aCol) {
		// Only narrows the return type so that chained calls keep PackList; the cache needs no
		// change because it is keyed by column.
		super.setColumn(aCol);
		return this;
	}

	public abstract int getColumnName();
	public abstract int columnSize();

}
