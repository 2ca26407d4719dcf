/*
 * Handles card taps: a first tap selects a card, tapping the same card deselects it, and tapping
 * another card tries to move the selected one there, signalling a wrong move when nothing can
 * move.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

/**
 * Handles card clicks: selects a card or moves the selected card to the clicked one
 */
public class CardClickListener extends LockedOnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "CardClickListener";
	
	private GameScreenController mGsc;
	
	/**
	 * Constructor
	 * @param gsc game screen controller
	 */
	public CardClickListener(GameScreenController gsc) {
		super(gsc);
		this.mGsc = gsc;
	}
	
	@Override
	public void onClickImp(View v) {
		if (mGsc.hasDragMod() || mGsc.isOpenMenu())
			return;
		
		// The tag is the pack int stored when the card view was created; a non-Integer tag would
		// fail this cast.
		int selPack = (Integer) v.getTag();
		if (!mGsc.hasSelectablePack(selPack))
			return;
		
		int selCard = Pack.getCardNDeck(selPack);
		int lastSelectCard = Pack.getCardNDeck(mGsc.getLastSelectCard());
		if (lastSelectCard != -1 &&
				selCard != -1 && 
				mGsc.isSwitchSelected(lastSelectCard, selCard)) {
			// getLastSelectCard is read again below because clearing the old selection here can
			// change what it returns.
			mGsc.setSelectCard(lastSelectCard, false);
		}

		if (selCard == -1)
			return;

		lastSelectCard = mGsc.getLastSelectCard();
		if (selCard == lastSelectCard) {
			mGsc.setSelectCard(selCard, false);
		}else if (lastSelectCard == -1) {
			mGsc.setSelectCard(selCard, true);
		}else {
			List<View> cardsForMove = new ArrayList<View>();
			List<FlyAction> actions = new ArrayList<FlyAction>();
			mGsc.createViewsActionsToMove(lastSelectCard, selCard, cardsForMove, actions);
			// An empty view list means the controller found no legal move, so the selection is
			// kept.
			if (cardsForMove.size() == 0) {
				mGsc.showWrongMove();
			}else {
				mGsc.moveByUser(actions, false);
				mGsc.setSelectCard(lastSelectCard, false);
			}
		}
	}
}
