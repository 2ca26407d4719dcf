/*
 * Activity that runs a card game screen and hands its lifecycle, key, dialog and configuration
 * events to a SpiderGameScreenController. The controller calls back through the SpiderGameScreen
 * interface to fill card containers, set the score and move-count text, and lock touch input.
 * onCreate wires up the controller, display manager, ad banner and card listeners before it calls
 * the controller's view, create and start hooks, so every field those callbacks read is already
 * set. Card containers are built on the UI thread by FillCardContainer, which maps each Smart's
 * name code to the deck, the home row or a table column. OpenCardBarUiTask slides the home
 * container in and out when not in portrait, and a countdown timer closes it automatically.
 */
package ru.belnotra.thousandplus.android.activities.spider;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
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
import ru.belnotra.cardsdk.android.widget.CardContainerHome;
import ru.belnotra.cardsdk.android.widget.CardContainerImp;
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
import ru.belnotra.thousandplus.android.controller.SpiderGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.client.ui.SpiderGameScreen;

public final class AndroidSpiderGameScreen extends Activity implements
		SpiderGameScreen {

	// Debugging
	private static final String TAG = "AndroidSpiderlGameScreen";

	/** Ui-Views **/

	/** Главное представление экрана **/
	private ViewGroup mainView;
	private TextView countMovesView;
	private TextView scoreView;

	private ViewGroup cardsColumnRow;
	private ViewGroup homeCardsCont;

	/** Обработчики событий **/
	private CardClickListener cardClickListener;
	private CardTouchListener cardTouchListener;
	private CardFocusListener cardFocusListener;

	/** Представления каждой карты в контейнере **/
	private HashMap<Integer, CardContainer> cardContainers = new HashMap<Integer, CardContainer>();

	/** Ads Banaers **/
	private AdBanner adBanner;

	/** Controller **/
	private Controller controller;
	private SpiderGameScreenController gameScreenController;
	private GameConfig gameConfig;

	/**
	 * These Runnables are reused on every call. Each setter overwrites the pending text, so if two
	 * updates are queued before the UI thread runs, both runs show the newer value.
	 */
	private SetCountMovesTextUiTask setCountMovesTextUiTask = new SetCountMovesTextUiTask();
	private SetScoreTextUiTask setScoreTextUiTask = new SetScoreTextUiTask();

	private DeckClickListener deckClickListener = new DeckClickListener();
	
	/**
	 * Cached from the last onConfigurationChanged call. OpenCardBarUiTask and its timer read it to
	 * tell portrait from the other orientations.
	 */
	private int orientation;

	private AndroidDisplayManager dm;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		App.i().setupDisplay(getWindowManager().getDefaultDisplay());

		// Android requires this before setContentView below, or the title bar cannot be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AppInitializer appInitializer = App.i().getAppInitializer();
		appInitializer.init(this);

		controller = appInitializer.getController();
		
		// The same number 4 is used to select the game, to look up its cached controller, and in
		// both release calls. A new controller is created only when none is cached.
		controller.getConfiguration().setSelectedGame(4);
		gameScreenController = (SpiderGameScreenController) controller
				.getGameScreenController(4);
		if (gameScreenController == null) {
			gameScreenController = new SpiderGameScreenController(controller,
					this);
		}
		controller.release(4);

		// Registers this activity as the screen the controller calls back into. onResume repeats
		// this.
		gameScreenController.setSpiderGameScreen(this);
		
		dm = (AndroidDisplayManager) controller.getDisplayManager();
		dm.setCurrentScreen(this);

		gameConfig = gameScreenController.getGameConfig();
		gameScreenController.setFullScreen(gameConfig.isFullScreen());

		// Must come before the findViewById lookups below, or they return null.
		setContentView(R.layout.spider_game_screen);

		mainView = (ViewGroup) findViewById(R.id.view_game_screen);
		countMovesView = (TextView) findViewById(R.id.countMove_text);
		scoreView = (TextView) findViewById(R.id.score_text);
		cardsColumnRow = (ViewGroup) findViewById(R.id.cardColumnRow);
		homeCardsCont = (ViewGroup) findViewById(R.id.home_cards);
		String adunitid = getResources().getString(R.string.adunitid_spider_game);
		// The banner gets both the portrait and the landscape container ids. initAdView later
		// picks one by orientation.
		adBanner = new AdBanner(controller, this, adunitid, R.id.portraitAdCont, R.id.landscapeAdCont);

		// Both listeners take gameScreenController, so they are built only after it has been
		// resolved above.
		cardTouchListener = new CardTouchListener(AndroidSpiderGameScreen.this,
				gameScreenController);
		cardClickListener = new CardClickListener(gameScreenController);
		cardFocusListener = new CardFocusListener();

		gameScreenController.initViews(false);
		gameScreenController.onCreateView(mainView);

		// Called directly with the current configuration so that orientation, the controller
		// layout and the ad view are set at startup and not only after a rotation. This needs
		// adBanner to be built already, because onConfigurationChanged uses it.
		onConfigurationChanged(getResources().getConfiguration());
		gameScreenController.onCreateActivity();
		gameScreenController.onStartActivity();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The display manager is asked first. Its dialogs get a dismiss listener so they are
		// removed and reported back when closed. If it returns nothing, the default Activity
		// dialog is used.
		Dialog dialog = null;
		if (dm != null)
			dialog = dm.createDialog(id, this);
		if (dialog != null) {
			dialog.setOnDismissListener(new DismissDialogListener(id));
		} else dialog = super.onCreateDialog(id);
		
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (App.i().DEBUG) Log.d(TAG, "onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		gameScreenController.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

		// Applied again on every resume, so a configured orientation that changed while paused
		// takes effect on return.
		setRequestedOrientation(gameConfig.getOrientation());
		
		gameScreenController.onResumeActivity();
		// Repeats the onCreate registrations so that the display manager and the controller point
		// at this instance whenever it comes back to the foreground.
		dm.setCurrentScreen(this);
		gameScreenController.setSpiderGameScreen(this);
		AppearenceScreen.setBgGame(this, gameScreenController);
		
		// The ad view is rebuilt only when its orientation differs from the current one. For
		// example, an ad built for portrait while the device is now landscape is rebuilt for
		// landscape.
		Ad ad = getAd();
		if (ad != null) {
			int currentOrientation = getResources().getConfiguration().orientation;
			if (currentOrientation != ad.getOrientation()) {
				ad.initAdView(currentOrientation);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		orientation = config.orientation;
		gameScreenController.onConfigurationChanged(config);

		adBanner.initAdView(config.orientation);

		super.onConfigurationChanged(config);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// A false result from the controller ends handling with false and skips the default
		// Activity handling. A true result passes the event on to super.
		if (!gameScreenController.onKeyUp(keyCode, msg)) return false;
		return super.onKeyUp(keyCode, msg);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (!gameScreenController.onKeyLongPress(keyCode, event)) return false;
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void finish() {
		Log.v(TAG, "finish");
		// The game is saved before the activity closes.
		gameScreenController.saveGame();
		super.finish();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// Cancels any touch in progress before the controller pauses, so a drag is not left half
		// done.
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
		// The game is saved whenever state is saved, so progress survives if the process is killed
		// afterwards.
		gameScreenController.saveGame();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "onLowMemory");
		controller.release(4);
		super.onLowMemory();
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
		return null;
	}
	
	@Override
	public CardDoubleClickListener getCardDoubleClickListener() {
		return null;
	}

	@Override
	public void setBackground(Drawable drawable) {
		mainView.setBackgroundDrawable(drawable);
	}

	@Override
	public void onCustomDialog(boolean isStartAnimation) {
	}

	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> cardContainers,
			Runnable drawCompletedAction) {

		// The task fills the views under the card column row on the UI thread, then runs
		// drawCompletedAction.
		FillCardContainer fillCardContainer = new FillCardContainer(
				gameScreenController, cardContainers, drawCompletedAction,
				cardsColumnRow);

		runOnUiThread(fillCardContainer);
	}

	@Override
	public void onLockScreen(boolean isLock) {
		if (App.i().DEBUG) Log.v(TAG, "lockScreen " + isLock);
		// Both touch and click are locked together, so neither dragging nor tapping reaches the
		// controller while the screen is locked.
		cardTouchListener.setLockTouch(isLock);
		cardClickListener.setLockTouch(isLock);
	}

	@Override
	public Object getScreen() {
		return this;
	}

	@Override
	public int getScreenId() {
		return 1012;
	}

	@Override
	public void setScoreOnUiThread(String score) {
		// The text is stored before posting, because the shared task reads the field only when the
		// UI thread runs it.
		setScoreTextUiTask.scoreText = score;
		runOnUiThread(setScoreTextUiTask);
	}

	@Override
	public void setCountMoveOnUiThread(String count) {
		setCountMovesTextUiTask.countMovesText = count;
		runOnUiThread(setCountMovesTextUiTask);
	}

	private final class SetScoreTextUiTask implements Runnable {
		private String scoreText;

		@Override
		public void run() {
			scoreView.setText(scoreText);
		}
	}

	private final class SetCountMovesTextUiTask implements Runnable {
		private String countMovesText;

		@Override
		public void run() {
			countMovesView.setText(countMovesText);
		}
	}

	/**
	 * Attached to the deck's blank image in FillCardContainer. A tap on the deck goes to the
	 * controller's deckClick.
	 */
	private final class DeckClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			gameScreenController.deckClick();
		}

	}

	/**
	 * Открытие и закрытие контейнера Home-Cards-Cont с анимацией.
	 */
	public final class OpenCardBarUiTask implements View.OnClickListener, Runnable {

		private CountDownTimer timer;
		
		private OpenBarAnimationListener openBarAnimationListener = new OpenBarAnimationListener();
		private CloseBarAnimationListener closeBarAnimationListener = new CloseBarAnimationListener();
		
		private boolean opened = false;
		
		private Runnable drawCompletedAction;

		@Override
		public void onClick(View v) {
			if (App.i().DEBUG) Log.d(TAG, "OpenBarClickListener onClick");

			if (!gameScreenController.isLockScreen())
				run();
		}

		@Override
		public void run() {
			
			// In portrait the home container does not slide. The completion action runs at once
			// and no animation is scheduled.
			if (AndroidSpiderGameScreen.this.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (drawCompletedAction != null)
					drawCompletedAction.run();
			} else {
				Resources res = AndroidSpiderGameScreen.this.getResources();
				Animation slide = null;

				// A visible container slides out to the right. CloseBarAnimationListener hides it
				// and runs the completion action when the slide ends.
				if (homeCardsCont.getVisibility() == View.VISIBLE && !opened) {
					if (App.i().DEBUG) Log.d(TAG, "OpenBarClickListener View.VISIBLE");
					// Анимация закрытия.
					
					slide = AnimationUtils.loadAnimation(AndroidSpiderGameScreen.this,
							R.anim.slide_right);
					slide.setAnimationListener(closeBarAnimationListener);					
				} else {
					// Any pending auto-close is cancelled first, so an old timer cannot close the
					// bar during this pass.
					if (timer != null) { 
						timer.cancel();
						timer = null;
					}
					// A container that is already visible here is not animated. Only the
					// completion action runs.
					if (homeCardsCont.getVisibility() == View.VISIBLE) {
						if (drawCompletedAction != null)
							drawCompletedAction.run();
						opened = false;
						return;
					}

					// The resource value is passed as milliseconds until the bar closes itself.
					// onTick does nothing, so the 1000 ms interval has no effect.
					if (!opened) {
						timer = new BarCountDownTimer(
								res
									.getInteger(R.integer.def_value_spider_auto_close_bar_count),
								1000).start();
					}
					// The container is made visible before the slide-in starts, so the animation
					// can be seen.
					homeCardsCont.setVisibility(View.VISIBLE);
					
					slide = AnimationUtils.loadAnimation(AndroidSpiderGameScreen.this,
							R.anim.slide_left);
					slide.setAnimationListener(openBarAnimationListener);
					
				}

				// The same resource duration applies to both the open and the close slide.
				slide.setDuration(res
						.getInteger(R.integer.def_value_spider_animation_bar_duration));

				// drawCompletedAction будет выполнено когда анимация
				// закончится.

				LayoutAnimationController animationcontroller = new LayoutAnimationController(
						slide, 0.5f);
				// With a 0.5 delay, each child starts half a duration after the previous one. For
				// example, with a 400 ms duration the second child starts 200 ms after the first.
				homeCardsCont.setLayoutAnimation(animationcontroller);
				// scheduleLayoutAnimation plays the animation on the next layout pass, and
				// invalidate forces that pass to happen.
				homeCardsCont.scheduleLayoutAnimation();
				homeCardsCont.invalidate();

				opened = false;
			}
		}
		
		private final class BarCountDownTimer extends CountDownTimer {

			public BarCountDownTimer(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish() {
				// The bar closes only if it is still visible and the device is not in portrait.
				// onClick skips the close while the screen is locked.
				if (AndroidSpiderGameScreen.this.orientation != Configuration.ORIENTATION_PORTRAIT && 
						homeCardsCont.getVisibility() == View.VISIBLE) {
					OpenCardBarUiTask.this.onClick(null);
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
			
		}
		
		private final class OpenBarAnimationListener implements
				Animation.AnimationListener {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (drawCompletedAction != null)
					drawCompletedAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		}

		private final class CloseBarAnimationListener implements
				Animation.AnimationListener {

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only after the slide-out ends, so the container stays on screen for
				// the whole animation and then gives up its space.
				homeCardsCont.setVisibility(View.GONE);
				if (drawCompletedAction != null)
					drawCompletedAction.run();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		}
	}

	/**
	 * Builds the container for one Smart according to its name code. It returns null for any code
	 * other than 3, 2 or 1.
	 */
	private final class FillCardContainer extends FillCardContainerUiTask {

		public FillCardContainer(GameScreenController gameController,
				Collection<Smart> cardContainers,
				Runnable drawCompletedAction, ViewGroup cardsColumnRow) {
			super(gameController, cardContainers, drawCompletedAction, cardsColumnRow);
		}

		@Override
		public CardContainer getCardContainer(Smart smart, IntersectObject intersectObject) {
			CardContainerImp cardContImp = null;

			// Code 3 is the deck. Its blank image is the first child of R.id.deck and is the only
			// view given the deck click listener.
			if (smart.getName() == 3) {
				RelativeLayout cardsCont = (RelativeLayout) mainView
						.findViewById(R.id.deck);

				ImageView blankImageView = (ImageView) cardsCont.getChildAt(0);
				blankImageView.setOnClickListener(deckClickListener);
				
				Card blankCard = smart.getBlankCard();
				// The blank card and its image are tagged with each other, so either can be
				// reached from the other.
				blankCard.setTag(blankImageView);
				blankImageView.setTag(blankCard);
				
				cardContImp = new CardContainerDeckBack(cardsCont);
				String blankImageName = PackOfCards.createBlankImageName(
						"blankcard", getDesignDeck());
				cardContImp.setBlankView(blankImageView, blankImageName,
						"blankcard");
				// The container is cleared before its intersect object is set, so old card views
				// do not stay behind when it is refilled.
				cardContImp.removeAll();
				cardContImp.setIntersectObject(intersectObject);
			} else if (smart.getName() == 2) {
				TableLayout tableStoreCards = (TableLayout) mainView
						.findViewById(R.id.store_cards);
				TableRow rowStorCards = (TableRow) tableStoreCards.getChildAt(0);
				RelativeLayout cardsCont = (RelativeLayout) rowStorCards
						.getVirtualChildAt(smart.getColumn());

				Card blankCard = smart.getBlankCard();
				ImageView blankImageView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankImageView);
				blankImageView.setTag(blankCard);
				
				cardContImp = new CardContainerHome(cardsCont);
				String blankImageName = PackOfCards.createBlankImageName(
						"blankcard", getDesignDeck());
				cardContImp.setBlankView(blankImageView, blankImageName,
						"blankcard");
				cardContImp.removeAll();
				cardContImp.setIntersectObject(intersectObject);
				cardContImp.setImgBgCardResId(R.drawable.bg_card);
			} else if (smart.getName() == 1) {
				TableLayout tableCards = (TableLayout) mainView
						.findViewById(R.id.table_cards);
				TableRow rowCards = (TableRow) tableCards.getChildAt(0);
				RelativeLayout cardsCont = (RelativeLayout) rowCards
						.getVirtualChildAt(smart.getColumn());

				Card blankCard = smart.getBlankCard();
				ImageView blankImageView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankImageView);
				blankImageView.setTag(blankCard);

				cardContImp = new CardContainerImp(cardsCont);
				cardContImp.setCardFocusListener(cardFocusListener);
				cardContImp.setCardTouchListener(cardTouchListener);
				cardContImp.setCardClickListener(cardClickListener);
				String blankImageName = PackOfCards.createBlankImageName(
						"blankcard_p", getDesignDeck());
				cardContImp.setBlankView(blankImageView, blankImageName,
						"blankcard_p");
				cardContImp.removeAll();
				cardContImp.setIntersectObject(intersectObject);
				cardContImp.setImgBgCardResId(R.drawable.bg_card);
			}

			return cardContImp;
		}

	}
	
	private final class DismissDialogListener implements
		DialogInterface.OnDismissListener {

		int id;
		
		public DismissDialogListener(int id){
			this.id = id;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			Log.v(TAG, "onDismiss dialog");
			// removeDialog makes the next showDialog build the dialog again through
			// onCreateDialog. Any Throwable from either call is logged and does not propagate.
			try{
				removeDialog(id);
				dm.onDismissDialog(id);
			}catch(Throwable e){
				Log.e(TAG, "onDismiss dialog error. id=" + id);
			}
		}

	}

}
