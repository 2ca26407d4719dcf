/*
 * Activity that shows the game as a two-page pager, with the card table fragment on page 0 and the
 * score fragment on page 1. onCreate initialises the app, gets or creates the game screen
 * controller, and registers itself as both the game screen and the current screen. It then builds
 * the pager and calls the controller's onCreateActivity. The fragments report themselves through
 * onAttachFragment, and most ThousandGameScreen methods forward to the attached table fragment.
 * Key, dialog, focus and lifecycle events go to the controller, and the game is saved on state
 * save, and on finish outside multiplayer.
 */
package ru.belnotra.thousandplus.android.activities.thousand;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.belnotra.cardsdk.android.widget.CardContainer;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.AppInitializer;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.controller.ThousandGameScreenController;
import ru.belnotra.thousandplus.android.widget.GameViewPager;
import ru.belnotra.thousandplus.client.configuration.ThousandConfig;
import ru.belnotra.thousandplus.client.ui.IThousandGameFragment;
import ru.belnotra.thousandplus.client.ui.ThousandGameScreen;

public class ThousandGamePager extends FragmentActivity implements ThousandGameScreen
{
      /**
       * Page count; MyAdapter.getCount returns the same value as a literal.
       */
      static final int NUM_ITEMS = 2;
      private static final String TAG = ThousandGamePager.class.getSimpleName();
      private ThousandGameScreenController gameScreenController;
      /**
       * Set in onAttachFragment; it stays null until the table fragment attaches.
       */
      private IThousandGameFragment thousandGameScreen;
      /**
       * Set in onAttachFragment, and kept so onCreate can give it to the controller if the
       * fragment attached before the controller existed.
       */
      private ThousandGameScreen thousandScoreScreen;
      private MyAdapter mAdapter;
      private GameViewPager mPager;
      private GameConfig gameConfig;
      private Controller controller;
      private AndroidDisplayManager dm;
      public static final int ITEM_GAME = 0;
      public static final int ITEM_SCORE = 1;




      protected void onCreate(Bundle savedInstanceState)
      {
          super.onCreate(savedInstanceState);
          // Display setup and app initialisation come first, because the controller is taken from
          // the initializer.
          App.i().setupDisplay(getWindowManager().getDefaultDisplay());
          AppInitializer appInitializer = App.i().getAppInitializer();
          appInitializer.init(this);
          controller = appInitializer.getController();
          controller.getConfiguration().setSelectedGame(1);
          gameScreenController = (ThousandGameScreenController) controller.getGameScreenController(1);
          // Reuses a controller the app already holds for this game, and creates one bound to this
          // activity only if none exists.
          if(gameScreenController == null)
             gameScreenController = new ThousandGameScreenController(controller, this);
          controller.release(1);
          gameScreenController.setGameScreen(this);
          // A score fragment restored during super.onCreate attaches before the controller is set,
          // so it is passed to the controller here.
          if(thousandScoreScreen != null)
             gameScreenController.setScoreFragment(thousandScoreScreen);
          dm = (AndroidDisplayManager)controller.getDisplayManager();
          dm.setCurrentScreen(this);
          gameConfig = gameScreenController.getGameConfig();
          gameScreenController.setFullScreen(gameConfig.isFullScreen());
          setContentView(R.layout.fragment_pager);
          mAdapter = new MyAdapter(getSupportFragmentManager());
          mPager = (GameViewPager)findViewById(R.id.pager);
          mPager.setAdapter(mAdapter);
          // The paging setting is applied after the pager is created and before onCreateActivity.
          gameScreenController.setPagingGameScreen(((ThousandConfig)gameScreenController.getGameConfig()).isPagingGameScreen());
          gameScreenController.onCreateActivity();
      }

      public void onAttachFragment(Fragment fragment)
      {
          Log.v(TAG, "onAttachFragment");
          // Keeps each fragment by type. The score fragment also goes to the controller when one
          // already exists; otherwise onCreate does this.
          if(fragment instanceof ThousandGameFragment)
             thousandGameScreen = (IThousandGameFragment)fragment;
          else
          if(fragment instanceof ThousandScoreFragment)
          {
              thousandScoreScreen = (ThousandGameScreen)fragment;
              if(gameScreenController != null)
                 gameScreenController.setScoreFragment(thousandScoreScreen);
          }
          super.onAttachFragment(fragment);
      }

      protected Dialog onCreateDialog(int id)
      {
          // Asks the display manager for the dialog first. If it returns one, a listener is added
          // to remove it on dismiss; otherwise the base class builds the dialog.
          Dialog dialog = null;
          if(dm != null)
             dialog = dm.createDialog(id, this);
          if(dialog != null)
             dialog.setOnDismissListener(new DismissDialogListener(id));
          else
             dialog = super.onCreateDialog(id);
          return dialog;
      }

      public void onWindowFocusChanged(boolean hasFocus)
      {
          if(App.i().DEBUG)
             Log.d(TAG, (new StringBuilder()).append("onWindowFocusChanged ").append(hasFocus).toString());
          super.onWindowFocusChanged(hasFocus);
          gameScreenController.onWindowFocusChanged(hasFocus);
      }

      protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
          gameScreenController.onActivityResult(requestCode, resultCode, data);
          super.onActivityResult(requestCode, resultCode, data);
      }

      public void onResume()
      {
          Log.v(TAG, "onResume");
          super.onResume();
          // The orientation from the config is reapplied every time the activity resumes.
          setRequestedOrientation(gameConfig.getOrientation());
      }

      public void onPause()
      {
          Log.v(TAG, "onPause");
          super.onPause();
      }

      protected void onDestroy()
      {
          Log.v(TAG, "onDestroy");
          super.onDestroy();
          gameScreenController.onDestroyActivity();
      }

      protected void onSaveInstanceState(Bundle outState)
      {
          Log.v(TAG, "onSaveInstanceState");
          // Saves the game before the base class saves the view state.
          gameScreenController.saveGame();
          super.onSaveInstanceState(outState);
      }

      public void onLowMemory()
      {
          Log.i(TAG, "onLowMemory");
          // Frees the controllers of other games and keeps only the one registered under 1.
          controller.removeAllGameScreenControllerExcluding(1);
          super.onLowMemory();
      }

      public boolean onKeyUp(int keyCode, KeyEvent msg)
      {
          // Back (key code 4) first returns from the score page to the table, then closes an open
          // menu; in both cases it returns false without asking the controller. Menu (82) also
          // leaves the score page, but then falls through to the controller like every other key.
          boolean result = false;
          switch(keyCode)
          {
            case 4:
                if(mPager.getCurrentItem() == 1)
                {
                    mPager.setCurrentItem(0);
                    return result;
                } else
                if(gameScreenController.isOpenMenu())
                {
                    gameScreenController.openMenu(false);
                    return result;
                }
                break;

                case 82:
                if(mPager.getCurrentItem() == 1)
                   mPager.setCurrentItem(0);
            default:            
            break;
          }
          // The base class handles the key only when the controller's onKeyUp returns true;
          // otherwise false is returned.
          if(gameScreenController.onKeyUp(keyCode, msg))
             result = super.onKeyUp(keyCode, msg);
         return result;
      }

      public boolean onKeyLongPress(int keyCode, KeyEvent event)
      {
          boolean result = false;
          // As in onKeyUp, the base class sees the long press only when the controller returns
          // true.
          if(gameScreenController.onKeyLongPress(keyCode, event))
             result = super.onKeyLongPress(keyCode, event);
          return result;
      }

      public Object getScreen()
      {
          return this;
      }

      public int getScreenId()
      {
          return 1004;
      }

      public void finish()
      {
          Log.v(TAG, "finish");
          super.finish();
          // Saving is skipped when the controller acts as a multiplayer server or client.
          if(!gameScreenController.isMPServer() && !gameScreenController.isMPClient())
             gameScreenController.saveGame();
      }

      public Map<Integer, CardContainer> getCardContainers()
      {
          // Forwards to the table fragment, so this needs that fragment to be attached.
          return thousandGameScreen.getCardContainers();
      }

      public ViewGroup getMainView()
      {
          return thousandGameScreen.getMainView();
      }

      public Ad getAd()
      {
          // Unlike the other forwarding methods, this one checks for the fragment and returns null
          // when none is attached.
          return thousandGameScreen == null? null: thousandGameScreen.getAd();
      }

      public Collection<Ad> getAds()
      {
          // Holds at most two ads, the table banner then the score banner, and skips any fragment
          // that has not attached yet.
          ArrayList<Ad>  listAd = new ArrayList<Ad>(2);
          if(thousandGameScreen != null)
             listAd.add(thousandGameScreen.getAd());
          if(thousandScoreScreen != null)
             listAd.add(thousandScoreScreen.getAd());
          return listAd;
      }

      public ViewPager getPager()
      {
          return mPager;
      }

      public void setBackground(Drawable drawable)
      {
          // Sets the drawable on each attached fragment's main view, if that view exists.
          if(thousandGameScreen != null)
          {
              View view = thousandGameScreen.getMainView();
              if(view != null)
                 view.setBackgroundDrawable(drawable);
          }
          if(thousandScoreScreen != null)
          {
              View view = thousandScoreScreen.getMainView();
              if(view != null)
                 view.setBackgroundDrawable(drawable);
          }
      }

      public CardDoubleClickListener getCardDoubleClickListener()
      {
          return thousandGameScreen.getCardDoubleClickListener();
      }

      public void fillCardContainerOnUiThread(Collection<Smart> collection, Runnable runnable)
      {
          thousandGameScreen.fillCardContainerOnUiThread(collection, runnable);
      }

      public void onLockScreen(boolean lockScreen)
      {
          thousandGameScreen.onLockScreen(lockScreen);
      }

      public void onCustomDialog(boolean flag)
      {
          Log.v(TAG, (new StringBuilder()).append("onCustomDialog ").append(flag).toString());
      }

      /**
       * Removes the dialog once it is dismissed, so the next showDialog with that id builds it
       * again through onCreateDialog; the display manager is then told of the dismissal.
       */
      private final class DismissDialogListener implements android.content.DialogInterface.OnDismissListener
      {
          int id;
          public DismissDialogListener(int id)
          {
              this.id = id;
          }

          public void onDismiss(DialogInterface dialog)
          {
                 Log.v(ThousandGamePager.TAG, "onDismiss dialog");
                 try
                 {
                   removeDialog(id);
                   dm.onDismissDialog(id);
                 }
                 catch(Throwable t)
                 {
                   // The log records only the dialog id, not the Throwable itself.
                   Log.e(ThousandGamePager.TAG, (new StringBuilder()).append("onDismiss dialog error. id=").append(id).toString());
                 }
          }

      }

      /**
       * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for a
       * position; any position other than 1 gets a new table fragment.
       */
      public final class MyAdapter extends FragmentPagerAdapter
      {

          public int getCount()
          {
              return 2;
          }

          public Fragment getItem(int position)
          {
              Log.v(TAG, "getItem");
              Fragment fragment;
              switch(position)
              {
                 case 0:
                     fragment = new ThousandGameFragment();
                     break;
                 case 1:
                      fragment = new ThousandScoreFragment();
                      break;
                 default:
                     fragment = new ThousandGameFragment();
                     break;
              }
              return fragment;
          }

          public MyAdapter(FragmentManager fm)
          {
              super(fm);
          }
      }
}
