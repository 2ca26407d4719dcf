/*
 * Contract for the game's play mechanics, exposing the contract, the score sheet, game
 * configuration, custom settings and the visible phase id on top of IMPGamePlayMechanics.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.atlas.android.game.thousand.environment.Contract;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.IMPGamePlayMechanics;

public interface ITPlayMechanics extends IMPGamePlayMechanics {
	
	public int getRunningVisibleFazeId();
	
	/**
	 * Контракт
	 */
	public Contract getContract();
	
	/**
	 * Таблица результатов
	 */
	public ScoreSheet getScoresheet();
	
	public GameConfig getGameConfig();
	
	public ThousandCustom getGameCustom();
	
}
