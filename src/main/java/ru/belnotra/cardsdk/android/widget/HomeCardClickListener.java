/*
 * Adds two guards before the inherited click handling. A click is ignored while the game menu is
 * open, or when the controller reports -1 as the last selected card.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class HomeCardClickListener extends CardClickListener{

    private GameScreenController mGameScreenController;

    public HomeCardClickListener(GameScreenController gameScreenController) {
        super(gameScreenController);
        mGameScreenController = gameScreenController;
    }

    @Override
    public void onClickImp(View v) {
        if (mGameScreenController.isOpenMenu()) return; // User is in the game menu
        
        if (mGameScreenController.getLastSelectCard() == -1) return;
        
        super.onClickImp(v);
    }

}
