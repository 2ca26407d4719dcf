/*
 * Builds the app's customization, DriveConfiguration and controller once, under synchronization.
 * init runs initController only on its first successful call. initController creates the
 * customization, then the configuration, then the controller from both plus App.i(), and finally
 * hands the controller back to the configuration.
 */
package ru.belnotra.atlas.android;

import android.content.Context;

import ru.belnotra.cardsdk.client.customization.Customization;

/**
 * Создает кастомизацию, настройки и контроллер приложения.
 */
public class AppInitializer
{

  public static final String TAG_LOG  = "AppInitializer";

  /**
   * Родительский контекст, т.е. приложения
   */
  private Context            context;

  // ======= Вновь создаваемые ======================================================== //

  private boolean            initialized;

  private AndroidController  controller;

  private DriveConfiguration configuration;

  private Customization      customization;

  public AppInitializer(Context context)
  {
    initialized = false;
    this.context = context;
  }

  public AndroidController getController()
  {
    return controller;
  }

  public AndroidConfiguration getConfiguration()
  {
    return configuration;
  }

  public Customization getCustomization()
  {
    return customization;
  }

  /**
   * Однократная инициализация контроллера.
   */
  public synchronized void init()
  {
    // initialized stays false until initController returns, so an exception there leaves a later
    // init free to retry.
    if (!initialized)
    {
      initController();
      initialized = true;
    }
  }

  public synchronized void initController()
  {
    // Also guarded on controller, so calling initController directly after init does nothing.
    if (controller == null)
    {
      this.customization = AndroidCustomization.initCustomization(context);
      configuration = DriveConfiguration.getInstance(context);
      // App.i() must already be set, which the App constructor ensures before onCreate.
      controller = AndroidController.getInstance(context, configuration, customization,
          App.i());
      configuration.setController(controller);
    }
  }
}
