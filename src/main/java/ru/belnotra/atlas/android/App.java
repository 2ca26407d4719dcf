/*
 * Application object that holds process-wide state. It publishes itself as a static instance and
 * as Controller.application when constructed. In onCreate it sets up a card drawable cache, the
 * debug flag, screen metrics and the AppInitializer that builds the controller. setupDisplay
 * derives the smallest screen side, a size bucket string and a card density that getters expose to
 * the controller. Analytics trackers are created lazily per tracker name and cached, and helper
 * methods report network state, the signed-in Google API client and the package version code.
 */
package ru.belnotra.atlas.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.GameHelper;

import java.util.HashMap;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Переопределяем Application, для хранения глобальных переменных.
 */
public class App extends Application implements IApp
{

  private static final String TAG                = "App";

  /**
   * Set in onCreate from the manifest's debuggable flag; it gates the metric logging in
   * setupDisplay.
   */
  public boolean              DEBUG              = false;

  /**
   * volatile so that a thread calling i() sees the instance assigned in the constructor.
   */
  private static volatile App instance;

  private AppInitializer      appInitializer;

  /**
   * Размер экрана в пикселях в минимальной размерности ( ширина и высота экрана).
   * По умолчанию, это 480, для экрана 480х800 например.
   */
  private int                 mSwInPx            = 480;

  /**
   * Размер экрана в минимальной размерности: sw480px, sw600px и т.д.
   */
  private String              mSw                = "sw480px";

  /**
   * Масштаб экрана
   */
  private float               mDensity;

  /**
   * Экранная плотность - DPI (на дюйм, от англ. Dots Per Inch). Число PPI (от англ. Pixels Per
   * Inch) умышленно переопределено в DPI, как наиболее популярное на рынке.
   */
  private int                 mDensityDpi;

  /**
   * Размер экрана в dp в минимальной размерности.
   */
  private int                 mSwInDp;

  /**
   * Базовая экранная плотность для карт, рассчитывается в зависимости от плотности экрана и
   * ширины карты.
   */
  private int                 mCardDensityDpi;

  /**
   * App's analytics Tracker
   */
  private HashMap<IApp.TrackerName, Tracker> mTrackers = new HashMap<>();

  /**
   * The instance and the controller hook are set as soon as the object is constructed, before
   * onCreate, so App.i() is non-null during later startup work such as
   * AppInitializer.initController.
   */
  public App()
  {
    instance = this;
    Controller.application = this;
  }

  public static App i()
  {
    return instance;
  }

  public AppInitializer getAppInitializer()
  {
    return appInitializer;
  }

  @Override
  public void onCreate()
  {
    Log.v(TAG, "onCreate");
    super.onCreate();
    // A fresh LRU cache of 60 card drawables, replaced on every onCreate.
    PackWrapper.sCashCardDrawable = new LruCache<>(60);
    // Must come before setupDisplay, whose debug logging reads DEBUG.
    DEBUG = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

    // null makes setupDisplay use the resource display metrics.
    setupDisplay(null);

    setupEnvironment(getApplicationContext());

    Tracker t = getTracker(TrackerName.APP_TRACKER);
    if (t != null)
    {
      t.enableExceptionReporting(true); // Enable exception reporting
      t.enableAdvertisingIdCollection(true); // Enable IDFA collection
    }
  }

  /**
   * Each call builds a new AppInitializer that replaces the previous one. init must run before
   * getController, which returns null until then, and the locale update uses that controller.
   */
  public void setupEnvironment(Context context)
  {
    appInitializer = new AppInitializer(context);
    appInitializer.init();
    Utilites.updateLocale(context, appInitializer.getController(), getRedefinedLanguages());
  }

  public String[] getRedefinedLanguages()
  {
    return getResources().getStringArray(R.array.settings_redefine_language);
  }

  @Override
  public int getSwInPx()
  {
    return mSwInPx;
  }

  @Override
  public String getSw()
  {
    return mSw;
  }

