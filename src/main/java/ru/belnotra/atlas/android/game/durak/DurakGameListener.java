/*
 * Callbacks that the durak game logic uses to update its screen, on top of MPGameListener. The
 * _MID constants are distinct ints between 1000 and 1010, declared out of numeric order, so check
 * all of them before choosing a new one.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.game.MPGameListener;

public interface DurakGameListener
extends MPGameListener {
	int SHOW_TYPEYOURMOVE_MID = 1000;
	int SHOW_DIRECTIONMOVE_MID = 1004;
	int SET_THINK_MID = 1003;
	int SET_DECLARINGTRUMP_MID = 1006;
	int GAMEOVER_MID = 1007;
	int SET_PLAYERBAR_MID = 1005;
	int SET_DECKCOUNT_MID = 1009;
	int SCREENMENU_SELECTED_MID = 1010; 
	
	void initViews(boolean animation);
	void showThink(int playerId);
	void showTypeYourMove(int player, int phase, int buttonCode, boolean attack, int maxTranslateCards, boolean tooRemote);
	void showDirectionMove(int directionMove, int space);
	void setDeclaringTrump(int button);
    void gameOver(int keyMaxScore, int keyMinScore);
    void setDeckCount(int deckCount);
}
