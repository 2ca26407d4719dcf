/*
 * Hosts the card table page of the game and redraws it on request. On creation it takes the shared
 * game screen controller, inflates the table layout and sets up an ad banner. Once the activity
 * exists, it builds the touch, click, double-click and focus listeners. Redraws go through
 * fillCardContainerOnUiThread, which posts a FillCardContainer to the UI thread. That runnable
 * empties the old containers and builds one container per Smart in the matching layout slot,
 * filled with the Smart's cards, then runs the caller's completion action. The cardContainers map
 * is shared between redraws and handed out as is.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.AndroidController;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.widget.CardContainerEastWest;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.CardContainerTrick;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.IThousandGameFragment;

/**
 * Since the host activity is cast to GameScreen in onActivityCreated, this fragment must be
 * attached to an activity that implements GameScreen.
 */
public final class ThousandGameFragment extends Fragment implements IThousandGameFragment
{
      private static final String TAG = "ThousandGameFragment";

      private ThousandGameScreenController gameScreenController;
      /**
       * Maps each Smart id to the container built for it in the latest redraw; it is emptied and
       * rebuilt on every FillCardContainer run.
       */
      private final HashMap<Integer, CardContainer> cardContainers;
      private Controller controller;
      private ViewGroup mainView;
      private AdBanner adBanner;
      private CardTouchListener cardTouchListener;
      private CardClickListener cardClickListener;
      private CardDoubleClickListener cardDoubleClickListener;
      private CardFocusListener cardFocusListener;
      private final FillCardContainer fillCardContainer;
      /**
       * Set in onAttach and used for resources, for posting work to the UI thread and as the
       * GameScreen given to the touch listeners.
       */
      private Activity mainActivity;


      public ThousandGameFragment()
      {
          cardContainers = new HashMap<Integer, CardContainer>();
          fillCardContainer = new FillCardContainer();
      }

      public void onAttach(Activity activity)
      {
          Log.v(TAG, "onAttach");
          super.onAttach(activity);
          mainActivity = activity;
      }

      public void onCreate(Bundle savedInstanceState)
      {
          Log.v(TAG, "onCreate");
          super.onCreate(savedInstanceState);

          controller = AndroidController.getInstance();
          gameScreenController = (ThousandGameScreenController)controller.getGameScreenController(1);
      }

