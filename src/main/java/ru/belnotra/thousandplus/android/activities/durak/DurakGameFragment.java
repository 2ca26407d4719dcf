/*
 * Fragment that shows the Durak game board and acts as the game screen for a shared controller. It
 * gets the controller singleton and its game-screen controller number 3. onCreateView inflates the
 * layout, the ad banner and the background. onActivityCreated then builds the card listeners, sets
 * up the views, applies the current configuration and starts the screen. That order matters:
 * onPause, onLockScreen and the fill runnable use the listeners and mainView created there. The
 * controller redraws the table by calling fillCardContainerOnUiThread, which rebuilds
 * cardContainers (keyed by Smart id) on the activity's UI thread.
 */
package ru.belnotra.thousandplus.android.activities.durak;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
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
import ru.belnotra.thousandplus.android.controller.DurakGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.game.durak.DurakSmart;
import ru.belnotra.thousandplus.android.widget.CardContainerCenter;
import ru.belnotra.thousandplus.android.widget.CardContainerCenterDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerDeckDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerHomeDurak;
import ru.belnotra.thousandplus.android.widget.CardContainerNord;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.CardContainerTrick;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.DurakGameScreen;

public class DurakGameFragment extends Fragment implements DurakGameScreen {

    private static final String TAG = "DurakGameFragment";

    /**
     * Top margin in dp for the nord player row, applied only in landscape: with density 2.0 it
     * becomes round(2.0 * -30) = -60 px.
     */
    private static final float PLAYER_EW_CONT_MARGIN = -30f;

    /**
     * Singleton controller; the game-screen controller below is looked up from it with id 3 and
     * cast to the Durak type.
     */
    private Controller controller;
    private DurakGameScreenController gameScreenController;
    /**
     * Root board view found inside the inflated layout; it stays null until onCreateView runs, and
     * onConfigurationChanged checks it for that reason.
     */
    private ViewGroup mainView;

    /**
     * Host activity stored in onAttach; used for resources, the package name and UI-thread
     * posting.
     */
    private Activity mainActivity;

    /**
     * Containers for the current deal, keyed by Smart id; cleared and refilled on each
     * FillCardContainer run, and getCardContainers returns this same map instance.
     */
    private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();
    /**
     * Screen density factor read in onCreateView, used to turn dp margins into pixels.
     */
    private float density;

    private AdBanner adBanner;
    /**
     * Listeners created in onActivityCreated; only the south (own hand) container receives touch,
     * click and focus listeners.
     */
    private CardTouchListener cardTouchListener;
    private CardDoubleClickListener cardDoubleClickListener;
    private CardClickListener cardClickListener;
    private CardFocusListener cardFocusListener;

    public DurakGameFragment() {
    }

    public void onAttach(Activity activity) {

        Log.v(TAG, "onAttach");

        super.onAttach(activity);
        mainActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = AndroidController.getInstance();
        gameScreenController = (DurakGameScreenController) controller
                .getGameScreenController(3);
    }


