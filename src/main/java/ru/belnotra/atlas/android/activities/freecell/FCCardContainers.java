/*
 * Maps the FreeCell table onto card views for the shared container base. getFlyActions lists each
 * slot as a position paired with an area code: 8 columns use code 6, 4 store cells code 4, 4 home
 * cells code 5 and the deck code 2. getCardLayout turns each slot into its CardLayout and sets up
 * a blank placeholder from the GameSpace blank packs. setGameSpace must run before getPackList,
 * initCardContainers or getCardLayout, because all of them read mGs.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.freecell.GameSpace;
import ru.belnotra.atlas.android.game.freecell.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.BlankView;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameFields;

public final class FCCardContainers extends CContainers {

	private FreeCellActivityController mAc;
	private GameSpace mGs;
	private final CardFocusListener mCFocusListener;
	private final CardClickListener mCClickListener;
	private final CardTouchListener mCTouchListener;
	
	private GameConfig mGameConfig;

	public FCCardContainers(GameScreenController ac) {
		super(ac);

		// The controller passed in must be a FreeCellActivityController, or this cast throws.
		mAc = (FreeCellActivityController) ac;

		// One instance of each listener is shared by every card layout through initCardLayout.
		mCFocusListener = new CardFocusListener();
		mCClickListener = new CardClickListener(ac);
		mCTouchListener = new CardTouchListener(ac);

		// Only the config reference is kept here; isMoveByClickOnly is read again each time a
		// layout is set up.
		mGameConfig = mAc.getGameConfig();
	}

	public void setGameSpace(GameSpace gs) {
		mGs = gs;
	}

	@Override
	protected ArrayList<FlyAction> getFlyActions() {
		ArrayList<FlyAction> flyActions = new ArrayList<FlyAction>();

		// The total is 8 columns plus 4 store and 4 home actions plus 1 deck, giving 17 actions.
		for (int col = 0; col < 8; col++) {
			FlyAction columnFlyAction = new FlyAction(col, 6);
			flyActions.add(columnFlyAction);
		}

		for (int col = 0; col < 4; col++) {
			FlyAction storeFlyAction = new FlyAction(col, 4);
			FlyAction homeFlyAction = new FlyAction(col, 5);

			// The store and home actions are interleaved for each index 0 to 3.
			flyActions.add(storeFlyAction);
			flyActions.add(homeFlyAction);
		}

		FlyAction newDeckFlyAction = new FlyAction(0, 2);
		flyActions.add(newDeckFlyAction);

		return flyActions;
	}
	
	@Override
	public Collection<Integer> getSortedPacks(int col, int name) {
		// Pack values are copied in order up to the first -1, so [12, 7, -1, 3] gives [12, 7].
		PackList packList = getPackList(col, name);
		int size = packList.size();
		Collection<Integer> resultPacks = new ArrayList<Integer>(size);
		for (int row = 0; row < size; row++) {
			int pack = packList.get(row);
			if (pack == -1)
				break;
			resultPacks.add(pack);
		}

		return resultPacks;
	}

	@Override
	public PackList getPackList(int col, int name) {
		return PacksFactory.getPackList(mGs.packs, col, name);
	}

	@Override
	public void onPause() {
		// Pausing cancels any touch gesture that is in progress.
		mCTouchListener.onCancel();
	}

	@Override
	public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
		boolean lockTouch;

		// Only calls whose typeLock or typeFastRun is GF_LOCK_CARDS change the lock. If both are,
		// lock wins. Other calls leave the lock unchanged.
		if (typeLock == GameFields.GF_LOCK_CARDS) {
			lockTouch = lock;
		} else if (typeFastRun == GameFields.GF_LOCK_CARDS) {
			lockTouch = fastRun;
		} else {
			return;
		}

		// Both listeners get the same flag, so dragging and clicking lock and unlock together.
		mCTouchListener.setLockTouch(lockTouch);
		mCClickListener.setLockTouch(lockTouch);
	}

	@Override
	protected void initCardContainers() {
		super.initCardContainers();

		View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
		// The game-over text is shown only while GF_GAME_OVER is set; otherwise it is GONE and
		// takes no space.
		gameOverTextView.setVisibility(mGs.flags.get(GameFields.GF_GAME_OVER) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected CardLayout getCardLayout(FlyAction flyAction) {
		ViewGroup mainView = mAc.getGameMainView();
		CardLayout cardLayout = null;
		TableLayout tableCards;
		TableRow upRowCards, downRowCards;

		// The area codes here match those used in getFlyActions.
		switch (flyAction.fromName) {
		case 6:
			tableCards = (TableLayout) mainView.findViewById(R.id.table_cards);
			downRowCards = (TableRow) tableCards.getChildAt(0);

			// Column x is the x-th virtual child of the first row of table_cards.
			cardLayout = (CardLayout) downRowCards.getVirtualChildAt(flyAction.fromX);
			int blankPack = mGs.columnBlanks[flyAction.fromX];
			initCardLayout(cardLayout, "blankcard_p", blankPack);
			
		  break;

		case 4: {// Карты хранилища
			tableCards = (TableLayout) mainView.findViewById(R.id.table_cells);
			upRowCards = (TableRow) tableCards.getChildAt(0);

			cardLayout = (CardLayout) upRowCards.getVirtualChildAt(flyAction.fromX);
			blankPack = mGs.storeBlanks[flyAction.fromX];
			initCardLayout(cardLayout, "blankcard", blankPack);  
			break;
		}
		
		case 5: // Домашние карты
			tableCards = (TableLayout) mainView.findViewById(R.id.table_cells);
			upRowCards = (TableRow) tableCards.getChildAt(0);

			// Home cells sit after the four store cells in the same row, so home cell 2 is child
			// 6.
			cardLayout = (CardLayout) upRowCards.getVirtualChildAt(flyAction.fromX + 4);
			blankPack = mGs.homeBlanks[flyAction.fromX];
			initCardLayout(cardLayout, "blankcard_a", blankPack);
			
			break;

		case 2:
			// The deck gets no listeners and no blank pack, and its face is set to 2 where the
			// other slots use 1.
			cardLayout = (CardLayout) mainView.findViewById(R.id.new_deck);
			cardLayout.blankView = (BlankView) cardLayout.getChildAt(0);
			cardLayout.blankView.imageNameDef = "blankcard";
			cardLayout.face = 2;
			break;

		}

		return cardLayout;
	}
	
	private void initCardLayout(CardLayout cardLayout, String blankImageNameDef, int blankPack) {
		cardLayout.imgBgCardResId = R.drawable.bg_card;
		cardLayout.cardTouchListener = mCTouchListener;
		cardLayout.cardClickListener = mCClickListener;
		cardLayout.cardFocusListener = mCFocusListener;
		cardLayout.supportDragMode = true;
		// Dragging is enabled unless the game config restricts moves to clicks only.
		cardLayout.dragMode = !mGameConfig.isMoveByClickOnly();
		cardLayout.face = 1;

		BlankView blankView = (BlankView) cardLayout.getChildAt(0);
		cardLayout.blankView = blankView;
		blankView.imageNameDef = blankImageNameDef;
		blankView.setOnClickListener(mCClickListener);
		// Bit 4096 of the blank pack decides whether the placeholder is visible; INVISIBLE still
		// keeps its space in the layout.
		boolean vis = Pack.isFlag(blankPack, 4096);
		blankView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		blankView.setTag(Integer.valueOf(blankPack));
		
		PackWrapper.setView(cardLayout, blankPack, blankView);
	}
}
