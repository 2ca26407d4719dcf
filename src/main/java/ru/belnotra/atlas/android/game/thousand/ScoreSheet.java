/*
 * Holds the score grid: one row per round and one Cell per player. Each Cell keeps a score, a
 * tender and bit flags indexed by the constants below. Cells live in one flat list, row after row,
 * at index playerSize * round + player. Any access to a round first appends the missing whole
 * rows, so reads can grow the sheet. Both classes stream their fields in a fixed order that read
 * must mirror.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class ScoreSheet implements Streaming {

	public static final byte serialVersionUID = 1;
	
	public static final int BARREL_ALIVE = 0;
	public static final int BARREL_REMOVE = 1;
	public static final int BARREL_FLAG1 = 2;
	public static final int BOLT_ALIVE = 3;
	public static final int BOLT_REMOVE = 4;
	public static final int BOLT2_ALIVE = 5;
	public static final int BOLT2_REMOVE = 6;
	/** росписные */
	public static final int ROSP_ALIVE = 7;
	public static final int ROSP_REMOVE = 8;
	public static final int IS555_ALIVE = 9;
	/** флаг золотой игры */
	public static final int GOLD_ALIVE = 10;
	/** флаг игры в "закрытую" */
	public static final int HIDDEN_GAME_ALIVE = 11; 
	
	public static class Cell implements Streaming {
		
		public static final byte serialVersionUID = 1;
		
		/**
		 * flags is a bit set holding one bit per column constant of ScoreSheet.
		 */
		int flags, score, tender;

		@Override
		public byte getClassId() {
			return (byte)'r';
		}
		
		@Override
		public byte getClassVersion() {
			return serialVersionUID;
		}
		
		public boolean get(int ix) {
			return ((flags >>> ix) & 1) > 0;
		}
		
		public void set(int ix, boolean value) {
			int mask = 1 << ix;
			if (value) {
				flags |= mask;
			} else {
				// XOR with all ones inverts the mask, so for ix 3 the mask 0b1000 becomes every
				// bit except bit 3 and only that flag is cleared.
				mask ^= 0xffffffff;
				flags &= mask;
			}
		}

		@Override
		public void write(ArgsOutputStream os) throws IOException {
			// The field order must match read: flags, then score, then tender.
			os.writeShort(flags);
			os.writeShort(score);
			os.writeShort(tender);
		}

		@Override
		public void read(ArgsInputStream is) throws IOException {
			flags = is.readShort();
			score = is.readShort();
			tender = is.readShort();
		}
		
	}
	
	private int mPlayerSize;
	private List<Cell> mCells = new ArrayList<Cell>();
	
	/**
	 * Leaves the player count at 0 until read sets it; rowSize and cell lookup need it set first.
	 */
	public ScoreSheet() {
	}
	
	public ScoreSheet(int playerSize) {
		mPlayerSize = playerSize;
	}
	
	@Override
	public byte getClassId() {
		return (byte)'u';
	}
	
	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}
	
	public int getPlayerSize() {
		return mPlayerSize;
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		// размерность таблицы
		os.writeByte(mPlayerSize);
		os.writeStreamingList(mCells);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		// The player count is read first so the flat list can be split into rows; any failure
		// while reading cells is rethrown as IOException.
		mPlayerSize = is.readByte();
		try {
			mCells = (List<Cell>)is.readStreamingList();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	public void reset() {
		mCells.clear();
	}
	
	public int rowSize() {
		// getCellNotNull appends cells a whole row at a time, so this counts complete rows.
		return mCells.size() / mPlayerSize;
	}
	
	public int getScore(int numRound, int player) {
		// Rows before 0 read as 0, so callers can look back from round 0 without checks; the
		// setters have no such guard.
		if (numRound < 0) {
			return 0;
		} else {
			Cell cell = getCellNotNull(numRound, player);
			return cell.score;
		}
	}
	
	public void setScore(int numRound, int player, int value) {
		Cell cell = getCellNotNull(numRound, player);
		cell.score = value;
	}
	
	public void setTender(int numRound, int player, int value) {
		Cell cell = getCellNotNull(numRound, player);
		cell.tender = value;
	}
	
	public int getTender(int numRound, int player) {
		if (numRound < 0) {
			return 0;
		} else {
			Cell cell = getCellNotNull(numRound, player);
			return cell.tender;
		}
	}
	
	public boolean getFlag(int numRound, int player, int flagIndex) {
		if (numRound < 0) {
			return false;
		} else {
			Cell cell = getCellNotNull(numRound, player);
			return cell.get(flagIndex);
		}
	}
	
	public void setFlag(int numRound, int player, int flagIndex, boolean value) {
		Cell cell = getCellNotNull(numRound, player);
		cell.set(flagIndex, value);
	}
	
	/**
	 * Заполнить все ходы для игрока
	 */
	public void fillBoll(int player, int flagIndex, boolean value) {
		// Sets or clears the flag in every existing row for one player without adding rows.
		int roundSize = rowSize();
		for (int numRound = 0;numRound < roundSize;numRound++) {
			Cell cell = getCellNotNull(numRound, player);
			cell.set(flagIndex, value);
		}
	}
	
	public int calculateColumnSum(int player, int flagIndex) {
		return calculateColumnSum(0, player, flagIndex);
	}
	
	public int calculateColumnSum(int startNumRound, int player, int flagIndex) {
		int result = 0;
		int roundSize = rowSize();
		// Counts rows from startNumRound up to the last existing row where the flag is set; a
		// start at or past rowSize gives 0.
		for (;startNumRound < roundSize;startNumRound++) {
			Cell cell = getCellNotNull(startNumRound, player);
			result += cell.get(flagIndex) ? 1 : 0;
		}
		return result;
	}
	
	public void moveFlags(int player, int fromIx, int toIx) {
		moveFlags(player, fromIx, toIx, Integer.MAX_VALUE);
	}
	
	/**
	 * Переместить до count флагов из колонки в
	 * другую начиная со старых ходов
	 */
	public int moveFlags(int player, int fromIx, int toIx, int count) {
		// Moves set flags oldest row first and stops after count moves. Flags in rows 0, 2 and 3
		// with count 2 move rows 0 and 2 and return 2; the overload passes Integer.MAX_VALUE to
		// move them all.
		if (count < 1) {
			return 0;
		}
		int removedCount = 0;
		int roundSize = rowSize();
		for (int numRound = 0;numRound < roundSize;numRound++) {
			if (getFlag(numRound, player, fromIx)) {
				setFlag(numRound, player, fromIx, false);
				setFlag(numRound, player, toIx, true);
				removedCount++;
			}
			if (count == removedCount) {
				break;
			}
		}
		return removedCount;
	}
	
	private Cell getCellNotNull(int numRound, int player) {
		// Uses the last player's index so the loop appends every missing cell to the end of that
		// row. With 3 players and an empty list, round 1 needs index 5, so six cells are added and
		// index 3 is returned for player 0.
		int index = getCellIndex(numRound, mPlayerSize - 1);
		while (index >= mCells.size()) {
			Cell cell = new Cell();
			mCells.add(cell);
		}
		index = getCellIndex(numRound, player);
		return mCells.get(index);
	}
	
	private int getCellIndex(int numRound, int player) {
		return mPlayerSize * numRound + player;
	}
	
}
