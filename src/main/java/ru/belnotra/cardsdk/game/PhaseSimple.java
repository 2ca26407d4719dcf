/*
 * Phase that only carries an id; running it does nothing.
 */
package ru.belnotra.cardsdk.game;

public class PhaseSimple extends Phase {
	private int mId;

	public PhaseSimple(int id) {
		this.mId = id;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void run() {
	}

}
