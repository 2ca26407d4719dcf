package ru.belnotra.cardsdk.game.solitaire;

import ru.belnotra.cardsdk.util.ClassIds;

/**
 * Base of the scoring referees. When time is counted, every ten seconds cost two points; the score
 * never drops below zero.
 */
public class RefereeStandard extends Referee {

	public RefereeStandard() {}

	protected RefereeStandard(int currentStatsId) {
		super(currentStatsId);
	}

	@Override
	public byte getClassId() {
		return ClassIds.REFEREE_STANDARD;
	}

	@Override
	public void onTick() {
		super.onTick();
		if (time % 10 == 0) score = Math.max(0, score - 2);
	}

}
