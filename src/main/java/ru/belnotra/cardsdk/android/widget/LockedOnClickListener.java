/*
 * Filters clicks by the lock flag and by whether gameplay accepts a UI move. When unlocked with UI
 * moves, the subclass's onClickImp handles the view. When locked without UI moves, the click
 * becomes the controller's onSingleTap. Any other combination does nothing.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

public abstract class LockedOnClickListener implements View.OnClickListener, LockedOnAction {

    private GameScreenController mGsc;

    private boolean lockTouch = false;

    public LockedOnClickListener(GameScreenController gameScreenController) {
        mGsc = gameScreenController;
    }

    @Override
    public void setLockTouch(boolean lockTouch) {
        this.lockTouch = lockTouch;
    }

    @Override
    public void onClick(View v) {
        if (!lockTouch && mGsc.getGamePlayMechanics().hasOnUiMove()) {
            onClickImp(v);
        } else if (lockTouch && !mGsc.getGamePlayMechanics().hasOnUiMove()) {
            mGsc.onSingleTap();
        }
    }

    public abstract void onClickImp(View view);

}
