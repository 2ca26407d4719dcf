/*
 * Game state of a durak deal: round and move counters, player ids, the trump suit and the
 * translation flag; fields are package-private, so AttackHomeSmart reads canTranslated directly.
 */
package ru.belnotra.thousandplus.android.game.durak;

import ru.belnotra.cardsdk.game.Status;

public class DurakStatus extends Status {

	private static final long serialVersionUID = 3738790310927635463L;

	int numRound = 0;

	int numMove = 0;

	int numCardDrawing = 0;

	/**
	 * id раздающего
	 */
	int playerIdDealing = 0;

	/**
	 * id игрока, с которого начинается раздача
	 */
	int playerIdBeginDrawing = 0;

	/**
	 * id защищающегося игрока
	 */
	int playerIdDefense = 0;

	/**
	 * id последнего дурака
	 */
	int playerIdLastDurak = 0;
	
	int suitTrump = 0;

	/**
	 * признак того, что защищающийся может перевести ход
	 */
	boolean canTranslated = false;

	int playerIdBeginRound;

	int playerIdMove;

	public DurakStatus() {
	}

	/**
	 * playerIdDealing and playerIdLastDurak are not copied, so in the copy they keep their initial
	 * 0.
	 */
	public DurakStatus(DurakStatus copyStatus) {
		super(copyStatus);

		numRound = copyStatus.numRound;
		numMove = copyStatus.numMove;
		numCardDrawing = copyStatus.numCardDrawing;
		playerIdBeginRound = copyStatus.playerIdBeginRound;
		playerIdMove = copyStatus.playerIdMove;
		playerIdBeginDrawing = copyStatus.playerIdBeginDrawing;
		playerIdDefense = copyStatus.playerIdDefense;
		suitTrump = copyStatus.suitTrump;
		canTranslated = copyStatus.canTranslated;
	}

	public int getPlayerIdBeginDrawing() {
		return playerIdBeginDrawing;
	}

	public int getPlayerIdDefense() {
		return playerIdDefense;
	}

	public int getSuitTrump() {
		return suitTrump;
	}

	/**
	 * canTranslated, playerIdDealing and playerIdLastDurak survive a release; suitTrump returns to
	 * 0, which matches none of the suits 1 to 4 built by PackOfCards.
	 */
	@Override
	public void release() {
		super.release();

		numRound = 0;
		numMove = 0;
		numCardDrawing = 0;
		playerIdBeginRound = 0;
		playerIdMove = 0;
		playerIdBeginDrawing = 0;
		playerIdDefense = 0;
		suitTrump = 0;
	}

}
