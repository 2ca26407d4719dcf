package ru.belnotra.atlas.android.game.kozel;

import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.client.customization.KozelCustom;
import ru.belnotra.cardsdk.game.IMPGamePlayMechanics;

/**
 * Gives read access to the running game's contract and customization on top of the multiplayer
 * mechanics.
 */
public interface IKozelPlayMechanics extends IMPGamePlayMechanics {

	public Contract getContract();

	public KozelCustom getGameCustom();
}
