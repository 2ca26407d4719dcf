/*
 * Holds the saved state of a solitaire game: the 275-slot pack array laid out by PacksFactory,
 * blank indexes for its seven columns, four homes and two decks, the scoring referee and an
 * auto-move flag. prepare runs before each new game, replacing the referee only when
 * RefereeSolitaire.createStatsId gives a different id, and passes scoreSaved on so a RefereeVegas
 * can carry its score over. read and write must keep the same field order after the GameFields
 * part.
 */
package ru.belnotra.atlas.android.game.solitaire;

import java.io.IOException;

import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class GameSpace extends GameFields {

	public static final byte serialVersionUID = 4;

	public int[] columnBlanks;
	public int[] homeBlanks;
	public int closedDeckBlank;
	public int openDeckBlank;

	public Referee referee;

	/* Internal parameters: */
	public boolean autoMoveRequest;

	@Override
	public byte getClassId() {
		return 110;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public void prepare(boolean networkIsConnected, int scoring, boolean countTime, boolean scoreSaved) {
		super.prepare(networkIsConnected);

		// Both arrays are reallocated together if either one is missing.
		if(columnBlanks == null || homeBlanks == null) {
			columnBlanks = new int[PacksFactory.MAX_COLUMN];
			homeBlanks = new int[PacksFactory.MAX_HOME];
		}

		/* Create the referee, if necessary: */
		if(referee == null || referee.currentStatsId != RefereeSolitaire.createStatsId(scoring, countTime))
			referee = RefereeSolitaire.getInstance(scoring, countTime);

		referee.prepare(scoreSaved);

		/* Internal parameters: */
		autoMoveRequest = false;
		// Only the deck blanks return to -1; the column and home arrays keep their values.
		closedDeckBlank = -1;
		openDeckBlank = -1;
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);

		columnBlanks = is.readIntArray();
		homeBlanks = is.readIntArray();
		closedDeckBlank = is.readInt();
		openDeckBlank = is.readInt();
		referee = (Referee) is.readStreaming();
		autoMoveRequest = is.readBoolean();
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);

		os.writeIntArray(columnBlanks);
		os.writeIntArray(homeBlanks);
		os.writeInt(closedDeckBlank);
		os.writeInt(openDeckBlank);
		os.writeStreaming(referee);
		os.writeBoolean(autoMoveRequest);
	}

	@Override
	protected int[] createPacks() {
		return new int[PacksFactory.PACKS_SIZE];
	}

}
