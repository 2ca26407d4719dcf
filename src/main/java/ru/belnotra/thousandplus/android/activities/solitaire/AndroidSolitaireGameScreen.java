/*
 * An Android activity that shows the solitaire game and hands its lifecycle, key and window events
 * to a SolitaireGameScreenController. onCreate connects the app controller, the display manager,
 * an ad banner and the card listeners, then builds the controller's view. The controller calls
 * back through the SolitaireGameScreen methods, and those that change views post a Runnable with
 * runOnUiThread so views are only touched on the UI thread. FillCardContainer links each Smart to
 * a CardContainer built over a slot that already exists in the layout. The game is saved in finish
 * and in onSaveInstanceState.
 */
package ru.belnotra.thousandplus.android.activities.solitaire;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import ru.belnotra.cardsdk.android.widget.CardContainerDeckBack;
import ru.belnotra.cardsdk.android.widget.CardContainerDeckFace;
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
import ru.belnotra.cardsdk.android.widget.CardContainerNewDeckBack;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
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
import ru.belnotra.thousandplus.android.controller.SolitaireGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.game.solitaire.DeckSmart;
import ru.belnotra.thousandplus.android.game.solitaire.HomeSmart;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireSmart;
import ru.belnotra.thousandplus.client.ui.SolitaireGameScreen;

public final class AndroidSolitaireGameScreen extends Activity implements SolitaireGameScreen {
	// Debug
	private static final String TAG = "AndroidSolitaireGameScreen";

	/**
	 * App-wide controller from AppInitializer, set in onCreate; it supplies the game screen
	 * controller, the configuration and the display manager used below.
	 */
	private Controller controller;
	
	private SolitaireGameScreenController gameScreenController;
	
	private GameConfig gameConfig;
	private ViewGroup mainView;
	private ViewGroup cardsColumnRow;
	
	private TextView timeView;
	private TextView scoreView;
	private View timeCont;
	private View scoreCont;
	private TextView scoreTitleView;
	
	/**
	 * Built with the field, so it exists before onCreate runs; the deck-back image view and its
	 * container both use this one instance.
	 */
	private DackBackClickListener deckBackClickListener = new DackBackClickListener();
	private CardClickListener cardClickListener;
	private CardTouchListener cardTouchListener;
	private CardDoubleClickListener cardDoubleClickListener;
	private CardFocusListener cardFocusListener;
	
	private AndroidDisplayManager dm;

	/**
	 * Keyed by Smart id. setImageLevel looks containers up here, and the same object is handed out
	 * by getCardContainers; this class never adds entries itself.
	 */
	private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();
	
	/**
	 * One task is reused for every setTime call. If two calls arrive before the UI thread runs,
	 * both runs show the second text, so only the latest time appears.
	 */
	private SetTimeTextUiTask setTimeTextUiTask = new SetTimeTextUiTask();
	private SetScoreTextUiTask setScoreTextUiTask = new SetScoreTextUiTask();
	
	private AdBanner adBanner;

