/*
 * Builds and toggles two menus over the game screen: a main app menu laid out as table rows of
 * item cells, and an action bar of buttons, each with its own portrait and landscape container.
 * View holders for items are cached in SparseArrays keyed first by orientation group (0 portrait,
 * 1 landscape) and then by item id, and the isCreate flags make each orientation build once until
 * onCreateView resets them. onCreateView must run first, since it finds the action bar containers
 * used by openActionBar and initActionBar. Opening the main menu disables action bar items through
 * onEnabledActionBarItem and starts a repeating timer that toggles item icon animations, which
 * closing or onDestroyActivity cancels.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.client.ui.MenuItemClickListener;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.util.Utilites;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;

public class MenuManager {
	private static final String TAG = "MenuManager";

	/**
	 * Keys of the outer SparseArrays, so portrait and landscape views of the same item get
	 * separate holders.
	 */
	private static final int PORTRAIT_ID = 0,
							LANDSCAPE_ID = 1;
	/**
	 * Initial capacities for the inner holder maps only; they do not limit how many items are
	 * stored.
	 */
	private static final int SCREEN_MENU_MAXITEMS = 5;
	private static final int MENU_MAXITEMS = 16;

	/** Группы View пунктов меню */
	private SparseArray<SparseArray<MenuViewsItem>> actionBarViewsGroup = new SparseArray<SparseArray<MenuViewsItem>>(2);
	/** Группы View пунктов меню */
	private SparseArray<SparseArray<MenuViewsItem>> menuViewsGroup = new SparseArray<SparseArray<MenuViewsItem>>(2);

	/**
	 * Supplies the game screen, config, item lists and title data, and is passed to every click
	 * listener built here.
	 */
	private AndroidGameScreenController gameScreenController;

	/**
	 * Set after a menu or action bar has been built for that orientation, so later calls only
	 * rebind visibility instead of inflating again.
	 */
	private boolean isCreateLandscapeMenu, isCreatePortraitMenu,
					isCreatePortraitActionBar, isCreateLandscapeActionBar;

	/**
	 * At most one timer runs, because openMenu cancels the previous one before anything else.
	 */
	private CountDownTimer timer;

	/**
	 * The action bar starts open and the main menu closed.
	 */
	private boolean openMenu, // меню открыто?
					openActionBar = true; // вспомогательное меню открыто?

	/**
	 * Both lists are fetched from the controller on first use and reused afterwards, including
	 * after onCreateView resets the build flags.
	 */
	private List<ListMenuItem> menuItems;
	private List<ListMenuItem> actionBarItems;

	/**
	 * Null until onCreateView runs, so openActionBar and initActionBar must come after it.
	 */
	private ViewGroup portraitActionBarCont, landscapeActionBarCont;

	public MenuManager(AndroidGameScreenController gameScreenController) {
		super();
		this.gameScreenController = gameScreenController;
	}

	/**
	 * Вызывается при создании на экране View игры.
	 *
	 */
	public void onCreateView(ViewGroup container) {
		Log.v(TAG, "onCreateView");

		// New views arrive with each call, so cached holders point into the old hierarchy;
		// clearing the flags forces both menus and action bars to rebind.
		resetCreateFlags();

		final GameScreen gameScreen = gameScreenController.getGameScreen();

		final View mainView = gameScreen.getMainView();

		portraitActionBarCont = (ViewGroup) mainView.findViewById(R.id.portraitScreenMenuCont);
		landscapeActionBarCont = (ViewGroup) mainView.findViewById(R.id.landscapeScreenMenuCont);

		mainView.setClickable(false);
		// Focusable in touch mode lets the root view take focus from a touch.
		mainView.setFocusable(true);
		mainView.setFocusableInTouchMode(true);
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the menu is open, any tap that reaches the root closes it; otherwise the
				// action bar is toggled only if the config allows hiding it.
				if (isOpenMenu()) { // клик за пределами меню
					gameScreenController.openMenu(false);
				} else if (gameScreenController.getGameConfig().isHiddenScreenMenu()) {
					openActionBar(!isOpenActionBar());
					gameScreenController.onOpenActionBar(isOpenActionBar());

					// Posted so the cards view relayouts after the visibility change is applied,
					// letting it resize into the space the action bar gave up or took.
					mainView.post(new Runnable() {
						public void run() {
							final View cardsView = gameScreenController.getCardsView(mainView);
							if (cardsView != null) {cardsView.requestLayout();}
						}
					});
				}
			}
		});
	}

	public void onResumeActivity() {
		Log.v(TAG, "onResumeActivity");
	}

	public void onDestroyActivity() {
		if (timer != null) { // отключаем таймер
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Состояние вспомогательного меню.
	 *
	 * @return <b>true</b> - открыто.
	 */
	public boolean isOpenActionBar() {
		return openActionBar;
	}

	public void openActionBar(boolean open) {
		final GameScreen gameScreen = gameScreenController.getGameScreen();
		final Resources res = ((Context) gameScreen).getResources();

		// Orientation is read from current resources here, while openMenu receives it as a
		// parameter.
		final boolean portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (isOpenMenu() && !open) { // закрываем меню
			// Hiding the action bar also closes an open main menu, without animation.
			openMenu(false, res.getConfiguration().orientation, false);
		}

		// Only the container for the current orientation can be visible; the other is always set
		// to GONE.
		if (portrait) {
			landscapeActionBarCont.setVisibility(View.GONE);
			portraitActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
		} else {
			portraitActionBarCont.setVisibility(View.GONE);
			landscapeActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
		}

		openActionBar = open;
	}

	public boolean isOpenMenu() {
		return openMenu;
	}

	/**
	 * Показывает или скрывает основное меню приложения, в зависимости вызвал меню или нет метод.
	 *
	 * @param open - Состояние основное меню, <b>true</b> - открыто
	 */
	void openMenu(final boolean open, final int orientation, boolean anim) {
		// t is only read by the debug timing logs.
		long t = 0;
		if (App.i().DEBUG) {t = System.currentTimeMillis();}
		// Opening the menu disables the action bar items; closing re-enables them.
		onEnabledActionBarItem(!open);

		int idViewsItemsGroup;

		final GameScreen gameScreen = gameScreenController.getGameScreen();
		final View mainView = gameScreen.getMainView();

		final Context context = (Context) gameScreen;

		final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		int menuItemRowLayoutId;
		ViewGroup appMenuCont;
		TableLayout appMenuButtonCont;
		int resourceAnimOpen, resourceAnimClose;
		ImageView titleIcon; // иконка гла меню
		TextView titleText; // текст гла меню

		// Portrait slides the menu up and down, landscape slides it left and right, and the other
		// orientation's menu container is hidden.
		if (portrait) {
			menuItemRowLayoutId = R.layout.app_menu_portrait_row;
			appMenuCont = (ViewGroup) mainView.findViewById(R.id.portraitAppMenuCont);
			appMenuButtonCont = (TableLayout) appMenuCont.findViewById(R.id.portraitAppMenuButtonCont);
			mainView.findViewById(R.id.landscapeAppMenuCont).setVisibility(View.GONE);
			resourceAnimOpen = R.anim.slide_up;
			resourceAnimClose = R.anim.slide_down;
			titleIcon = (ImageView) appMenuCont.findViewById(R.id.portraitAppMenuTitleIcon);
			titleText = (TextView) appMenuCont.findViewById(R.id.portraitAppMenuTitleText);
		} else {
			menuItemRowLayoutId = R.layout.app_menu_landscape_row;
			appMenuCont = (ViewGroup) mainView.findViewById(R.id.landscapeAppMenuCont);
			appMenuButtonCont = (TableLayout) appMenuCont.findViewById(R.id.landscapeAppMenuButtonCont);
			mainView.findViewById(R.id.portraitAppMenuCont).setVisibility(View.GONE);
			resourceAnimOpen = R.anim.slide_left;
			resourceAnimClose = R.anim.slide_right;
			titleIcon = (ImageView) appMenuCont.findViewById(R.id.landscapeAppMenuTitleIcon);
			titleText = (TextView) appMenuCont.findViewById(R.id.landscapeAppMenuTitleText);
		}

		// выключаем таймер
		if (timer != null) {
			// Cancelled before either branch, so closing stops the icon animations and opening
			// never leaves two timers running.
			timer.cancel();
		}

		if (!open) { // закрываем меню
			if (anim) { // анимация
				// The container stays visible while the close slide plays; the listener hides it
				// when the animation ends.
				final Animation slide = AnimationUtils.loadAnimation(context, resourceAnimClose);
				final LayoutAnimationController animationcontroller = new LayoutAnimationController(slide, 0.0f);

				appMenuCont.setLayoutAnimation(animationcontroller);
				appMenuCont.scheduleLayoutAnimation();
				appMenuCont.invalidate();

				final ViewGroup group = appMenuCont;
				slide.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						group.setVisibility(View.GONE);
					}
				});
			}  else { // без анимации
				appMenuCont.setVisibility(View.GONE);
			}
			// Marked closed at once, even while the close slide is still playing.
			openMenu = false;
		} else { // открываем меню
			idViewsItemsGroup = portrait ? PORTRAIT_ID : LANDSCAPE_ID;

			final GameCustom gameCustom = gameScreenController.getGameCustom();
			final Resources res = ((Context) gameScreen).getResources();

			if (App.i().DEBUG) {Log.d(TAG, "Create appMenu Views portrait=" + portrait);}

			titleIcon.setImageResource(gameCustom.getGameIcon()); // устанавливаем иконку гла меню

			// For a multiplayer server the title becomes the game name followed by the server
			// label in parentheses.
			final StringBuilder titleBuff = new StringBuilder(gameCustom.getGameName());
			if (gameScreenController.isMPServer() || gameScreenController.isMPClient()) { // игра мультиплеерная
				titleBuff.append(" ("); // добавляем роль играющего (сервер или клиент)
				titleBuff.append(res.getText(gameScreenController.isMPServer() ? R.string.mp_server : R.string.mp_client));
				titleBuff.append(")");
			}
			titleText.setText(titleBuff.toString()); // устанавливаем текст гла меню

			final boolean isCreateAppMenu = portrait ? isCreatePortraitMenu : isCreateLandscapeMenu;

			// Cells are built once per orientation; later openings only show the container and
			// restart the timer.
			if (!isCreateAppMenu) { // В первый раз (еще не создавали меню, создаем)
				final LayoutInflater mInflater = LayoutInflater.from(context);

				if (menuItems == null) { // пункты гла меню
					menuItems = gameScreenController.getAppMenuItems();
				}

				// Each cell gets its own holder as tag, so one shared listener serves every cell.
				final MenuItemClickListener clickListener = new MenuItemClickListener(gameScreenController);

				// Drops rows left from an earlier build before new rows are added.
				appMenuButtonCont.removeAllViews(); // удаляем все строки

				int ixMenuItem = 0;
				final int menuItemSize = menuItems.size();

				if (App.i().DEBUG) {Log.d(TAG, "time2=" + String.valueOf(System.currentTimeMillis() - t));}

				SparseArray<MenuViewsItem> menuViewsItems = menuViewsGroup.get(idViewsItemsGroup);
				if (menuViewsItems == null) {
					menuViewsItems = new SparseArray<MenuViewsItem>(MENU_MAXITEMS);
					menuViewsGroup.put(idViewsItemsGroup, menuViewsItems);
				}

				// Each inflated row takes as many items as it has cells; with 7 items and 3-cell
				// rows this gives rows of 3, 3 and 1, and the unused cells of the last row keep
				// their inflated state.
				while (ixMenuItem < menuItemSize) {
					// добавляем строку
					final TableRow row = (TableRow) mInflater.inflate(menuItemRowLayoutId, null);

					for (int column = 0 ; column < row.getChildCount() && ixMenuItem < menuItemSize ; column++, ixMenuItem++) {
						final ListMenuItem menuItem = menuItems.get(ixMenuItem);

						// Holders are keyed by item id, so two items sharing an id would share one
						// holder and the later cell would win.
						MenuViewsItem menuViewsItem = menuViewsItems.get(menuItem.getItemId());
						if (menuViewsItem == null) {
							menuViewsItem = new MenuViewsItem();
							menuViewsItems.put(menuItem.getItemId(), menuViewsItem);
						}

						menuViewsItem.menuItem = menuItem;
						menuViewsItem.itemCont = (ViewGroup) row.getVirtualChildAt(column);
						// Cells are found by tags carrying the column index, so the row layout
						// must tag them itemIcon_0, itemText_0 and so on.
						menuViewsItem.itemIcon = (ImageView) menuViewsItem.itemCont.findViewWithTag("itemIcon_" + column);
						menuViewsItem.itemText = (TextView) menuViewsItem.itemCont.findViewWithTag("itemText_" + column);

						final CharSequence text = menuItem.getDisplayName();
						// An empty or null name hides the text but keeps its space, since
						// INVISIBLE still takes part in layout.
						if (text == null || text.length() == 0) {
							menuViewsItem.itemText.setVisibility(View.INVISIBLE);
						} else {
							menuViewsItem.itemText.setText(text);
							menuViewsItem.itemText.setVisibility(View.VISIBLE);
						}

						// An icon id of 0 leaves the inflated image unchanged.
						if (menuItem.getIcon() != 0) {
							menuViewsItem.itemIcon.setImageResource(menuItem.getIcon());
						}

						menuViewsItem.setVisibilityMenuItem(menuItem.isVisible());
						menuViewsItem.setEnableMenuItem(menuItem.isEnable());
						menuViewsItem.itemCont.setTag(menuViewsItem);
						menuViewsItem.itemCont.setOnClickListener(clickListener);
					}

					appMenuButtonCont.addView(row);
					// The row was inflated without a parent, so its layout params come from
					// addView; weight 1 shares the table height equally among rows.
					final TableLayout.LayoutParams lp = (TableLayout.LayoutParams) row.getLayoutParams();
					lp.weight = 1;
				}
				if (portrait) {
					isCreatePortraitMenu = true;
				} else {
					isCreateLandscapeMenu = true;
				}
			}

			// Made visible before the open slide so the layout animation has something to play on.
			appMenuCont.setVisibility(View.VISIBLE);

			if (anim) { // анимация
				final Animation slide = AnimationUtils.loadAnimation(context, resourceAnimOpen);
				final LayoutAnimationController animationcontroller = new LayoutAnimationController(slide, 0.0f);

				appMenuCont.setLayoutAnimation(animationcontroller);
				appMenuCont.scheduleLayoutAnimation();
				appMenuCont.invalidate();
			} // анимация

			openMenu = true;

			if (App.i().DEBUG) {Log.d(TAG, "time3=" + String.valueOf(System.currentTimeMillis() - t));}

			// таймер для анимации основного меню каждые 600 мс
			timer = new CountDownTimer(Long.MAX_VALUE, 600) {
				// Starts at 0 for each new timer and remembers the last toggled index.
				int lastIndex;

				public void onTick(long millisUntilFinished) {
					final int size = menuItems.size();
					if (size == 0) {return;}

					int ixRandom = 0;
					// With more than one item, indices are drawn again until they differ from the
					// last one, so the same icon is not toggled twice in a row; with one item
					// index 0 is used.
					if (size > 1) {
						do {
							ixRandom = Utilites.rnd(new Random(), 0, menuItems.size() - 1);
						} while (lastIndex == ixRandom);
					}

					lastIndex = ixRandom;

					final ListMenuItem menuItem = menuItems.get(ixRandom);
					// пункт включен и видим?
					if (!menuItem.isVisible() || !menuItem.isEnable()) {return;}

					// The group id is the one chosen when the menu was opened, so ticks keep
					// toggling that orientation's icons.
					final SparseArray<MenuViewsItem> menuViewsItems = menuViewsGroup.get(idViewsItemsGroup);
					final MenuViewsItem menuViewsItem = menuViewsItems.get(menuItem.getItemId());
					// The icon drawable is cast to AnimationDrawable; each tick stops a running
					// animation or starts a stopped one, and a null drawable is skipped.
					final AnimationDrawable animationDrawable = (AnimationDrawable) menuViewsItem.itemIcon.getDrawable();
					if (animationDrawable != null) {
						if (animationDrawable.isRunning()) {
							animationDrawable.stop();
						} else {
							animationDrawable.start();
						}
					}
				}

				@Override
				public void onFinish() {
				}
			};

			timer.start();
		}
	}

	public void initActionBar(final int orientation) {
		Log.v(TAG, "initScreenMenu");

		if (actionBarItems == null) { // пункты вспомогательного меню
			actionBarItems = gameScreenController.getActionBarItems();
		}

		boolean isCreateActionBar;

		final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		ViewGroup screenMenuButtonCont;
		int idViewsItemsGroup;
		int indexOffset;

		// Visibility follows openActionBar for the current orientation and the other container is
		// hidden.
		if (portrait) {
			screenMenuButtonCont = (ViewGroup) portraitActionBarCont.findViewById(R.id.portraitScreenMenuButtonCont);
			portraitActionBarCont.setVisibility(openActionBar ? View.VISIBLE : View.GONE);
			landscapeActionBarCont.setVisibility(View.GONE);
			indexOffset = 0;
		} else {
			screenMenuButtonCont = (ViewGroup) landscapeActionBarCont.findViewById(R.id.landscapeScreenMenuButtonCont);
			landscapeActionBarCont.setVisibility(openActionBar ? View.VISIBLE : View.GONE);
			portraitActionBarCont.setVisibility(View.GONE);
			// In landscape the offset reverses order: with 4 items it is -3, so Math.abs(i - 3)
			// reads items 3, 2, 1, 0; portrait uses offset 0 and natural order.
			indexOffset = (actionBarItems.size() - 1) * -1; // специально заменяем местами для button'ов вспомогательного меню
		}

		// проверяем в зависимости от текущей ориентации, создавали или нет вспомогательное меню
		isCreateActionBar = portrait ? isCreatePortraitActionBar : isCreateLandscapeActionBar;

		// Buttons are bound once per orientation until onCreateView resets the flags.
		if (!isCreateActionBar) { // еще не создавали button'ы, создаем
			final MenuItemClickListener clickListener = new MenuItemClickListener(gameScreenController);

			idViewsItemsGroup = portrait ? PORTRAIT_ID : LANDSCAPE_ID;

			SparseArray<MenuViewsItem> screenMenuViews = actionBarViewsGroup.get(idViewsItemsGroup);
			if (screenMenuViews == null) { // Если нет то создаем
				screenMenuViews = new SparseArray<MenuViewsItem>(SCREEN_MENU_MAXITEMS);
				actionBarViewsGroup.put(idViewsItemsGroup, screenMenuViews);
			}

			for (int i = 0 ; i < actionBarItems.size() ; i++) {
				// задается обратный порядок item'ов вспомогательного меню, для того чтобы заполнять button'ы с прего индекса
				final ListMenuItem menuItem = actionBarItems.get(Math.abs(i + indexOffset));

				MenuViewsItem menuViews = screenMenuViews.get(menuItem.getItemId());
				if (menuViews == null) {
					menuViews = new MenuViewsItem();
					screenMenuViews.put(menuItem.getItemId(), menuViews);
				}

				menuViews.menuItem = menuItem;
				// Button i is child i of the container, so the container needs at least as many
				// children as there are items.
				menuViews.itemCont = (ViewGroup) screenMenuButtonCont.getChildAt(i);
				menuViews.itemCont.setVisibility(View.VISIBLE);
				menuViews.itemIcon = (ImageView) menuViews.itemCont.findViewWithTag("itemIcon_" + i);

				final int iconId = menuItem.getIcon();
				if (iconId != 0) {
					menuViews.itemIcon.setImageResource(menuItem.getIcon());
				} else {
					// Unlike the main menu, an icon id of 0 clears the button image.
					menuViews.itemIcon.setImageDrawable(null);
				}

				menuViews.setVisibilityMenuItem(menuItem.isVisible());
				menuViews.setEnableMenuItem(menuItem.isEnable());
				menuViews.itemCont.setTag(menuViews);
				menuViews.itemCont.setOnClickListener(clickListener);
				// Set inside the loop, so with an empty item list the flag stays false and binding
				// is tried again next call.
				if (portrait) {
					isCreatePortraitActionBar = true;
				} else {
					isCreateLandscapeActionBar = true;
				}
			}
		}
	}

	/** Получить View пункта по id
	 * @param itemId - пункт меню
	 * @return ListMenuItem представляющий пункт
	 */
	public ListMenuItem getActionBarItem(final int itemId) {
		ListMenuItem menuItem;

		if (actionBarViewsGroup.size() > 0) {
			// Reads the first group present, whichever orientation was built; both groups bind the
			// same list, so either gives the same item. Null is returned only before any action
			// bar has been built.
			menuItem = actionBarViewsGroup.valueAt(0).get(itemId).menuItem;
		} else {
			Log.w(TAG, "screenMenuViewsGroup size = 0");
			menuItem = null;
		}

		return menuItem;
	}

	/** Обновить пункты вспомогательного меню на UI потоке
	 * @param itemsId - id пунктов меню
	 */
	public void updateActionBarOnUiThread(final int... itemsId) {
		final GameScreen gameScreen = gameScreenController.getGameScreen();

		// View updates are posted to the UI thread, so callers can run on any thread.
		gameScreen.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateActionBar(itemsId);
			}
		});
	}

	private void updateActionBar(final int... itemsId) {
		MenuViewsItem views;
		ListMenuItem menuItem;
		SparseArray<MenuViewsItem> screenMenuViews;

		// Every given id is updated in every built orientation group, so the hidden orientation
		// stays in step with the shown one.
		for (final int key : itemsId) {
			for (int groupIx = 0 ; groupIx < actionBarViewsGroup.size() ; groupIx++) {
				// Каждой вью группе на каждом экране соответствует SparseArray
				// где ключом является тег menuItem-а, а значением
				// громоздкий конструкт содержи в себе все изменяемые View menuItem-а
				screenMenuViews = actionBarViewsGroup.valueAt(groupIx);
				views = screenMenuViews.get(key);
				menuItem = views.menuItem;

				views.setEnableMenuItem(menuItem.isEnable());

				// Visibility is left alone while the main menu is open, because
				// onEnabledActionBarItem keeps icons hidden then; enable state is still refreshed.
				if (!isOpenMenu()) {
					views.setVisibilityMenuItem(menuItem.isVisible());
				}

				// Action bar holders never get itemText from initActionBar, so this step runs only
				// for holders that have it.
				if (views.itemText != null) {
					views.itemText.setText(menuItem.getDisplayName());
				}

				if (views.itemIcon != null) {
					if (menuItem.getIcon() != 0) {
						views.itemIcon.setImageResource(menuItem.getIcon());
					}
				}

				views.itemCont.invalidate();
			}
		}
	}

	/**
	 * Активизация/дизактивация item на вспомогательном меню отностительно открытия/закрытия гла меню
	 *
	 * @param enable
	 *            Инвертируется состояние открытия гла меню
	 */
	public void onEnabledActionBarItem(final boolean enable) {
		if (App.i().DEBUG) {Log.d(TAG, "onEnabledActionBarItem " + enable);}

		MenuViewsItem views;
		ListMenuItem menuItem;
		SparseArray<MenuViewsItem> screenMenuViews;

		for (int groupIx = 0 ; groupIx < actionBarViewsGroup.size() ; groupIx++) {
			screenMenuViews = actionBarViewsGroup.valueAt(groupIx);
			for (int itemIx = 0; itemIx < screenMenuViews.size(); itemIx++) {
				views = screenMenuViews.valueAt(itemIx);
				menuItem = views.menuItem;

				// The item with id 12 is skipped and keeps its state while the main menu is open.
				if (menuItem.getItemId() == 12) {
					continue;
				}

				// активируем/дезактивируем все item'ы кроме пункта с id 12
				views.itemCont.setClickable(enable ? menuItem.isEnable() : false);
				views.itemIcon.setVisibility((enable ? menuItem.isVisible() : false) ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Called only from onCreateView.
	 */
	private void resetCreateFlags() {
		isCreateLandscapeMenu = false;
		isCreatePortraitMenu = false;
		isCreatePortraitActionBar = false;
		isCreateLandscapeActionBar = false;
	}
}
