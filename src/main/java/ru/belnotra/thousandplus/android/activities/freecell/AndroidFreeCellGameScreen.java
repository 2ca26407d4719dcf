/*
 * Runs the FreeCell game screen as an Android activity and serves as the view for a
 * FreeCellGameScreenController. onCreate initializes the app, selects game 5 and takes its
 * controller from the shared Controller, creating one if none exists, then inflates the layout and
 * builds the ad banner and card listeners before handing the main view to the controller and
 * calling its create and start callbacks in that order. Later lifecycle, key and dialog events are
 * forwarded to the controller, and the game is saved on finish and on instance-state save. The
 * FreeCellGameScreen methods post view updates to the UI thread, and FillCardContainer maps each
 * Smart to its container view by the Smart's name code.
 */
package ru.belnotra.thousandplus.android.activities.freecell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardContainerNewDeckBack;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.IntersectObject;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.AppInitializer;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AdBanner;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.activities.AppearenceScreen;
import ru.belnotra.thousandplus.android.controller.FillCardContainerUiTask;
import ru.belnotra.thousandplus.android.controller.FreeCellGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.game.freecell.FreeCellSmart;
import ru.belnotra.thousandplus.client.ui.FreeCellGameScreen;

public final class AndroidFreeCellGameScreen extends Activity implements FreeCellGameScreen {

  private static final String TAG = "AndroidFreeCellGameScreen";

  private FreeCellGameScreenController gameScreenController;

  private GameConfig gameConfig;

  /**
   * Returned as-is by getCardContainers, so callers share and fill this same map; nothing in this
   * class adds entries to it.
   */
  private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();

  private ViewGroup mainView;

  private TextView dealNumberView;

  private TextView remainsCardsView;

  private ViewGroup cardsColumnRow;

  private AdBanner adBanner;

  private Controller controller;

  private CardTouchListener cardTouchListener;

  private CardDoubleClickListener cardDoubleClickListener;

  private CardClickListener cardClickListener;

  private CardFocusListener cardFocusListener;

  private AndroidDisplayManager dm;

  /**
   * One reusable task per text view: each setter overwrites the task's field before posting it, so
   * if two updates are queued before the first runs, both show the later value.
   */
  private SetDealNumberUiTask dealNumberUiTask = new SetDealNumberUiTask();

  private SetRemainsCardsUiTask remainsCardsUiTask = new SetRemainsCardsUiTask();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    App.i().setupDisplay(getWindowManager().getDefaultDisplay());

    AppInitializer initializer = App.i().getAppInitializer();
    initializer.init(this);

    controller = initializer.getController();
    // Selects game 5 in the configuration and reuses that game's existing screen controller when
    // the Controller already holds one; a new controller is built only when the lookup returns
    // null.
    controller.getConfiguration().setSelectedGame(5);
    gameScreenController = (FreeCellGameScreenController) controller
        .getGameScreenController(5);
    if (gameScreenController == null) {
      gameScreenController = new FreeCellGameScreenController(controller, this);
    }
    controller.release(5);

    gameScreenController.setFreeCellGameScreen(this);
    dm = (AndroidDisplayManager) controller.getDisplayManager();
    dm.setCurrentScreen(this);
    gameConfig = gameScreenController.getGameConfig();
    gameScreenController.setFullScreen(gameConfig.isFullScreen());

    setContentView(R.layout.freecell_game_screen);
    mainView = (ViewGroup) findViewById(R.id.view_game_screen);
    dealNumberView = (TextView) findViewById(R.id.dealNumber_text);
    remainsCardsView = (TextView) findViewById(R.id.remainsCards_text);
    cardsColumnRow = (ViewGroup) findViewById(R.id.cardsColumnRow);

    String adunitid = getResources().getString(R.string.adunitid_freecell_game);
    gameScreenController.setFreeCellGameScreen(this);
    // The banner is built before onConfigurationChanged is called below, which calls initAdView on
    // it.
    adBanner = new AdBanner(controller, this, adunitid, R.id.portraitAdCont, R.id.landscapeAdCont);
    
    cardTouchListener = new CardTouchListener(this, gameScreenController);
    cardDoubleClickListener = new CardDoubleClickListener(this, gameScreenController);
    cardClickListener = new CardClickListener(gameScreenController);
    cardFocusListener = new CardFocusListener();

    // The controller receives the main view first; then the current configuration is pushed
    // through onConfigurationChanged by hand, so the controller and ad banner are set up for the
    // starting orientation.
    gameScreenController.onCreateView(mainView);
    onConfigurationChanged(getResources().getConfiguration());