	/**
	 * The order matters here: the display is set up before the initializer runs, the layout is
	 * inflated before any findViewById, and adBanner and the listeners exist before
	 * onConfigurationChanged and onCreateView use them.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.i().setupDisplay(getWindowManager().getDefaultDisplay());
        
        AppInitializer initializer = App.i().getAppInitializer();
        initializer.init(this);
        controller = initializer.getController();
        // 2 is the solitaire game id
        controller.getConfiguration().setSelectedGame(2);
    	// A null result means no controller is kept for game 2, so a new one is made with this
    	// activity as its screen.
    	gameScreenController = (SolitaireGameScreenController)controller.getGameScreenController(2);

        if (gameScreenController == null) {
        	gameScreenController = new SolitaireGameScreenController(controller, this);
	    }
        
        controller.release(2);
        // Registers this activity on the controller, whether the controller was reused or just
        // created.
        gameScreenController.setSolitaireGameScreen(this);

		dm = (AndroidDisplayManager)controller.getDisplayManager();
		dm.setCurrentScreen(this);
        
        gameConfig = gameScreenController.getGameConfig();
		gameScreenController.setFullScreen(gameConfig.isFullScreen());

        setContentView(R.layout.solitaire_game_screen);

        mainView = (ViewGroup)findViewById(R.id.view_game_screen);
        timeView = (TextView)findViewById(R.id.time_text);
        timeCont = findViewById(R.id.solit_game_time_cont);
        scoreCont = findViewById(R.id.solit_game_score_cont);
        
        scoreView = (TextView)findViewById(R.id.score_text);
        scoreTitleView = (TextView)findViewById(R.id.score_title);

        cardsColumnRow = (ViewGroup)findViewById(R.id.cardsColumnRow);
        
        String adunitid = getResources().getString(R.string.adunitid_solitaire_game);
        // Must be created before the onConfigurationChanged call below, which calls
        // adBanner.initAdView.
        adBanner = new AdBanner(controller, this, adunitid, R.id.portraitAdCont, R.id.landscapeAdCont);
        
        cardTouchListener = new CardTouchListener(this, gameScreenController);
        cardDoubleClickListener = new CardDoubleClickListener(this, gameScreenController);
        cardClickListener = new CardClickListener(gameScreenController);
        cardFocusListener = new CardFocusListener();
        
        gameScreenController.onCreateView(mainView);
        // The system only calls onConfigurationChanged when the configuration changes, so it is
        // called here by hand to apply the starting orientation to the controller and the ad.
        onConfigurationChanged(getResources().getConfiguration());
        gameScreenController.onCreateActivity();
        gameScreenController.onStartActivity();
    }
	
	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		// Releases the same game id that onCreate released after getting the controller.
		controller.release(2);
		super.onLowMemory();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The controller is updated first, then the ad view is rebuilt for the new orientation
		// value.
		gameScreenController.onConfigurationChanged(newConfig);
		adBanner.initAdView(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Uses the legacy managed-dialog API. A dialog from the display manager gets a dismiss
	 * listener; if dm is null or returns null, the Activity default is used and no listener is
	 * attached.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(dm != null) {
			dialog = dm.createDialog(id, this);
		}
		
		if(dialog != null) {
			dialog.setOnDismissListener(new DismissDialogListener(id));
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(App.i().DEBUG) Log.d(TAG, "onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		gameScreenController.onWindowFocusChanged(hasFocus);
	}
	
	@Override
    protected void onResume() {
		Log.v(TAG, "onResume");
		
    	super.onResume();
    	
		// The requested orientation comes from the game config on every resume, not only on
		// create.
		setRequestedOrientation(gameConfig.getOrientation());
    	
		gameScreenController.onResumeActivity();
		
		// The current screen and the game screen are set again on each resume, not only in
		// onCreate.
		dm.setCurrentScreen(this);

		gameScreenController.setSolitaireGameScreen(this);
    	AppearenceScreen.setBgGame(this, gameScreenController);
    	
    	Ad ad = getAd();
    	if(ad != null) {
			int orientation = getResources().getConfiguration().orientation;
			// The ad view is rebuilt only when its stored orientation differs from the current
			// one, for example portrait stored and landscape now.
			if(orientation != ad.getOrientation()) {
				ad.initAdView(orientation);
			}
		}
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// The && short-circuits: if the controller returns false, super.onKeyUp is never called
		// and the result is false. The result is true only when both return true.
		return gameScreenController.onKeyUp(keyCode, msg) && super.onKeyUp(keyCode, msg);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return gameScreenController.onKeyLongPress(keyCode, event) && super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public void finish() {
		Log.v(TAG, "finish");
		// The game is saved before super.finish, while the controller still holds its state.
		gameScreenController.saveGame();
		super.finish();
	}
	
	@Override
    protected void onPause() {
		Log.v(TAG, "onPause");
    	super.onPause();
    	// Cancels any touch gesture in progress before the controller pauses, so a half-done drag
    	// does not carry over.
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
    	// Saves through the controller; the Bundle gets nothing extra from this class.
    	gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		return 1007;
	}
	
	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> cardContainerList, Runnable drawCompletedAction) {
		// A new task is made for each call, so several fill requests can be queued without sharing
		// state.
		FillCardContainer fillCardContainer = new FillCardContainer(gameScreenController, cardContainerList, drawCompletedAction, cardsColumnRow);
		runOnUiThread(fillCardContainer);
	}
	
	@Override
	public void setTime(String time) {
		setTimeTextUiTask.timeText = time;
		runOnUiThread(setTimeTextUiTask);
	}
	
	@Override
	public void setScore(String score) {
		setScoreTextUiTask.scoreText = score;
		runOnUiThread(setScoreTextUiTask);
	}
	
	@Override
	public void initTimeScore(boolean visTime, boolean visScore, CharSequence scoreTitle) {
		// A new task for each call, unlike the time and score tasks, so the three values of one
		// call cannot be overwritten by another call before it runs.
		InitTimeScoreUiTask initTimeScoreUiTask = new InitTimeScoreUiTask();
		initTimeScoreUiTask.visTime = visTime;
		initTimeScoreUiTask.visScore = visScore;
		initTimeScoreUiTask.scoreTitle = scoreTitle;
		runOnUiThread(initTimeScoreUiTask);
	}

	@Override
	public void onCustomDialog(boolean isShow) {}

	@Override
	public void onLockScreen(boolean lock) {
		// Only touch, click and double-click handling are locked; the focus listener and the
		// deck-back listener are left as they are.
		Log.v(TAG, "lockScreen " + lock);
		cardTouchListener.setLockTouch(lock);
		cardClickListener.setLockTouch(lock);
		cardDoubleClickListener.setLockTouch(lock);
	}
	
	@Override
	public void setImageLevel(final Smart smart, final int level) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The lookup runs on the UI thread when the task executes, not at call time. A
				// Smart with no container is ignored.
				CardContainer container = cardContainers.get(smart.getId());
				if(container != null) {
					container.getBlankView().setImageLevel(level);
				}
			}
		};
		
		runOnUiThread(runnable);
	}
	
	/**
	 * Clears a managed dialog after it is dismissed so the next show builds it again through
	 * onCreateDialog, then tells the display manager. Any Throwable is caught and logged with the
	 * dialog id, so a failure here does not escape to the caller.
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

				if(isFinishing()) {
					Log.v(TAG, "isFinishing Activity");
				}
			} catch (Throwable t) {
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}
	}
	
	/**
	 * Called once for each Smart. A name outside the five handled values gets null.
	 */
	private final class FillCardContainer extends FillCardContainerUiTask {

