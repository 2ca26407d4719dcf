/*
 * Places an ad banner into one of two containers in the game screen's main view, one for each
 * orientation. The constructor stores the container ids, the ad unit id and whether the
 * customization allows ads. initAdView rebuilds the banner after each orientation change, and
 * onDestroy releases it. getAdCont and getOrientation report what the last initAdView call chose.
 */
package ru.belnotra.thousandplus.android.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;

public class AdBanner implements Ad
{

  public AdBanner(Controller controller, GameScreen gameScreen,
      String adUnitId)
  {
    // Uses the default layout ids for the portrait and landscape containers.
    this(controller, gameScreen, adUnitId, R.id.portraitAdCont, R.id.landscapeAdCont);
  } // constructor

  public AdBanner(Controller controller, GameScreen gameScreen,
      String adUnitId, int portraitAdsContId, int landscapeAdsContId)
  {
    supportAd = controller.getCustomization().isSupportAds();
    this.adUnitId = adUnitId;
    this.portraitAdsContId = portraitAdsContId;
    this.landscapeAdsContId = landscapeAdsContId;
    mainView = gameScreen.getMainView();
    mainActivity = (Activity)gameScreen.getScreen();
  } // constructor

  String getAdUnitId()
  {
    return adUnitId;
  }

  View getMainView()
  {
    return mainView;
  }

  Activity getMainActivity()
  {
    return mainActivity;
  }

  boolean isSupportAd()
  {
    return supportAd;
  }

  int getPortraitAdsContId()
  {
    return portraitAdsContId;
  }

  int getLandscapeAdsContId()
  {
    return landscapeAdsContId;
  }

  @Override
  public ViewGroup getAdCont()
  {
    return adCont;
  }

  @Override
  public int getOrientation()
  {
    return orientation;
  }

  @Override
  public void initAdView(int orientation)
  {
    // Any failure here, such as a missing container id, is logged and swallowed, so the screen
    // keeps working without a banner.
    try
    {
      boolean portrait;
      this.orientation = orientation;
      portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

      ViewGroup portraitAdsCont = (ViewGroup)mainView.findViewById(portraitAdsContId);
      ViewGroup landscapeAdsCont = (ViewGroup)mainView.findViewById(landscapeAdsContId);
      // Both containers are hidden and emptied first, so only the one that matches the new
      // orientation can show content afterwards.
      portraitAdsCont.setVisibility(View.GONE);
      landscapeAdsCont.setVisibility(View.GONE);
      portraitAdsCont.removeAllViews();
      landscapeAdsCont.removeAllViews();
      adCont = portrait ? portraitAdsCont : landscapeAdsCont;
      if(supportAd)
      {
        // The previous AdView is destroyed before a new one is built, so each call leaves a single
        // live banner.
        if(adView != null) {
          adView.destroy();
        }
        DisplayMetrics outMetrics = mainActivity.getResources().getDisplayMetrics();
        // Uses the shorter side in pixels, which stays the same when the device is rotated.
        int screenSW = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        Log.v(TAG_LOG, "screenSW="+screenSW);
        AdSize adSize;
        if(portrait) {
          adSize = AdSize.SMART_BANNER;
        }
        else {
          // Sizes are compared in physical pixels by multiplying the ad width in dp by the
          // density. For example, with density 2.0 and a shorter side of 1080 px, the leaderboard
          // needs 728 × 2 = 1456 and does not fit, while the 468-wide banner needs 936 and does,
          // so IAB_BANNER is chosen.
          adSize = screenSW >= AdSize.IAB_LEADERBOARD.getWidth() * outMetrics.density ? AdSize.IAB_LEADERBOARD :
                      screenSW >= AdSize.IAB_BANNER.getWidth() * outMetrics.density ? AdSize.IAB_BANNER : AdSize.BANNER;
        }
        adView = new AdView(mainActivity, adSize, adUnitId);
        AdRequest request = new AdRequest();
        // Debug builds register test devices and the emulator, so they receive test ads.
        if(App.i().DEBUG) {
          request.addTestDevice("D8AAAAFC6DD6ED61796E0242D5F82116"); 
          request.addTestDevice("8E1509BB0B89BF751D924971BEC3A9B2");
          request.addTestDevice("A9E38149CAC44B32CCEB8CC6AA602C7F");
          request.addTestDevice(AdRequest.TEST_EMULATOR);
        }
        adView.loadAd(request);
        adCont.addView(adView);
        ((LinearLayout.LayoutParams)adView.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        adCont.setVisibility(View.VISIBLE);
      }
      else
      {
        if(App.i().DEBUG) {
          Log.d(TAG_LOG, "initAdView not support ad");
        }
        // Without ads, the chosen container is still made visible but stays empty.
        adCont.removeAllViews();
        adCont.setVisibility(View.VISIBLE);
      }
    }
    catch(Throwable e)
    {
      Log.e(TAG_LOG, "initAdView error", e);
    }

  } // initAdView

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public void onDestroy()
  {
    // The field is set to null after destroy, so a later call does nothing and initAdView will not
    // destroy the same view twice.
    if(adView != null) {
      try {
        adView.destroy();
        adView = null;
      }
      catch(Throwable e) {
        Log.e(TAG_LOG, "AddView destroy error", e);
      }
    }
  }

  private int portraitAdsContId;
  private int landscapeAdsContId;
  private String adUnitId;
  private boolean supportAd;
  private int orientation;
  private View mainView;
  private Activity mainActivity;

  private ViewGroup adCont;
  private AdView adView;

  private static final String TAG_LOG = "AdBanner";
  
}
