/*
 * Holds one game's state on top of MPGameFields: round, move and dealing counters, trump, per-seat
 * score and trick arrays, the last trick, a hint and a 52-slot excluded-card array. prepare
 * returns these to start-of-game values and reallocates the per-seat arrays only when the seat
 * count changes or one of them is missing. write and read stream the same fields in one order
 * after the superclass's fields, so the two sequences must be changed together.
 */
package ru.belnotra.atlas.android.game.kozel.environment;

import java.io.IOException;
import java.util.Arrays;

import ru.belnotra.atlas.android.game.kozel.hints.GameHint;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.MPGameFields;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace extends MPGameFields {

	public static final byte serialVersionUID = 6;
	
	public static final int PF_ISTRICK = 17; //Player Flag: поданная взятка из карт игрока
	
	public static final int GF_LAST_TRUMP_EXCHANGE = 20;
	public static final int GF_VISIBLE_TAP_DIALOG = 21;

	public Billet billetAfterMove;
	public Billet billetUiAction;
	
	public int screenMenuButtonCode;
	
	public LastTrick lastTrick;
	
	// ai
	public GameHint gameHint;

	public int rowMove;
	public int numRound;
	public int numMove;
	public int numCardDrawing;
	public int playerBeginRound;
	public int playerMove;
	public int playerDealing;
	public int playerBeginDrawing;
	
	public int suitTrump;
	public int countPass;
	
	public short[] playerScore;
	public byte[] playerTrick;
	//точность принятых заказов [1, 20] или ноль, если не принимал заказ
	public int[] playerAccuracyOfOrders;
	//кол-во игр, когда сам доигрывал
	public int[] playerOwnGameCount;
	
	public int moveBlank;
	
	public byte[] playerGameScore;

	//массив исключенных из игры карт
	public byte[] excludedCards;
	
	@Override
	public byte getClassId() {
		return 86;
	}

	@Override
	public byte getClassVersion() {
		return 6;
	}

	@Override
	protected int[] createPacks() {
		// Sized to PacksFactory.PACKS_SIZE, 64 ints: four player columns of 8 rows (0..31)
		// followed by 32 move rows (32..63).
		return new int[PacksFactory.PACKS_SIZE];
	}

	@Override
	public void prepare(boolean networkConnected, int playerSize) {

		// Read before super.prepare so the test below compares against the previous game's count
		// even if the superclass updates playerSize.
		int oldPlayerSize = this.playerSize;

		super.prepare(networkConnected, playerSize);
		
		// A changed seat count or any missing array replaces all six objects together, so their
		// lengths stay equal to playerSize. Otherwise the existing arrays are reused and only
		// cleared below.
		if (playerSize != oldPlayerSize
				|| lastTrick == null || playerScore == null
				|| playerGameScore == null
				|| playerTrick == null 
				|| playerAccuracyOfOrders == null
				|| playerOwnGameCount == null) {

			lastTrick = new LastTrick(playerSize);
			playerScore = new short[playerSize];
			playerGameScore = new byte[playerSize];
			playerTrick = new byte[playerSize];
			playerAccuracyOfOrders = new int[playerSize];
			playerOwnGameCount = new int[playerSize];

		}
		
		if (excludedCards == null) {
			excludedCards = new byte[52];
		}
		
		lastTrick.reset();
		
		gameHint = null;
		
		// Seat 0 gets set(0). The loop skips index 0, so every other seat up to playerSize gets
		// set(2).
		playerFlags[0].set(0);

		for (int i = 0; i < playerSize; i++) {
			if (i != 0) {
				playerFlags[i].set(2);
			}
		}

		gameDialog = null;

		Arrays.fill(playerScore, (short) 0);
		Arrays.fill(playerGameScore, (byte) 0);
		Arrays.fill(playerTrick, (byte) 0);
		Arrays.fill(playerAccuracyOfOrders, 0);
		Arrays.fill(playerOwnGameCount, 0);
		Arrays.fill(excludedCards, (byte) 0);
		
		rowMove = 0;
		numRound = 0;
		numMove = 0;
		numCardDrawing = 0;
		// These seats start at -1, outside the range 0..playerSize-1. playerMove is the exception
		// and starts at seat 0, while suitTrump also starts at -1.
		playerBeginRound = -1;
		playerMove = 0;
		playerDealing = -1;
		playerBeginDrawing = -1;
		suitTrump = -1;
		countPass = 0;
		
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);
		os.writeStreaming(billetAfterMove);
		os.writeStreaming(billetUiAction);
		os.writeShort(screenMenuButtonCode);
		os.writeStreaming(lastTrick);
		os.writeStreaming(gameHint);
		// Most scalars go out narrower than int. rowMove, the seat numbers, suitTrump and
		// countPass take one byte each, and numRound and screenMenuButtonCode are shorts. Only
		// numMove and moveBlank use four bytes.
		os.writeByte(rowMove);
		os.writeShort(numRound);
		os.writeInt(numMove);
		os.writeByte(numCardDrawing);
		os.writeByte(playerBeginRound);
		os.writeByte(playerMove);
		os.writeByte(playerDealing);
		os.writeByte(playerBeginDrawing);
		os.writeByte(suitTrump);
		os.writeByte(countPass);
		os.writeShortArray(playerScore);
		os.writeByteArray(playerTrick);
		os.writeIntArray(playerAccuracyOfOrders);
		os.writeIntArray(playerOwnGameCount);
		os.writeInt(moveBlank);
		os.writeByteArray(playerGameScore);
		os.writeByteArray(excludedCards);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);
		// Each cast must match the object that write put at the same position. The arrays are
		// replaced by what was read, so their lengths come from the stream, not from playerSize.
		billetAfterMove = (Billet) is.readStreaming();
		billetUiAction = (Billet) is.readStreaming();
		screenMenuButtonCode = is.readShort();
		lastTrick = (LastTrick) is.readStreaming();
		gameHint = (GameHint) is.readStreaming();
		rowMove = is.readByte();
		numRound = is.readShort();
		numMove = is.readInt();
		numCardDrawing = is.readByte();
		playerBeginRound = is.readByte();
		playerMove = is.readByte();
		playerDealing = is.readByte();
		playerBeginDrawing = is.readByte();
		suitTrump = is.readByte();
		countPass = is.readByte();
		playerScore = is.readShortArray();
		playerTrick = is.readByteArray();
		playerAccuracyOfOrders = is.readIntArray();
		playerOwnGameCount = is.readIntArray();
		moveBlank = is.readInt();
		playerGameScore = is.readByteArray();
		excludedCards = is.readByteArray();
	}

	@Override
	public String toString() {
		return boardToString();
	}
	
	public String boardToString() {
		// Re-points this thread's shared player and moves lists to packs, so lists fetched earlier
		// on this thread now show this board. Printing the player list leaves it on column 3.
		return "Board"
				+ PacksFactory.getPlayerList(packs).toString()
				+ PacksFactory.getMovesList(packs).toString();
	}

}
