/*
 * Hosts a Thousand game as a three-page swipe pager: chat, game and score, opening on the game
 * page. The game screen controller comes from getActivityController and is told about each page
 * change. The soft keyboard is hidden when the page changes. onNewIntent can move the pager to a
 * page given in the intent, but only once for each distinct "timeStamp" extra. MyAdapter creates a
 * new fragment for each page position.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragment;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class ThousandActivity extends ControlledActivity
{
  static boolean DEBUG = App.i().DEBUG;
  private static final String TAG = "ThousandActivity";

  /**
   * The page indexes are also used as ids by the controller and the fragment controllers.
   * ITEM_GAME also serves as the selected-game value in getActivityController.
   */
  static final int ITEM_CHAT = 0;
  static final int ITEM_GAME = 1;
  static final int ITEM_SCORE = 2;
  static final int NUM_ITEMS = 3;

  private GameViewPager mPager;
  private ThousandActivityController gameScreenController;
  /**
   * Timestamp of the last intent that was acted on, so a repeated delivery of the same intent does
   * not move the pager again.
   */
  private long mNewIntentLastTimeStamp;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Uses the inherited controller field and casts it to the Thousand type. The page ids are
    // given to it before the pager creates any fragment.
    gameScreenController = (ThousandActivityController) ac;
    gameScreenController.setGameFragmentId(ITEM_GAME);
    gameScreenController.setChatFragmentId(ITEM_CHAT);

    getWindow().setBackgroundDrawableResource(R.drawable.black);
    setContentView(R.layout.fragment_pager);

    MyAdapter adapter = new MyAdapter(getFragmentManager());

    mPager = (GameViewPager) findViewById(R.id.pager);
    mPager.setAdapter(adapter);
    // A limit of NUM_ITEMS keeps all three pages alive, so the chat and score pages are not
    // destroyed while the game page is shown.
    mPager.setOffscreenPageLimit(NUM_ITEMS);
    mPager.setCurrentItem(ITEM_GAME);
    // The page listener is only added below, so the first page is reported to the controller
    // directly.
    onCurrentItemPage(ITEM_GAME);

    final float density = getResources().getDisplayMetrics().density;
    // Gives a 5dp gap in pixels, for example 10px at density 2.0 and 8px at density 1.5 (7.5
    // rounded).
    int pageMargin = Math.round(5 * density);
    mPager.setPageMargin(pageMargin);

    // Removes any earlier listeners, so each page change is handled only by the listener below.
    mPager.clearOnPageChangeListeners();
    mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        if (DEBUG) Log.d(TAG, "onPageSelected position=" + position);
        onCurrentItemPage(position);
        // Hides the soft keyboard on any page change unless the keyboard is reported as hidden.
        // This way the keyboard does not stay open after leaving the chat page.
        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
        {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mPager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });

    gameScreenController.onCreate(this, savedInstanceState);
    mNewIntentLastTimeStamp = getIntent().getLongExtra("timeStamp", 0);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    Log.v(TAG, "onNewIntent");
    if (intent.getExtras() != null)
      Log.v(TAG, "onNewIntent Extras rowSize=" + intent.getExtras().size());
    super.onNewIntent(intent);

    long timeStamp = intent.getLongExtra("timeStamp", 0);
    // An intent without the extra reads as 0. After the first intent with no timestamp, later ones
    // without it are ignored.
    if (timeStamp != mNewIntentLastTimeStamp)
    {
      mNewIntentLastTimeStamp = timeStamp;
      int itemPage = intent.getIntExtra("itemPage", -1);
      // Only the page indexes 0 to 2 move the pager. A missing or out-of-range "itemPage" leaves
      // the current page as it is.
      if (itemPage > -1 && itemPage < NUM_ITEMS)
        mPager.setCurrentItem(itemPage);
    }
  }

  private void onCurrentItemPage(int position)
  {
    gameScreenController.onCurrentItemPage(position);
  }

  @Override
  public IActivityController getActivityController(Activity activity)
  {
    AppInitializer initializer = App.i().getAppInitializer();
    Controller controller = initializer.getController();
    // Releases any state held under the game id, marks it as the selected game and then gets the
    // Thousand controller for this activity.
    controller.release(ITEM_GAME);
    controller.getConfiguration().setSelectedGame(ITEM_GAME);
    return ThousandActivityController.getInstance(controller, this);
  }

  public final class MyAdapter extends FragmentPagerAdapter
  {
    MyAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public int getCount()
    {
      return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position)
    {
      Log.v(TAG, "getItem");
      Fragment result;
      switch (position)
      {
        case ITEM_CHAT:
          result = new ChatFragment();
          break;
        case ITEM_GAME:
          result = new ThousandGameFragment();
          break;
        case ITEM_SCORE:
          result = new ThousandScoreFragment();
          break;
        // Any unexpected position falls back to a game fragment, so getItem never returns null.
        default:
          result = new ThousandGameFragment();
      }

      return result;
    }
  }
}