    /**
     * Delegates to the activity, so it works only while the fragment is attached.
     */
    public void runOnUiThread(Runnable action) {
        mainActivity.runOnUiThread(action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");

        // Repeats the lookup from onCreate in case it left gameScreenController null.
        if (gameScreenController == null) {
            controller = AndroidController.getInstance();
            gameScreenController = (DurakGameScreenController) controller
                    .getGameScreenController(3);

        }

        View view = inflater.inflate(R.layout.durak_game_screen, container, false);

        density = mainActivity.getResources().getDisplayMetrics().density;
        mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);

        String adunitid = mainActivity.getResources().getString(R.string.adunitid_durak_game);
        // The same container id is passed for both layout arguments of the banner.
        adBanner = new AdBanner(controller, this, adunitid, R.id.portraitAdCont, R.id.portraitAdCont);

        // Applies the game background chosen by the game-screen controller to the activity.
        AppearenceScreen.setBgGame(mainActivity, gameScreenController);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Same null guard as in onCreateView, since listener creation below needs a controller.
        if (gameScreenController == null) {
            controller = AndroidController.getInstance();
            gameScreenController = (DurakGameScreenController) controller
                    .getGameScreenController(3);
        }

        // The host activity is cast to GameScreen, so it must implement that interface or this
        // line throws ClassCastException.
        cardTouchListener = new CardTouchListener((GameScreen) mainActivity, gameScreenController);
        cardDoubleClickListener = new CardDoubleClickListener((GameScreen) mainActivity,
                gameScreenController);
        cardClickListener = new NineCardClickListener(gameScreenController);
        cardFocusListener = new CardFocusListener();

        // Views are set up before the controller gets mainView; the current configuration is
        // applied next so margins and ads match the orientation, and only then is the screen
        // started.
        gameScreenController.initViews(false);

        gameScreenController.onCreateView(mainView);

        onConfigurationChanged(getResources().getConfiguration());

        gameScreenController.onStartActivity();
    }

    /**
     * Also called directly from onActivityCreated. Before onCreateView, mainView is null and only
     * the superclass call runs. Portrait sets the nord row's top margin back to 0, and landscape
     * sets it to the negative dp value.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        Log.v(TAG, "onConfigurationChanged");

        if (mainView != null) {
            gameScreenController.onConfigurationChanged(newConfig);
            adBanner.initAdView(newConfig.orientation);

            int nordTablePlaersTopMargin = 0;

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nordTablePlaersTopMargin = Math.round(density * PLAYER_EW_CONT_MARGIN);
            }

            // The layout params object is changed in place; no new params are set on the view.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainView
                    .findViewById(R.id.nordTablePlaers).getLayoutParams();
            params.setMargins(0, nordTablePlaersTopMargin, 0, 0);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {

        Log.v(TAG, "onPause");

        super.onPause();
        // Cancels any touch in progress before the controller is paused, so a half-finished drag
        // does not survive the pause.
        cardTouchListener.onCancel();

        gameScreenController.onPauseActivity();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");

        super.onResume();
        gameScreenController.onResumeActivity();
    }

    /**
     * Intentionally empty: a fragment has no finish step of its own here.
     */
    @Override
    public void finish() {
    }

    @Override
    public Map<Integer, CardContainer> getCardContainers() {
        return cardContainers;
    }

    @Override
    public ViewGroup getMainView() {
        return mainView;
    }

    @Override
    public Object getScreen() {
        return mainActivity;
    }

    @Override
    public int getScreenId() {
        // Always reports screen id 0; getWindow and getAds below return null.
        return 0;
    }

    @Override
    public Window getWindow() {
        return null;
    }

    @Override
    public Ad getAd() {
        return adBanner;
    }

    @Override
    public Collection<Ad> getAds() {
        return null;
    }

    @Override
    public CardDoubleClickListener getCardDoubleClickListener() {
        return cardDoubleClickListener;
    }

    @Override
    public void fillCardContainerOnUiThread(Collection<Smart> smarts,
                                            Runnable drawCompletedAction) {

        // A new runnable is built for each call, so queued redraws never share the smarts
        // collection or completion action.
        FillCardContainer fillCardContainer = new FillCardContainer();
        fillCardContainer.setSmarts(smarts);
        fillCardContainer.setDrawCompletedAction(drawCompletedAction);

        runOnUiThread(fillCardContainer);
    }

    @Override
    public void onLockScreen(boolean isLock) {

        // Locks or unlocks touch, click and double-click handling together; the focus listener has
        // no lock and stays active.
        Log.v(TAG, "lockScreen " + isLock);

        cardTouchListener.setLockTouch(isLock);
        cardClickListener.setLockTouch(isLock);
        cardDoubleClickListener.setLockTouch(isLock);
    }

