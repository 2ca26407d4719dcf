/*
 * Hosts a two-page ViewPager with the chat fragment at page 0 and the game fragment at page 1, and
 * opens on the game page. onCreate casts the inherited controller, tells it which page index
 * belongs to which fragment, builds the pager, and calls the controller's onCreate last. Every
 * page selection is forwarded to the controller and dismisses the soft keyboard. onNewIntent can
 * switch pages, but only for an intent whose "timeStamp" extra differs from the last one seen.
 * getActivityController supplies the controller from the app-wide Controller.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragment;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class KozelActivity extends ControlledActivity {
  /**
   * Number of items.
   */
  static final int NUM_ITEMS = 2;
  
  /**
   * Номер страницы с чатом.
   */
  static final int ITEM_CHAT = 0;
  
  /**
   * Номер страницы с игрой.
   */
  static final int ITEM_GAME = 1;
  
  /**
   * Контроллер игры в козла.
   */
  private KozelActivityController gameScreenController;
  
  /**
   * Пейджинг.
   */
  private GameViewPager mPager;
  
  /**
   * Holds the "timeStamp" extra of the last handled intent; it is 0 when the extra is absent.
   */
  private long mNewIntentLastTimeStamp;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This cast relies on the inherited controller being the KozelActivityController that
    // getActivityController below returns.
    gameScreenController = (KozelActivityController) ac;
    gameScreenController.setGameFragmentId(ITEM_GAME);
    gameScreenController.setChatFragmentId(ITEM_CHAT);
    
    Window window = getWindow();
    window.setBackgroundDrawableResource(R.drawable.black);
    
    setContentView(R.layout.fragment_pager);
    
    MyAdapter adapter = new MyAdapter(getFragmentManager());
    
    mPager = (GameViewPager) findViewById(R.id.pager);
    mPager.setAdapter(adapter);
    // A limit of 2 with only 2 pages keeps both fragments alive, so switching pages does not
    // recreate chat or game.
    mPager.setOffscreenPageLimit(NUM_ITEMS);
    mPager.setCurrentItem(ITEM_GAME);
    // setCurrentItem runs before the listener is added below, so the controller is notified of the
    // first page explicitly.
    onCurrentItemPage(ITEM_GAME);
    
    DisplayMetrics dm = getResources().getDisplayMetrics();
    // Converts 5dp to pixels for the page margin; at a density of 2.0 this gives 10 px.
    int offScreenPageLimit = Math.round(5 * dm.density); // 5dp
    mPager.setPageMargin(offScreenPageLimit);
    // Any listener already on the pager is removed, so only the one below reacts to page
    // selection.
    mPager.clearOnPageChangeListeners();
    mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        onCurrentItemPage(position);
        Configuration config = getResources().getConfiguration();
        if (config.keyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
          InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
          inputManager.hideSoftInputFromWindow(mPager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });
    
    // The controller is created only after the pager and its adapter exist.
    gameScreenController.onCreate(this, savedInstanceState);
    mNewIntentLastTimeStamp = getIntent().getLongExtra("timeStamp", 0);
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    long newIntentTimeStamp = intent.getLongExtra("timeStamp", 0);
    
    // An intent carrying the same timeStamp as the last handled one is ignored, so a repeated
    // delivery does not move the pager again.
    if (newIntentTimeStamp != mNewIntentLastTimeStamp) {
      mNewIntentLastTimeStamp = newIntentTimeStamp;
      int itemPage = intent.getIntExtra("itemPage", -1);
      
      // Only pages 0 and 1 are accepted; a missing "itemPage" extra yields -1 and is ignored.
      if (itemPage > -1 && itemPage < NUM_ITEMS) {
        mPager.setCurrentItem(itemPage);
      }
    }
  }
  
  private void onCurrentItemPage(int i) {
    gameScreenController.onCurrentItemPage(i);
  }
  
  /**
   * Maps pager positions to new fragments, and any unknown position also gets a game fragment.
   */
  public final class MyAdapter extends FragmentPagerAdapter {
    public MyAdapter(FragmentManager fm) {
      super(fm);
    }
    
    @Override
    public int getCount() {
      return NUM_ITEMS;
    }
    
    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      
      switch (position) {
        case ITEM_CHAT:
          fragment = new ChatFragment();
          break;
        case ITEM_GAME:
          fragment = new KozelGameFragment();
          break;
        default:
          fragment = new KozelGameFragment();
          break;
      }
      
      return fragment;
    }
  }
  
  @Override
  public IActivityController getActivityController(Activity activity) {
    AppInitializer appState = App.i().getAppInitializer();
    Controller controller1 = appState.getController();
    // The app-wide controller has release(7) called on it and its selected game set to 7 before it
    // is wrapped with this activity.
    controller1.release(7);
    controller1.getConfiguration().setSelectedGame(7);
    return KozelActivityController.getInstance(controller1, this);
  }
}
