/*
 * Scores mode 2 of RefereeSolitaire: each game starts 52 points down, a card entering pack name 5
 * earns 5 and one leaving it costs 5, with no floor on the score. mScoreSaved, streamed after the
 * superclass fields, lets prepare carry the running score from game to game.
 */
package ru.belnotra.atlas.android.game.solitaire;

import java.io.IOException;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.solitaire.RefereeStandard;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;

public class RefereeVegas extends RefereeStandard {

	public static final byte serialVersionUID = 1;

	private boolean mScoreSaved;

	@Override
	public byte getClassId() {
		return 105;
	}

	@Override
	public byte getClassVersion() {
		return serialVersionUID;
	}

	public RefereeVegas() {}

	protected RefereeVegas(int currentStatsId) {
		super(currentStatsId);
	}

	@Override
	public void prepare(boolean scoreSaved) {
		// Read before super.prepare so the carry-over uses the previous total; for example 30
		// becomes -22 when scoreSaved was set for this game and the last.
		final int localScore = score;

		super.prepare(scoreSaved);

		if(scoreSaved && mScoreSaved)
			score = localScore - 52;
		else {
			mScoreSaved = scoreSaved;
			score = -52;
		}
	}

	@Override
	public void onTick() {
		time++;
	}

	@Override
	public boolean isAvailableViewDeck(int scoreMode) {
		// In score mode 1 only the first view is allowed; otherwise views 0 to 2 are.
		if(scoreMode == 1 && viewsDeck > 0) return false;
		return viewsDeck <= 2;
	}

	@Override
	public void move(List<FlyAction> actions , int scoreMode) {
		super.move(actions, scoreMode);

		int localScore = 0;
		final FlyAction a = actions.get(0);
		if(a.fromName != 5 && a.toName == 5) localScore = 5;
		else if(a.toName != 5 && a.fromName == 5) localScore = -5;

		score += localScore;
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		super.read(is);
		mScoreSaved = is.readBoolean();
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		super.write(os);
		os.writeBoolean(mScoreSaved);
	}

}
