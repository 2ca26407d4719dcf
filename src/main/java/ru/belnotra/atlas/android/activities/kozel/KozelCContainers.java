/*
 * Binds the game's card data to on-screen card layouts. setGameSpace stores the pack array, the
 * move-table blank, the current move row, the manual player, the player count, the trump suit and
 * the game-over flag. getPackList, getSortedPacks, getFlyActions and getCardLayout all read these
 * fields, so setGameSpace must run before they are used. Each FlyAction names a player (fromX) and
 * an area (fromName): 0 is a hand, 1 is the move table, and 9 is a trick pile. getCardLayout
 * attaches the shared touch, click and focus listeners, and onLockUi locks or unlocks the three
 * listeners together.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.kozel.IKozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.Util;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.atlas.android.widget.CardLinearLayoutKozel;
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

public class KozelCContainers extends CContainers {
  private final CardClickListener mHomeCClickListener;
  private final CardClickListener mCClickListener;
  private final CardTouchListener mCTouchListener;
  private final CardFocusListener mCFocusListener;
  /**
   * Set once in the constructor; the cast requires the controller to be a KozelActivityController.
   */
  private KozelActivityController mAc;
  /**
   * Remains null until getCardLayout builds the manual player's hand, which updateSuitTrump checks
   * for.
   */
  private CardLinearLayoutKozel mManualCardLayout;
  /**
   * Read once from the play mechanics at construction and handed to the manual hand layout.
   */
  private Contract mContract;

  /**
   * Stored by reference from setGameSpace and read by PacksFactory on every getPackList call.
   */
  private int[] mPacks;
  private int mMoveBlank;
  private int mRowMove;
  private int mManualPlayer;
  private int mPlayerSize;
  private int mSuitTrump;

  private boolean mFlagGameOver;

  public KozelCContainers(GameScreenController ac) {
    super(ac);
    mAc = (KozelActivityController) ac;
    mCFocusListener = new CardFocusListener();
    mCClickListener = new CardClickListener(ac);
    mHomeCClickListener = new HomeCardClickListener(ac);
    mCTouchListener = new CardTouchListener(ac);
    mContract = ((IKozelPlayMechanics) mAc.getGamePlayMechanics()).getContract();
  }

  /**
   * Only assigns the fields; the values take effect through the layouts and pack lists that are
   * built afterwards.
   */
  public void setGameSpace(int[] packs, int moveBlank, int rowMove, int manualPlayer, boolean flagGameOver, int playerSize, int suitTrump) {
    mPacks = packs;
    mMoveBlank = moveBlank;
    mRowMove = rowMove;
    mManualPlayer = manualPlayer;
    mFlagGameOver = flagGameOver;
    mPlayerSize = playerSize;
    mSuitTrump = suitTrump;
  }

  /**
   * Before the manual hand layout exists, only the field changes, and getCardLayout later copies
   * it into the layout.
   */
  public void updateSuitTrump(int suitTrump) {
    mSuitTrump = suitTrump;
    if (mManualCardLayout != null) {
      mManualCardLayout.suitTrump = suitTrump;
      int designDeck = mAc.getGameConfig().getDesignDeck();
      int cardDensityDpi = mAc.getCardDensityDpi();
      // The hand is re-sorted at once so its order reflects the new trump.
      CardLayout.resortingCards(mManualCardLayout, cardDensityDpi, designDeck);
    }
  }

  @Override
  protected ArrayList<FlyAction> getFlyActions() {
    // Holds two actions per player plus one for the move table; 4 players give 9 actions: (0,0),
    // (0,9), (1,0), (1,9), …, (3,9), (0,1).
    ArrayList<FlyAction> flyActions = new ArrayList<>(mPlayerSize * 2);

    for (int player = 0; player < mPlayerSize; player++) {
      FlyAction playerFlyAction = new FlyAction(player, 0);
      FlyAction trickFlyAction = new FlyAction(player, 9);

      flyActions.add(playerFlyAction);
      flyActions.add(trickFlyAction);
    }

    FlyAction movesFlyAction = new FlyAction(0, 1);
    flyActions.add(movesFlyAction);

    return flyActions;
  }

  @Override
  public Collection<Integer> getSortedPacks(int fromX, int fromName) {
    ArrayList<Integer> resultPacks;

    // Trick piles return null rather than an empty list.
    if (fromName == 9) {
      resultPacks = null;
    } else {
      PackList packList = getPackList(fromX, fromName);
      resultPacks = new ArrayList<>();

      if (fromName == 1) {
        // only the current row of the move table
        for (int x = 0; x < mPlayerSize; x++) {
          // The move table is stored row by row with mPlayerSize cells per row; with 4 players and
          // mRowMove 2, cells 8 to 11 are read, and -1 marks an empty cell.
          int pack = packList.get(mRowMove * mPlayerSize + x);
          if (pack != -1) {
            resultPacks.add(pack);
          }
        }
      } else {
        // Every other area yields all of its non-empty entries in list order.
        int size = packList.size();
        for (int i = 0; i < size; i++) {
          int pack = packList.get(i);
          if (pack != -1) {
            resultPacks.add(pack);
          }
        }
      }
    }

    return resultPacks;
  }

  @Override
  public PackList getPackList(int fromX, int fromName) {
    // mPacks must already be set by setGameSpace.
    return PacksFactory.getPackList(mPacks, fromX, fromName);
  }

  @Override
  public void onPause() {
    // Cancels any touch gesture still in progress when the screen pauses.
    mCTouchListener.onCancel();
  }

  @Override
  public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun) {
    boolean lockTouch;

    // Only a typeLock or typeFastRun of GF_LOCK_CARDS changes the locks, taking lock or fastRun
    // respectively; any other call leaves them as they are.
    if (typeLock == GameFields.GF_LOCK_CARDS) {
      lockTouch = lock;
    } else if (typeFastRun == GameFields.GF_LOCK_CARDS) {
      lockTouch = fastRun;
    } else {
      return;
    }

    // The same flag goes to all three listeners, so dragging, clicking cards and clicking the move
    // blank are locked together.
    mCTouchListener.setLockTouch(lockTouch);
    mCClickListener.setLockTouch(lockTouch);
    mHomeCClickListener.setLockTouch(lockTouch);
  }

  @Override
  protected void initCardContainers() {
    super.initCardContainers();

    View gameOverTextView = mAc.getGameMainView().findViewById(R.id.gameArenaGameOverText);
    // Follows the flag given to setGameSpace; GONE also removes the text from layout space.
    gameOverTextView.setVisibility(mFlagGameOver ? View.VISIBLE : View.GONE);
  }

  @Override
  protected CardLayout getCardLayout(FlyAction flyAction) {
    CardLayout cardLayout;
    final ViewGroup mainView = mAc.getGameMainView();
    GameConfig gameConfig = mAc.getGameConfig();

    final int fromX = flyAction.fromX;
    final int fromName = flyAction.fromName;
    final int finalPlayer = fromX;
    // Layout ids are chosen by this seat from Util.convertRelatively, while the face and listener
    // choices compare the absolute index with mManualPlayer.
    final int relativelyPlayer = Util.convertRelatively(finalPlayer, mManualPlayer);

    switch (fromName) {
      case 1:
        cardLayout = (CardLayout) mainView.findViewById(R.id.moveCardLayout);

        cardLayout.face = 0;
        cardLayout.imgBgCardResId = R.drawable.bg_card;
        cardLayout.supportDragMode = true;
        // Dragging is enabled unless the config restricts moves to clicks.
        cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
        cardLayout.cardTouchListener = mCTouchListener;

        // The move layout's last child must be a BlankView; its tag carries mMoveBlank, and
        // PackWrapper.setView registers it for that value.
        BlankView bv = (BlankView) cardLayout.getChildAt(cardLayout.getChildCount() - 1);
        bv.imageNameDef = "blankcard";
        cardLayout.blankView = bv;

        bv.setOnClickListener(mHomeCClickListener);
        bv.setTag(mMoveBlank);
        PackWrapper.setView(cardLayout, mMoveBlank, bv);

        break;

      case 0:
        cardLayout = (CardLayout) mainView.findViewById(getPlayerContId(relativelyPlayer));
        // For hand and trick layouts, the blank is expected to be the first child.
        cardLayout.blankView = (BlankView) cardLayout.getChildAt(0);
        cardLayout.blankView.imageNameDef = "blankcard";

        // Only the manual player's hand receives the card listeners and the trump and contract;
        // every other hand uses face 2 and the touch handler below.
        if (finalPlayer == mManualPlayer) {
          cardLayout.face = 0;
          cardLayout.imgBgCardResId = R.drawable.bg_card;
          cardLayout.cardTouchListener = mCTouchListener;
          cardLayout.cardClickListener = mCClickListener;
          cardLayout.cardFocusListener = mCFocusListener;
          cardLayout.supportDragMode = true;
          cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
          // The manual hand layout must be a CardLinearLayoutKozel, or this cast throws.
          mManualCardLayout = (CardLinearLayoutKozel) cardLayout;
          mManualCardLayout.suitTrump = mSuitTrump;
          mManualCardLayout.contract = mContract;
        } else {
          cardLayout.face = 2;

          cardLayout.setFocusable(true);
          cardLayout.setFocusableInTouchMode(true);
          // hides the player bar while the opponent's cards are being touched
          cardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
              boolean result = false;
              final int action = motionEvent.getAction();
              final int actionMask = action & MotionEvent.ACTION_MASK;

              // mManualPlayer is read at touch time, so if a later setGameSpace makes this seat
              // the manual one, the handler stops consuming events.
              if (finalPlayer != mManualPlayer) {
                switch (actionMask) {
                  // Down and move hide this seat's player bar; up, cancel or any other action
                  // shows it again, and returning true consumes the whole gesture.
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_MOVE:
                    mAc.setVisibilityPlayerBar(relativelyPlayer, false);
                    break;
                  default:
                    mAc.setVisibilityPlayerBar(relativelyPlayer, true);
                    break;
                }
                result = true;
              }
              return result;
            }
          });
        }

        break;

      case 9:
        cardLayout = (CardLayout) mainView.findViewById(getTrickContId(relativelyPlayer));
        cardLayout.face = 1;
        cardLayout.blankView = (BlankView) cardLayout.getChildAt(0);
        cardLayout.blankView.imageNameDef = "blankcard";

        break;

      default:
        // An unknown area gives no layout.
        cardLayout = null;
    }

    return cardLayout;
  }

  /**
   * Maps relative seats 0 to 3 to the south, west, north and east hand views; any other seat
   * yields 0.
   */
  int getPlayerContId(int player) {
    int result;

    switch (player) {
      case 0:
        result = R.id.view_card_players_south;
        break;
      case 1:
        result = R.id.view_card_players_west;
        break;
      case 2:
        result = R.id.view_card_players_north;
        break;
      case 3:
        result = R.id.view_card_players_east;
        break;
      default:
        result = 0;
        break;
    }
    return result;
  }

  /**
   * Uses the same seat order as getPlayerContId but for trick piles; any other seat yields 0.
   */
  int getTrickContId(int player) {
    int result;

    switch (player) {
      case 0:
        result = R.id.trickCardsPlayer_south;
        break;
      case 1:
        result = R.id.trickCardsPlayer_west;
        break;
      case 2:
        result = R.id.trickCardsPlayer_north;
        break;
      case 3:
        result = R.id.trickCardsPlayer_east;
        break;
      default:
        result = 0;
        break;
    }
    return result;
  }
}
