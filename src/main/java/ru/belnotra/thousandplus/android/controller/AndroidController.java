/*
 * Holds one process-wide Controller, built from a data factory, a game configuration, a
 * customization and a localization, plus the integer game and screen ids the Android controllers
 * use. The first getInstance call with arguments creates the instance, and later calls return that
 * same object. The no-argument getInstance returns null before creation, and dispose clears the
 * instance so it can be built again.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.util.Log;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.ControllerDataFactory;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.localization.Localization;

public final class AndroidController extends Controller
{
    private static final String TAG = "AndroidController"; //$NON-NLS-1$
    
    /**
     * Null until the first getInstance with arguments runs, and null again after dispose.
     */
    private static AndroidController instance;
    
    /**
     * Game ids; convertGameIdToScreenId in AndroidGameScreenController maps each one to a screen
     * id, and the chosen id is stored with setSelectedGame.
     */
    public static final int GAME_ID_NINE = 0;
    public static final int GAME_ID_THOUSAND = 1;
    public static final int GAME_ID_SOLITAIRE = 2;
    public static final int GAME_ID_DURAK = 3;
    public static final int GAME_ID_SPIDER = 4;
    public static final int GAME_ID_FREECELL = 5;
    
    /**
     * Screen ids passed to showScreen; they run from 1000 to 1015 and must stay distinct from each
     * other and from PRESET_SCREEN_ID.
     */
    public static final int NINE_SCREEN_ID = 1000;
    public static final int NINE_SETTINGS_SCREEN_ID = 1001;
    public static final int THOUSAND_SCREEN_ID = 1002;
    public static final int THOUSAND_SCORE_SCREEN_ID = 1003;
    public static final int THOUSAND_GAME_PAGER_SCREEN_ID = 1004;
    public static final int THOUSAND_SETTINGS_SCREEN_ID = 1005;
    public static final int THOUSAND_AGREEMENT_SCREEN_ID = 1006;
    public static final int SOLITAIRE_GAME_PAGER_SCREEN_ID = 1007;
    public static final int SOLITAIRE_SETTINGS_SCREEN_ID = 1008;
    public static final int DURAK_GAME_PAGER_SCREEN_ID = 1009;
    public static final int DURAK_SETTINGS_SCREEN_ID = 1010;
    public static final int DURAK_GAME_SETTINGS_SCREEN_ID = 1011;
    public static final int SPIDER_GAME_PAGER_SCREEN_ID = 1012;
    public static final int SPIDER_SETTINGS_SCREEN_ID = 1013;
    public static final int FREECELL_GAME_PAGER_SCREEN_ID = 1014;
    public static final int FREECELL_SETTINGS_SCREEN_ID = 1015;
    
    public static final int PRESET_SCREEN_ID = 100;
    
    private AndroidController(Context context,
        ControllerDataFactory factory,
        Configuration gameConfig,
        Customization globalCustom,
        Localization localization)
    {
        super(factory, gameConfig, globalCustom, localization);
    }
    
    /**
     * Builds the instance only when none exists, so the arguments of every later call are ignored
     * until dispose clears it. A new configuration therefore takes effect only after dispose and a
     * fresh call.
     */
    public static AndroidController getInstance(Context context,
        ControllerDataFactory factory,
        Configuration gameConfig,
        Customization globalCustom,
        Localization localization)
    {
        if (instance == null)
        {
            instance = new AndroidController(context, factory, gameConfig, 
                globalCustom, localization);
        }
        return instance;
    }
    
    /**
     * Logs instead of throwing before initialization and returns null, so callers must check
     * isInitialized or handle null.
     */
    public static AndroidController getInstance()
    {
        if (instance == null)
        {
            Log.i(TAG, "Android controller not yet initialized");
        }
        return instance;
    }
    
    public static boolean isInitialized()
    {
        return instance != null;
    }
    
    /**
     * After this the no-argument getInstance returns null until getInstance with arguments builds
     * a new controller.
     */
    public static void dispose()
    {
        instance = null;
    }
}
