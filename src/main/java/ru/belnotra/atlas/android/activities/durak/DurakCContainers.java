/*
 * Maps the piles of a Durak card game onto views of the game screen and sets each view up as the
 * local hand, an opponent's hand, a table column, the deck or the discard pile. setGameSpace
 * stores the pack array, blank packs, trump, local player and player count, which later calls
 * read. getFlyActions lists one descriptor per pile, and getCardLayout turns a descriptor into a
 * configured view. It also remembers the local hand's layout so trump and highlight settings can
 * be pushed to it later. initCardContainers hides the opponent areas, and getCardLayout reveals
 * only the seats that are in use.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.durak.PacksFactory;
import ru.belnotra.atlas.android.game.durak.Util;
import ru.belnotra.atlas.android.widget.CardLayoutHomeDurak;
import ru.belnotra.atlas.android.widget.CardLinearLayout;
import ru.belnotra.atlas.android.widget.CardLinearLayoutDurak;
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
import ru.belnotra.cardsdk.game.GameFields;

public class DurakCContainers extends CContainers
{
	/**
	 * A top margin in dp, used in landscape when the blank card has no height; it is scaled by
	 * density.
	 */
	private static final float PLAYER_EW_CONT_MARGIN = -45f;
	private static final String TAG = "DurakCContainers";

	/**
	 * The same object as the base class's controller, cast to reach the game views and the game
	 * config.
	 */
	private DurakActivityController mAc;
	/**
	 * Assigned as given by setGameSpace and read through PacksFactory for each player and pack
	 * list.
	 */
	private int[] mPacks;
	/**
	 * Indexed by table column (0 or 1) to get the pack value that is tagged on that column's blank
	 * card.
	 */
	private int[] mMoveBlanks;
	private int mSuitTrump;
	/**
	 * The absolute player index of this device's hand; getCardLayout compares each pile's player
	 * with it to choose the interactive, face-up hand.
	 */
	private int mManualPlayer;
	private int mPlayerSize;
	private boolean mFlagGameOver;
	private boolean mIlluminationMoves;
	private TableLayout mToastContPlayer_1_3;

	/**
	 * Set only when getCardLayout builds the local hand and null until then, which is why both
	 * setters check for null.
	 */
	private CardLinearLayoutDurak mManualCardLayout;

	private final CardFocusListener mCFocusListener;
	private final CardClickListener mCClickListener;
	private final CardClickListener mHomeCClickListener;
	private final CardTouchListener mCTouchListener;

	public DurakCContainers(GameScreenController ac)
	{
		super(ac);
		mAc = (DurakActivityController)ac;
		mCFocusListener = new CardFocusListener();
		mCClickListener = new CardClickListener(ac);
		mHomeCClickListener = new HomeCardClickListener(ac);
		mCTouchListener = new CardTouchListener(ac);
	}

	public void setGameSpace(int[] packs, int[] movesBlanks, int suitTrump, int manualPlayer, int playerSize, boolean flagGameOver)
	{
		mPacks = packs;
		mMoveBlanks = movesBlanks;
		mManualPlayer = manualPlayer;
		mPlayerSize = playerSize;
		// Goes through setSuitTrump so that a hand layout which already exists gets the new trump
		// as well.
		setSuitTrump(suitTrump);
		mFlagGameOver = flagGameOver;
	}

	public void setSuitTrump(int suitTrump)
	{
		mSuitTrump = suitTrump;
		// Before the layout exists, the value waits in mSuitTrump and getCardLayout applies it.
		if (mManualCardLayout != null) mManualCardLayout.suitTrump = suitTrump;
	}

	public void setIlluminationMoves(boolean value)
	{
		mIlluminationMoves = value;
		if (mManualCardLayout != null) mManualCardLayout.illuminationMoves = value;
	}

	@Override
	protected ArrayList<FlyAction> getFlyActions()
	{
		// Order is one name-0 entry per player, two name-1 table columns, then one entry each for
		// names 2 and 3. Three players give 3 + 2 + 1 + 1 = 7 entries.
		ArrayList<FlyAction> flyActions = new ArrayList<FlyAction>();
		FlyAction playerFlyAction;

		for (int player = 0; player < mPlayerSize; player++)
		{
			playerFlyAction = new FlyAction(player, 0);
			flyActions.add(playerFlyAction);
		}

		for (int col = 0; col < 2; col++)
		{
			playerFlyAction = new FlyAction(col, 1);
			flyActions.add(playerFlyAction);
		}

		flyActions.add(new FlyAction(0, 2));
		flyActions.add(new FlyAction(0, 3));

		return flyActions;
	}

	@Override
	public Collection<Integer> getSortedPacks(int player, int packListName)
	{
		// Pack list 3 yields null rather than an empty collection. Other lists are copied in order
		// with -1 entries dropped, so [12, -1, 7] gives [12, 7].
		Collection<Integer> packs = null;
		if (packListName != 3)
		{
			PackList packL = getPackList(player, packListName);
			int maxCards = packL.size();
			packs = new ArrayList<Integer>(maxCards);
			for (int row = 0; row < maxCards; row++)
			{
				int pack = packL.get(row);
				if (pack != -1) packs.add(pack);
			}
		}

		return packs;
	}

	@Override
	public PackList getPackList(int player, int packListName)
	{
		return PacksFactory.getPackList(mPacks, player, packListName);
	}

	@Override
	public void onPause()
	{
		// Only the touch listener is cancelled; the click and focus listeners are left unchanged.
		mCTouchListener.onCancel();
	}

	@Override
	public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun)
	{
		// Only calls whose typeLock or typeFastRun is GF_LOCK_CARDS change the lock. All three
		// listeners share the same state.
		final boolean lockTouch;
		// typeLock is checked first, so when both types equal GF_LOCK_CARDS, lock decides and
		// fastRun is ignored.
		if (typeLock == GameFields.GF_LOCK_CARDS)
			lockTouch = lock;
		else if (typeFastRun == GameFields.GF_LOCK_CARDS) lockTouch = fastRun;
		else
			return;

		mCTouchListener.setLockTouch(lockTouch);
		mCClickListener.setLockTouch(lockTouch);
		mHomeCClickListener.setLockTouch(lockTouch);
	}

	/**
	 * In landscape, moves the north player row up by how much the top hand's blank card is taller
	 * than the avatar block. In any other orientation the margin goes back to 0. Any failure, such
	 * as a missing view or a wrong layout-params type, is logged instead of thrown.
	 */
	public void setNorthTablePlayersLayout(Configuration newConfig)
	{
		try
		{
			int margin = 0;
			View mainView = mAc.getGameMainView();

			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				CardLayout cont = (CardLayout)mainView.findViewById(R.id.cardsContPlayer_1);
				BlankView blankCard = cont.blankView;
				final float hBlankView;
				int paddingBottom = 0;
	
				if (blankCard != null)
				{
					hBlankView = blankCard.getHeight();
					paddingBottom = blankCard.getPaddingBottom();
				}
				else
					hBlankView = 0f;
	
				// A zero height, from no blank view or one not yet measured, falls back to a fixed
				// offset: at density 2.0 that is -45 × 2 = -90 px.
				if (hBlankView != 0f)
				{
					Resources res = mAc.getActivity().getResources();
					final int nomHeight = res.getDimensionPixelOffset(R.dimen.game_arena_avatar_size);
					final int marginBottom = res.getDimensionPixelOffset(R.dimen.durak_bar_cont_margin_bottom);
					final int avatarContH = nomHeight + marginBottom + paddingBottom;
	
					// With a 300 px blank and 96 + 8 + 4 = 108 px of avatar block, the margin is
					// -192 px. A blank that is not taller leaves the margin at 0.
					if (hBlankView > (float)avatarContH)
						margin = Math.round(hBlankView - avatarContH) * -1;
				}
				else
				{
					margin = Math.round(PLAYER_EW_CONT_MARGIN * App.i().getDensity());
				}
			}

			View view = mainView.findViewById(R.id.nordTablePlaers);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			params.setMargins(0, margin, 0, 0);
			view.requestLayout();
		}
		catch (Throwable th)
		{
			Log.e(TAG, "setNorthTablePlayersLayout error ", th);
		}
	}

	@Override
	protected void initCardContainers()
	{
		// Opponent containers start hidden and their toast columns collapsed; getCardLayout
		// re-shows them only for seats that get a player.
		ViewGroup mainView = mAc.getGameMainView();
		mainView.findViewById(R.id.contPlayer_1).setVisibility(View.GONE);
		mainView.findViewById(R.id.contPlayer_2).setVisibility(View.GONE);
		mainView.findViewById(R.id.contPlayer_3).setVisibility(View.GONE);
		mToastContPlayer_1_3 = (TableLayout)mainView.findViewById(R.id.tostContPlayer_1_3);
		mToastContPlayer_1_3.setColumnCollapsed(0, true);
		mToastContPlayer_1_3.setColumnCollapsed(1, true);
		mToastContPlayer_1_3.setColumnCollapsed(2, true);

		super.initCardContainers();

		// The casts expect both table columns to be CardLayoutHomeDurak views once the base setup
		// has returned.
		CardLayoutHomeDurak attackCont = (CardLayoutHomeDurak)getCardLayouts(0, 1);
		CardLayoutHomeDurak defenseCont = (CardLayoutHomeDurak)getCardLayouts(1, 1);
		defenseCont.setRelativeContainer(attackCont);

		View gameOverTextView = mainView.findViewById(R.id.gameArenaGameOverText);
		// Reads mFlagGameOver, so setGameSpace has to run before this for the game-over text to be
		// right.
		gameOverTextView.setVisibility(mFlagGameOver ? View.VISIBLE : View.GONE);

		// The one-second delay gives the views time to be measured before the blank height is
		// read. The null check covers the activity being gone by then.
		mainView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = mAc.getActivity();
				if (activity != null)
				{
					Configuration newConfig = activity.getResources().getConfiguration();
					setNorthTablePlayersLayout(newConfig);
				}
			}
		}, 1000L);
	}

	@Override
	protected CardLayout getCardLayout(FlyAction flyAction)
	{
		CardLayout cardLayout = null;
		ViewGroup mainView = mAc.getGameMainView();
		GameConfig config = mAc.getGameConfig();
		int player = flyAction.fromX;
		// The absolute player index is mapped through Util.convertRelatively with the local player
		// and player count. The result picks the container id suffix and the toast column.
		int relativelyPlayer = Util.convertRelatively(player, mManualPlayer, mPlayerSize);

		switch (flyAction.fromName)
		{
			case 0:
				cardLayout = (CardLayout)mainView.findViewById(getCardsContPlayerId(relativelyPlayer));

				cardLayout.blankView = (BlankView)cardLayout.getChildAt(0);
				cardLayout.blankView.imageNameDef = "blankcard";
				if (player == mManualPlayer)
				{
					// The local hand is face 1 with a card-back image and gets all three
					// listeners. Drag is supported, but drag mode is off when the config allows
					// moves by click only. The layout is kept and receives the current trump and
					// highlight values.
					cardLayout.face = 1;
					cardLayout.imgBgCardResId = R.drawable.bg_card;

					cardLayout.cardTouchListener = mCTouchListener;
					cardLayout.cardClickListener = mCClickListener;
					cardLayout.cardFocusListener = mCFocusListener;
					cardLayout.supportDragMode = true;
					cardLayout.dragMode = !config.isMoveByClickOnly();
					cardLayout.orderSortedCards = config.getOrderSortedCards();
					mManualCardLayout = (CardLinearLayoutDurak)cardLayout;
					mManualCardLayout.suitTrump = mSuitTrump;
					mManualCardLayout.illuminationMoves = mIlluminationMoves;
				}
				else
				{
					cardLayout.face = 2;
					mainView.findViewById(getContPlayerId(relativelyPlayer)).setVisibility(View.VISIBLE);
					// Seat n uses contPlayer_n and toast column n - 1, so seat 2 uncollapses
					// column 1.
					mToastContPlayer_1_3.setColumnCollapsed(relativelyPlayer - 1, false);
				}

				break;
			case 1:
				CardLinearLayout centerCont = (CardLinearLayout)mainView.findViewById(R.id.homeCardsCont);
				// fromX here is a table column and selects that child of homeCardsCont. Its blank
				// card takes clicks through the home listener and is tagged with that column's
				// pack from mMoveBlanks.
				cardLayout = (CardLayout)centerCont.getChildAt(player);
				cardLayout.face = 1;
				cardLayout.imgBgCardResId = R.drawable.bg_card;
				cardLayout.supportDragMode = true;
				cardLayout.dragMode = !config.isMoveByClickOnly();
				cardLayout.cardTouchListener = mCTouchListener;
				BlankView blankCard = (BlankView)cardLayout.getChildAt(0);
				blankCard.imageNameDef = "blankcard";
				cardLayout.blankView = blankCard;
				blankCard.setOnClickListener(mHomeCClickListener);
				int blankPack = mMoveBlanks[player];
				blankCard.setTag(blankPack);
				PackWrapper.setView(cardLayout, blankPack, blankCard);
				break;
			case 2:
				// The deck gets a card-back image but no face value here.
				cardLayout = (CardLayout)mainView.findViewById(R.id.deckCardsCont);
				cardLayout.blankView = (BlankView)cardLayout.getChildAt(0);
				cardLayout.blankView.imageNameDef = "blankcard";
				cardLayout.imgBgCardResId = R.drawable.bg_card;
				break;
			case 3:
				cardLayout = (CardLayout)mainView.findViewById(R.id.trashCards);
				cardLayout.face = 2;
				cardLayout.blankView = (BlankView)cardLayout.getChildAt(0);
				cardLayout.blankView.imageNameDef = "blankcard";
				break;
		}

		return cardLayout;
	}

	private int getCardsContPlayerId(int numColumn)
	{
		Activity activity = mAc.getActivity();
		// Looks the id up by name at runtime, so 2 gives the id named cardsContPlayer_2.
		// getIdentifier returns 0 when no such id exists.
		int id = activity.getResources().getIdentifier("cardsContPlayer_" + numColumn, "id", activity.getPackageName());
		return id;
	}

	/**
	 * Получить идентификатор контейнера игрока по номеру столбца
	 */
	private int getContPlayerId(int numColumn)
	{
		Activity activity = mAc.getActivity();
		// Same name lookup as above, with the contPlayer_ prefix.
		int id = activity.getResources().getIdentifier("contPlayer_" + numColumn, "id", activity.getPackageName());
		return id;
	}
}
