/*
 * Builds and manages the game page view of the Thousand screen for a game screen controller.
 * getInstance keeps one instance per controller in that controller's fragment controller map,
 * under the game page id. onCreateView inflates the game layout, gives the main and arena views to
 * the controller, and adds banner or interstitial ads when the app and resources allow them.
 * setModeCardContainerCenter may be called from any thread and passes the mode to the center card
 * layout on the UI thread.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.widget.CardLayoutCenterThousand;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

class ThousandGameFragmentController extends FragmentController
{
  private static final String TAG = "TGameFControllerG5";

  private CardLayoutCenterThousand mCardLayoutCenter;

  private ThousandGameFragmentController(GameScreenController gsc)
  {
    super(gsc);
  }

  @SuppressWarnings("unchecked")
  public static ThousandGameFragmentController getInstance(GameScreenController gsc)
  {
    // Reuses the stored controller if there is one, so the game page keeps the same controller
    // across fragment re-creation.
    IFragmentController fc = (IFragmentController) gsc.getFragmentControllers().get(ThousandActivity.ITEM_GAME);
    if (fc == null)
    {
      fc = new ThousandGameFragmentController(gsc);
      gsc.getFragmentControllers().put(ThousandActivity.ITEM_GAME, fc);
    }

    return (ThousandGameFragmentController) fc;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.v(TAG, "onCreateView");

    View view = inflater.inflate(R.layout.thousand_game_screen, container, false);
    ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.view_game_screen);
    // Touches on the game screen go to the screen controller itself.
    viewGroup.setOnTouchListener(gsc);
    gsc.applyWindowInsets(viewGroup);
    mCardLayoutCenter = (CardLayoutCenterThousand) viewGroup.findViewById(R.id.view_card_center);
    gsc.setMainView(gsc.getGameFragmentId(), viewGroup);
    gsc.setGameArenaView((ViewGroup) view.findViewById(R.id.gameArena));


    // Old ad containers are cleared first, so a new view does not keep containers that were bound
    // to a previous layout.
    adController.clear();
    if (gsc.getController().getCustomization().isSupportAds())
    {
      Resources res = getResources();
      Activity activity = getActivity();

      if (res.getBoolean(R.bool.support_admob_banner))
      {
        String adUnitId = res.getString(R.string.adunitid_thousand_game);
        adController.add(new AdContainer(activity, viewGroup, adUnitId, R.id.landscapeAdCont, 0));
      }

      if (res.getBoolean(R.bool.support_admob_interstitial))
      {
        String adUnitId = res.getString(R.string.adunitid_interstitial);
        adController.add(new InterstitialAdContainer(activity, adUnitId, gsc.getGameCustom().interstitialAdSkipCount()));
      }

      // Ads are created only when at least the customization allows them. The current orientation
      // is passed in.
      adController.create(getResources().getConfiguration().orientation);
    }

    return view;
  }

  @Override
  public void updateConfiguration(Configuration newConfig)
  {
    super.updateConfiguration(newConfig);
    // A turn does not inflate the layout again, so the opponents' bar row takes the new
    // orientation's value here.
    ((LinearLayout) gsc.getGameMainView().findViewById(R.id.opponentBars))
        .setOrientation(getResources().getInteger(R.integer.thousand_opponent_bars_orientation));
  }

  void setModeCardContainerCenter(final boolean mode)
  {
    // Does nothing until onCreateView has found the center layout.
    if (mCardLayoutCenter != null)
    {
      getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          mCardLayoutCenter.setMode(mode);
        }
      });
    }
  }

}
