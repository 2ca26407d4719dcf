package ru.belnotra.cardsdk.game.solitaire;

import java.io.IOException;
import java.util.List;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ClassIds;
import ru.belnotra.cardsdk.util.Streaming;

/**
 * Keeps the time, score and deck passes of one patience deal. This plain referee scores nothing
 * and never limits the passes; the clock starts with the first move or draw.
 */
public class Referee implements Streaming {

	public int currentStatsId;
	public int time;
	protected int score;
	/** Times the closed deck was drawn empty. */
	protected int viewsDeck;
	public boolean startTimer;
	public boolean pauseTimer;

	public Referee() {}

	public Referee(int currentStatsId) {
		this.currentStatsId = currentStatsId;
	}

	@Override
	public byte getClassId() {
		return ClassIds.REFEREE;
	}

	@Override
	public byte getClassVersion() {
		return 1;
	}

	/**
	 * Starts a new deal: score, time and passes go back to zero and the clock waits for the first
	 * action.
	 */
	public void prepare(boolean scoreSaved) {
		score = 0;
		time = 0;
		viewsDeck = 0;
		startTimer = false;
	}

	public void move(List<FlyAction> actions, int scoreMode) {
		startTimer = true;
	}

	public void viewDeck() {
		viewsDeck++;
		startTimer = true;
	}

	public void drawDeck() {
		startTimer = true;
	}

	public boolean isAvailableViewDeck(int scoreMode) {
		return true;
	}

	public int getReturnDeckCount() {
		return 0;
	}

	public void onTick() {
		time++;
	}

	public int getScore() {
		return score;
	}

	public Status createStatus() {
		return new Status(score, viewsDeck);
	}

	public void copyFrom(Status s) {
		score = s.score;
		viewsDeck = s.viewsDeck;
	}

	@Override
	public void write(ArgsOutputStream os) throws IOException {
		// read must consume the fields in this order.
		os.writeInt(currentStatsId);
		os.writeInt(time);
		os.writeInt(score);
		os.writeInt(viewsDeck);
		os.writeBoolean(startTimer);
	}

	@Override
	public void read(ArgsInputStream is) throws IOException {
		currentStatsId = is.readInt();
		time = is.readInt();
		score = is.readInt();
		viewsDeck = is.readInt();
		startTimer = is.readBoolean();
	}

}