    /**
     * UI-thread job that clears the board, builds a container for each handled Smart and links
     * home containers to their attack container.
     */
    private final class FillCardContainer implements Runnable {

        private Collection<Smart> smarts;
        /**
         * Table holding the three opponent columns; it is fetched in run before getCardContainer
         * reads it.
         */
        private TableLayout tostContPlayer_1_3;
        private int designDeck;
        private Runnable drawCompletedAction;

        public void setSmarts(Collection<Smart> smarts) {
            this.smarts = smarts;
        }

        public void setDrawCompletedAction(Runnable drawCompletedAction) {
            this.drawCompletedAction = drawCompletedAction;
        }

        @Override
        public void run() {

            Log.v(TAG, "FillCardContainer run");

            try {
                // Deck design is read once per run and used to build the blank card image name for
                // every container.
                designDeck = gameScreenController.getGameConfig().getDesignDeck();

                // Only one view tagged movedView is removed, but flyView uses a loop because
                // findViewWithTag returns just the first match and several may be present.
                View movedCard = mainView.findViewWithTag("movedView");
                if (movedCard != null) {
                    mainView.removeView(movedCard);
                    if (App.i().DEBUG) {
                        Log.d(TAG, "remove movedView");
                    }
                }

                movedCard = mainView.findViewWithTag("flyView");
                while (movedCard != null) {
                    mainView.removeView(movedCard);
                    movedCard = mainView.findViewWithTag("flyView");
                    if (App.i().DEBUG) {
                        Log.d(TAG, "remove flyView");
                    }
                }

                // Each old container is released and emptied before the map is cleared, so no
                // stale container keeps its views or listeners.
                for (CardContainer cardContainer : cardContainers.values()) {
                    cardContainer.release();
                    cardContainer.removeAll();
                }

                cardContainers.clear();

                int volCard = 0;

                // All three opponent containers are hidden and their table columns collapsed;
                // getCardContainer shows again only those that a Smart with a column uses.
                mainView.findViewById(R.id.contPlayer_1).setVisibility(View.GONE);
                mainView.findViewById(R.id.contPlayer_2).setVisibility(View.GONE);
                mainView.findViewById(R.id.contPlayer_3).setVisibility(View.GONE);

                tostContPlayer_1_3 = (TableLayout) mainView
                        .findViewById(R.id.tostContPlayer_1_3);
                tostContPlayer_1_3.setColumnCollapsed(0, true);
                tostContPlayer_1_3.setColumnCollapsed(1, true);
                tostContPlayer_1_3.setColumnCollapsed(2, true);

                // Center container wraps homeCardsCont and is created fresh on each run; home
                // containers are taken from its child layouts.
                CardContainerCenterDurak cardContainerCenter = new CardContainerCenterDurak(
                        (RelativeLayout) mainView.findViewById(R.id.homeCardsCont));

                CardContainer cardContainer;
                for (Smart smart : smarts) {

                    cardContainer = getCardContainer(smart, cardContainerCenter);

                    // A null container means the Smart's name code is not one of 1, 2, 100 or 101;
                    // that Smart is skipped and not put in the map.
                    if (cardContainer == null) {
                        continue;
                    }

                    // The blank placeholder shows only when the Smart's blank card has attribute
                    // 1; otherwise it stays invisible but keeps its space.
                    cardContainer.getBlankView().setVisibility(
                            smart.getBlankCard().isAttr(1) ? View.VISIBLE : View.INVISIBLE);

                    cardContainers.put(smart.getId(), cardContainer);

                    // Cards are copied into a new list before adding, so the container never holds
                    // the Smart's own collection.
                    ArrayList<Card> cards = new ArrayList<Card>(smart.getCards());
                    cardContainer.addCards(cards, true);
                    // Total child view count, used only for the log line below.
                    volCard += cardContainer.getChildCount();
                }

                // для домашних отбоев проставляем ссылки на общие карты
                for (Smart smart : smarts) {
                    // A second pass is needed because the attack container may belong to a Smart
                    // that comes later in the first loop. A home Smart that is its own attack
                    // Smart gets no link.
                    if (smart.getName() == 2) {
                        DurakSmart homeSmart = (DurakSmart) smart;
                        int idAttackHomeSmart = homeSmart.getAttackHomeSmart().getId();
                        if (homeSmart.getId() != idAttackHomeSmart) {
                            CardContainerHomeDurak cardContainerAttackHomeSmart = (CardContainerHomeDurak) cardContainers
                                    .get(idAttackHomeSmart);
                            CardContainerHomeDurak cardContainerHomeSmart = (CardContainerHomeDurak) cardContainers
                                    .get(homeSmart.getId());
                            cardContainerHomeSmart.setRelativeContainer(cardContainerAttackHomeSmart);
                        }
                    }
                }

                Log.v(TAG, "FillCardContainer run ChildCount=" + volCard);
            } catch (Throwable tr) {
                Log.e(TAG, "FillCardContainer error", tr);
                gameScreenController.initGameManager();
                gameScreenController.startGame(0);
            }

            // Runs after both a successful build and the recovery path, so the caller's completion
            // step is not skipped.
            if (drawCompletedAction != null) {
                drawCompletedAction.run();
            }
        }

