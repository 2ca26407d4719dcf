package ru.belnotra.thousandplus.android.game.thousand;

import java.util.Collection;

import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;

/**
 * Thousand Game Listener
 *
 */
public interface ThousandGameListener extends GameListener {
    /**
     * These message ids run 1000-1011 with 1007 unassigned. Each must stay unique, since they name
     * listener calls.
     */
    int SHOW_TYPEYOURMOVE_MID = 1000;
    int SHOW_PLAYERTENDERVALUE_MID = 1001;
    int SHOW_GAMEDIALOG_MID = 1002;
    int SET_PLAYERBAR_MID = 1003;
    int SHOW_DECLARINGTRUMP_MID = 1004;
    int GAMEOVER_MID = 1005;
    int FILL_SCORESHEET_MID = 1006;
    int SET_VISIBLEBLANKVIEW_MID = 1008;
    int CLICK_GAMEDIALOG_MID = 1009;
    int SET_SCREENMENUBUTTON_MID = 1010;
    int ACTION_BAR_SELECTED_MID = 1011;

    /**
     * Show Type you move
     *
     * @param smartId  owner cards
     */
    void showTypeYourMove(int smartId, int ownControl);

    /**
     *
     * @param smartId player making bet
     */
    void showPlayerTenderValue(int smartId, int buttonEnable, boolean positionRight);

    /**
     * @param gameDialog setter data to dialog
     */
    void showGameDialog(GameDialog gameDialog);

    /**
     * Shows or hides a blank view.
     *
     * @param position player number
     * @param visible  visibility status
     */
    void setVisibleBlankView(int position, int viewMode, boolean visible);

    /**
     * Player declaring trump.
     *
     * @param playersId Players ID that have gold Cards
     */
    void showDeclaringTrump(Collection<Integer> playersId, ThousandStatus thousandRoundStatus);

    /**
     * Game Over
     *
     * @param pointLimit  point limit (game over)
     * @param winnersId ID`s Players that win game
     */
    void gameOver(int pointLimit, Collection<Integer> winnersId);

    /**
     * Fill the score-sheet
     *
     * @param assesId    players ID
     * @param scoresheet user scoresheet
     */
    void fillScoresheet(Collection<Integer> assesId,
                        Scoresheet scoresheet);

    /**
     * Set visible, enable action button.
     *
     * @param resId    string resource id
     * @param visible  boolean visible status
     */
    void setActionBarItem(int itemId, int resId, boolean visible);

    void showTapDialog();

    /**
     * Call for initViews Widget
     *
     * @param createNewGame true - is new Game false - first init activity
     */
    void initViews(boolean createNewGame);
}
