/*
 * Adds an Android game-switch menu, key handling, sound, toasts, dialogs and full-screen switching
 * to the GameScreenController base. Menu and action-bar state live in a MenuManager created in the
 * constructor. The open, is-open and action-bar methods delegate to it, and lifecycle hooks
 * forward to it next to their super calls. Menu picks reach appMenuSelected, which lets the
 * superclass try each id first, then maps game menu ids to game ids and game ids to screen ids to
 * switch games. New game and restart ask for confirmation only while a game is in progress.
 */
package ru.belnotra.thousandplus.android.controller;

import static ru.belnotra.thousandplus.android.controller.AndroidController.DURAK_GAME_PAGER_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.FREECELL_GAME_PAGER_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_DURAK;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_FREECELL;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_NINE;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_SOLITAIRE;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_SPIDER;
import static ru.belnotra.thousandplus.android.controller.AndroidController.GAME_ID_THOUSAND;
import static ru.belnotra.thousandplus.android.controller.AndroidController.NINE_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.PRESET_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.SOLITAIRE_GAME_PAGER_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.SPIDER_GAME_PAGER_SCREEN_ID;
import static ru.belnotra.thousandplus.android.controller.AndroidController.THOUSAND_GAME_PAGER_SCREEN_ID;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.client.ui.Screen;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AboutDialogCreator;
import ru.belnotra.thousandplus.android.activities.HelpDialogCreator;

public abstract class AndroidGameScreenController extends GameScreenController
{
    private static final String TAG = "AndroidGameScreenController"; //$NON-NLS-1$
    
    /**
     * Display manager taken from the controller; used for toasts and every dialog shown here.
     */
    private final DisplayManager dm;
    /**
     * Owns the menu and action-bar state that most methods below read or change.
     */
    private MenuManager menuManager;
    
    /**
     * Resources of the game screen's Context; supplies strings and the current orientation for
     * openMenu.
     */
    private Resources res;
    
    /**
     * Menu item ids for switching games; appMenuSelected maps each one to the matching GAME_ID
     * constant.
     */
    public static final int MENU_SOLITAIRE_ID = 1001;
    public static final int MENU_SPIDER_ID = 1002;
    public static final int MENU_FREECELL_ID = 1003;
    public static final int MENU_NINE_ID = 1004;
    public static final int MENU_THOUSAND_ID = 1005;
    public static final int MENU_DURAK_ID = 1006;
    
