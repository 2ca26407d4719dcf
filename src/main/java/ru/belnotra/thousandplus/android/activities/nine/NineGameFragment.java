/*
 * A fragment that draws the nine card game's board and serves as the NineGameScreen that
 * NineGamePager forwards its screen calls to. In onActivityCreated it builds the touch, click,
 * double-click and focus listeners, then gives the inflated main view to the shared
 * NineGameScreenController, which later draws through fillCardContainerOnUiThread. Each fill runs
 * on the UI thread: it removes leftover moved and fly views, releases and clears every existing
 * container, then builds one CardContainer per Smart based on its name and column. The map of
 * containers keyed by Smart id is the state the controller reads back through getCardContainers.
 * onLockScreen and onPause use the listeners, so they rely on onActivityCreated having run.
 */
package ru.belnotra.thousandplus.android.activities.nine;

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
import ru.belnotra.thousandplus.android.controller.NineGameScreenController;
import ru.belnotra.thousandplus.android.game.PackOfCards;
import ru.belnotra.thousandplus.android.widget.CardContainerCenter;
import ru.belnotra.thousandplus.android.widget.CardContainerCentrLine;
import ru.belnotra.thousandplus.android.widget.CardContainerEastWest;
import ru.belnotra.thousandplus.android.widget.CardContainerSouth;
import ru.belnotra.thousandplus.android.widget.NineCardClickListener;
import ru.belnotra.thousandplus.client.ui.NineGameScreen;

public final class NineGameFragment extends Fragment implements NineGameScreen
{
	private static final String				TAG							= "NineGameFragment";
	/**
	 * Margin in dp for the west and east player containers, applied only in portrait; a negative
	 * value pulls each one outward past its side of the layout.
	 */
	private static final float				PLAYER_EW_CONT_MARGIN		= -15F;
	/**
	 * Keyed by Smart id and rebuilt from scratch by every fill, so it holds only the containers
	 * from the latest drawn state.
	 */
	private HashMap<Integer, CardContainer>	cardContainers				= new HashMap<Integer, CardContainer>();
	/**
	 * Each fill posts its own Runnable, so calls made before a posted run executes do not overwrite
	 * one another's Smarts or completion action.
	 */
	private FillCardContainer				fillCardContainer			= new FillCardContainer();
	private CardFocusListener				cardFocusListener;
	private CardTouchListener				cardTouchListener;
	private CardClickListener				cardClickListener;
	private CardDoubleClickListener			cardDoubleClickListener;
	private ViewGroup						mainView;
	private AdBanner						adBanner;
	/**
	 * Screen density, read in onCreateView and used to turn PLAYER_EW_CONT_MARGIN into pixels.
	 */
	private float							density;
	private Activity						mainActivity;
	private Controller						controller;
	private NineGameScreenController		gameScreenController;

	/**
	 * The attached activity is used for runOnUiThread and resources, and it is the GameScreen
	 * given to the touch and double-click listeners.
	 */
	public void onAttach(Activity activity)
	{
		Log.v(TAG, "onAttach");
		super.onAttach(activity);
		mainActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = AndroidController.getInstance();
		// The lookup can return null here, so onCreateView and onActivityCreated repeat it before
		// they use the controller.
		gameScreenController = (NineGameScreenController) controller.getGameScreenController(NineGamePager.ITEM_GAME);
	}

