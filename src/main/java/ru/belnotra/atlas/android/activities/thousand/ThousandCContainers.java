/*
 * Links a snapshot of a Thousand game state to the card views on the game screen. setGameSpace
 * stores the packs, move blanks, tricks, current move row, manual player and game-over flag. The
 * base container logic then asks getFlyActions which pack lists exist, and for each one calls
 * getCardLayout and getSortedPacks. Pack list name 0 is a player's hand, 1 is the card they played
 * this move, and 9 is the tricks they won. Player indexes are turned into screen seats relative to
 * the manual player: 0 south, 1 west, 2 east. The three touch and click listeners are shared by
 * all containers, and are locked and unlocked together.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.Tools;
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
import ru.belnotra.cardsdk.game.Trick;
import ru.belnotra.cardsdk.util.Utilites;

public class ThousandCContainers extends CContainers
{
  private static final boolean DEBUG = App.i().DEBUG;
  private static final String TAG = "ThousandCContainers";

  private int mManualPlayer;
  private int[] mPacks;
  private int[] mMovesBlanks;
  private int mRowMove;
  private Trick[] mTricks;
  private boolean mFlagGameOver;
  private ThousandActivityController mAc;

  private final CardFocusListener mCFocusListener;
  private final CardClickListener mCClickListener;
  private final CardClickListener mHomeCClickListener;
  private final CardTouchListener mCTouchListener;

  ThousandCContainers(GameScreenController ac)
  {
    super(ac);
    mAc = (ThousandActivityController) ac;
    mCFocusListener = new CardFocusListener();
    mCClickListener = new CardClickListener(ac);
    mHomeCClickListener = new HomeCardClickListener(ac);
    mCTouchListener = new CardTouchListener(ac);
  }

  /**
   * Must be called before containers are built or sorted, because getSortedPacks, getPackList and
   * getCardLayout read these fields. The arrays are kept by reference.
   */
  public void setGameSpace(int[] packs, int[] movesBlanks, Trick[] tricksL, int rowMove,
                           int manualPlayer, boolean flagGameOver)
  {
    mPacks = packs;
    mMovesBlanks = movesBlanks;
    mRowMove = rowMove;
    mManualPlayer = manualPlayer;
    mFlagGameOver = flagGameOver;
    mTricks = tricksL;
  }

  @Override
  protected ArrayList<FlyAction> getFlyActions()
  {
    int playerSize = mAc.getGameConfig().getPlayersSize();
    // Three actions per player, so three players give nine.
    ArrayList<FlyAction> flyActions = new ArrayList<FlyAction>(playerSize * 3);

    for (int x = 0; x < playerSize; x++)
    {
      // pack list names: 0 - hand, 1 - move blanks, 9 - tricks
      FlyAction handFlyAction = new FlyAction(x, 0);
      FlyAction moveFlyAction = new FlyAction(x, 1);
      FlyAction trickFlyAction = new FlyAction(x, 9);

      flyActions.add(handFlyAction);
      flyActions.add(moveFlyAction);
      flyActions.add(trickFlyAction);
    }

    return flyActions;
  }

  @Override
  public Collection<Integer> getSortedPacks(int x, int name)
  {

    ArrayList<Integer> va;

    // Rebuilds a player's won tricks from the move-blank list. For each of the first mRowMove
    // tricks that x won, it takes one entry per column. It starts from the winner and moves on
    // with Utilites.nextPlayer, so the cards are listed in order from the winner.
    if (name == 9)
    {
      // Returns null, not an empty list, when no tricks have been set.
      if (mTricks == null)
        return null;

      PackList tricksWithWins = getPackList(x, 1);
      va = new ArrayList<Integer>(mTricks.length);

      for (int i = 0; i < mRowMove; i++)
      {
        int player = mTricks[i].playerWinTrick;
        if (player == x)
        {
          int size = tricksWithWins.columnSize();

          for (int y = 0; y < size; y++)
          {
            int pack = tricksWithWins.get(player, i);
            va.add(pack);

            player = Utilites.nextPlayer(size, player);
          }
        }
      }
    }
    else
    {
      PackList pl = getPackList(x, name);
      va = new ArrayList<Integer>(pl.size());

      int pack;

      // The move blank shows only the card for the current row. For example, with mRowMove 2, only
      // pl.get(2) is used, and a -1 there gives an empty list.
      if (name == 1)
      {
        pack = pl.get(mRowMove);
        if (pack != -1)
          va.add(pack);
      }
      else
      {
        // For the hand and other lists, every slot is kept except the -1 entries, in slot order.
        int size = pl.size();
        for (int v = 0; v < size; v++)
        {
          pack = pl.get(v);
          if (pack != -1)
            va.add(pack);
        }
      }
    }

    return va;
  }

  @Override
  public PackList getPackList(int x, int name)
  {
    return PacksFactory.getPackList(mPacks, x, name);
  }

  @Override
  public void onPause()
  {
    mCTouchListener.onCancel();
  }

  @Override
  public void onLockUi(int typeLock, int typeFastRun, boolean lock, boolean fastRun)
  {
    // Only GF_LOCK_CARDS in typeLock or typeFastRun changes the lock, and typeLock is checked
    // first. Otherwise the current lock state is left as it is.
    boolean lockTouch;
    if (typeLock == GameFields.GF_LOCK_CARDS)
      lockTouch = lock;
    else if (typeFastRun == GameFields.GF_LOCK_CARDS)
      lockTouch = fastRun;
    else
      return;

    // The same flag goes to all three listeners, so dragging, clicking hand cards and clicking the
    // move blank are locked together.
    mCTouchListener.setLockTouch(lockTouch);
    mCClickListener.setLockTouch(lockTouch);
    mHomeCClickListener.setLockTouch(lockTouch);
  }

  @Override
  protected void initCardContainers()
  {
    super.initCardContainers();

    View gameOverTextView = mAc.getGameMainView().
            findViewById(R.id.gameArenaGameOverText);
    // Reads the flag from the last setGameSpace. The text is removed from layout (GONE) instead of
    // just being hidden.
    gameOverTextView.setVisibility(mFlagGameOver ? View.VISIBLE : View.GONE);
  }

  @Override
  protected CardLayout getCardLayout(FlyAction flyAction)
  {
    CardLayout cont = null;

    ViewGroup gameMainView = mAc.getGameMainView();
    GameConfig gameConfig = mAc.getGameConfig();
    int player = flyAction.fromX;
    final int finalPlayer = player;
    // Converts the absolute player index into a screen seat relative to the manual player. The
    // seat picks the south, west or east container.
    final int relativelyPlayer = Tools.convertRelatively(player, mManualPlayer);
    BlankView blankView;

    switch (flyAction.fromName)
    {
      // Move blank: shown face up, with drag allowed unless the config asks for click-only moves.
      // The blank view is tagged with this player's move-blank value and clicks go to the home
      // listener.
      case 1:

        cont = (CardLayout) gameMainView.findViewById(getHomeContId(relativelyPlayer));
        cont.face = 0;
        cont.imgBgCardResId = R.drawable.bg_card;
        cont.supportDragMode = true;
        cont.dragMode = !gameConfig.isMoveByClickOnly();
        cont.cardTouchListener = mCTouchListener;

        blankView = (BlankView) cont.getChildAt(0);
        blankView.imageNameDef = "blankcard";
        cont.blankView = blankView;

        blankView.setOnClickListener(mHomeCClickListener);

        int mb = mMovesBlanks[player];
        blankView.setTag(mb);

        PackWrapper.setView(cont, mb, blankView);
        break;


      case 0:
        cont = (CardLayout) gameMainView.findViewById(getPlayerContId(relativelyPlayer));
        blankView = (BlankView) cont.getChildAt(0);
        blankView.imageNameDef = "blankcard";
        cont.blankView = blankView;

        // Only the manual player's hand gets the shared card listeners and drag support. Other
        // hands are set to face 2 and get only the touch handler below.
        if (player == mManualPlayer)
        {
          cont.face = 0;
          cont.imgBgCardResId = R.drawable.bg_card;
          cont.cardTouchListener = mCTouchListener;
          cont.cardClickListener = mCClickListener;
          cont.cardFocusListener = mCFocusListener;
          cont.supportDragMode = true;
          cont.dragMode = !gameConfig.isMoveByClickOnly();
        }
        else
        {

          cont.face = 2;
          cont.setFocusable(true);
          cont.setFocusableInTouchMode(true);
          cont.setOnTouchListener(new View.OnTouchListener()
          {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
              boolean touch = false;
              final int action = event.getAction();
              final int actionCode = action & MotionEvent.ACTION_MASK;
              // mManualPlayer is read when the touch happens, not when the listener is created. If
              // a later setGameSpace makes this seat the manual one, touches are no longer
              // consumed here.
              if (finalPlayer != mManualPlayer)
              {
                switch (actionCode)
                {
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_MOVE:
                    // The opponent's player bar is hidden while a finger is down or moving, and
                    // shown again on up, cancel, outside or any other action.
                    mAc.setVisibilityPlayerBar(relativelyPlayer, false);
                    break;
                  case MotionEvent.ACTION_OUTSIDE:
                  case MotionEvent.ACTION_CANCEL:
                  case MotionEvent.ACTION_UP:
                  default:
                    mAc.setVisibilityPlayerBar(relativelyPlayer, true);
                    break;
                }

                touch = true;
              }

              return touch;
            }
          });
        }

        break;

      // Trick pile, shown with face 1 and no listeners. Any name other than 0, 1 or 9 returns
      // null.
      case 9:
        cont = (CardLayout) gameMainView.findViewById(getTrickContId(relativelyPlayer));
        cont.face = 1;
        blankView = (BlankView) cont.getChildAt(0);
        blankView.imageNameDef = "blankcard";
        cont.blankView = blankView;
        if (DEBUG) Log.d(TAG, "TRICK cont size " + cont.getCardViewsCount());
        break;
    }

    return cont;
  }

  /**
   * Maps seat 0, 1 or 2 to the south, west or east hand container. Any other seat gives 0.
   */
  private int getPlayerContId(int player)
  {
    int resId = 0;
    switch (player)
    {
      case 0:
        resId = R.id.view_card_players_south;
        break;
      case 1:
        resId = R.id.view_card_players_west;
        break;
      case 2:
        resId = R.id.view_card_players_east;
        break;
    }

    return resId;
  }

  /**
   * Same seat mapping as getPlayerContId, for the trick piles.
   */
  private int getTrickContId(int player)
  {
    int resId = 0;
    switch (player)
    {
      case 0:
        resId = R.id.trickCardsPlayer_south;
        break;
      case 1:
        resId = R.id.trickCardsPlayer_west;
        break;
      case 2:
        resId = R.id.trickCardsPlayer_east;
        break;
    }

    return resId;
  }

  /**
   * Same seat mapping, for the containers that hold each player's move blank.
   */
  private int getHomeContId(int player)
  {
    int resId = 0;
    switch (player)
    {
      case 0:
        resId = R.id.moveSouthCont;
        break;
      case 1:
        resId = R.id.moveWestCont;
        break;
      case 2:
        resId = R.id.moveEastCont;
        break;
    }

    return resId;
  }
}
