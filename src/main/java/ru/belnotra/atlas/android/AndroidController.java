/*
 * Holds one process-wide controller for the card games, created on the first getInstance call. It
 * defines the screen ids, the game ids 0 to 7 that index the per-game configs and customizations,
 * and the multiplayer subset given to the profile manager.
 */
package ru.belnotra.atlas.android;

import android.content.Context;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.client.customization.Customization;

public final class AndroidController extends Controller {
    /** Screen ID - Preset **/
    public static final int PRESET_SCREEN_ID = 100;
    /** Nine screen ID **/
    public static final int NINE_SCREEN_ID = 1000;
    /** Thousand game screen ID*/
    public static final int THOUSAND_GAME_PAGER_SCREEN_ID = 1004;
    /** Solitaire game screen ID*/
    public static final int SOLITAIRE_GAME_PAGER_SCREEN_ID = 1007;
    /** Durak game screen ID*/
    public static final int DURAK_GAME_PAGER_SCREEN_ID = 1009;
    /** Spider game screen ID*/
    public static final int SPIDER_GAME_PAGER_SCREEN_ID = 1012;
    /** FreeCell game screen ID*/
    public static final int FREECELL_GAME_PAGER_SCREEN_ID = 1014;
    /** Pyramid game screen ID*/
    public static final int PYRAMID_GAME_PAGER_SCREEN_ID = 1016;
    /** Kozel game screen ID*/
    public static final int KOZEL_GAME_SCREEN_ID = 1017;

    /** "Девятка" **/
    public static final int GAME_ID_NINE = 0;
    /** "Тысяча" **/
    public static final int GAME_ID_THOUSAND = 1;
    /** "Солитер" **/
    public static final int GAME_ID_SOLITAIRE = 2;
    /** "Дурак" **/
    public static final int GAME_ID_DURAK = 3;
    /** "Паук" **/
    public static final int GAME_ID_SPIDER = 4;
    /** "FreeCell" **/
    public static final int GAME_ID_FREECELL = 5;
    /** "Пирамида" **/
    public static final int GAME_ID_PYRAMID = 6;
    /** "Козёл" **/
    public static final int GAME_ID_KOZEL = 7;

    /**
     * The four-game subset passed to the ProfileManager in the constructor.
     */
    public static final int GAMES_ID_MULTIPLAYER[] = new int[]{GAME_ID_NINE, GAME_ID_THOUSAND, GAME_ID_DURAK, GAME_ID_KOZEL};
    /**
     * All eight game ids in order; the all-game setters in the configuration loop over this array.
     */
    public static final int GAMES_ID_ALL[] = new int[]{GAME_ID_NINE, GAME_ID_THOUSAND, GAME_ID_SOLITAIRE, GAME_ID_DURAK, GAME_ID_SPIDER, GAME_ID_FREECELL, GAME_ID_PYRAMID, GAME_ID_KOZEL};

    private ProfileManager profileManager;

    private static AndroidController instance;

    /**
     * The arguments are used only on the first call; later calls return the existing instance and
     * ignore what they pass.
     */
    public static AndroidController getInstance(Context context, Configuration configuration, Customization customization, IApp app){
        if(instance == null)
            instance = new AndroidController(context, configuration, customization, app);
        return instance;
    }

    private AndroidController(Context context, Configuration config, Customization custom, IApp application){
        super(config, custom, application);
        // The context goes only to the profile manager; the base controller receives the
        // configuration, customization and app.
        profileManager = new ProfileManager(context, GAMES_ID_MULTIPLAYER);
    }

    @Override
    public ProfileManager getProfileManager() {
        return profileManager;
    }
}
