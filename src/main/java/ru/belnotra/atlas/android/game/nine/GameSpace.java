/*
 * Keeps the state of a nine game on top of MPGameFields: scores per player, round and move
 * counters, the ids of the player who began the round, the one to move and the round winner, and
 * the bank. prepare resets these for a new game, and write and read stream them after the base
 * fields in one fixed order. MoveLogStatus holds the same values except moveBlanks, so
 * createMoveLogStatus can record a point in play and copyFrom can return to it.
 */
package ru.belnotra.atlas.android.game.nine;

import java.io.IOException;
import java.util.Arrays;

import ru.belnotra.cardsdk.game.MPGameFields;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Streaming;

public class GameSpace extends MPGameFields {
	/**
	 * Its write and read lay out fields exactly as GameSpace does, minus the trailing moveBlanks
	 * array.
	 */
	public static class MoveLogStatus implements Streaming {
		public static final byte serialVersionUID = 1;

		public short[] playerScore;
		public int numRound;
		public int numMove;
		public int playerIdBeginRound;
		public int playerIdMove;
		public int bank;
		public int playerWonRound;

		@Override
		public byte getClassId() {
			return 93; // ]
		}

		@Override
		public byte getClassVersion() {
			return 1;
		}

		@Override
		public void write(ArgsOutputStream aos) throws IOException {
			aos.writeShort(numRound);
			aos.writeInt(numMove);
			aos.writeByte(playerIdBeginRound);
			aos.writeByte(playerIdMove);
			aos.writeByte(playerWonRound);
			aos.writeShort(bank);
			aos.writeShortArray(playerScore);
		}

		@Override
		public void read(ArgsInputStream ais) throws IOException {
			numRound = ais.readShort();
			numMove = ais.readInt();
			playerIdBeginRound = ais.readByte();
			playerIdMove = ais.readByte();
			playerWonRound = ais.readByte();
			bank = ais.readShort();
			playerScore = ais.readShortArray();
		}
	}

	public static final int GF_HUMAN_MOVED = 20;

	public static final byte serialVersionUID = 3;

	public short[] playerScore;
	public int[] moveBlanks;
	public int numRound;
	public int numMove;
	public int playerIdBeginRound;
	public int playerIdMove;
	public int playerWonRound;
	public int bank;

	@Override
	public byte getClassId() {
		return 107; // k
	}

	@Override
	public byte getClassVersion() {
		return 3;
	}

	@Override
	protected int[] createPacks() {
		return new int[72];
	}

	public void prepare(boolean isMPGame, int numPlayers, int score) {
		// Read before super.prepare, so the arrays are reallocated only when the player count
		// changes or they were never made.
		int nPlayersOld = playerSize;

		super.prepare(isMPGame, numPlayers);

		if ((numPlayers != nPlayersOld) || (playerScore == null) || (moveBlanks == null)) {
			playerScore = new short[numPlayers];
			// Four entries regardless of numPlayers.
			moveBlanks = new int[4];
		}

		// первый игрок — человек, остальные — компьютер
		playerFlags[0].set(0);
		for (int i = 0; i < numPlayers; i++) {
			if (i != 0)
				playerFlags[i].set(2);
		}

		gameDialog = null;
		// Every player starts with the given score, e.g. prepare(false, 3, 100) gives scores {100,
		// 100, 100}.
		Arrays.fill(playerScore, (short) score);
		numRound = 0;
		numMove = 0;
		// -1 stands for no player yet; these ids are written as single bytes.
		playerIdBeginRound = -1;
		playerIdMove = 0;
		playerWonRound = -1;
		bank = 0;
	}

	@Override
	public void write(ArgsOutputStream aos) throws IOException {
		super.write(aos);
		// read must take fields in this exact order and width (short, int, byte, byte, byte,
		// short), or every later field shifts.
		aos.writeShort(numRound);
		aos.writeInt(numMove);
		aos.writeByte(playerIdBeginRound);
		aos.writeByte(playerIdMove);
		aos.writeByte(playerWonRound);
		aos.writeShort(bank);
		aos.writeShortArray(playerScore);
		aos.writeIntArray(moveBlanks);
	}

	@Override
	public void read(ArgsInputStream ais) throws IOException {
		super.read(ais);
		numRound = ais.readShort();
		numMove = ais.readInt();
		playerIdBeginRound = ais.readByte();
		playerIdMove = ais.readByte();
		playerWonRound = ais.readByte();
		bank = ais.readShort();
		playerScore = ais.readShortArray();
		moveBlanks = ais.readIntArray();
	}

	public void copyFrom(MoveLogStatus s) {
		numRound = s.numRound;
		numMove = s.numMove;
		playerIdBeginRound = s.playerIdBeginRound;
		playerIdMove = s.playerIdMove;
		bank = s.bank;
		playerWonRound = s.playerWonRound;
		// Copied so live play cannot alter the stored snapshot; moveBlanks is left as it is.
		playerScore = Arrays.copyOf(s.playerScore, s.playerScore.length);
	}

	public Streaming createMoveLogStatus() {
		MoveLogStatus s = new MoveLogStatus();
		s.numRound = numRound;
		s.numMove = numMove;
		s.playerIdBeginRound = playerIdBeginRound;
		s.playerIdMove = playerIdMove;
		s.bank = bank;
		s.playerWonRound = playerWonRound;
		s.playerScore = Arrays.copyOf(playerScore, playerScore.length);
		return s;
	}
}
