/*
 * Holds the full state of one table of the card game on top of the shared MPGameFields base: the
 * score sheet, turn and deal counters, the seats that hold each role, trump, bids, per-player
 * scores, statistics and the trick history. prepare resets all of it for a new game and rebuilds
 * the per-player arrays when the player count changes or any of them is missing. write and read
 * stream every field in one fixed order after the base class data. boardToString renders the hands
 * and moves from the pack array for debugging.
 */
package ru.belnotra.atlas.android.game.thousand.environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.belnotra.atlas.android.game.thousand.ScoreSheet;
import ru.belnotra.atlas.android.game.thousand.hints.GameHint;
import ru.belnotra.atlas.android.statistics.TStatistics;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.MPGameFields;
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace extends MPGameFields {
	public static final int GF_VISIBLE_TAP_DIALOG = 21;
	public static final int GF_HIDDEN_GAME = 22;
	public static final int GF_DECLINE_HIDDEN_GAME = 23;
	public static final int GF_GOLD = 16;
	public static final int GF_END_GOLD = 17;
	public static final int GF_ALLMY = 18;
	public static final int GF_IGNORE_ALLMY = 19;
	public static final int GF_DISTRIBUTION = 20;
	public static final int PF_HIDDEN_MANUAL_CARDS = 18;
	public static final int PF_BARREL = 16;

	/**
	 * Identifiers returned by getClassId and getClassVersion, which mark this class and its stream
	 * layout.
	 */
	private static final byte UID = 0x70;
	public static final byte serialVersionUID = 0x07;

	public ScoreSheet scoreSheet;

	public int rowMove;
	public int numRound;
	public int numGoldRound;
	public int numMove;
	public int numCardDrawing;
	public int playerBeginRound;
	public int playerMove;
	public int playerDealing;
	public int playerBeginDrawing;
	public int playerSetTramp;
	public int playerWinWidow;
	public int playerSetAceTrump;
	public int playerReshuffle;
	public int suitTrump;
	public int countPass;
	public int valueTender;
	public LastTrick hiddenCards;
	public int[] playerAccuracyOfOrders;
	public int[] playerOwnGameCount;
	public int[] moveBlanks;
	public short[] playerValueTender;
	public Billet billetAfterMove;
	public Billet billetUiAction;
	public int screenMenuButtonCode;
	public short[] playerScore;
	public byte[] excludedSuits;
	public TStatistics statistics;
	public GameHint gameHint;
	public Trick[] tricks;

	@Override
	public byte getClassId() {
		return UID;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	@Override
	protected int[] createPacks() {
		// One int slot per board position; 54 is the same size as LeadBoardListFactory.BOARD_SIZE.
		return new int[54];
	}

	@Override
	public void prepare(boolean allowRW, int playerSize) {
		// Read before the base class prepares, so a change in player count can be detected and the
		// per-player arrays rebuilt at the new size.
		int ops = this.playerSize;

		super.prepare(allowRW, playerSize);

		// A changed count or any missing member reallocates all of these together, so afterwards
		// every per-player array has exactly playerSize entries and tricks has 8 slots.
		if (playerSize != ops || (scoreSheet == null) || (hiddenCards == null)
				|| playerScore == null || playerValueTender == null
				|| playerAccuracyOfOrders == null || playerOwnGameCount == null
				|| moveBlanks == null || statistics == null || tricks == null) {
			scoreSheet = new ScoreSheet(playerSize);
			hiddenCards = new LastTrick(playerSize);
			playerScore = new short[playerSize];
			playerValueTender = new short[playerSize];
			playerAccuracyOfOrders = new int[playerSize];
			playerOwnGameCount = new int[playerSize];
			moveBlanks = new int[playerSize];

			statistics = new TStatistics();

			tricks = new Trick[8];
		}

		// Statistics are prepared on every call, not only when they were just created.
		statistics.onPrepare(playerSize);

		// Sized one entry per suit in UCard.SUIT_CDHS; allocated once and kept as it is by later
		// prepares.
		if (excludedSuits == null) {
			excludedSuits = new byte[UCard.SUIT_CDHS.length];
		}

		scoreSheet.reset();
		hiddenCards.reset();

		gameHint = null;

		// Player 0 is given a different flag value from every other seat.
		playerFlags[0].set(0);
		for (int player = 0; player < playerSize; ++player) {
			if (player != 0) {
				playerFlags[player].set(2);
			}
		}

		gameDialog = null;

		Arrays.fill(playerScore, (short) 0);
		Arrays.fill(playerValueTender, (short) 0);
		Arrays.fill(playerAccuracyOfOrders, 0);
		Arrays.fill(playerOwnGameCount, 0);

		rowMove = 0;
		numRound = 0;
		numGoldRound = 0;
		numMove = 0;
		numCardDrawing = 0;
		// -1 marks that no seat or suit holds this role yet, since real indices start at 0;
		// playerMove instead starts at seat 0.
		playerBeginRound = -1;
		playerMove = 0;
		playerDealing = -1;
		playerBeginDrawing = -1;
		playerSetTramp = -1;
		playerWinWidow = -1;
		playerSetAceTrump = -1;
		playerReshuffle = -1;
		suitTrump = -1;
		countPass = 0;
		valueTender = 0;
	}

	@Override
	public void write(ArgsOutputStream out) throws IOException {
		// Fields follow the base class data in a fixed order that read repeats exactly, so adding,
		// removing or reordering a field here needs the same change in read.
		super.write(out);

		out.writeStreaming(scoreSheet);
		out.writeStreaming(billetAfterMove);
		out.writeStreaming(billetUiAction);
		out.writeShort(screenMenuButtonCode);
		out.writeStreaming(hiddenCards);
		out.writeStreaming(gameHint);
		// Player indices, small counts and the trump suit take one byte each, numRound,
		// numGoldRound and valueTender two, numMove four, so values must fit those widths, -1
		// included.
		out.writeByte(rowMove);
		out.writeShort(numRound);
		out.writeShort(numGoldRound);
		out.writeInt(numMove);
		out.writeByte(numCardDrawing);
		out.writeByte(playerBeginRound);
		out.writeByte(playerMove);
		out.writeByte(playerDealing);
		out.writeByte(playerBeginDrawing);
		out.writeByte(playerSetTramp);
		out.writeByte(playerWinWidow);
		out.writeByte(playerSetAceTrump);
		out.writeByte(playerReshuffle);
		out.writeByte(suitTrump);
		out.writeByte(countPass);
		out.writeShort(valueTender);

		out.writeShortArray(playerScore);
		out.writeShortArray(playerValueTender);

		out.writeIntArray(playerAccuracyOfOrders);
		out.writeIntArray(playerOwnGameCount);
		out.writeIntArray(moveBlanks);

		out.writeByteArray(excludedSuits);
		out.writeStreaming(statistics);

		Trick.write(out, tricks);
	}

	@Override
	public void read(ArgsInputStream in) throws IOException {
		super.read(in);

		scoreSheet = (ScoreSheet) in.readStreaming();
		billetAfterMove = (Billet) in.readStreaming();
		billetUiAction = (Billet) in.readStreaming();
		screenMenuButtonCode = in.readShort();
		hiddenCards = (LastTrick) in.readStreaming();
		gameHint = (GameHint) in.readStreaming();
		rowMove = in.readByte();
		numRound = in.readShort();
		numGoldRound = in.readShort();
		numMove = in.readInt();
		numCardDrawing = in.readByte();
		playerBeginRound = in.readByte();
		playerMove = in.readByte();
		playerDealing = in.readByte();
		playerBeginDrawing = in.readByte();
		playerSetTramp = in.readByte();
		playerWinWidow = in.readByte();
		playerSetAceTrump = in.readByte();
		playerReshuffle = in.readByte();
		suitTrump = in.readByte();
		countPass = in.readByte();
		valueTender = in.readShort();

		playerScore = in.readShortArray();
		playerValueTender = in.readShortArray();

		playerAccuracyOfOrders = in.readIntArray();
		playerOwnGameCount = in.readIntArray();
		moveBlanks = in.readIntArray();

		excludedSuits = in.readByteArray();
		statistics = (TStatistics) in.readStreaming();

		// A fresh 8-slot array, the same size prepare allocates, is created before Trick.read
		// fills it.
		tricks = new Trick[8];

		Trick.read(in, tricks);
	}

	@Override
	public String toString() {
		return boardToString();
	}

	public String boardToString() {
		StringBuilder str = new StringBuilder();
		str.append("Board");

		// Two views of the pack array, one from PacksFactory.getPlayerList and one from
		// getMovesList, are printed one after the other.
		List<PackList> list = new ArrayList<PackList>();
		list.add(PacksFactory.getPlayerList(packs));
		list.add(PacksFactory.getMovesList(packs));

		for (PackList l : list) {
			str.append("\n");

			// Exactly three columns are printed whatever playerSize is; an empty column prints
			// only its label, and a column holding two cards prints them as [first,second] with
			// names from UCard.getCardName.
			for (int i = 0; i < 3; ++i) {
				str.append("\nPlayer ").append(i).append(": ");
				l.setColumn(i);
				if (l.size() != 0) {
					str.append("[");
					for (int j = 0; j < l.size(); ++j) {
						int p = l.get(j);
						str.append(UCard.getCardName(Pack.getCard(p)));
						if (j + 1 != l.size()) {
							str.append(",");
						}
					}
					str.append("]");
				}
			}
		}

		return str.toString();
	}
}