      public void runOnUiThread(Runnable runnable)
      {
          // mainActivity is null until onAttach, so this must not be called before the fragment is
          // attached.
          mainActivity.runOnUiThread(runnable);
      }

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
          Log.v(TAG, "onCreateView");
          // Repeats the lookup from onCreate in case it returned null then; the layout setup below
          // needs a controller.
          if(gameScreenController == null)
          {
              controller = AndroidController.getInstance();
              gameScreenController = (ThousandGameScreenController)controller.getGameScreenController(1);
          }
          View view = inflater.inflate(R.layout.thousand_game_screen, container, false);
          mainView = (ViewGroup)view.findViewById(R.id.view_game_screen);
          String adunitid = mainActivity.getResources().getString(R.string.adunitid_thousand_game);
          // The banner is made here, before onActivityCreated calls onConfigurationChanged, which
          // calls initAdView on it.
          adBanner = new AdBanner(controller, this, adunitid, R.id.adsCont, R.id.adsCont);
          // Lets the controller set up its own views inside the table view before the background
          // is applied.
          gameScreenController.onCreateView(mainView);
          AppearenceScreen.setBgGame(mainActivity, gameScreenController);
          return view;
      }

      public void onActivityCreated(Bundle savedInstanceState)
      {
          Log.v(TAG, "onActivityCreated");
          super.onActivityCreated(savedInstanceState);
          if(gameScreenController == null)
          {
              controller = AndroidController.getInstance();
              gameScreenController = (ThousandGameScreenController)controller.getGameScreenController(1);
          }
          // The listeners are built here because they need the host activity as a GameScreen.
          // getCardContainer wires them into the south container, so redraws are expected only
          // after this point.
          cardTouchListener = new CardTouchListener((GameScreen)mainActivity, gameScreenController);
          cardDoubleClickListener = new CardDoubleClickListener((GameScreen)mainActivity, gameScreenController);
          cardClickListener = new NineCardClickListener(gameScreenController);
          cardFocusListener = new CardFocusListener();
          // Passing the current configuration sizes the ad for the present orientation on first
          // display.
          onConfigurationChanged(getResources().getConfiguration());
      }

      public void onConfigurationChanged(Configuration configuration)
      {
          Log.v(TAG, "onConfigurationChanged");
          // Rebuilds the ad view for the new orientation before the base class handles the change.
          adBanner.initAdView(configuration.orientation);
          super.onConfigurationChanged(configuration);
      }

      /**
       * Forwards the lock to the touch, click and double-click listeners only; the focus listener
       * has no lock.
       */
      public void onLockScreen(boolean lockScreen)
      {
          cardTouchListener.setLockTouch(lockScreen);
          cardClickListener.setLockTouch(lockScreen);
          cardDoubleClickListener.setLockTouch(lockScreen);
      }

      public void onCustomDialog(boolean flag)
      {
      }

      public void finish()
      {
          Log.v(TAG, "finish");
      }

      public void onDestroy()
      {
          // The banner exists only after onCreateView, so this expects the view to have been
          // created.
          adBanner.onDestroy();
          super.onDestroy();
      }

      public void onResume()
      {
          Log.v(TAG, "onResume");
          super.onResume();
      }

      public void onPause()
      {
          Log.v(TAG, "onPause");
          super.onPause();
          // Runs after the base onPause, so the touch listener is cancelled each time the page
          // leaves the foreground.
          cardTouchListener.onCancel();
      }

      public Object getScreen()
      {
          return mainActivity;
      }

      public int getScreenId()
      {
          // A fixed id that differs from the one the pager activity reports, so the two screens
          // can be told apart.
          return 1002;
      }

      /**
       * Each call posts its own runnable, so calls queued before either runs keep their own
       * smarts and callback.
       */
      public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable runnable)
      {
          // The new runnable reads designDeck and the fragment's views when it runs on the UI
          // thread, not when it is posted.
          FillCardContainer fill = new FillCardContainer();
          fill.setSmarts(smarts);
          fill.setDrawCompletedAction(runnable);
          runOnUiThread(fill);
      }

      public Map<Integer, CardContainer> getCardContainers()
      {
          // Returns the live map, so callers see the containers of whatever redraw ran last.
          return cardContainers;
      }

      public ViewGroup getMainView()
      {
          return mainView;
      }

      public Window getWindow()
      {
          return null;
      }

      public void setBackground(Drawable drawable)
      {
      }

      public Ad getAd()
      {
          return adBanner;
      }

      public Collection<Ad> getAds()
      {
          // Returns null rather than a list; the pager activity's getAds is the one that gathers
          // the banners of both pages.
          return null;
      }

      public CardDoubleClickListener getCardDoubleClickListener()
      {
          return cardDoubleClickListener;
      }

      public ViewPager getPager()
      {
          return null;
      }

      /**
       * Runnable that redraws the whole table from a collection of Smarts; it adds and removes
       * views, so it is posted to the UI thread.
       */
      private final class FillCardContainer implements Runnable {
          private Collection<Smart> smarts;
          private Runnable drawCompletedAction;
          /**
           * The deck design, read at the start of each run and used to build the blank card image
           * names.
           */
          private int designDeck = 0;

          public void setSmarts(Collection<Smart> col) {
              smarts = col;
          }

          public void setDrawCompletedAction(Runnable r) {
              drawCompletedAction = r;
          }

          public void run() {
              Log.v("ThousandGameFragment", "FillCardContainer run");
              // Read on every run, so a deck change in the config shows on the next redraw.
              designDeck = gameScreenController.getGameConfig().getDesignDeck();

              // Only the first view with each tag is removed, so at most one leftover movedView
              // and one flyView are cleared per run.
              View movedView = mainView.findViewWithTag("movedView");
              if (movedView != null) {
                  mainView.removeView(movedView);
                  Log.d("ThousandGameFragment", "remove movedView");
              }

              View flyView = mainView.findViewWithTag("flyView");
              if (flyView != null) {
                  mainView.removeView(flyView);
                  if (App.i().DEBUG)
                     Log.d("ThousandGameFragment", "remove flyView");
              }
              try {
                    // Each old container is released and emptied before the map is cleared, so no
                    // previous container keeps its cards.
                    for (CardContainer cc : cardContainers.values()) {
                          cc.release();
                          cc.removeAll();
                    }

                    cardContainers.clear();
                    int count = 0;

                    // A Smart whose name and column match no slot gets no container and is
                    // skipped; count adds up the child views of the built containers, for the log
                    // only.
                    for (Smart smart : smarts) {
                          CardContainer cc = getCardContainer(smart);
                          if (cc != null) {
                                // Shows the blank view (0, VISIBLE) when the blank card has
                                // attribute 1; otherwise it is hidden but keeps its space (4,
                                // INVISIBLE).
                                cc.getBlankView().setVisibility(smart.getBlankCard().isAttr(1) ? 0 : 4);
                                cardContainers.put(smart.getId(), cc);
                                // The cards are copied into a new list, so the container is not
                                // given the Smart's own collection.
                                ArrayList<Card> colListCard = new ArrayList<Card>(smart.getCards());
                                cc.addCards(colListCard, true);
                                count += cc.getChildCount();
                          }
                    }
                    Log.v("ThousandGameFragment", "FillCardContainer run ChildCount=" + count);
              } catch (Throwable t) {
                    Log.e("ThousandGameFragment", "FillCardContainer error", t);
                    gameScreenController.initGameManager();
                    gameScreenController.startGame(0);
              }

              // Reached both after a successful fill and after the restart path.
              if (drawCompletedAction != null) {
                    drawCompletedAction.run();
              }

          }

          /**
           * Chooses the container type from the Smart's name code and column. Name 1 with column 1
           * or 2 gives an east/west hand, name 1 with column 0 gives the south hand, name 2 gives
           * a move slot and name 4 gives a trick slot; anything else gives null. For example, name
           * 2 with column 1 builds a CardContainerHome in moveWestCont. In each branch the slot's
           * first child is taken as the blank ImageView, and the blank card and that view are
           * tagged with each other.
           */
          public CardContainer getCardContainer(Smart smart) {
              CardContainerImp cc = null;
              if (smart.getName() == 1 && (smart.getColumn() == 1 || smart.getColumn() == 2)) {
                    RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
                    Card blankCard = smart.getBlankCard();
                    ImageView blankView = (ImageView) cardsCont.getChildAt(0);
                    blankCard.setTag(blankView);
                    blankView.setTag(blankCard);
                    // Only name 1 columns 1 and 2 reach here, and getContId maps them to the west
                    // and east hand layouts.
                    cc = new CardContainerEastWest(cardsCont);
                    String blankCardName = "blankcard";
                    ((CardContainerEastWest) cc).setBlankView(blankView, PackOfCards.createBlankImageName(blankCardName, designDeck), blankCardName);
                    ((CardContainerEastWest) cc).removeAll();
              } else if (smart.getName() == 1 && smart.getColumn() == 0) {
                    RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
                    Card blankCard = smart.getBlankCard();
                    ImageView blankView = (ImageView) cardsCont.getChildAt(0);
                    blankCard.setTag(blankView);
                    blankView.setTag(blankCard);
                    // Only the south container gets the listeners, so it alone reacts to the
                    // player's touches and clicks.
                    cc = new CardContainerSouth(cardsCont);
                    ((CardContainerSouth) cc).setCardFocusListener(cardFocusListener);
                    ((CardContainerSouth) cc).setCardTouchListener(cardTouchListener);
                    ((CardContainerSouth) cc).setCardClickListener(cardClickListener);
                    String blankCardName = "blankcard";
                    ((CardContainerSouth) cc).setBlankView(blankView, PackOfCards.createBlankImageName(blankCardName, designDeck), blankCardName);
                    ((CardContainerSouth) cc).removeAll();
                    ((CardContainerSouth) cc).setImgBgCardResId(R.drawable.bg_card);
              } else if (smart.getName() == 2) {
                    RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getMoveContId(smart.getColumn()));
                    Card blankCard = smart.getBlankCard();
                    ImageView blankView = (ImageView) cardsCont.getChildAt(0);
                    blankCard.setTag(blankView);
                    blankView.setTag(blankCard);
                    cc = new CardContainerHome(cardsCont);
                    String blankCardName = "blankcard";
                    ((CardContainerHome) cc).setBlankView(blankView, PackOfCards.createBlankImageName(blankCardName, designDeck), blankCardName);
                    ((CardContainerHome) cc).removeAll();
              } else if (smart.getName() == 4) {
                    RelativeLayout cardsCont = (RelativeLayout) mainView.findViewById(getTrickContId(smart.getColumn()));
                    Card blankCard = smart.getBlankCard();
                    ImageView blankView = (ImageView) cardsCont.getChildAt(0);
                    blankCard.setTag(blankView);
                    blankView.setTag(blankCard);
                    cc = new CardContainerTrick(cardsCont);
                    String blankCardName = "blankcard";
                    ((CardContainerTrick) cc).setBlankView(blankView, PackOfCards.createBlankImageName(blankCardName, designDeck), blankCardName);
                    ((CardContainerTrick) cc).removeAll();
              }

              return cc;
          }

          /**
           * Maps column 0, 1 and 2 to the south, west and east hand layouts; any other column
           * leaves the id at 0.
           */
          int getContId(int numColumn) {
              int contId = 0;
              switch (numColumn) {
                case 0:
                    contId = R.id.view_card_players_south;
                    break;
                case 1:
                    contId = R.id.view_card_players_west;
                    break;
                case 2:
                    contId = R.id.view_card_players_east;
              }

              return contId;
          }

          /**
           * Maps column 0, 1 and 2 to the south, west and east trick layouts; any other column
           * leaves the id at 0.
           */
          int getTrickContId(int numColumn) {
              int contId = 0;
              switch (numColumn) {
                case 0:
                    contId = R.id.trickCardsPlayer_south;
                    break;
                case 1:
                    contId = R.id.trickCardsPlayer_west;
                    break;
                case 2:
                    contId = R.id.trickCardsPlayer_east;
              }

              return contId;
          }

          /**
           * Maps column 0, 1 and 2 to the south, west and east move layouts; any other column
           * leaves the id at 0.
           */
          int getMoveContId(int numColumn) {
              int contId = 0;
              switch (numColumn) {
                case 0:
                    contId = R.id.moveSouthCont;
                    break;
                case 1:
                    contId = R.id.moveWestCont;
                    break;
                case 2:
                    contId = R.id.moveEastCont;
              }

              return contId;
          }
      }
}
