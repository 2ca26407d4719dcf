/*
 * Adds multiplayer seat control to the game controller contract: per-player manual, AI or remote
 * checks, remote assignment and recorded human responses.
 */
package ru.belnotra.cardsdk.game;

import java.util.Collection;

public interface IMPGamePlayMechanics extends IGamePlayMechanics {
	void setRemoteControl(int player);

	void createDisableCardNDecks(int pack, Collection<Integer> cards);

	void setHumanResponse(int localPlayer, int rsValue);

	boolean isMpClient();

	boolean isManualControl(int player);

	boolean isAIControl(int player);

	boolean isRemoteControl(int player);
}
