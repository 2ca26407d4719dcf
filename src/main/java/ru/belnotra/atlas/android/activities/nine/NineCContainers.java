/*
 * Describes and wires the card containers of the nine game screen for the card SDK's CContainers
 * base. setGameSpace stores the pack array, the per-column blank values and the game-over flag.
 * getFlyActions lists one slot per player hand plus four center columns, and getCardLayout
 * resolves each slot to its CardLayout, setting face, listeners, drag mode and the column blank.
 * Pack lists are read from the stored pack array through PacksFactory, so setGameSpace must run
 * before containers are built or packs are queried. The touch, click and home-click listeners are
 * shared by the configured layouts, which lets onLockGameArena and onPause act on all of them at
 * once.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.nine.PacksFactory;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.BlankView;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.HomeCardClickListener;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class NineCContainers extends CContainers {

	private NineActivityController mAc;

	private final CardFocusListener mCFocusListener;

	private final CardClickListener mCClickListener;

	private final CardClickListener mHomeCClickListener;

	private final CardTouchListener mCTouchListener;

	/**
	 * Stored by reference on each setGameSpace call and read later by getPackList.
	 */
	private int[] mPacks;

	/**
	 * One value per center column, indexed 0..3 by getCardLayout; its flags decide the blank's
	 * visibility, and the value becomes the blank's tag.
	 */
	private int[] mMovesBlanks;

	private boolean mFlagGameOver;

	public NineCContainers(GameScreenController gsc) {
		super(gsc);
		mAc = (NineActivityController) gsc;

		mCFocusListener = new CardFocusListener();
		mCClickListener = new CardClickListener(gsc);
		mHomeCClickListener = new HomeCardClickListener(gsc);
		mCTouchListener = new CardTouchListener(gsc);
	}

	public void setGameSpace(int[] packs, int[] movesBlanks, boolean flagGameOver) {
		mPacks = packs;
		mMovesBlanks = movesBlanks;
		mFlagGameOver = flagGameOver;
	}

	@Override
	protected ArrayList<FlyAction> getFlyActions() {
		int playerSize = mAc.getGameConfig().getPlayersSize();
		ArrayList<FlyAction> flyActions = new ArrayList<FlyAction>();

		// fromName 0 marks a player hand at index player, and fromName 1 marks a center column.
		// With 3 players this gives seven entries: (0..2, 0) followed by (0..3, 1).
		for (int player = 0; player < playerSize; ++player) {
			FlyAction playerFlyAction = new FlyAction(player, 0);
			flyActions.add(playerFlyAction);
		}

		for (int col = 0; col < 4; ++col) {
			FlyAction movesFlyAction = new FlyAction(col, 1);
			flyActions.add(movesFlyAction);
		}

		return flyActions;
	}

	@Override
	public Collection<Integer> getSortedPacks(int player, int packListName) {
		PackList packList = getPackList(player, packListName);
		int size = packList.size();
		Collection<Integer> resultPacks = new ArrayList<Integer>(size);

		// Copies the list in its own order and skips -1 entries; for example, [5, -1, 7] becomes
		// [5, 7].
		for (int row = 0; row < size; ++row) {
			int pack = packList.get(row);

			if (pack == -1)
				continue;

			resultPacks.add(pack);
		}
		return resultPacks;
	}

	@Override
	public PackList getPackList(int player, int name) {
		return PacksFactory.getPackList(mPacks, player, name);
	}

	@Override
	public void onPause() {
		// Cancels any touch in progress on the touch listener shared by the drag-enabled layouts.
		mCTouchListener.onCancel();
	}

	public void onLockGameArena(boolean lock) {
		// The focus listener is not locked; only touch, click and the center blanks' home click
		// are affected.
		mCTouchListener.setLockTouch(lock);
		mCClickListener.setLockTouch(lock);
		mHomeCClickListener.setLockTouch(lock);
	}

	@Override
	protected void initCardContainers() {
		super.initCardContainers();
		View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
		// Uses the flag from the last setGameSpace call, so the game-over text matches the state
		// stored before initialisation.
		gameOverTextView.setVisibility(mFlagGameOver ? View.VISIBLE : View.GONE);
	}

	@Override
	protected CardLayout getCardLayout(FlyAction flyAction) {
		CardLayout cardLayout = null;

		ViewGroup mainView = mAc.getGameMainView();
		GameConfig gameConfig = mAc.getGameConfig();

		// fromX is the player index for hands and the column index for center slots, as built in
		// getFlyActions.
		int player = flyAction.fromX;

		switch (flyAction.fromName) {
		case 0:
			cardLayout = (CardLayout) mainView.findViewById(getContId(player));
			cardLayout.blankView = (BlankView) cardLayout.getChildAt(0);
			cardLayout.blankView.imageNameDef = "blankcard";

			if (player == 0) { // south
				// Only player 0's hand gets face 1 and the listeners; dragging is enabled unless
				// the config requires moves by click only.
				cardLayout.face = 1;
				cardLayout.imgBgCardResId = R.drawable.bg_card;
				cardLayout.cardTouchListener = mCTouchListener;
				cardLayout.cardClickListener = mCClickListener;
				cardLayout.cardFocusListener = mCFocusListener;
				cardLayout.supportDragMode = true;
				cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
			} else { // other players
				// Other hands get face 2 and are made focusable, but they get no listeners.
				cardLayout.face = 2;
				cardLayout.setFocusable(true);
				cardLayout.setFocusableInTouchMode(true);
			}

			break;
		case 1:
			RelativeLayout centerCont = (RelativeLayout) mainView.findViewById(R.id.view_card_center);
			// Center columns are found by child order inside view_card_center, so the column index
			// must match the child's position.
			cardLayout = (CardLayout) centerCont.getChildAt(player);
			cardLayout.face = 1;
			cardLayout.imgBgCardResId = R.drawable.bg_card;
			cardLayout.supportDragMode = true;
			cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
			cardLayout.cardTouchListener = mCTouchListener;
			cardLayout.cardClickListener = mCClickListener;

			BlankView blankView = (BlankView) cardLayout.getChildAt(0);
			blankView.imageNameDef = getBlankImageName(player);
			cardLayout.blankView = blankView;
			blankView.setOnClickListener(mHomeCClickListener);

			// The blank is visible only when flag 4096 is set in the column value; the value also
			// becomes the blank's tag and is bound to the layout through PackWrapper.
			int blankPack = mMovesBlanks[player];
			boolean vis = Pack.isFlag(blankPack, 4096);
			blankView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
			blankView.setTag(blankPack);
			PackWrapper.setView(cardLayout, blankPack, blankView);

			break;
		}

		return cardLayout;
	}

	/**
	 * Maps a hand index to its container id; an index outside 0..2 leaves 0.
	 */
	private static int getContId(int numColumn) {
		int contId = 0;
		switch (numColumn) {
		case 0: /* ЮГ */
			contId = R.id.view_card_players_south;
			break;
		case 1: /* ЗАПАД */
			contId = R.id.view_card_players_west;
			break;
		case 2: /* ВОСТОК */
			contId = R.id.view_card_players_east;
			break;
		}
		return contId;
	}

	private static String getBlankImageName(int column) {
		String imageName;

		switch (column) {
		case 0:
			imageName = "c9s1";
			break;
		case 1:
			imageName = "c9s3";
			break;
		case 2:
			imageName = "c9s2";
			break;
		case 3:
			imageName = "c9s4";
			break;
		// Any column outside 0..3 falls back to the same default name the hands use.
		default:
			imageName = "blankcard";
		}

		return imageName;
	}

	/**
	 * A fixed permutation of 0..3 (0 to 2, 1 to 1, 2 to 3, 3 to 0); any other value gives -1.
	 */
	public static int getBindMoveSuitOfColumn(int suit) {
		int bindMoveSuit;
		switch (suit) {
		case 0:
			bindMoveSuit = 2;
			break;
		case 1:
			bindMoveSuit = 1;
			break;
		case 2:
			bindMoveSuit = 3;
			break;
		case 3:
			bindMoveSuit = 0;
			break;
		default:
			bindMoveSuit = -1;
			break;
		}
		return bindMoveSuit;
	}
}
