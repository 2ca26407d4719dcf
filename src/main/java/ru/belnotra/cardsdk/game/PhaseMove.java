/*
 * Abstract phase that plays a Move, which setBillet takes from the first entry of a Billet.
 */
package ru.belnotra.cardsdk.game;

public abstract class PhaseMove extends Phase {

	public Move moveRoot;
	public boolean faster;

	public PhaseMove() {
	}

	public PhaseMove(Move moveRoot) {
		this.moveRoot = moveRoot;
	}

	@Override
	public int getId() {
		return 73;
	}

	@Override
	public void setBillet(Billet moveRoot) {
		super.setBillet(moveRoot);
		this.moveRoot = (Move) moveRoot.get(0);
	}

}
