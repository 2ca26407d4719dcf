/*
 * Extends the multiplayer game listener with callbacks for this card game: move prompts, tender
 * values, trump declarations, action bar items, the score sheet, remote agreement and game over.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.util.Collection;

import ru.belnotra.cardsdk.game.MPGameListener;

public interface TGameListener extends MPGameListener {
	/**
	 * Codes run from 1000 to 1012, one per callback name, with no constant for 1007 or 1008. Keep
	 * them distinct from each other.
	 */
	public static final int SHOW_TYPEYOURMOVE_MID = 1000;
	public static final int SHOW_PLAYERTENDERVALUE_MID = 1001;
	public static final int SHOW_GAMEDIALOG_MID = 1002;
	public static final int SET_PLAYERBAR_MID = 1003;
	public static final int SHOW_DECLARINGTRUMP_MID = 1004;
	public static final int GAMEOVER_MID = 1005;
	public static final int FILL_SCORESHEET_MID = 1006;
	public static final int CLICK_GAMEDIALOG_MID = 1009;
	public static final int SET_SCREENMENUBUTTON_MID = 1010;
	public static final int ACTION_BAR_SELECTED_MID = 1011;
	public static final int SET_AGREEMENT_MID = 1012;


	void showTypeYourMove(int aplayer, int anumber, boolean[] adisable);

	void showPlayerTenderValue(int aplayer, int atenderValue, boolean aisCurrent, boolean aisMax);

	void showTapDialog();

	void setActionBarItem(int aitem, int atag, boolean avisible);

	void showDeclaringTrump(int aplayer, int size, int aid, short[] adeclareCards, boolean aisMyTurn);

	void gameOver(int awinner, Collection<Integer> ascores);

	void initViews(boolean arestore);

	void fillScoresheet(ScoreSheet sheet, int header, int round);

	void prepareRemoteAgreement();
}