    // Create and start run last, after views, the ad banner and the listeners exist.
    gameScreenController.onCreateActivity();
    gameScreenController.onStartActivity();

  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The display manager builds the dialog for this id. When it returns one, a dismiss listener
    // is attached; otherwise the Activity's default onCreateDialog result is returned.
    Dialog result = null;
    if (dm != null) {
      result = dm.createDialog(id, this);
    }
    if (result != null) {
      result.setOnDismissListener(new DismissDialogListener(id));
    } else {
      result = super.onCreateDialog(id);
    }
    return result;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (App.i().DEBUG) {
      Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }
    super.onWindowFocusChanged(hasFocus);
    gameScreenController.onWindowFocusChanged(hasFocus);
  }

  @Override
  protected void onResume() {
    Log.v(TAG, "onResume");
    super.onResume();
    // The orientation is reapplied from the game config on every resume, so the value currently in
    // the config takes effect whenever the screen comes back to the front.
    setRequestedOrientation(gameConfig.getOrientation());
    gameScreenController.onResumeActivity();
    // Re-registers this activity with the display manager and the controller, so both refer to
    // this instance after each resume.
    dm.setCurrentScreen(this);
    gameScreenController.setFreeCellGameScreen(this);
    AppearenceScreen.setBgGame(this, gameScreenController);
    // The ad view is rebuilt only when its orientation differs from the device's: an ad built in
    // portrait (Configuration value 1) is rebuilt once the device reports landscape (2), and kept
    // otherwise.
    Ad ad = getAd();
    if (ad != null) {
      int orientation = getResources().getConfiguration().orientation;
      if (orientation != ad.getOrientation()) {
        ad.initAdView(orientation);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The controller sees the new configuration first, then the ad banner is reinitialized for the
    // new orientation, then the Activity default runs.
    gameScreenController.onConfigurationChanged(newConfig);
    adBanner.initAdView(newConfig.orientation);
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent msg) {
    // When the controller returns false, false is reported and the Activity default is skipped;
    // when it returns true, the result comes from super.onKeyUp.
    return !gameScreenController.onKeyUp(keyCode, msg) ? false : super.onKeyUp(keyCode, msg);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    // Same rule as onKeyUp: the controller's false stops handling, and true defers to the Activity
    // default.
    return !gameScreenController.onKeyLongPress(keyCode, event) ? false : super.onKeyLongPress(
        keyCode, event);
  }

  @Override
  public void finish() {
    Log.v(TAG, "finish");
    // Saving before super.finish stores the game state whenever the activity is closed through
    // finish.
    gameScreenController.saveGame();

    super.finish();
  }

  @Override
  protected void onPause() {
    Log.v(TAG, "onPause");
    super.onPause();
    // Any gesture the touch listener is tracking is cancelled before the controller is paused.
    cardTouchListener.onCancel();
    gameScreenController.onPauseActivity();
  }

  @Override
  protected void onDestroy() {
    Log.v(TAG, "onDestroy");
    super.onDestroy();
    adBanner.onDestroy();
    gameScreenController.onDestroyActivity();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.v(TAG, "onSaveInstanceState");
    gameScreenController.saveGame();
    super.onSaveInstanceState(outState);
  }

  public void onLowMemory() {
    Log.i(TAG, "onLowMemory");
    // Releases game 5 in the shared Controller, the same call made during onCreate, before the
    // Activity default runs.
    controller.release(5);

    super.onLowMemory();
  }

  @Override
  public Object getScreen() {
    return this;
  }

  @Override
  public int getScreenId() {
    return 1014;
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
  public Ad getAd() {
    return adBanner;
  }

  @Override
  public Collection<Ad> getAds() {
    // Only the single banner from getAd is exposed; this returns null, so callers must handle a
    // null collection.
    return null;
  }

  @Override
  public CardDoubleClickListener getCardDoubleClickListener() {
    return cardDoubleClickListener;
  }

  @Override
  public void setBackground(Drawable drawable) {
    mainView.setBackgroundDrawable(drawable);
  }

  public void onCustomDialog(boolean displaying) {
  }

  @Override
  public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable drawCompletedAction) {
    // A new task is built for each call from the controller, the Smarts, the completion action and
    // the card column row; runOnUiThread runs it at once when already on the UI thread and queues
    // it otherwise.
    FillCardContainer fillCardContainer = new FillCardContainer(gameScreenController, smarts,
        drawCompletedAction, cardsColumnRow);
    runOnUiThread(fillCardContainer);
  }

  @Override
  public void onLockScreen(boolean lock) {
    if (App.i().DEBUG) {
      Log.v(TAG, "lockScreen " + lock);
    }

    // Locking sets the flag on the touch and click listeners together, so drags and taps are
    // blocked or released at the same time.
    cardTouchListener.setLockTouch(lock);
    cardClickListener.setLockTouch(lock);
  }

  @Override
  public void setRemainsCards(String value) {
    remainsCardsUiTask.remainsCards = value;
    runOnUiThread(remainsCardsUiTask);
  }

  @Override
  public void setDealNumber(String dealNumber) {
    dealNumberUiTask.dealNumber = dealNumber;
    runOnUiThread(dealNumberUiTask);
  }

  /**
   * Calls removeDialog so the Activity drops its cached instance and onCreateDialog builds a new
   * dialog the next time this id is shown, then tells the display manager; any error is logged
   * with the id and not rethrown.
   */
  private final class DismissDialogListener implements DialogInterface.OnDismissListener {
    int id;

    public DismissDialogListener(int id) {
      this.id = id;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      Log.v(TAG, "onDismiss dialog");
      try {
        removeDialog(id);
        dm.onDismissDialog(id);
      } catch (Throwable e) {
        Log.e(TAG, "onDismiss dialog error. id=" + id);
      }
    }
  }

  private final class FillCardContainer extends FillCardContainerUiTask {
    public FillCardContainer(GameScreenController gameScreenController, Collection<Smart> smarts,
        Runnable drawCompletedAction, ViewGroup cardsColumnRow) {
      super(gameScreenController, smarts, drawCompletedAction, cardsColumnRow);
    }

    @Override
    public CardContainer getCardContainer(Smart smart, IntersectObject intersectObject) {
      CardContainerImp container = null;
      RelativeLayout cardsCont;
      TableLayout tableCards;
      TableRow upRowCards;
      TableRow downRowCards;
      Card blankCard;
      ImageView blankView;
      String imgName;
      // smart names: 4 - new deck, 3 - home, 2 - store, 1 - table
      if (smart.getName() == 4) {
        cardsCont = (RelativeLayout) mainView.findViewById(R.id.new_deck);
        container = new CardContainerNewDeckBack(cardsCont);
        ((CardContainerNewDeckBack) container).setIntersectObject(intersectObject);
        container.removeAll();
      } else if (smart.getName() == 3) {
        tableCards = (TableLayout) mainView.findViewById(R.id.home_cards);
        upRowCards = (TableRow) tableCards.getChildAt(0);
        // getVirtualChildAt counts by position in the row, so column 0 gives the first cell and
        // column 3 the fourth.
        cardsCont = (RelativeLayout) upRowCards.getVirtualChildAt(smart.getColumn());
        blankCard = ((FreeCellSmart) smart).getBlankCard();
        blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        container = new CardContainerHome(cardsCont);
        ((CardContainerHome) container).setCardFocusListener(cardFocusListener);
        ((CardContainerHome) container).setCardTouchListener(cardTouchListener);
        ((CardContainerHome) container).setCardClickListener(cardClickListener);
        container.setImgBgCardResId(R.drawable.bg_card);
        imgName = "blankcard_a";
        ((CardContainerHome) container).setBlankView(blankView, PackOfCards.createBlankImageName(
            imgName, getDesignDeck()), imgName);
        container.removeAll();
      } else if (smart.getName() == 2) {
        tableCards = (TableLayout) mainView.findViewById(R.id.store_cards);
        upRowCards = (TableRow) tableCards.getChildAt(0);
        cardsCont = (RelativeLayout) upRowCards.getVirtualChildAt(smart.getColumn());
        blankCard = ((FreeCellSmart) smart).getBlankCard();
        blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        container = new CardContainerHome(cardsCont);
        ((CardContainerHome) container).setCardFocusListener(cardFocusListener);
        ((CardContainerHome) container).setCardTouchListener(cardTouchListener);
        ((CardContainerHome) container).setCardClickListener(cardClickListener);
        imgName = "blankcard";
        ((CardContainerHome) container).setBlankView(blankView, PackOfCards.createBlankImageName(
            imgName, getDesignDeck()), imgName);
        container.removeAll();
        container.setImgBgCardResId(R.drawable.bg_card);
      } else if (smart.getName() == 1) {
        tableCards = (TableLayout) mainView.findViewById(R.id.table_cards);
        downRowCards = (TableRow) tableCards.getChildAt(0);
        cardsCont = (RelativeLayout) downRowCards.getVirtualChildAt(smart.getColumn());
        blankCard = ((FreeCellSmart) smart).getBlankCard();
        blankView = (ImageView) cardsCont.getChildAt(0);
        blankCard.setTag(blankView);
        blankView.setTag(blankCard);

        // Table columns use CardContainerImp and, like the new deck, receive the intersect object;
        // the home and store containers do not.
        container = new CardContainerImp(cardsCont);
        container.setCardFocusListener(cardFocusListener);
        container.setCardTouchListener(cardTouchListener);
        container.setCardClickListener(cardClickListener);
        imgName = "blankcard_p";
        container.setBlankView(blankView, PackOfCards.createBlankImageName(imgName,
            getDesignDeck()), imgName);
        container.removeAll();
        ((CardContainerImp) container).setIntersectObject(intersectObject);
        container.setImgBgCardResId(R.drawable.bg_card);
      }
      return container;
    }
  }

  /**
   * Writes the last deal number stored by setDealNumber into the text view; this runs on the UI
   * thread because it is posted with runOnUiThread.
   */
  private final class SetDealNumberUiTask implements Runnable {
    private String dealNumber;

    @Override
    public void run() {
      dealNumberView.setText(dealNumber);
    }
  }

  /**
   * Same pattern as SetDealNumberUiTask, for the remaining-cards text set by setRemainsCards.
   */
  private final class SetRemainsCardsUiTask implements Runnable {
    private String remainsCards;

    @Override
    public void run() {
      remainsCardsView.setText(remainsCards);
    }
  }

}