		public FillCardContainer(GameScreenController gameScreenController,
				Collection<Smart> cardContainerList, Runnable drawCompletedAction,
				ViewGroup cardsColumnRow) {
			super(gameScreenController, cardContainerList, drawCompletedAction,
					cardsColumnRow);
		}
		
		@Override
		public CardContainer getCardContainer(Smart smart, IntersectObject intersectObject) {
			CardContainer cont = null;
			
			if(smart.getName() == 3) { // Deck back
				RelativeLayout cardsCont = (RelativeLayout)mainView.findViewById(R.id.deck_back);
				// The slot's first child is the blank image view. The blank card and the view are
				// tagged with each other so either can be found from the other.
				ImageView iv = (ImageView)cardsCont.getChildAt(0);
				// Clicks on the image and on the container go to the same deck-back listener,
				// which calls clickDeckBack.
				iv.setOnClickListener(deckBackClickListener);

		        Card blankCard = ((DeckSmart)smart).getBlankCard();
		        blankCard.setTag(iv);
				iv.setTag(blankCard);

				CardContainerDeckBack cntDeckBack = new CardContainerDeckBack(cardsCont);
	        	cont = cntDeckBack;
	        	
				cntDeckBack.setCardClickListener(deckBackClickListener);		
				String name_res = "bg_deck_blank_card";
				cntDeckBack.setBlankView(iv, PackOfCards.createBlankImageName(name_res, getDesignDeck()), name_res);
				cntDeckBack.removeAll();
			} else if(smart.getName() == 5) { // New deck
				RelativeLayout cardsCont = (RelativeLayout)mainView.findViewById(R.id.new_deck_face);
				
				// Unlike the other containers, this one gets no blank view and no card listeners.
				CardContainerNewDeckBack cntNewDeckBack = new CardContainerNewDeckBack(cardsCont);
	        	cont = cntNewDeckBack;
	        	
	        	cntNewDeckBack.setBlankImageNameDef("blankcard");
	        	cntNewDeckBack.removeAll();
			} else if(smart.getName() == 4) { // Deck face
				RelativeLayout cardsCont = (RelativeLayout)mainView.findViewById(R.id.deck_face);
				ImageView iv = (ImageView)cardsCont.getChildAt(0);
				// Gets the controller's take-card object when it is created.
				CardContainerDeckFace cntDeckFace = new CardContainerDeckFace(cardsCont, gameScreenController.getTakeCard());
	        	cont = cntDeckFace;
	        	
	    		String name_res = "blankcard";
	        	
	    		
	    		cntDeckFace.setBlankView(iv, PackOfCards.createBlankImageName(name_res, getDesignDeck()), name_res);
	    		cntDeckFace.setCardFocusListener(cardFocusListener);
				cntDeckFace.setCardTouchListener(cardTouchListener);
	    		cntDeckFace.setCardClickListener(cardClickListener);
	    		cntDeckFace.removeAll();
	    		cntDeckFace.setImgBgCardResId(R.drawable.bg_card);
			} else if(smart.getName() == 2) { // Home
				TableRow row = (TableRow)((TableLayout)mainView.findViewById(R.id.table_cards)).getChildAt(0);
				// Home piles sit in row 0, offset by three slots: column 0 maps to child index 3,
				// column 3 to index 6.
				RelativeLayout cardsCont = (RelativeLayout)row.getVirtualChildAt(smart.getColumn() + 3);
			
				// add image for color card
		        Card blankCard = ((HomeSmart)smart).getBlankCard();

				ImageView ivCard = (ImageView)cardsCont.getChildAt(0);
				blankCard.setTag(ivCard);
				ivCard.setTag(blankCard);
				
				CardContainerHome cardContainer = new CardContainerHome(cardsCont);
	        	cont = cardContainer;
				cardContainer.setCardFocusListener(cardFocusListener);
				cardContainer.setCardTouchListener(cardTouchListener);
				cardContainer.setCardClickListener(cardClickListener);
				
				String name = "blankcard_a";
				
				cardContainer.setBlankView(ivCard, PackOfCards.createBlankImageName(name, getDesignDeck()), name);
				cardContainer.removeAll();
				cardContainer.setImgBgCardResId(R.drawable.bg_card);
	        } else if(smart.getName() == 1) { // Peache
	        	TableRow row = (TableRow)((TableLayout)mainView.findViewById(R.id.table_cards)).getChildAt(1);
	        	// Tableau piles sit in row 1, and the column is used directly as the child index.
	        	RelativeLayout cardsCont = (RelativeLayout)row.getVirtualChildAt(smart.getColumn());
		
	        	// add image for color card
		        Card blankCard = ((SolitaireSmart)smart).getBlankCard();

				ImageView ivCard = (ImageView)cardsCont.getChildAt(0);
				blankCard.setTag(ivCard);
				ivCard.setTag(blankCard);
				
				CardContainerImp cardContainer = new CardContainerImp(cardsCont);
	        	cont = cardContainer;
				cardContainer.setCardFocusListener(cardFocusListener);
				cardContainer.setCardTouchListener(cardTouchListener);
				cardContainer.setCardClickListener(cardClickListener);
				
				String name = "blankcard_p";
				
				cardContainer.setBlankView(ivCard, PackOfCards.createBlankImageName(name, getDesignDeck()), name);
				cardContainer.removeAll();
				// Only this container type receives the intersect object passed to
				// getCardContainer.
				cardContainer.setIntersectObject(intersectObject);
				cardContainer.setImgBgCardResId(R.drawable.bg_card);
	        }
			return cont;
		} 
	}
	
