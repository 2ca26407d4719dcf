/*
 * Marks the game as being in distribution and hands control to the calculation phase; it moves no
 * cards itself.
 */
package ru.belnotra.atlas.android.game.thousand.phases;

import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.cardsdk.game.Billet;
import ru.belnotra.cardsdk.game.Phase;

/**
 * Фаза назначения
 */
public final class Assign extends Phase
{
	private static final String TAG = "Assign";
	private TPlayMechanics mPm;
	private GameSpace gs;
	
	/**
	 * Основной конструктор фазы
	 * @param pm собственно механика игры
	 */
	public Assign(final TPlayMechanics pm)
	{
		mPm = pm;
		gs = mPm.gs;
	}
	
	@Override
	public boolean isInvisible()
	{
		return false;
	}
	
	@Override
	public int getId()
	{
		return TPlayMechanics.ASSIGN_PID;
	}
	
	@Override
	public void run()
	{
		gs.flags.set(GameSpace.GF_DISTRIBUTION);
		// The flag is set first, so it is already in place when the pushed calculation billet is
		// handled.
		mPm.pushBilletToStack(new Billet(TPlayMechanics.CALC_PID));
	}
	
}
