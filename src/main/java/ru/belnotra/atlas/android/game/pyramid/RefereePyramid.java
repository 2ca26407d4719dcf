/*
 * Scores a pyramid game on top of the standard referee: each move into pack name 5 earns a growing
 * bonus, a move from name 8 to name 7 costs 20 points and is counted, and the total never drops
 * below zero. getInstance and createStatsId map the same mode and timer flag to the same stats id,
 * which GameSpace compares to decide whether to keep its referee. prepare resets both counters,
 * viewDeck and drawDeck reset the streak, and both counters travel through write/read and through
 * StatusPyramid snapshots.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.io.IOException;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.game.solitaire.RefereeStandard;
import ru.belnotra.cardsdk.game.solitaire.Status;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class RefereePyramid extends RefereeStandard {

	public static final byte serialVersionUID = 1;
	public static final int STAT_NOSCORE = 2;
	public static final int MAX_VIEW_DECK = 2;

	public int moveHomeCount;
	public int returnDeckCount;

	@Override
	public byte getClassId() {
		return 101;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	/**
	 * Mode 1 gives a scored referee with stats id 0 when timed and 1 otherwise; any other mode
	 * gives a plain Referee with STAT_NOSCORE.
	 */
	public static Referee getInstance(int gameMode , boolean countTime) {
		Referee referee;
		switch(gameMode) {
		case 1:
			referee = new RefereePyramid(countTime ? 0 : 1);
			break;
		default:
			referee = new Referee(STAT_NOSCORE);
			break;
		}
		return referee;
	}

	/*
	 * Return the identifier that corresponds to the kind of score requested.
	 * This identifier is used to keep the games stats.
	 */
	public static int createStatsId(int gameMode , boolean countTime) {
		int statsId;
		switch(gameMode) {
		case 1:
			statsId = countTime ? 0 : 1;
			break;
		default:
			statsId = RefereePyramid.STAT_NOSCORE;
			break;
		}
		return statsId;
	}

	public RefereePyramid() {}

	protected RefereePyramid(int currentStatsId) {
		super(currentStatsId);
	}

	@Override
	public void prepare(boolean scoreSaved) {
		super.prepare(false);

		moveHomeCount = 0;
		returnDeckCount = 0;
	}

	@Override
	public void viewDeck() {
		super.viewDeck();
		moveHomeCount = 0;
	}

	@Override
	public void drawDeck() {
		super.drawDeck();
		moveHomeCount = 0;
	}

	@Override
	public boolean isAvailableViewDeck(int scoreMode) {
		// scoreMode is ignored; viewing stays allowed while viewsDeck is 0, 1 or 2.
		return viewsDeck <= MAX_VIEW_DECK;
	}

	@Override
	public int getReturnDeckCount() {
		return returnDeckCount;
	}

	@Override
	public void move(List<FlyAction> actions , int scoreMode) {
		super.move(actions, scoreMode);

		for(FlyAction a : actions) {
			if(a.fromName != 5 && a.toName == 5) {
				// Consecutive moves into name 5 earn 10, 13, 16 and so on, until a view, draw or
				// prepare sets the streak back to 0.
				score += 10 + moveHomeCount * 3;
				moveHomeCount++;
			} else if(a.fromName == 8 && a.toName == 7) {
				returnDeckCount++;
				score -= 20;
				// Stops the scan, so actions after the first move from 8 to 7 add nothing.
				break;
			}
		}
		if(score < 0) score = 0;
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);

		moveHomeCount = is.readByte();
		returnDeckCount = is.readShort();
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);

		os.writeByte(moveHomeCount);
		os.writeShort(returnDeckCount);
	}

	@Override
	public Status createStatus() {
		return new StatusPyramid(score , viewsDeck , moveHomeCount , returnDeckCount);
	}

	@Override
	public void copyFrom(Status s) {
		super.copyFrom(s);

		// Other Status types leave both counters unchanged.
		if(s instanceof StatusPyramid) {
			final StatusPyramid ps = (StatusPyramid) s;
			moveHomeCount = ps.moveHomeCount;
			returnDeckCount = ps.returnDeckCount;
		}
	}

}