  /**
   * Takes the shorter screen side as the smallest width and buckets it: 1080 or more gives
   * sw1080px with 172 px cards, 534 or more gives sw600px with 116, and anything else gives
   * sw480px with 72. It then scales the screen dpi so that a card spans 1/6.6 of that side, and a
   * card dpi within 10% of the screen dpi snaps to it. Example: 720x1280 at 320 dpi and density 2
   * gives swInDp 360 and sw600px; card pixels are 720/6.6 ≈ 109.1, card dpi is
   * (int)(320*116/109.1) = 340, and delta is 1-320/340 ≈ 0.059, so card dpi becomes 320.
   */
  public void setupDisplay(Display display)
  {
    DisplayMetrics metrics = null;
    if (display == null)
    {
      metrics = getResources().getDisplayMetrics();
    } else
    {
      metrics = new DisplayMetrics();
      display.getMetrics(metrics);
    }

    mDensity = metrics.density;
    mDensityDpi = metrics.densityDpi;

    // Uses the smaller of width and height, so the result does not depend on the current
    // orientation.
    int sw = metrics.widthPixels;
    if (sw > metrics.heightPixels)
    {
      sw = metrics.heightPixels;
    }

    mSwInPx = sw;
    mSwInDp = Math.round(mSwInPx / mDensity);

    float cardWidth = 116.0F;

    if (sw >= 1080)
    {
      mSw = "sw1080px";
      cardWidth = 172.0F;
    } else if (sw >= 534)
    {
      mSw = "sw600px";
    } else
    {
      mSw = "sw480px";
      cardWidth = 72.0F;
    }

    AtlasServicesUtil.init(this);

    // ширина карты в пикселях: 6.6 карты на минимальную сторону экрана
    float cardWidthPixels = mSwInPx / 6.6F;

    mCardDensityDpi = (int) (mDensityDpi * (cardWidth / cardWidthPixels));

    float delta = Math.abs(1.0f - (float) mDensityDpi / mCardDensityDpi);
    if (delta < 0.1F)
    {
      mCardDensityDpi = mDensityDpi;
    }

    if (DEBUG)
    {
      Log.i(TAG, "delta =" + delta);
      Log.i(TAG, "swInPx =" + mSwInPx + " sw =" + mSw + " swInDp=" + mSwInDp + " density= " +
          mDensity + " DensityDpi=" + mDensityDpi);
      Log.i(TAG, "mCardDensityDpi=" + mCardDensityDpi + " cardWidth=" + cardWidth);
    }
  }

  @Override
  public boolean isDebug()
  {
    return DEBUG;
  }

  @Override
  public float getDensity()
  {
    return mDensity;
  }

  @Override
  public int getDensityDpi()
  {
    return mDensityDpi;
  }

  @Override
  public int getSwInDp()
  {
    return mSwInDp;
  }

  @Override
  public int getBaseCardDensityDpi()
  {
    return mCardDensityDpi;
  }

  /**
   * Returns false when the connectivity service is unavailable, when there is no active network,
   * or when that network is not connected.
   */
  @Override
  public boolean isNetworkConnected()
  {
    boolean res = false;
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connMgr == null)
    {
      Log.e(TAG, "Connectivity Manager is null!");
    } else
    {
      NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
      res = activeInfo != null && activeInfo.isConnected();
    }
    return res;
  }

  /**
   * Gets the {@link Tracker} with the given id for this {@link Application}.
   * 
   * @return tracker
   */
  @Override
  synchronized public Tracker getTracker(TrackerName trackerId)
  {
    // synchronized makes the check-then-put atomic, so each tracker name gets exactly one Tracker.
    // The global tracker uses the analytics_global config and every other name uses analytics. The
    // dispatch period and activity reports are set again each time a new name is first requested.
    if (!mTrackers.containsKey(trackerId))
    {

      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      analytics.setLocalDispatchPeriod(90);
      analytics.enableAutoActivityReports(this);
      Tracker t = null;
      if (trackerId == IApp.TrackerName.APP_TRACKER)
      {
        t = analytics.newTracker(R.xml.analytics);
      } else if (trackerId == IApp.TrackerName.GLOBAL_TRACKER)
      {
        t = analytics.newTracker(R.xml.analytics_global);
      } else
      {
        t = analytics.newTracker(R.xml.analytics);
      }
      mTrackers.put(trackerId, t);
    }
    return mTrackers.get(trackerId);
  }

  @Override
  public Class getClassById(int classId) throws IllegalArgumentException
  {
    return AtlasClassIds.getClassById(classId);
  }

  /***
   * Возвращает подключенного клиента или null
   * 
   * @return клиент или null
   */
  public GoogleApiClient getApiClient()
  {
    // A client is returned only when the initializer, controller and game helper all exist and the
    // helper reports that it is signed in.
    AppInitializer appInit = getAppInitializer();
    if (appInit != null)
    {
      Controller controller = appInit.getController();
      if (controller != null)
      {
        GameHelper gameHelper = controller.getGameHelper();
        if (gameHelper != null && gameHelper.isSignedIn())
        {
          return gameHelper.getApiClient();
        }
      }
    }
    return null;
  }

  public int getVersionCode()
  {
    // Stays 1 if the package lookup fails.
    int versionCode = 1;
    int flag = 256;
    try
    {
      PackageInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), flag);
      versionCode = appInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e)
    {
      Log.e(TAG, e.getMessage());
    }
    return versionCode;
  }
}
