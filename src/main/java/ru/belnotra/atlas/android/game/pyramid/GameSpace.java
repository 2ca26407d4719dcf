/*
 * Holds the saved state of a pyramid game: a 156-slot pack array from createPacks, a 28-entry
 * columnBlanks array, three single blank indexes, the scoring referee and a pending-moves flag.
 * prepare runs before a new game and keeps the current referee only while its stats id still
 * matches the requested scoring and timer flag. read and write stream the same fields in the same
 * order after the GameFields part, so a change to one must be mirrored in the other.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.io.IOException;

import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace extends GameFields {

	public static final byte serialVersionUID = 3;

	public int columnBlanks[];
	public int homeBlank;
	public int closedDeckBlank;
	public int openDeckBlank;

	public Referee referee;

	/* Internal parameters: */
	public boolean mHasMovesRequest;

	@Override
	public byte getClassId() {
		return 108;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public void prepare(boolean networkIsConnected, int scoring, boolean countTime) {
		super.prepare(networkIsConnected);

		// Allocated once and then kept across prepare calls; its contents are not cleared here.
		if(columnBlanks == null) {
			columnBlanks = new int[28];
		}

		/* Create the referee, if necessary: */
		if(referee == null || referee.currentStatsId != RefereePyramid.createStatsId(scoring, countTime))
			referee = RefereePyramid.getInstance(scoring, countTime);

		referee.prepare(false);

		/* Internal parameters: */
		mHasMovesRequest = false;
		// The three blank indexes restart at -1 on every prepare.
		closedDeckBlank = -1;
		openDeckBlank = -1;
		homeBlank = -1;
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);

		columnBlanks = is.readIntArray();
		homeBlank = is.readInt();
		closedDeckBlank = is.readInt();
		openDeckBlank = is.readInt();
		referee = (Referee) is.readStreaming();
		mHasMovesRequest = is.readBoolean();
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);

		os.writeIntArray(columnBlanks);
		os.writeInt(homeBlank);
		os.writeInt(closedDeckBlank);
		os.writeInt(openDeckBlank);
		os.writeStreaming(referee);
		os.writeBoolean(mHasMovesRequest);
	}

	@Override
	protected int[] createPacks() {
		return new int[156];
	}

}