	@Override
	public void runOnUiThread(Runnable action)
	{
		mainActivity.runOnUiThread(action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView");
		if (gameScreenController == null)
		{
			controller = AndroidController.getInstance();
			gameScreenController = (NineGameScreenController) controller.getGameScreenController(NineGamePager.ITEM_GAME);
		}
		View view = inflater.inflate(R.layout.nine_game_screen, container, false);
		// Density is read before onActivityCreated calls onConfigurationChanged, which needs it to
		// compute the margins.
		density = mainActivity.getResources().getDisplayMetrics().density;
		mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);
		
		String adunitid = mainActivity.getResources().getString(R.string.adunitid_nine_game);
		// The banner must exist before onConfigurationChanged and onDestroy, because both call it
		// without a null check.
		adBanner = new AdBanner(controller, this, adunitid);
		AppearenceScreen.setBgGame(mainActivity, gameScreenController);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		if (gameScreenController == null)
		{
			controller = AndroidController.getInstance();
			gameScreenController = (NineGameScreenController) controller.getGameScreenController(NineGamePager.ITEM_GAME);
		}
		// The listeners are created before the controller initialises its views, so containers
		// built by the first fill can attach them.
		cardTouchListener = new CardTouchListener((GameScreen) mainActivity, gameScreenController);
		cardDoubleClickListener = new CardDoubleClickListener((GameScreen) mainActivity, gameScreenController);
		cardClickListener = new NineCardClickListener(gameScreenController);
		cardFocusListener = new CardFocusListener();
		gameScreenController.initViews();
		gameScreenController.onCreateView(mainView);
		// The current configuration is applied once at start, so the first layout gets the same
		// margins and ad view as a later rotation.
		onConfigurationChanged(getResources().getConfiguration());
		gameScreenController.onStartActivity();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (App.i().DEBUG)
		{
			Log.v(TAG, "onConfigurationChanged");
		}
		// mainView stays null until onCreateView, so a configuration change before then only
		// reaches super.
		if (mainView != null)
		{
			gameScreenController.onConfigurationChanged(newConfig);
			adBanner.initAdView(newConfig.orientation);
			int margin = 0;
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				// For example, density 2.0 gives Math.round(2.0 * -15) = -30 px; landscape resets
				// the margin to 0.
				margin = Math.round(density * PLAYER_EW_CONT_MARGIN);
			} else
			{
				margin = 0;
			}
			((ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerWestCont).getLayoutParams()).setMargins(margin, 0, 0, 0);
			((ViewGroup.MarginLayoutParams) mainView.findViewById(R.id.playerEastCont).getLayoutParams()).setMargins(0, 0, margin, 0);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void finish()
	{

	}

	@Override
	public void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
		gameScreenController.onResumeActivity();
	}

	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
		// The touch listener is cancelled before the controller is paused.
		cardTouchListener.onCancel();
		gameScreenController.onPauseActivity();
	}

	@Override
	public void onDestroy()
	{
		adBanner.onDestroy();
		super.onDestroy();
	}

	@Override
	public Object getScreen()
	{
		return mainActivity;
	}

	@Override
	public int getScreenId()
	{
		return 1000;
	}

	@Override
	public void fillCardContainerOnUiThread(Collection<Smart> smarts, Runnable afterCompletingAction)
	{
		FillCardContainer fill = new FillCardContainer();
		fill.setSmarts(smarts);
		fill.setDrawCompletedAction(afterCompletingAction);
		// Activity.runOnUiThread runs the fill immediately when called on the UI thread, and
		// otherwise posts it to that thread's queue.
		runOnUiThread(fill);
	}

	/**
	 * Lock state goes to the touch, click and double-click listeners; the focus listener is not
	 * touched.
	 */
	@Override
	public synchronized void onLockScreen(boolean lock)
	{
		Log.v(TAG, "lockScreen " + lock);
		cardTouchListener.setLockTouch(lock);
		cardClickListener.setLockTouch(lock);
		cardDoubleClickListener.setLockTouch(lock);
	}

	@Override
	public void onCustomDialog(boolean show)
	{
		Log.v(TAG, "onCustomDialog " + show);
	}

	@Override
	public Map<Integer, CardContainer> getCardContainers()
	{
		return cardContainers;
	}

	@Override
	public ViewGroup getMainView()
	{
		return mainView;
	}

	@Override
	public Window getWindow()
	{
		return null;
	}

	@Override
	public Ad getAd()
	{
		return adBanner;
	}

	@Override
	public Collection<Ad> getAds()
	{
		return null;
	}

	@Override
	public void setBackground(Drawable drawable)
	{
		getMainView().setBackgroundDrawable(drawable);
	}
	
	@Override public CardDoubleClickListener getCardDoubleClickListener()
	{
		return cardDoubleClickListener;
	}

	/**
	 * Runnable that carries one batch of Smarts and an optional completion action. run changes
	 * views, so it has to execute on the UI thread.
	 */
	private final class FillCardContainer implements Runnable
	{
		private Collection<Smart>	smarts;
		private Runnable			drawCompletedAction;
		/**
		 * Read again from the game config on each run and used to build the blank card image
		 * names.
		 */
		private int					designDeck					= 0;

		public void setSmarts(Collection<Smart> smarts)
		{
			this.smarts = smarts;
		}

		public void setDrawCompletedAction(Runnable action)
		{
			this.drawCompletedAction = action;
		}

		@Override
		public void run()
		{
			Log.v(TAG, "FillCardContainer run");
			designDeck = gameScreenController.getGameConfig().getDesignDeck();
			
			// Only the first view with each tag is found, so each run removes at most one view
			// tagged movedView and one tagged flyView.
			View movedView = mainView.findViewWithTag("movedView");
			if (movedView != null)
			{
				mainView.removeView(movedView);
				if (App.i().DEBUG)
				{
					Log.d(TAG, "remove movedView");
				}
			}
			
			View flyView = mainView.findViewWithTag("flyView");
			if (flyView != null)
			{
				mainView.removeView(flyView);
				if (App.i().DEBUG)
				{
					Log.d(TAG, "remove flyView");
				}
			}
			
			try
			{
				// Every old container is released and emptied before the map is cleared, so no
				// card views from the previous state remain.
				for (CardContainer cardContainer : cardContainers.values())
				{
					cardContainer.release(); 
					cardContainer.removeAll();
				}
				cardContainers.clear();
				CardContainerCenter cardContainerCentr;
				// One center container is made per run and shared by every Smart whose name is 2.
				cardContainerCentr = new CardContainerCenter((RelativeLayout) mainView.findViewById(R.id.view_card_center));
				CardContainer actualCardContainer;
				int volCard = 0;
				for (Smart smart : smarts)
				{
					// Smarts that match no case get null. They are skipped and stay out of the
					// map.
					actualCardContainer = getCardContainer(smart, cardContainerCentr);
					if (actualCardContainer != null)
					{
						// If two Smarts share an id, the later container replaces the earlier one
						// in the map, but both still get their cards.
						cardContainers.put(smart.getId(), actualCardContainer);
						ArrayList<Card> cards = new ArrayList<Card>(smart.getCards());
						actualCardContainer.addCards(cards, true);
						// volCard only sums child counts for the log line that follows.
						volCard += actualCardContainer.getChildCount();
					}
				}
				Log.v(TAG, "FillCardContainer run ChildCount=" + volCard);
			} catch (Throwable t)
			{
				Log.e(TAG, "FillCardContainer error", t);
				gameScreenController.initGameManager();
				gameScreenController.startGame(0);
			}
			// The completion action runs after a normal fill and after recovery, on the UI thread.
			if (drawCompletedAction != null)
			{
				drawCompletedAction.run();
			}
		}

		/**
		 * Name 1 with column 1 or 2 gives an east/west bot hand. Name 1 with column 0 gives the
		 * player's south hand with all listeners. Name 2 gives a central pile, using the child at
		 * index column of the center layout. Anything else returns null. In every case, child 0 of
		 * the target layout is the blank view.
		 */
		public CardContainer getCardContainer(Smart smart, CardContainerCenter cardContainerCentr)
		{
			CardContainer cardContainer = null;
			RelativeLayout cardsCont;
			ImageView blankView;
			Card blankCard;
			if (smart.getName() == 1 && (smart.getColumn() == 1 || smart.getColumn() == 2))
			{
				// EW. Стопки рук ботов
				
				cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
				blankCard = smart.getBlankCard();
				blankView = (ImageView) cardsCont.getChildAt(0);
				// The blank card and its ImageView are tagged with each other, so either one can
				// be reached from the other.
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				cardContainer = new CardContainerEastWest(cardsCont);
				((CardContainerEastWest) cardContainer).setBlankView(blankView, PackOfCards.createBlankImageName("blankcard", designDeck), "blankcard");
				((CardContainerEastWest) cardContainer).removeAll();
			} else if (smart.getName() == 1 && smart.getColumn() == 0)
			{
				// S. Стопка руки игрока
				
				cardsCont = (RelativeLayout) mainView.findViewById(getContId(smart.getColumn()));
				blankCard = smart.getBlankCard();
				blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				cardContainer = new CardContainerSouth(cardsCont);
				((CardContainerSouth) cardContainer).setCardFocusListener(cardFocusListener);
				((CardContainerSouth) cardContainer).setCardTouchListener(cardTouchListener);
				((CardContainerSouth) cardContainer).setCardClickListener(cardClickListener);
				((CardContainerSouth) cardContainer).setBlankView(blankView, PackOfCards.createBlankImageName("blankcard", designDeck), "blankcard");
				((CardContainerSouth) cardContainer).removeAll();
				((CardContainerSouth) cardContainer).setImgBgCardResId(R.drawable.bg_card);
			} else if (smart.getName() == 2)
			{
				// центральные стопки
				
				RelativeLayout centrCont = cardContainerCentr.getLayout();
				cardsCont = (RelativeLayout) centrCont.getChildAt(smart.getColumn());
				blankCard = smart.getBlankCard();
				blankView = (ImageView) cardsCont.getChildAt(0);
				blankCard.setTag(blankView);
				blankView.setTag(blankCard);
				// ImageView.setAlpha(int) takes 0 to 255, so 45 makes the central blank about 18%
				// opaque.
				blankView.setAlpha(45);
				cardContainer = new CardContainerCentrLine(cardsCont);
				((CardContainerCentrLine) cardContainer).setBlankView(blankView, PackOfCards.createBlankImageName(getBlankImageName(smart.getColumn()), designDeck), getBlankImageName(smart.getColumn()));
				((CardContainerCentrLine) cardContainer).removeAll();
				// Each name-2 Smart overwrites this value, so the center container keeps the blank
				// view of the last one processed.
				cardContainerCentr.setBlankView(blankView);
			}
			return cardContainer;
		}

		/**
		 * Maps column 0 to south, 1 to west and 2 to east. Any other column gives 0.
		 */
		private int getContId(int numColumn)
		{
			int id = 0;
			switch (numColumn)
			{
				case 0:
					id = R.id.view_card_players_south;
					break;
				case 1:
					id = R.id.view_card_players_west;
					break;
				case 2:
					id = R.id.view_card_players_east;
					break;
			}
			return id;
		}

		/**
		 * Suffixes are not in column order: column 1 gives "blankcard_s3" and column 2 gives
		 * "blankcard_s2". Columns outside 0 to 3 keep plain "blankcard".
		 */
		private String getBlankImageName(int column)
		{
			String name = "blankcard";
			switch (column)
			{
				case 0:
					name += "_s1";
					break;
				case 1:
					name += "_s3";
					break;
				case 2:
					name += "_s2";
					break;
				case 3:
					name += "_s4";
					break;
			}
			return name;
		}
	}
}
