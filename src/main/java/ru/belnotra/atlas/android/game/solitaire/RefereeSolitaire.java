/*
 * Scores a standard solitaire game from the first action of each move, using PacksFactory's pack
 * names, and clamps the total at zero. getInstance and createStatsId agree: mode 1 gives this
 * referee with stats id 0 when timed or 1 otherwise, mode 2 a RefereeVegas with id 2, and other
 * modes a plain Referee with STAT_NOSCORE 3.
 */
package ru.belnotra.atlas.android.game.solitaire;

import java.util.List;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.solitaire.Referee;
import ru.belnotra.cardsdk.game.solitaire.RefereeStandard;

public class RefereeSolitaire extends RefereeStandard {

	public static final byte serialVersionUID = 1;
	public static final int STAT_NOSCORE = 3;

	@Override
	public byte getClassId() {
		return 104;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public static Referee getInstance(int gameMode , boolean countTime) {
		Referee referee;
		switch(gameMode) {
		case 1:
			referee = new RefereeSolitaire(countTime ? 0 : 1);
			break;
		case 2:
			referee = new RefereeVegas(2);
			break;
		default:
			referee = new Referee(STAT_NOSCORE);
			break;
		}
		return referee;
	}

	/*
	 * Return the identifier that corresponds to the kind of score
	 * requested.
	 * This identifier is used to keep the games stats.
	 */
	public static int createStatsId(int gameMode , boolean countTime) {
		int statsId;
		switch(gameMode) {
		case 1:
			statsId = countTime ? 0 : 1;
			break;
		case 2:
			statsId = 2;
			break;
		default:
			statsId = RefereeSolitaire.STAT_NOSCORE;
			break;
		}
		return statsId;
	}

	public RefereeSolitaire() {}

	protected RefereeSolitaire(int currentStatsId) {
		super(currentStatsId);
	}

	@Override
	public void move(List<FlyAction> actions , int scoreMode) {
		super.move(actions , scoreMode);

		int localScore = 0;
		// Only the first action is scored, so the list must not be empty.
		FlyAction a = actions.get(0);
		// Branches are tried in order: open deck to column +5, column to column with equal fromX
		// and toX +5, anything else into home +10, home to column -15.
		if(a.fromName == 8 && a.toName == 6) {
			localScore = 5;
		} else if(a.fromName == 6 && a.toName == 6 && a.fromX == a.toX) {
			localScore = 5;
		} else if(a.fromName != 5 && a.toName == 5) {
			localScore = 10;
		} else if(a.fromName == 5 && a.toName == 6) {
			localScore = -15;
		} else if(a.fromName == 8 && a.toName == 7) {
			if(scoreMode == 1)
				localScore = -100;
			else {
				// Outside score mode 1, returning the open deck to the closed deck costs nothing
				// while viewsDeck is 4 or less and 20 points after that.
				if(viewsDeck <= 4) return;
				localScore = -20;
			}
		}
		int newScore = score + localScore;
		if(newScore < 0) newScore = 0;
		score = newScore;
	}

}
