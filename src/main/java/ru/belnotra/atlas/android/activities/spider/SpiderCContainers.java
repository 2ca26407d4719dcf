/*
 * Binds the spider game's card containers to views in the main game layout and to touch, click,
 * focus and deck listeners that the constructor creates once. getFlyActions lists ten table
 * columns, eight home slots and one deck. getCardLayout maps each FlyAction, by its name, to a
 * CardLayout found in the view tree and sets that layout's blank card, face and listeners. Pack
 * data is read from the GameSpace given to setGameSpace, so it must be set before packs are read
 * or containers are initialised. onLockUi and onPause pass locking and cancelling on to the shared
 * listeners.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.spider.GameSpace;
import ru.belnotra.atlas.android.game.spider.PacksFactory;
import ru.belnotra.atlas.android.widget.CardLinearLayout;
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
import ru.belnotra.cardsdk.game.GameFields;

public final class SpiderCContainers extends CContainers {
	private final SpiderActivityController mAc;
	/**
	 * Read once in the constructor; initCardLayout derives each column's drag mode from it.
	 */
	private GameConfig mGameConfig;
	/**
	 * Null until setGameSpace is called; getPackList, initCardContainers and the column case of
	 * getCardLayout all dereference it.
	 */
	private GameSpace mGs;

	private final CardFocusListener mCFocusListener;
	private final CardClickListener mCClickListener;
	private final CardTouchListener mCTouchListener;
	private final SpiderActivityController.DeckClickListener mDeckClickListener;

	public SpiderCContainers(SpiderActivityController ac) {
		super(ac);
		mAc = ac;

		mCFocusListener = new CardFocusListener();
		mCClickListener = new CardClickListener(ac);
		mCTouchListener = new CardTouchListener(ac);
		mDeckClickListener = new SpiderActivityController.DeckClickListener(ac);
		
		mGameConfig = mAc.getGameConfig();
	}

	public void setGameSpace(GameSpace gs) {
		mGs = gs;
	}

	@Override
	protected ArrayList<FlyAction> getFlyActions() {
		ArrayList<FlyAction> flyActions = new ArrayList<FlyAction>();
		
		// These names must match the cases in getCardLayout: 6 for the ten table columns, 5 for
		// the eight home slots, and 2 for the single deck at x 0.
		for (int col = 0; col < 10; col++) {
			FlyAction flyAction = new FlyAction(col, 6);
			flyActions.add(flyAction);
		}
		
		for (int col = 0; col < 8; col++) {
			FlyAction flyAction = new FlyAction(col, 5);
			flyActions.add(flyAction);
		}
		
		FlyAction flyAction = new FlyAction(0, 2);
		flyActions.add(flyAction);
		
		return flyActions;
	}
	
	@Override
	public Collection<Integer> getSortedPacks(int x, int name) {
		// Copies pack values in order and stops at the first -1, so [12, 40, -1, 7] yields [12,
		// 40]. An empty list yields an empty collection, and size is only an upper bound for the
		// capacity.
		PackList packList = getPackList(x, name);
		final int size = packList.size();

		Collection<Integer> resultPacks = new ArrayList<Integer>(size);

		for (int y = 0; y < size; y++) {
			final int pack = packList.get(y);

			// -1 marks the end of the packs in the column
			if (pack == -1)
				break;

			resultPacks.add(pack);
		}

		return resultPacks;
	}
	
	@Override
	public PackList getPackList(int x, int name) {
		// Depends on mGs, so setGameSpace must already have run.
		return PacksFactory.getPackList(mGs.packs, x, name);
	}
	
	@Override
	public void onPause() {
		// Only the touch listener hears about the pause; the click and deck listeners keep their
		// state.
		mCTouchListener.onCancel();
	}
	
	@Override
	public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
		final boolean lockTouch;
		
		// Only calls whose typeLock or typeFastRun is GF_LOCK_CARDS change the lock, and every
		// other call leaves it as it was. typeLock is checked first, so when both are, lock decides.
		if (typeLock == GameFields.GF_LOCK_CARDS)
			lockTouch = lock;
		else if (typeFastRun == GameFields.GF_LOCK_CARDS)
			lockTouch = fastRun;
		else
			return;

		// All three listeners get the same flag, while the focus listener has no lock.
		mCTouchListener.setLockTouch(lockTouch);
		mCClickListener.setLockTouch(lockTouch);
		mDeckClickListener.setLockTouch(lockTouch);
	}
	
	@Override
	protected void initCardContainers() {
		super.initCardContainers();
		
		View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
		// The game-over text is re-synced every time the containers are initialised: it is shown
		// only while the GF_GAME_OVER flag is set, and otherwise removed from the layout with
		// GONE.
		gameOverTextView.setVisibility(mGs.flags.get(GameFields.GF_GAME_OVER) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected CardLayout getCardLayout(FlyAction flyAction) {
		final ViewGroup mainView = mAc.getGameMainView();
		
		CardLayout cardLayout = null;
		
		// Any name other than 2, 5 or 6 falls through and returns null.
		switch (flyAction.fromName) {
			case 2: {
				cardLayout = (CardLayout) mainView.findViewById(R.id.deck);
				((CardLinearLayout)cardLayout).setMaxCardCount(50);
				BlankView blankView = (BlankView) cardLayout.getChildAt(0);
				blankView.imageNameDef = "blankcard";
				blankView.setOnClickListener(mDeckClickListener);
				cardLayout.setOnClickListener(mDeckClickListener);
				cardLayout.blankView = blankView;
			    cardLayout.face = 2;
			    break;
			}
			case 5: {
				TableLayout tableCards = (TableLayout) mainView.findViewById(R.id.home_cards);
				TableRow upRowCards = (TableRow) tableCards.getChildAt(0);
				// Home slots are taken by fromX from the first row of the home table. They get a
				// background and a blank card but no touch or click listeners.
				cardLayout = (CardLayout) upRowCards.getVirtualChildAt(flyAction.fromX);
				cardLayout.imgBgCardResId = R.drawable.bg_card;
				BlankView blankView = (BlankView) cardLayout.getChildAt(0);
				blankView.imageNameDef = "blankcard";
			    cardLayout.blankView = blankView;
			    cardLayout.face = 1;
			    break;
			}
			case 6: {
				TableLayout tableCards = (TableLayout) mainView.findViewById(R.id.table_cards);
				TableRow downRowCards = (TableRow) tableCards.getChildAt(0);
				cardLayout = (CardLayout) downRowCards.getVirtualChildAt(flyAction.fromX);
				// columnBlanks is indexed by column, 0 to 9 from getFlyActions. Its pack value
				// sets the blank's visibility and tag in initCardLayout.
				final int blankPack = mGs.columnBlanks[flyAction.fromX];
				initCardLayout(cardLayout, "blankcard_p", blankPack);
			    // Must come after initCardLayout, which sets face to 1; this overrides it to 0 for
			    // table columns.
			    cardLayout.face = 0;
			    break;
			}
			default: break;
		}
		
		return cardLayout;
	}
	
	private void initCardLayout(CardLayout cardLayout, String blankImageNameDef, int blankPack) {
		cardLayout.imgBgCardResId = R.drawable.bg_card;
		cardLayout.cardTouchListener = mCTouchListener;
		cardLayout.cardClickListener = mCClickListener;
		cardLayout.cardFocusListener = mCFocusListener;

		// Drag is always supported, but it is turned off while the config says moves are by click
		// only.
		cardLayout.supportDragMode = true;
		cardLayout.dragMode = !mGameConfig.isMoveByClickOnly();
		cardLayout.face = 1;

		BlankView blankView = (BlankView) cardLayout.getChildAt(0);
		blankView.imageNameDef = blankImageNameDef;
		blankView.setOnClickListener(mCClickListener);
		cardLayout.blankView = blankView;
		
		// The blank is shown only when blankPack has flag bit 4096 set. Otherwise it is INVISIBLE,
		// which hides it but still keeps its space in the layout.
		final boolean vis = Pack.isFlag(blankPack, 4096);
		blankView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		blankView.setTag(blankPack);
		
		PackWrapper.setView(cardLayout, blankPack, blankView);
	}

}