        /**
         * Picks a container type from the Smart's name code: 1 with column above 0 is an opponent,
         * 1 with column 0 is the south hand, 2 is a home pile, 100 the deck and 101 the trash
         * pile. Each case links the blank card and the first child ImageView through mutual tags,
         * sets the blank image and empties the container. Other codes return null.
         */
        public CardContainer getCardContainer(Smart smart, CardContainerCenter cardContainerCenter) {

            String resName;
            CardContainer cardContainer = null;
            // Example: column 2 resolves cardsContPlayer_2, makes contPlayer_2 visible and expands
            // table column 1.
            if (smart.getName() == 1 && smart.getColumn() != 0) {
                RelativeLayout cardsCont = ((RelativeLayout) mainView
                        .findViewById(getCardsContPlayerId(smart.getColumn())));
                mainView.findViewById(getContPlayerId(smart.getColumn())).setVisibility(View.VISIBLE);
                tostContPlayer_1_3.setColumnCollapsed(smart.getColumn() - 1, false);
                Card blankCard = smart.getBlankCard();
                // The first child of each cards layout is taken as the blank card's image view.
                ImageView cardView = (ImageView) cardsCont.getChildAt(0);
                blankCard.setTag(cardView);
                cardView.setTag(blankCard);

                CardContainerNord playerEWLeftContainer = new CardContainerNord(cardsCont);
                cardContainer = playerEWLeftContainer;

                resName = "blankcard";

                playerEWLeftContainer.setBlankView(cardView,
                        PackOfCards.createBlankImageName(resName, designDeck), resName);
                playerEWLeftContainer.removeAll();

            } else if (smart.getName() == 1 && smart.getColumn() == 0) {
                RelativeLayout cardsCont = ((RelativeLayout) mainView
                        .findViewById(getCardsContPlayerId(smart.getColumn())));

                Card blankCard = smart.getBlankCard();
                ImageView cardView = (ImageView) cardsCont.getChildAt(0);
                blankCard.setTag(cardView);
                cardView.setTag(blankCard);

                CardContainerSouth cardContainerSouth = new CardContainerSouth(cardsCont);
                cardContainer = cardContainerSouth;
                // Only this container gets listeners, so only the south hand responds to touch and
                // click.
                cardContainerSouth.setCardFocusListener(cardFocusListener);
                cardContainerSouth.setCardTouchListener(cardTouchListener);
                cardContainerSouth.setCardClickListener(cardClickListener);

                resName = "blankcard";
                cardContainerSouth.setBlankView(cardView,
                        PackOfCards.createBlankImageName(resName, designDeck), resName);
                cardContainerSouth.removeAll();
                cardContainerSouth.setImgBgCardResId(R.drawable.bg_card);
            } else if (smart.getName() == 2) {
                RelativeLayout centrCont = cardContainerCenter.getLayout();
                // The home pile's layout is the center layout's child at the index given by the
                // Smart's column.
                RelativeLayout cardsCont = (RelativeLayout) centrCont.getChildAt(smart
                        .getColumn());

                Card blankCard = smart.getBlankCard();
                ImageView cardView = (ImageView) cardsCont.getChildAt(0);
                cardView.setAdjustViewBounds(false);

                blankCard.setTag(cardView);
                cardView.setTag(blankCard);

                CardContainerHomeDurak cardContainerHome = new CardContainerHomeDurak(cardsCont);
                cardContainer = cardContainerHome;

                resName = "blankcard";
                cardContainerHome.setBlankView(cardView,
                        PackOfCards.createBlankImageName(resName, designDeck), resName);
                cardContainerHome.removeAll();

                // The center container is given each home blank view in turn, so it ends up
                // holding the last one handled.
                cardContainerCenter.setBlankView(cardView);

            } else if (smart.getName() == 100) {
                RelativeLayout cardsCont = (RelativeLayout) mainView
                        .findViewById(R.id.deckCardsCont);

                Card blankCard = smart.getBlankCard();
                ImageView cardView = (ImageView) cardsCont.getChildAt(0);
                blankCard.setTag(cardView);
                cardView.setTag(blankCard);

                CardContainerDeckDurak cardContainerDeckDurak = new CardContainerDeckDurak(
                        cardsCont);
                cardContainer = cardContainerDeckDurak;

                resName = "blankcard";
                cardContainerDeckDurak.setBlankView(cardView,
                        PackOfCards.createBlankImageName(resName, designDeck), resName);
                cardContainerDeckDurak.removeAll();
                // Deck and trash piles, like the south hand, use the bg_card drawable as their
                // card background.
                cardContainerDeckDurak.setImgBgCardResId(R.drawable.bg_card);
            } else if (smart.getName() == 101) {
                RelativeLayout cardsCont = (RelativeLayout) mainView
                        .findViewById(R.id.trashCards);

                Card blankCard = smart.getBlankCard();
                ImageView cardView = (ImageView) cardsCont.getChildAt(0);
                blankCard.setTag(cardView);
                cardView.setTag(blankCard);

                CardContainerTrick cardContainerTrick = new CardContainerTrick(
                        cardsCont);
                cardContainer = cardContainerTrick;

                resName = "blankcard";
                cardContainerTrick.setBlankView(cardView,
                        PackOfCards.createBlankImageName(resName, designDeck), resName);
                cardContainerTrick.removeAll();
                cardContainerTrick.setImgBgCardResId(R.drawable.bg_card);
            }

            return cardContainer;
        }

        /**
         * The view id is found by name at runtime: column 0 gives "cardsContPlayer_0".
         * getIdentifier returns 0 if no such id exists.
         */
        private int getCardsContPlayerId(int numColumn) {
            return mainActivity.getResources().getIdentifier("cardsContPlayer_" + numColumn, "id",
                    mainActivity.getPackageName());
        }

        /**
         * Same lookup for the outer player container; it is used only for columns above 0.
         */
        private int getContPlayerId(int numColumn) {
            return mainActivity.getResources().getIdentifier("contPlayer_" + numColumn, "id",
                    mainActivity.getPackageName());
        }
    }

    /**
     * Intentionally empty: the background is applied through AppearenceScreen instead.
     */
    @Override
    public void setBackground(Drawable drawable) {

    }

    /**
     * Intentionally empty: this screen has no custom dialog handling.
     */
    @Override
    public void onCustomDialog(boolean show) {

    }
}
