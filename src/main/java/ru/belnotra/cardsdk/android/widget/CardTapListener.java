/*
 * Performs a move when a tap on a card pack counts as a move request. It acts only if gameplay
 * accepts a UI move, touch is unlocked and no menu is open. It then asks the controller for the
 * views and fly actions with target -1, and either plays the move or shows a wrong-move hint. It
 * returns true only when a move was started.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.ArrayList;

import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public final class CardTapListener implements LockedOnAction {

    private GameScreenController mGsc;

    private boolean lockTouch = false;

    public CardTapListener(GameScreenController gsc) {
        mGsc = gsc;
    }

    @Override
    public void setLockTouch(boolean lockTouch) {
        this.lockTouch = lockTouch;
    }

    public boolean onDoubleClick(int srcPack) {
        boolean res = false;
        if (mGsc.getGamePlayMechanics().hasOnUiMove() && !lockTouch && !mGsc.isOpenMenu()) {
            ArrayList<View> viewsToMove = new ArrayList<>();
            ArrayList<FlyAction> actions = new ArrayList<>();
            mGsc.createViewsActionsToMove(srcPack, -1, viewsToMove, actions);
            if (viewsToMove.size() == 0) {
                mGsc.showWrongMove();
            } else {
                mGsc.moveByUser(actions, false);
                res = true;
            }
        }
        return res;
    }

}