    /**
     * The game screen is cast to Context, so it must be an Android Context or the constructor
     * throws ClassCastException.
     */
    public AndroidGameScreenController(Controller controller, GameScreen gameScreen)
    {
        super(controller);
        dm = controller.getDisplayManager();
        menuManager = new MenuManager(this);
        
        res = ((Context) gameScreen).getResources();
    }
    
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The action bar is rebuilt for the new orientation before an open menu is reopened. The
        // menu uses newConfig's orientation, not the stale resources value.
        menuManager.initActionBar(newConfig.orientation);
        if (isOpenMenu())
        {
            menuManager.openMenu(true, newConfig.orientation, false);
        }
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Walks the games_name array in order and compares each entry with the known game-name
     * strings, skipping names that match none. Either list may be null to skip it. For example, an
     * array of thousand then durak with currentGameId GAME_ID_DURAK gives a Thousand item that is
     * enabled, a Durak item that is disabled, and availableGamesId [1, 3]. A duplicated name adds
     * duplicate entries.
     */
    public static void getMenuGameItems(Context context, List<ListMenuItem> menuItems, 
        List<Integer> availableGamesId, int currentGameId)
    {
        Resources res = context.getResources();
        
        String[] gamesName = res.getStringArray(R.array.games_name);
        for (int i = 0; i < gamesName.length; ++i)
        {
            String gameName = gamesName[i];
            
            if (res.getString(R.string.game_name_nine).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_NINE_ID, 
                        res.getString(R.string.nine_game_name), 
                            R.drawable.ic_menu_nine).setEnable(currentGameId != GAME_ID_NINE));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_NINE);
                }
            }
            else if (res.getString(R.string.game_name_thousand).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_THOUSAND_ID, 
                        res.getString(R.string.thousand_game_name), 
                            R.drawable.ic_menu_thousand).setEnable(currentGameId != GAME_ID_THOUSAND));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_THOUSAND);
                }
            }
            else if (res.getString(R.string.game_name_solitaire).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_SOLITAIRE_ID, 
                        res.getString(R.string.solit_game_name), 
                            R.drawable.ic_menu_solitaire).setEnable(currentGameId != GAME_ID_SOLITAIRE));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_SOLITAIRE);
                }
            }
            else if (res.getString(R.string.game_name_durak).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_DURAK_ID, 
                        res.getString(R.string.durak_game_name), 
                            R.drawable.ic_menu_durak).setEnable(currentGameId != GAME_ID_DURAK));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_DURAK);
                }
            }
            else if (res.getString(R.string.game_name_spider).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_SPIDER_ID, 
                        res.getString(R.string.spider_game_name), 
                            R.drawable.ic_menu_spider).setEnable(currentGameId != GAME_ID_SPIDER));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_SPIDER);
                }
            }
            else if (res.getString(R.string.game_name_freecell).equals(gameName))
            {
                if (menuItems != null)
                {
                    menuItems.add(new ListMenuItem(MENU_FREECELL_ID,
                        res.getString(R.string.freecell_game_name),
                            R.drawable.ic_menu_freecell).setEnable(currentGameId != GAME_ID_FREECELL));
                }
                if (availableGamesId != null)
                {
                    availableGamesId.add(GAME_ID_FREECELL);
                }
            }
        }
    }
    
    /**
     * Unknown ids fall into the nine case, so for example 7 yields NINE_SCREEN_ID (1000); nine is
     * the only game mapped to a non-pager screen.
     */
    public static int convertGameIdToScreenId(int gameId)
    {
        int screenId;
        switch (gameId)
        {
        case GAME_ID_THOUSAND: screenId = THOUSAND_GAME_PAGER_SCREEN_ID; break;
        case GAME_ID_SOLITAIRE: screenId = SOLITAIRE_GAME_PAGER_SCREEN_ID; break;
        case GAME_ID_DURAK: screenId = DURAK_GAME_PAGER_SCREEN_ID; break;
        case GAME_ID_SPIDER: screenId = SPIDER_GAME_PAGER_SCREEN_ID; break;
        case GAME_ID_FREECELL: screenId = FREECELL_GAME_PAGER_SCREEN_ID; break;
        case GAME_ID_NINE:
        default:
            screenId = NINE_SCREEN_ID;
            break;
        }
        return screenId;
    }
    
    /**
     * Selecting the game already shown does nothing, for example Thousand while on screen 1004.
     * Otherwise the selection is stored before the new screen is shown, and the current screen is
     * finished last.
     */
    public static void startAnotherGame(Controller controller, Screen gameScreen, int gameId)
    {
        final int screenId = convertGameIdToScreenId(gameId);
        if (screenId != gameScreen.getScreenId())
        {
            controller.getConfiguration().setSelectedGame(gameId);
            controller.showScreen(gameScreen, screenId);
            gameScreen.finish();
        }
    }
    
    public void onCreateView(ViewGroup contentView)
    {
        super.onCreateView(contentView);
        // The menu manager attaches to the view only after super has built it.
        menuManager.onCreateView(contentView);
    }
    
    // Returns false when the key was handled here, true otherwise
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean b = false;
        switch (keyCode)
        {
        // The first MENU press opens the action bar; later presses toggle the menu while the bar
        // stays open.
        case KeyEvent.KEYCODE_MENU:
            if (!isOpenActionBar())
            {
                openActionBar(true);
            }
            else
            {
                openMenu(isOpenMenu() ? false : true);
            }
            break;
        case KeyEvent.KEYCODE_BACK:
            // An open menu takes priority: BACK closes it before undo or default handling is
            // considered.
            if (isOpenMenu())
            {
                openMenu(false);
            }
            else if (getGameConfig().isBackButtonUndo())
            {
                // 10 is the undo item
                appMenuSelected(10);
            }
            else
            {
                b = true;
            }
            break;
        default:
            // Any other key is reported as not handled.
            b = true;
            break;
        }
        return b;
    }
    
    /**
     * When short BACK means undo, a long BACK press is the way to leave, so it finishes the screen
     * and returns false as handled. Otherwise it returns true.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (App.i().DEBUG) Log.v(TAG, "onKeyLongPress keyCode=" + keyCode); //$NON-NLS-1$
        boolean b = true;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            if (getGameConfig().isBackButtonUndo())
            {
                getGameScreen().finish();
                b = false;
            }
            break;
        }
        return b;
    }
    
    /**
     * This base class supplies no cards view.
     */
    public View getCardsView(View globalView)
    {
        return null;
    }
    
    public void onPauseActivity()
    {
        super.onPauseActivity();
    }
    
    public void onDestroyActivity()
    {
        Log.v(TAG, "onDestroyActivity"); //$NON-NLS-1$
        super.onDestroyActivity();
        
        menuManager.onDestroyActivity();
    }
    
    /**
     * Each call creates a new MediaPlayer that releases itself when playback completes. The
     * multiplayer forward runs even when local sound is off. MediaPlayer.create returns null on
     * failure, and that NullPointerException, like any other error here, is caught and only
     * logged.
     */
    @Override
    public void playSound(int serialNumber)
    {
        // The server forwards the sound to the clients
        if (isMPServer()) getMultiPlayerController().rmi(0, 10, serialNumber);
        if (getGameConfig().isSound()) try
        {
            MediaPlayer mp = MediaPlayer.create(((Context) getGameScreen()), R.raw.mar);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    player.release();
                }
            });
            mp.start();
        }
        catch(Throwable e)
        {
            Log.e(TAG, "playSound error", e); //$NON-NLS-1$
        }
    }
    
    @Override
    public void showToast(int messageId)
    {
        // messageId must be a string resource id; it is resolved through this screen's resources.
        dm.showMessage(getGameScreen(), res.getString(messageId));
    }
    
    public void onResumeActivity()
    {
        super.onResumeActivity();
        menuManager.onResumeActivity();
    }
    
    /**
     * Returns true when super or this switch handles the id. PRESET_SCREEN_ID counts as handled
     * even though it opens the preset screen only in debug builds, and unknown ids return false.
     */
    public boolean appMenuSelected(int id)
    {
        boolean b = true;
        if (!super.appMenuSelected(id))
        {
            Controller controller = getController();
            switch (id)
            {
            case MENU_NINE_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_NINE); break;
            case MENU_THOUSAND_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_THOUSAND); break;
            case MENU_SOLITAIRE_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_SOLITAIRE); break;
            case MENU_DURAK_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_DURAK); break;
            case MENU_SPIDER_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_SPIDER); break;
            case MENU_FREECELL_ID: startAnotherGame(getController(), getGameScreen(), GAME_ID_FREECELL); break;
                case PRESET_SCREEN_ID:
                    if (App.i().DEBUG) controller.showScreen(getGameScreen(), PRESET_SCREEN_ID);
                    break;
                default: b = false; break;
            }
        }
        return b;
    }

    public void openMenu(boolean isOpen)
    {
        // Reads the orientation from the current resources, unlike onConfigurationChanged, which
        // uses the incoming configuration.
        menuManager.openMenu(isOpen, res.getConfiguration().orientation, true);
    }

    public void openActionBar(boolean isOpen)
    {
        menuManager.openActionBar(isOpen);
    }

    public boolean isOpenMenu()
    {
        return menuManager.isOpenMenu();
    }

    public boolean isOpenActionBar()
    {
        return menuManager.isOpenActionBar();
    }

    // 10 and 11 are the undo and redo items
    public void setEnableUndoRedo(boolean enableUndo, boolean enableRedo)
    {
        // Both flags are set first, then a single refresh call updates just those two items.
        menuManager.getActionBarItem(10).setEnable(enableUndo);
        menuManager.getActionBarItem(11).setEnable(enableRedo);
        menuManager.updateActionBarOnUiThread(10, 11);
    }

    public ListMenuItem getActionBarItem(int id)
    {
        return menuManager.getActionBarItem(id);
    }

    public void updateActionBarOnUiThread(int... ids)
    {
        menuManager.updateActionBarOnUiThread(ids);
    }
    
    public void onEnabledActionBarItem(boolean enable)
    {
        menuManager.onEnabledActionBarItem(enable);
    }

    /**
     * Empty hook; subclasses can override it to react to the action bar opening or closing.
     */
    public void onOpenActionBar(boolean isOpen)
    {
    }
    
    /**
     * Opens a cancelable About dialog through the display manager.
     */
    public void showAbout()
    {
        AboutDialogCreator aboutCreator = new AboutDialogCreator(this);
        aboutCreator.setCancelable(true);
        aboutCreator.setTitle(res.getText(R.string.menu_about));
        aboutCreator.setTitleIcon(R.drawable.icon_06_spravkalupa_0001);
        dm.showDialog(getGameScreen(), aboutCreator);
    }
    
    public void showHelp()
    {
        // The help text comes from the game customization, so each game can supply its own.
        HelpDialogCreator helpCreator = new HelpDialogCreator(this, getGameCustom().getHelp());
        helpCreator.setCancelable(true);
        helpCreator.setTitle(res.getText(R.string.menu_help));
        helpCreator.setTitleIcon(R.drawable.icon_05_faqbook_0001);
        dm.showDialog(getGameScreen(), helpCreator);
    }
    
    @Override
    public void setFullScreen(boolean setFullScreen)
    {
        Window w = getGameScreen().getWindow();
        if (setFullScreen)
        {
            // Passing FLAG_FULLSCREEN as both value and mask sets only that flag and leaves other
            // window flags unchanged.
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Starts at once when no game is running; otherwise a cancelable yes/no dialog is shown, Yes
     * runs startGaming(0), and No has no action.
     */
    public void newGameSelected()
    {
        GameManager manager = getGameManager();
        if (!manager.isGameInProgress())
        {
            startGaming(0);
        }
        else
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    startGaming(0);
                }
            };
            AlertDialogCreator newGameCreator = new AlertDialogCreator();
            newGameCreator.setMessage(res.getText(R.string.dialog_confirm_newgame));
            newGameCreator.setPositiveButton(res.getText(R.string.dialog_yes), runnable);
            newGameCreator.setNegativeButton(res.getText(R.string.dialog_no), null);
            newGameCreator.setCancelable(true);
            dm.showDialog(getGameScreen(), newGameCreator);
        }
    }
    
    /**
     * Same confirmation flow as newGameSelected, but with start type 2.
     */
    public void restartGameSelected()
    {
        GameManager manager = getGameManager();
        if (!manager.isGameInProgress())
        {
            startGaming(2);
        }
        else
        {
            Runnable runnable1 = new Runnable()
            {
                @Override
                public void run()
                {
                    startGaming(2);
                }
            };
            AlertDialogCreator restartGameCreator = new AlertDialogCreator();
            restartGameCreator.setMessage(res.getText(R.string.dialog_confirm_restart));
            restartGameCreator.setPositiveButton(res.getText(R.string.dialog_yes), runnable1);
            restartGameCreator.setNegativeButton(res.getText(R.string.dialog_no), null);
            restartGameCreator.setCancelable(true);
            dm.showDialog(getGameScreen(), restartGameCreator);
        }
    }
    
    public void startGaming(int startType)
    {
        // The menu is closed before the game manager starts the game so it does not stay open over
        // the new game.
        openMenu(false);
        GameManager manager = getGameManager();
        manager.startGame(startType);
    }
}