	private final class SetTimeTextUiTask implements Runnable {
		private String timeText;

		@Override
		public void run() {
			timeView.setText(timeText);
		}
		
	}
	
	private final class SetScoreTextUiTask implements Runnable {
		private String scoreText;

		@Override
		public void run() {
			scoreView.setText(scoreText);
		}
		
	}
	
	private final class InitTimeScoreUiTask implements Runnable {
		private boolean visTime;
		private boolean visScore;
		private CharSequence scoreTitle;


		@Override
		public void run() {
			// Hidden parts use GONE, so they take no layout space.
			timeCont.setVisibility(visTime ? View.VISIBLE : View.GONE);			
			scoreCont.setVisibility(visScore ? View.VISIBLE : View.GONE);
			// The title changes only when the score is shown and a title is given; otherwise the
			// earlier title stays.
			if(visScore && scoreTitle != null) {
				scoreTitleView.setText(scoreTitle);
			}
		}
		
	}
	
	/**
	 * Extends LockedOnClickListener and puts its action in onClickImp; the action only asks the
	 * controller to handle a deck-back click.
	 */
	private final class DackBackClickListener extends LockedOnClickListener {
		@Override
		public void onClickImp(View v) {
			gameScreenController.clickDeckBack();
		}
	}

	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return cardDoubleClickListener;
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
		// Returns null; the single banner is reached through getAd, so callers of this method must
		// handle null.
		return null;
	}

	@Override
	public void setBackground(Drawable drawable) {
		// Sets the background of the root game view found in onCreate, so it must not be called
		// before that.
		mainView.setBackgroundDrawable(drawable);
	}


}
