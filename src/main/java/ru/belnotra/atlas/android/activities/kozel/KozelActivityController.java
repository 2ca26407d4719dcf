/*
 * Runs the screen of a four-seat card game. It builds the table views and turns callbacks from the
 * KozelPlayMechanics engine into UI work posted to the activity's UI thread, and it also handles
 * menus, in-table dialogs, hints and statistics. In a multiplayer session the server side mirrors
 * each UI callback to clients: it writes the arguments into an ArgsStreaming with a numeric method
 * id, and methodInvocation on the receiving side reads them back in the same order and calls the
 * same UI method. Per-seat views live in mPlayersBars, keyed by seat relative to the local manual
 * player, while scores and profiles are indexed by absolute seat, so lookups convert through
 * Util.convertRelatively. The tap and dialog containers and the bars stay unset until
 * InitViewsUiTask runs, which onPermitGameManager triggers synchronously.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.activities.PlayDialogUiTask;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.kozel.KozelContractConfiguration;
import ru.belnotra.atlas.android.game.kozel.KozelGameListener;
import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.Util;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.environment.PacksFactory;
import ru.belnotra.atlas.android.game.kozel.hints.GameHint;
import ru.belnotra.atlas.android.preference.RemotePreferences;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.atlas.android.widget.PlayerBarView;
import ru.belnotra.atlas.android.widget.ThousandPlayerBar;
import ru.belnotra.atlas.client.configuration.KozelConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.LastTrick;
import ru.belnotra.cardsdk.game.MPPlayArgsDialog;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.PlayDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * The KozelGameListener methods may be called off the UI thread, so nearly every view change here
 * is wrapped in a Runnable and passed to runOnUiThread rather than done in place.
 */
public class KozelActivityController extends AndroidMpActivityController implements KozelGameListener, View.OnTouchListener
{
    final static private String TAG = "KozelActivityController";

    /**
     * Read once when the class loads. Besides gating verbose logging, it decides whether the
     * restart entry or a blank slot goes into the app menu.
     */
    final static public boolean DEBUG = App.i().DEBUG;

    /**
     * These ids are handled in appMenuSelected and menuIdToString; any other id falls through to
     * the base controller.
     */
    final static public int MENU_DISTRIBUTION_ID = 2000;
    /**
     * The values match the codes setActionBarItem acts on: code 1 shows and enables the
     * distribution button, and code 2 hides and disables it.
     */
    final static public int ACTION_DISTRIBUTION_ID = 1;
    final static public int ACTION_BLANK_ID = 2;
    final static public int MENU_ACTION_LIST_ID = 2001;
    final static public int MENU_HINT_ID = 2002;

    private final Resources mRes;
    private final Customization mCustomization;
    private final KozelConfig mGameConfig;
    /**
     * Contract rules for the current game. prepareRemoteAgreement sends its remote preferences,
     * and case 1012 of methodInvocation installs received ones on the other side.
     */
    private KozelContractConfiguration mKozelContractConfiguration;
    private KozelCContainers mCardContainers;
    /**
     * The engine's public gs field is the live GameSpace. Several methods read it, and
     * methodInvocation case 1000 overwrites parts of it with values from the network.
     */
    private KozelPlayMechanics mGameManager;

    /**
     * Both containers are found in InitViewsUiTask and are null before it runs. The tap
     * container's tag holds the blinking CountDownTimer, and that stored timer is what tells
     * onSingleTap a tap is awaited.
     */
    private ViewGroup mTapDialogCont;
    private ViewGroup mGameDialogCont;

    /**
     * Keyed by relative seat as stored in InitViewsUiTask. The capacity of 3 is only an initial
     * size, and the SparseArray grows as more seats are put.
     */
    private final SparseArray<ThousandPlayerBar> mPlayersBars = new SparseArray<ThousandPlayerBar>(3);
    /**
     * Single reused tasks: each call sets their fields and reposts the same object, so the UI
     * thread sees whichever values were set last.
     */
    private final ShowYoreMoveTextUiTask mShowYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
    private final ShowMoveBlankUiTask mShowMoveBlankUiTask = new ShowMoveBlankUiTask();
    /**
     * Maps a suit index to a drawable id and is filled in InitViewsUiTask. SparseIntArray.get
     * returns 0 for a suit with no entry.
     */
    private final SparseIntArray mTrumpImages = new SparseIntArray(5);

    private final InitViewsUiTask mInitViewsUiTask = new InitViewsUiTask();
    private MessageFactory mMessageFactory;
    /**
     * Shared like the tasks above; showPlayerProgress overwrites player and reposts it.
     */
    private PlayerProgressUiTask mPlayerProgressUiTask = new PlayerProgressUiTask();

    private GameViewPager mPager;

    /**
     * May be null, which is why the popup menu listener checks it before sending an event.
     */
    private Tracker mTracker;

    /**
     * The controller is registered with the Controller first, so getInstance can later return this
     * same object. The engine is built from the GameSpace loaded from the game config, and
     * setGameManager hands it to the base class before the card containers are created.
     */
    private KozelActivityController(Controller controller, Activity activity)
    {
        super(controller, activity);
        controller.putGameScreenController(this);

        setMultiPlayer(true);

        mRes = activity.getResources();
        Configuration configuration = controller.getConfiguration();
        mCustomization = controller.getCustomization();
        mGameConfig = (KozelConfig) configuration.getGameConfig(getGameId());
        mKozelContractConfiguration = new KozelContractConfiguration(activity);
        GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
        mGameManager = new KozelPlayMechanics(this, gs);
        setGameManager(mGameManager);
        mCardContainers = new KozelCContainers(this);

        // With no stored profiles, four defaults are built: names from a string array, one picture
        // name per seat and ids "0" to "3". The first seat's picture name is empty, and setBar
        // hides the avatar when the picture id is empty.
        if (isNullOrEmptyProfiles())
        {
            String[] names = mRes.getStringArray(R.array.kozel_name_smart);
            String[] pictures_id = {"", "ic_contact_picture_24", "ic_contact_picture_25", "ic_contact_picture_26"};
            String[] users_id = {String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(3)};
            setDefaultProfiles(new String[]{"first_name", "picture_normal_id", "id"}, new Object[]{names, pictures_id, users_id});
        }
        mTracker = App.i().getTracker(IApp.TrackerName.APP_TRACKER);
    }

    /**
     * Returns the controller the Controller already caches under id 7, the same value getGameId
     * returns, and constructs one only on the first call. On later calls the game state survives a
     * new Activity, but mRes stays the Resources of the Activity it was first built with.
     */
    public static KozelActivityController getInstance(Controller controller, Activity activity)
    {
        KozelActivityController gsc = (KozelActivityController) controller.getGameScreenController(7);
        if (gsc == null)
            gsc = new KozelActivityController(controller, activity);
        return gsc;
    }

    @Override
    public CContainers getCardContainers()
    {
        return mCardContainers;
    }

    /**
     * Defaults tooRemote to true, so a server pushes the new layout to its clients.
     */
    @Override
    public void fillCardCont(GameFields gf, Runnable drawCompletedAction)
    {
        fillCardCont(gf, drawCompletedAction, true);
    }

    @Override
    public void fillCardCont(GameFields gf, Runnable drawCompletedAction, boolean tooRemote)
    {
        GameSpace gs = (GameSpace) gf;
        fillCardCont(gs.packs, gs.moveBlank, gs.rowMove, gs.flags.get(GameFields.GF_GAME_OVER), drawCompletedAction, tooRemote, gs.playerSize, gs.suitTrump);
    }

    /**
     * Gives the layout to mCardContainers and posts the containers themselves as a Runnable to
     * draw on the UI thread. On a server with tooRemote set, the same values go out as method id
     * 1. methodInvocation case 1 reads them in the same order and calls back here with tooRemote
     * false and the game-over flag false, so the receiver does not send them on.
     */
    public void fillCardCont(int[] packs, int moveBlank, int rowMove, boolean flagGameOver, Runnable drawCompletedAction, boolean tooRemote, int playerSize, int suitTrump)
    {
        mCardContainers.setGameSpace(packs, moveBlank, rowMove, mGameManager.getManualPlayer(), flagGameOver, playerSize, suitTrump);
        mCardContainers.setDrawCompletedAction(drawCompletedAction);
        getActivity().runOnUiThread(mCardContainers);

        if (tooRemote && isMPServer())
        {
            OnlineManager onlineManager = getOnlineManager();
            ArgsStreaming args = new ArgsStreaming(onlineManager, null, 0, 1);
            args.writeIntArray(packs);
            args.writeInt(moveBlank);
            // rowMove, playerSize and suitTrump travel as single bytes and are read back with
            // readByte, so they must fit in a byte.
            args.writeByte(rowMove);
            args.writeByte(playerSize);
            args.writeByte(suitTrump);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        super.onCreate(activity, savedInstanceState);
        // getPager returns null until this runs, and onKeyUp and setPagingGameScreen both
        // dereference it.
        mPager = (GameViewPager) activity.findViewById(R.id.pager);
        setPagingGameScreen(getGameConfig().isPagingGameScreen());
    }

    /**
     * Back on page 0 moves to page 1 and consumes the key. On page 1 with no menu open, exit() is
     * consulted: a false answer consumes the key, and a true one passes it to the base class.
     * Because of the short-circuit, exit() is not called at all while a menu is open.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        boolean result = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (mPager.getCurrentItem() == 0)
                    mPager.setCurrentItem(1);
                else if (!isOpenMenu() && mPager.getCurrentItem() == 1 && !exit())
                {
                    // key consumed
                }
                else
                    result = super.onKeyUp(keyCode, msg);
                break;
            default:
                result = super.onKeyUp(keyCode, msg);
                break;
        }
        return result;
    }

    @Override
    public int getGameId()
    {
        return 7;
    }

    @Override
    public void setBackground(Drawable mainViewDrawable, Drawable gameArenaViewDrawable)
    {
        super.setBackground(mainViewDrawable, gameArenaViewDrawable);
        // The page at index 0 (the chat page in appMenuSelected) gets the same main background, so
        // both pages match.
        ViewGroup mainViewChatFragment = getMainView(0);
        if (mainViewChatFragment != null)
            mainViewChatFragment.setBackgroundDrawable(mainViewDrawable);
    }

    @Override
    public IMessageFactory getMessageFactory()
    {
        // The factory is created lazily on first use and then reused. gameInfoToString reaches it
        // through this getter.
        if (mMessageFactory == null)
        {
            mMessageFactory = new MessageFactory(getActivity(), mKozelContractConfiguration, this);
        }
        return mMessageFactory;
    }

    public KozelContractConfiguration getAgreement()
    {
        return mKozelContractConfiguration;
    }

    public ViewPager getPager()
    {
        return mPager;
    }

    @Override
    public boolean appMenuSelected(int itemId, View v)
    {
        boolean result = true;
        switch (itemId)
        {
            case MENU_DISTRIBUTION_ID:
                // The action runs only when the action bar is unlocked, the flag is set and the
                // engine has a pending action. The flag is cleared first, so a second tap before
                // setActionBarItem sets it again does nothing. A client drops its own pending
                // action and sends id 1011; the server's case 1011 runs the action only if one is
                // still pending there.
                if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR) && hasUniversalAction && mGameManager.hasOnUiAction())
                {
                    hasUniversalAction = false;
                    if (isMPClient())
                    {
                        mGameManager.resetOnUiAction();
                        ArgsStreaming args = new ArgsStreaming(this.getOnlineManager(), null, 1, 1011);
                        rmiOnGameThread(args);
                    }
                    else
                        mGameManager.onUiAction();
                }
                break;
            case MENU_HINT_ID:
                if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR))
                {
                    this.showGameHint();
                }
                break;
            case MENU_ACTION_LIST_ID:
                // The popup is inflated fresh on each tap, so the last-trick entry is enabled or
                // disabled from the engine's current state, and is disabled when there is no last
                // trick or it is empty.
                PopupMenu popup = new PopupMenu(getActivity(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.kozel_actoin_list, popup.getMenu());

                LastTrick lastTrick = mGameManager.getLastTrick();
                MenuItem menuItem = popup.getMenu().findItem(R.id.last_trick);
                menuItem.setEnabled(lastTrick != null && !lastTrick.isEmpty());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // The label is taken from the item title before the switch, so every
                        // click, including an id with no case, is reported to the tracker with
                        // value 2.
                        String label = "MENU_ACTION_" + item.getTitle();
                        switch (item.getItemId())
                        {
                            case R.id.scoreboard:
                                showScoreboard();
                                break;
                            case R.id.chat:
                                getPager().setCurrentItem(0);
                                break;
                            case R.id.last_trick:
                                showLastTrick();
                                break;
                        }
                        if (mTracker != null)
                        {
                            mTracker.send(new HitBuilders.EventBuilder().setCategory("appMenuSelected").setAction("onClick").setLabel(label).setValue(2).build());
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            default:
                result = super.appMenuSelected(itemId, v);
                break;
        }

        return result;
    }

    @Override
    public void setActionBarItem(int player, int code, boolean remote)
    {

        // The flag is cleared at the start and only code 1 sets it again, so any other call leaves
        // the distribution action unavailable until code 1 arrives.
        hasUniversalAction = false;

        ListMenuItem menuItem = getActionBarItem(MENU_DISTRIBUTION_ID);
        if (menuItem != null)
        {
            // A server always forwards player and code to clients as id 1010. When remote is true
            // it only hides its own copy of the button and stops. On a client, case 1010 turns the
            // code for any seat it does not control into 2, which hides the button there.
            if (isMPServer())
            {
                ArgsStreaming args = new ArgsStreaming(this.getOnlineManager(), null, 0, 1010);
                args.writeByte(player);
                args.writeShort(code);
                rmiOnGameThread(args);
                if (remote)
                {
                    menuItem.setVisible(false);
                    menuItem.setEnable(false);
                    updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
                    return;
                }
            }

            // Example: player -1 or code 0 or code 2 hides the button. Player 1 with code 1 shows
            // and enables it and sets hasUniversalAction. Player 1 with code 5 keeps the current
            // visibility but still refreshes the bar.
            if (player < 0 || code == 0 || code == 2)
            {
                menuItem.setVisible(false);
                menuItem.setEnable(false);
                updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
            }
            else
            {
                switch (code)
                {
                    case 1:
                        menuItem.setVisible(true);
                        menuItem.setEnable(true);
                        menuItem.isVisible();
                        hasUniversalAction = true;
                        break;
                }
                updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
            }
        }
    }

    @Override
    public void onNewGameClicked(View v)
    {
        // Switches back to the game page before the base class starts the new game.
        getPager().setCurrentItem(1);
        super.onNewGameClicked(v);
    }

    @Override
    public void setPagingGameScreen(boolean paging)
    {
        ((GameViewPager) getPager()).setPaging(paging);
    }

    @Override
    public void initViews(boolean uiTask)
    {
        // With uiTask false the views are bound on the caller's thread, as onPermitGameManager
        // does, so that caller must already be on the UI thread.
        if (uiTask)
            getActivity().runOnUiThread(mInitViewsUiTask);
        else
            mInitViewsUiTask.run();
    }

    @Override
    public List<ListMenuItem> getAppMenuItems()
    {
        // Slot order matters. blankMenuItem keeps a slot when restart or credits are left out, so
        // later entries keep their positions. The eight fixed slots come first, and game-specific
        // entries are collected separately, passed through setMenuItemsMultipleOfFour and then
        // appended.
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
        items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
        if (DEBUG)
            items.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        else
            items.add(blankMenuItem);
        items.add(blankMenuItem);
        items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));

        if (mCustomization.isSupportAds())
            items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
        else
            items.add(blankMenuItem);

        items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
        items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
        items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));

        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();

        getMenuGameItems(this.getActivity(), gameItems, null, this.getGameId());

        gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
        addBetaTesterMenuItem(gameItems);

        // The community entry is added only when the community URL resource is not empty.
        if (!"".equals(mRes.getString(R.string.url_community_kozel)))
            gameItems.add(new ListMenuItem(MENU_COMMUNITY_ID, mRes.getString(R.string.menu_community), R.drawable.ic_menu_community));

        setMenuItemsMultipleOfFour(gameItems);
        items.addAll(gameItems);

        return items;
    }

    @Override
    public List<ListMenuItem> getActionBarItems()
    {
        Context context = getActivity();
        // Icons come from theme attributes at fixed indices of R.styleable.Theme, and an attribute
        // that is not set yields resource id 0. The TypedArray is recycled only after all four ids
        // are read.
        TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(5);
        items.add(new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(3, 0)));
        items.add(new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(4, 0)).setClickAnimated(true));
        items.add(new ListMenuItem(MENU_HINT_ID, null, a.getResourceId(16, 0)));
        items.add(new ListMenuItem(MENU_ACTION_LIST_ID, null, a.getResourceId(11, 0)));
        a.recycle();
        return items;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void showSettingScreen()
    {
        Activity activity = getActivity();
        // Settings open in a separate activity rather than a dialog on this screen.
        Intent intent = new Intent(activity, KozelPreferenceWithHeaders.class);
        activity.startActivity(intent);
    }

    @Override
    public void showStatisticScreen(int index)
    {
        FragmentManager fm = getActivity().getFragmentManager();
        final String tag = String.valueOf(DIALOG_STATSTIC);
        // An open statistics dialog with the same tag is dismissed first, so reopening it, for
        // example after a reset with index -1, replaces it instead of stacking a second copy.
        Fragment dialogFragment = fm.findFragmentByTag(tag);
        if (dialogFragment instanceof DialogFragment)
            ((DialogFragment) dialogFragment).dismiss();

        RateManager rm = mGameManager.getRateManager();

        Bundle data = new Bundle();
        // The RateManager goes into the bundle as a Serializable, and the index is passed through
        // for the dialog to use.
        data.putSerializable("rateManager", rm);
        data.putInt("index", index);

        AlertDialogFragment newFragment = new StatisticDialog.Builder().setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram).setData(data).create();

        newFragment.show(fm, tag);
    }

    @Override
    public void onShowCommunityRequested()
    {
        Utilites.loadBrowser(getActivity(), "https://community.example/communities/kozel");
    }

    @Override
    public void showTypeYourMove(int player, int fazeId, Boolean directMoveBlank)
    {
        String text = null;
        boolean lockCards = false;
        // Only fazes 16, 17 and 3 produce a prompt. Any other faze leaves text null, which below
        // locks both the cards and the action bar.
        switch (fazeId)
        {
            case 16:
                text = mRes.getString(R.string.kozel_game_last_trump_lead1);
                break;
            case 17:
                text = mRes.getString(R.string.kozel_game_last_trump_lead2);
                break;
            case 3:
                text = mRes.getString(R.string.t_game_your_move);
                break;
        }

        // The prompt is kept only when the seat is under manual control, so while another seat
        // moves the text is null and every lock goes on. lockCards is never set in this method, so
        // lockPlayerCards ends up equal to lockPlayerAll.
        mShowYoreMoveTextUiTask.text = mGameManager.isManualControl(player) ? text : null;
        boolean lockPlayerAll = mShowYoreMoveTextUiTask.text == null;
        boolean lockPlayerCards = lockPlayerAll || lockCards;

        onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, lockPlayerCards, lockPlayerAll);

        GameSpace gs = mGameManager.gs;
        boolean visibleBlank;
        // An explicit value is stored into bit 4096 of gs.moveBlank, so a later call with null
        // reuses it. Example: directMoveBlank true while the cards are locked stores and shows
        // false; a later null call reads that false back.
        if (directMoveBlank != null)
        {
            visibleBlank = lockPlayerCards ? false : directMoveBlank;
            gs.moveBlank = Pack.setAttr(gs.moveBlank, 4096, visibleBlank);
        }
        else
            visibleBlank = Pack.isFlag(gs.moveBlank, 4096);

        mShowYoreMoveTextUiTask.visibleBlank = visibleBlank;

        // With move illumination enabled in the config, highlighting is refreshed before the
        // prompt task runs.
        if (mGameConfig.isIlluminationMoves())
            refreshCardIllumination();

        getActivity().runOnUiThread(mShowYoreMoveTextUiTask);

        if (DEBUG)
            Log.d(TAG, "mPlayer = " + player + " lockPlayerCards = " + lockPlayerCards + " lockPlayerAll = " + lockPlayerAll + " text = " + text);

        OnlineManager onlineManager = getOnlineManager();
        // The moving seat's progress indicator appears unless this is an offline game at
        // difficulty level 1.
        if (mGameConfig.getDifficultyLevel() != 1 || onlineManager.isOnlineGameInProgress())
            showPlayerProgress(player);

        if (isMPServer())
        {
            // This is mirrored as id 1000. Case 1000 writes these fields into the receiver's gs,
            // sets its faze and calls this method with the same player, faze and nullable blank
            // flag, so both sides compute the same locks.
            ArgsStreaming args = new ArgsStreaming(onlineManager, null, 0, 1000);
            args.writeByte(player);
            args.writeByte(fazeId);
            args.writeIntArray(gs.packs);
            args.writeByte(gs.suitTrump);
            args.writeByte(gs.playerDealing);
            args.writeByte(gs.playerBeginDrawing);
            args.writeByte(gs.rowMove);
            args.writeBoolean(directMoveBlank);// Nullable
            rmiOnGameThread(args);
        }
    }

    @Override
    public void showMoveBlank(boolean show)
    {
        // Shares the blank-toggling path with ShowYoreMoveTextUiTask but skips the prompt text.
        mShowMoveBlankUiTask.visibleBlank = show;
        getActivity().runOnUiThread(mShowMoveBlankUiTask);
    }

    @Override
    public void setPlayerBar(int setPlayer, GameFields gameSpace)
    {
        GameSpace gs = (GameSpace) gameSpace;
        setPlayerBar(setPlayer, gs.playerScore, gs.playerTrick, gs.playerDealing, gs.suitTrump);
    }

    public void setPlayerBar(int setPlayer, short[] playerScore, byte[] playerTrick, int playerSetTramp, int suitTrump)
    {
        // A new task is built for each call so that its arguments are held by that task instead of
        // by a shared instance.
        SetPlayerBarUiTaskG5 barUiTask = new SetPlayerBarUiTaskG5(setPlayer, playerScore, playerTrick, playerSetTramp, suitTrump);
        getActivity().runOnUiThread(barUiTask);
        if (isMPServer())
        {
            // Sent as id 1003 with scores as shorts and tricks as bytes. Case 1003 rejects a seat
            // index, or arrays, that do not cover every player before calling back here.
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, 1003);
            args.writeByte(setPlayer);
            args.writeShortArray(playerScore);
            args.writeByteArray(playerTrick);
            args.writeByte(playerSetTramp);
            args.writeByte(suitTrump);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void showDeclaringTrump(int playerSetTramp, int suitTrump)
    {
        // The declarer and suit are copied into a new task. The server then mirrors them as id
        // 1004, which the receiver passes straight back into this method.
        ShowDeclaringTrumpUiTask uiTask = new ShowDeclaringTrumpUiTask();
        uiTask.playerSetTramp = playerSetTramp;
        uiTask.suitTrump = suitTrump;
        getActivity().runOnUiThread(uiTask);

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, 1004);
            args.writeByte(playerSetTramp);
            args.writeByte(suitTrump);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void prepareRemoteAgreement()
    {
        if (DEBUG)
        {
            Log.v(TAG, "prepareRemoteAgreement");
        }
        // Sends the contract's remote preferences as id 1012 regardless of role. The receiver
        // marks its contract as remote and adopts these preferences.
        RemotePreferences mpRemotePreferences = mKozelContractConfiguration.getMpRemotePreferences();
        ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, 1012);
        args.writeStreaming(mpRemotePreferences);
        rmiOnGameThread(args);
    }

    @Override
    public void showGameDialog(GameDialog dialog)
    {
        // A null dialog is treated as id 8, which closes the in-table dialog. Since the server
        // still sends it on, clients close theirs too.
        if (dialog == null)
            dialog = new PlayDialog(8);
        if (DEBUG)
            Log.d(TAG, "showGameDialog id " + dialog.getId());
        Runnable runnableUiTask = null;
        switch (dialog.getId())
        {
            case 8:
                getActivity().runOnUiThread(new DismissGameDialog());
                if (DEBUG)
                    Log.d(TAG, "runnableUiTask DismissGameDialog");
                break;
            case 5:
                // Trump choice is shown in the table container. ChooseTrumpUiTask decides on the
                // UI thread whether the seat is local.
                MPPlayDialog gameDialog = (MPPlayDialog) dialog;
                ChooseTrumpUiTask uiTask = new ChooseTrumpUiTask();
                uiTask.player = gameDialog.getPlayer();
                runnableUiTask = uiTask;
                break;
            case 1:
                gameDialog = (MPPlayDialog) dialog;
                // Ids 1 and 2 build the same yes/no dialog headed by the asking player's name and
                // differ only in body text.
                PlayDialogUiTask uiTaskE = new PlayDialogUiTask(this);
                uiTaskE.title = getPlayerNameById(gameDialog.getPlayer());
                uiTaskE.positiveButtonTextId = R.string.dialog_yes;
                uiTaskE.negativeButtonTextId = R.string.dialog_no;
                uiTaskE.bodyText = mRes.getString(R.string.kozel_dialog_last_trump_exchange1);
                runnableUiTask = uiTaskE;
                break;
            case 2:
                gameDialog = (MPPlayDialog) dialog;
                uiTaskE = new PlayDialogUiTask(this);
                uiTaskE.title = getPlayerNameById(gameDialog.getPlayer());
                uiTaskE.positiveButtonTextId = R.string.dialog_yes;
                uiTaskE.negativeButtonTextId = R.string.dialog_no;
                uiTaskE.bodyText = mRes.getString(R.string.kozel_dialog_last_trump_exchange2);
                runnableUiTask = uiTaskE;
                break;
            case 7:
                FragmentManager fm = getActivity().getFragmentManager();
                // Round results open in a ScoreboardDialog tagged RoundFinishDialog, and a second
                // request while one is attached is ignored. The dialog id 6 is what onClick and
                // onCancel match to send onDialogAction(-2) to the engine.
                Fragment roundFinishDialog = fm.findFragmentByTag("RoundFinishDialog");
                if (roundFinishDialog == null || !roundFinishDialog.isAdded())
                {
                    MPPlayArgsDialog dialogRoundFinish = (MPPlayArgsDialog) dialog;
                    GameSpace gs = mGameManager.gs;

                    Bundle data = new Bundle();
                    data.putByteArray("playerGameScore", gs.playerGameScore);
                    int minKocherga = mGameManager.getContract().minKocherga();
                    // Round scores go into the bundle only when neither of the first two score
                    // entries equals the contract's minKocherga value; otherwise the dialog gets
                    // only the game score.
                    if (gs.playerScore[0] != minKocherga && gs.playerScore[1] != minKocherga)
                    {
                        data.putShortArray("playerScore", gs.playerScore);
                    }

                    String title = Util.endRoundMessage(getActivity(), dialogRoundFinish.getArg1AsInt());

                    new ScoreboardDialog.Builder().setTitle(title).setData(data).setId(6).setPositiveButton(R.string.dialog_continue).create().show(fm, "RoundFinishDialog");
                    showPlayerProgress(-1);
                }
                break;
        }

        if (runnableUiTask != null)
        {
            // Any dialog built as a task first hides every progress indicator.
            showPlayerProgress(-1);
            getActivity().runOnUiThread(runnableUiTask);

            if (DEBUG)
                Log.d(TAG, "runnableUiTask GAME_DIALOG");
        }

        if (isMPServer())
        {
            // The server stamps each dialog with the current time and sends it as id 1002, and the
            // receiver stores the stamp in sessionGameDialog. A reply arriving as id 1009 closes
            // the dialog and acts only when its stamp matches the latest one, so an answer to an
            // older dialog is dropped, though its optional human response is still applied.
            sessionGameDialog = System.currentTimeMillis();
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, 1002);

            args.writeStreaming(dialog);
            args.writeLong(sessionGameDialog);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void showGameToast(GameDialog gameDialog)
    {
        if (DEBUG)
            Log.d(TAG, "showGameToast");
        // Only toast id 0 is handled, using the player's name in the message; any other id shows
        // nothing.
        switch (gameDialog.getId())
        {
            case 0:
                MPPlayDialog dialog = (MPPlayDialog) gameDialog;
                String playerName = getPlayerNameById(dialog.getPlayer());
                CharSequence text = mRes.getString(R.string.kozel_toast_last_trump_lead1, playerName);
                showToast(text);
                break;
        }
    }

    @Override
    public void showTapDialog()
    {
        Runnable uiTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Any earlier timer stored in the tag is cancelled first, so two timers never
                // toggle the same view.
                CountDownTimer t = (CountDownTimer) mTapDialogCont.getTag();
                if (t != null)
                {
                    t.cancel();
                }

                // blinks the tap hint until it is tapped
                t = new CountDownTimer(Long.MAX_VALUE, 500)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        int vis = mTapDialogCont.getVisibility();
                        if (vis == View.VISIBLE)
                            mTapDialogCont.setVisibility(View.GONE);
                        else
                            mTapDialogCont.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinish()
                    {
                    }
                }.start();
                mTapDialogCont.setTag(t);
            }
        };
        getActivity().runOnUiThread(uiTask);
    }

    @Override
    public void gameOver(final int playerLoser)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View v = getGameMainView().findViewById(R.id.gameArenaGameOverText);
                v.setVisibility(View.VISIBLE);
            }
        });
        RateManager rm = mGameManager.getRateManager();
        try
        {
            // A record score is passed only when the loser is a locally controlled seat with a
            // positive rating, and is -1 otherwise. A failure in the accomplishment check is
            // logged and not rethrown, so the save, the push and the dialog still happen.
            int recordScore = -1;
            if (mGameManager.isManualControl(playerLoser))
            {
                RateManager.Rate rate = rm.getRate(playerLoser, null);
                if (rate != null && rate.rating > 0)
                    recordScore = rate.rating;
            }
            mGameManager.checkForAccomplishments(mGameConfig.getDifficultyLevel(), recordScore);
        }
        catch (Exception e)
        {
            Log.e(TAG, "gameOver checkForAccomplishments error ", e);
        }
        saveGame();
        pushAccomplishments();

        Bundle data = new Bundle();
        // The dialog reads the losing team from the local player's side (teams 0-2 and 1-3).
        data.putInt("mPlayer", playerLoser ^ mGameManager.getManualPlayer() % 2);

        GameOverDialog.Builder builder = new GameOverDialog.Builder();
        builder.setData(data);
        // A multiplayer client gets only an OK button under its own dialog id, while others get
        // exit and continue; onClick tells them apart by id.
        if (isMPClient())
            builder.setCancelable(true).setPositiveButton(R.string.dialog_ok).setId(DIALOG_GAME_OVER_MPCLIENT);
        else
            builder.setCancelable(true).setNeutralButton(R.string.dialog_exit).setPositiveButton(R.string.dialog_continue).setId(DIALOG_GAME_OVER);

        AlertDialogFragment newFragment = builder.create();
        FragmentManager fm = getActivity().getFragmentManager();
        newFragment.show(fm, "dialogExit");

        if (isMPServer())
        {
            // The loser and the whole RateManager are sent as id 1005. The receiver installs that
            // RateManager before calling gameOver, so its record check reads the server's ratings.
            // The receiving case reuses the rowMove variable to hold the loser.
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, 1005);
            args.writeByte(playerLoser);
            args.writeStreaming(rm);
            rmiOnGameThread(args);
        }

    }

    @Override
    public void methodInvocation(String participantId, int mId, ArgsInputStream is, ArgsOutputStream os) throws IOException
    {
        // Every case must read its fields in exactly the order the sender wrote them. Any
        // Throwable, including a failed cast or the explicit check in case 1003, is logged and
        // rethrown as a bare IOException, and ids not listed go to the base class.
        try
        {
            switch (mId)
            {
                case 1:
                    int[] packs = is.readIntArray();
                    int moveBlank = is.readInt();
                    int rowMove = is.readByte();

                    int playerHiddenCards = -1; // the server sends no hidden player
                    int playerSize = is.readByte();
                    int suitTrump = is.readByte();

                    // Card faces are recomputed locally rather than trusted from the sender, so
                    // only this device's own hand is face up.
                    validateRemotePacks(packs, playerHiddenCards);
                    fillCardCont(packs, moveBlank, rowMove, false, null, false, playerSize, suitTrump);
                    break;
                case 11:
                    RelocateData relocateData = (RelocateData) is.readStreaming();
                    // Remote animation data has its pause flag forced off, and destination cards
                    // in the local hand are marked before the views move.
                    relocateData.hasPauseThread = false;
                    validateRemoteRelocateData(relocateData);
                    relocateCardViews(null, relocateData);
                    break;
                case 1000:
                    GameSpace gs = mGameManager.gs;

                    byte player = is.readByte();
                    gs.playerMove = player;
                    int fazeId = is.readByte();

                    gs.packs = is.readIntArray();
                    gs.suitTrump = is.readByte();
                    gs.playerDealing = is.readByte();
                    gs.playerBeginDrawing = is.readByte();
                    gs.rowMove = is.readByte();
                    Boolean directMoveBlanks = is.readBoolean();// Nullable

                    playerHiddenCards = -1;

                    validateRemotePacks(gs.packs, playerHiddenCards);
                    // The faze is set on the engine before the prompt, so the engine's state
                    // matches the faze shown.
                    mGameManager.setMpFaze(fazeId);
                    showTypeYourMove(player, fazeId, directMoveBlanks);
                    break;
                case 1002:
                    GameDialog gameDialog = (GameDialog) is.readStreaming();
                    sessionGameDialog = is.readLong();
                    showGameDialog(gameDialog);
                    break;
                case 1003:
                    player = is.readByte();
                    short[] playerOldScore = is.readShortArray();
                    byte[] playerTrick = is.readByteArray();
                    int playerIdSetTramp = is.readByte();
                    suitTrump = is.readByte();
                    int playersSize = mGameManager.getPlayersSize();
                    // Example: with 4 players, seat 4 or a score array of length 3 throws, which
                    // the outer catch turns into an IOException.
                    if (player >= playersSize || playerOldScore == null || playerTrick == null
                            || playerOldScore.length < playersSize || playerTrick.length < playersSize)
                        throw new IOException();
                    setPlayerBar(player, playerOldScore, playerTrick, playerIdSetTramp, suitTrump);
                    break;
                case 1004:
                    playerIdSetTramp = is.readByte();
                    suitTrump = is.readByte();
                    showDeclaringTrump(playerIdSetTramp, suitTrump);
                    break;
                case 1005:
                    rowMove = is.readByte();
                    RateManager rm = (RateManager) is.readStreaming();
                    mGameManager.setMpRemoteRM(rm);
                    gameOver(rowMove);
                    break;
                case 1009:
                    int buttonKey = is.readByte();
                    long sessionGameDialogRemote = is.readLong();

                    // The optional seat and value are applied to the engine before the session
                    // check.
                    boolean optional = is.readBoolean();
                    if (optional)
                    {
                        int mPlayer = is.readByte();
                        int value = is.readShort();
                        mGameManager.setHumanResponse(mPlayer, value);

                    }
                    if (sessionGameDialogRemote == sessionGameDialog)
                    {
                        getActivity().runOnUiThread(new DismissGameDialog());
                        mGameManager.onDialogAction(buttonKey);
                    }
                    break;
                case 1010:
                    int mPlayer = is.readByte();
                    int mCode = is.readShort();
                    // A seat not controlled on this device gets code 2, which hides the button
                    // here.
                    if (!mGameManager.isManualControl(mPlayer))
                        mCode = 2;
                    setActionBarItem(mPlayer, mCode, false);
                    break;
                case 1011:
                    // The server runs the client's request only if the action is still pending, so
                    // a duplicate request is ignored.
                    if (mGameManager.hasOnUiAction())
                        mGameManager.onUiAction();
                    break;
                case 1012:
                    RemotePreferences remotePreferences = (RemotePreferences) is.readStreaming();
                    // Marks the contract as remote and adopts the received preferences.
                    mKozelContractConfiguration.setMpRemote(true, remotePreferences);
                    break;
                default:
                    super.methodInvocation(participantId, mId, is, os);
                    break;
            }
        }
        catch (Throwable th)
        {
            Log.e(TAG, "MethodInvocation error", th);
            throw new IOException();
        }
    }

    public void removeGameDialog()
    {
        if (DEBUG)
            Log.d(TAG, "removeGameDialog");
        // Only hides the container. The chooser view stays in it until ChooseTrumpUiTask clears it
        // on the next show, and since a view is touched this must run on the UI thread.
        mGameDialogCont.setVisibility(View.GONE);
    }

    public void setVisibilityPlayerBar(int player, boolean visible)
    {
        // player is the key in mPlayersBars, that is, the relative seat InitViewsUiTask stored. A
        // key with no bar gives null and throws here.
        PlayerBarView bar = mPlayersBars.get(player);
        bar.barContView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle data)
    {
        switch (id)
        {
            case DIALOG_STATSTIC_RESET:
                // After a confirmed reset the cleared statistics are saved and the screen is
                // reopened with index -1.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    RateManager rm = getGamePlayMechanics().getRateManager();
                    rm.reset();
                    rm.save();
                    showStatisticScreen(-1);
                }
                break;
            case 6:
                // Id 6 is the round-finish scoreboard from showGameDialog, and any button on it
                // tells the engine -2.
                mGameManager.onDialogAction(-2);
                break;
            default:
                super.onClick(dialog, which, id, data);
                break;

        }
    }

    @Override
    public void onSingleTap()
    {
        // A tap counts only while a blink timer is stored. It stops the blinking, clears the tag,
        // hides the hint and reports -1 to the engine; with no timer stored the tap is ignored.
        CountDownTimer t = (CountDownTimer) mTapDialogCont.getTag();
        if (t != null)
        {
            t.cancel();
            mTapDialogCont.setTag(null);
            mTapDialogCont.setVisibility(View.GONE);
            mGameManager.onDialogAction(-1);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog, int id, Bundle data)
    {
        switch (id)
        {
            // Cancelling the round-finish scoreboard advances the game exactly like pressing its
            // button.
            case 6:
                mGameManager.onDialogAction(-2);
                break;
            default:
                super.onCancel(dialog, id, data);
                break;
        }
    }

    @Override
    public void onPermitGameManager()
    {
        // Order matters: the menu manager is created, then the views are bound synchronously on
        // this thread, and only then does the base class proceed, so later UI tasks find the bars
        // and containers set.
        menuManager.onCreate();
        initViews(false);
        super.onPermitGameManager();
    }

    @Override
    public boolean isSwitchSelected(int srcPack, int targetPack)
    {
        return mGameManager.isSwitchSelected(srcPack, targetPack);
    }

    @Override
    public void showPlayerProgress(int player)
    {
        // Passing -1 matches no seat, so it only hides every indicator.
        mPlayerProgressUiTask.player = player;
        getActivity().runOnUiThread(mPlayerProgressUiTask);
    }

    private final class PlayerProgressUiTask implements Runnable
    {
        int player;

        @Override
        public void run()
        {
            if (DEBUG)
                Log.d(TAG, "PlayerProgressUiTask mPlayer=" + player);

            // Every indicator is made invisible first, so at most one is shown afterwards.
            for (int i = 0; i < mPlayersBars.size(); i++)
            {
                PlayerBarView bar = mPlayersBars.valueAt(i);
                if (bar.progressView != null)
                    bar.progressView.setVisibility(View.INVISIBLE);
            }

            if (player >= 0)
            {
                // The absolute seat is mapped to the relative key the bars are stored under. A
                // missing bar or progress view is skipped.
                int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer());
                PlayerBarView bar = mPlayersBars.get(relativelyPlayer);
                if (bar != null && bar.progressView != null)
                    bar.progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String menuIdToString(int id)
    {
        String result;
        switch (id)
        {
            case MENU_DISTRIBUTION_ID:
                result = "MENU_DISTRIBUTION";
                break;
            case MENU_ACTION_LIST_ID:
                // The action-list popup gets a null name, unlike the distribution and hint
                // entries.
                result = null;
                break;
            case MENU_HINT_ID:
                result = "MENU_HINT";
                break;
            default:
                result = super.menuIdToString(id);
                break;
        }
        return result;
    }

    @Override
    protected String gameInfoToString()
    {
        // The result is "Contract_" followed by the message factory's short contract text, which
        // also creates the factory if needed.
        String contractString = getMessageFactory().contractToStringShort();
        if (DEBUG)
            Log.d(TAG, "contractString = " + contractString);
        return "Contract_" + contractString;
    }

    private void showLastTrick()
    {
        LastTrick lastTrick = mGameManager.getLastTrick();
        if (lastTrick != null)
        {
            FragmentManager fm = getActivity().getFragmentManager();

            Bundle data = new Bundle();
            data.putSerializable("lastTrick", lastTrick);

            // The title is the trick winner's name followed by " <"; nothing is shown when the
            // engine has no last trick.
            String title = getPlayerNameById(lastTrick.playerWinTrick) + " <";

            new LastTrickDialog.Builder().setTitle(title).setData(data).create().show(fm, "LastTrickDialog");
        }
    }

    private void showScoreboard()
    {
        FragmentManager fm = getActivity().getFragmentManager();

        Bundle data = new Bundle();
        data.putByteArray("playerGameScore", mGameManager.gs.playerGameScore);

        String title = mRes.getString(R.string.dialog_total_score);

        // Same dialog class as the round-end result, but with no id, no round scores and no button
        // set here, so it only shows the game score.
        new ScoreboardDialog.Builder().setTitle(title).setData(data).create().show(fm, "ScoreboardDialog");
    }

    /**
     * Holds the running hint task so a new request can cancel it and its toast.
     */
    private GameHintAsyncTask mGameHintAsyncTask;

    void showGameHint()
    {
        // The previous hint is cancelled along with its toast, so only the newest request shows a
        // result.
        if (mGameHintAsyncTask != null)
        {
            mGameHintAsyncTask.cancel();
        }

        mGameHintAsyncTask = new GameHintAsyncTask();
        mGameHintAsyncTask.execute();

    }

    /**
     * Rewrites bit 8192 of every non-empty slot (-1 marks an empty one) in each player's column:
     * true only in the local manual player's column, false everywhere else. playerHiddenCards is
     * -1 at both call sites, so it never excludes a column. Example: with manual player 1 and 4
     * players, only column 1 ends up with the bit set.
     */
    private void validateRemotePacks(int[] packs, int playerHiddenCards)
    {
        int playerSize = mGameManager.getPlayersSize();
        int manualPlayer = mGameManager.getManualPlayer();

        PackList playerList = PacksFactory.getPlayerList(packs);

        for (int player = 0; player < playerSize; player++)
        {
            playerList.setColumn(player);
            boolean face = player == manualPlayer && playerHiddenCards != player;
            for (int row = 0; row < playerList.size(); row++)
            {
                int pack = playerList.get(row);
                if (pack != -1)
                    playerList.set(row, Pack.setAttr(pack, 8192, face));
            }
        }
    }

    private void validateRemoteRelocateData(RelocateData relocateData)
    {
        // Type 1 relocations are left untouched. For the rest, only moves between different
        // containers into container 0 are checked against the local seat.
        if (relocateData.type != 1)
        {
            int manualPlayer = mGameManager.getManualPlayer();
            for (RelocateItem item : relocateData.relocateItems)
            {
                FlyAction action = item.flyAction;
                if (action.fromName != action.toName)
                {
                    if (action.toName == 0)
                    {
                        if (action.toX == manualPlayer)// вашу руку показываем
                        {
                            item.toPack = Pack.setAttr(item.toPack, 8192, true);
                        }
                    }
                }
            }
        }
    }

    private void setVisibilityMoveBlank(boolean visible)
    {
        // The move blank belongs to the card layout keyed (0, 1). If that layout is absent nothing
        // happens, and INVISIBLE keeps its space in the layout.
        CardLayout cardLayout = (CardLayout) getCardContainers().getCardLayouts().get(CardLayout.getKey(0, 1));
        if (cardLayout != null)
            cardLayout.blankView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private final class ChooseTrumpUiTask implements Runnable
    {
        int player;

        @Override
        public void run()
        {
            // For a seat not controlled here the dialog container is only hidden, so remote
            // players never get the chooser.
            if (!mGameManager.isManualControl(player))
                removeGameDialog();
            else
            {
                showPlayerProgress(-1);
                View.OnClickListener clickListener = new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        String tag = (String) v.getTag();
                        // Each suit button's tag is its suit index as text. The choice goes to the
                        // engine with -1 and the suit, then the chooser is hidden.
                        int suit = Integer.parseInt(tag);
                        mGameManager.onDialogAction(-1, suit);
                        removeGameDialog();
                    }
                };

                Context context = getActivity();
                View view = LayoutInflater.from(context).inflate(R.layout.game_dialog_choose_suit, null);

                // The inflated layout must contain views tagged "0" to "3", or the listener call
                // throws on a missing one.
                for (int i = 0; i < 4; i++)
                {
                    View button = view.findViewWithTag(String.valueOf(i));
                    button.setOnClickListener(clickListener);
                }

                // Old content is removed first, so the container holds only this chooser.
                mGameDialogCont.removeAllViews();
                mGameDialogCont.addView(view);
                mGameDialogCont.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class ShowMoveBlankUiTask implements Runnable
    {
        boolean visibleBlank;

        @Override
        public void run()
        {
            // Runs on the UI thread because it changes a view's visibility.
            setVisibilityMoveBlank(visibleBlank);
        }
    }

    private final class DismissGameDialog implements Runnable
    {
        @Override
        public void run()
        {
            if (DEBUG)
                Log.d(TAG, "DismissGameDialog Run");
            // Goes through removeGameDialog so the hide happens on the UI thread.
            removeGameDialog();
        }
    }

    private final class ShowDeclaringTrumpUiTask implements Runnable
    {
        int playerSetTramp;
        int suitTrump;

        @Override
        public void run()
        {
            // The containers get the new trump, then every seat's bar is revisited: the icon shows
            // only on the declarer's bar, and suitTrump -1 hides it everywhere.
            mCardContainers.updateSuitTrump(suitTrump);
            for (int player = 0; player < mGameManager.getPlayersSize(); player++)
            {
                int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer());
                ThousandPlayerBar bar = mPlayersBars.get(relativelyPlayer);

                if (playerSetTramp == player && suitTrump > -1)
                {
                    bar.trumpView.setVisibility(View.VISIBLE);
                    bar.trumpView.setImageResource(mTrumpImages.get(suitTrump));
                }
                else
                {
                    bar.trumpView.setVisibility(View.GONE);
                }
            }
        }
    }

    private final class InitViewsUiTask implements Runnable
    {
        @Override
        public void run()
        {
            if (DEBUG)
                Log.d(TAG, "initViews");

            View mainView = getGameMainView();
            Context context = getActivity();

            // Seats come from the game config. Each bar is found by the view tag "tablePlayer_"
            // plus the relative seat and stored under that same seat.
            int playerSize = mGameConfig.getPlayersSize();
            for (int player = 0; player < playerSize; player++)
            {
                ThousandPlayerBar bar = new ThousandPlayerBar();
                ViewGroup tablePlayer = (ViewGroup) mainView.findViewWithTag("tablePlayer_" + player);
                bar.barContView = tablePlayer;
                bar.nameView1 = (TextView) tablePlayer.findViewById(R.id.namePlayer);
                bar.avatarView = (ImageView) tablePlayer.findViewById(R.id.photoPlayer);
                bar.trumpView = (ImageView) tablePlayer.findViewById(R.id.trumpPlayer);
                bar.scoreView = (TextView) tablePlayer.findViewById(R.id.scorePlayer);
                bar.wordView = (TextView) tablePlayer.findViewById(R.id.wordPlayer);
                bar.progressView = tablePlayer.findViewById(R.id.progressBarPlayer);

                final int finalPlayer = player;
                mPlayersBars.put(player, bar);
                OnAgainClickListener againClickListener = new OnAgainClickListener()
                {
                    @Override
                    public void onAgainClick(View v)
                    {
                        // finalPlayer is the relative seat of the bar
                        int player = (finalPlayer + mGameManager.getManualPlayer()) % 4;
                        // Opens the profile of the absolute seat computed above, so tapping a bar
                        // always shows the player sitting there now.
                        showSettingProfile(player);
                    }
                };

                if (bar.avatarView != null)
                {
                    // The avatar and the whole bar share one listener, so a tap on either opens
                    // the same profile.
                    bar.avatarView.setOnClickListener(againClickListener);
                }
                tablePlayer.setOnClickListener(againClickListener);

            }

            mTapDialogCont = (ViewGroup) mainView.findViewById(R.id.tapDialogCont);
            mGameDialogCont = (ViewGroup) mainView.findViewById(R.id.gameDialogCont);

            // The main view stays focusable in touch mode without taking clicks itself, so key
            // events such as back still reach the screen.
            mainView.setClickable(false);
            mainView.setFocusable(true);
            mainView.setFocusableInTouchMode(true);

            TextSwitcher yourMoveView = (TextSwitcher) mainView.findViewById(R.id.text_your_move);
            mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
            // The switcher builds its text views from the shared factory and slides them up in and
            // down out whenever the prompt changes.
            yourMoveView.setFactory(new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));
            Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_down);

            yourMoveView.setInAnimation(in);
            yourMoveView.setOutAnimation(out);

            // for players setTrump images
            mTrumpImages.put(3, R.drawable.spades);
            // Index 3 maps to spades, 0 to clubs, 1 to diamonds and 2 to hearts;
            // ShowDeclaringTrumpUiTask and setBar look icons up this way.
            mTrumpImages.put(0, R.drawable.clubs);
            mTrumpImages.put(1, R.drawable.diamonds);
            mTrumpImages.put(2, R.drawable.hearts);
        }
    }

    private final class SetPlayerBarUiTaskG5 implements Runnable
    {
        int setPlayer = -1;
        short[] playerScore;
        byte[] playerTrick;
        int playerIdSetTramp;
        int suitTrump;

        private SetPlayerBarUiTaskG5(int setPlayer, short[] playerScore, byte[] playerTrick, int playerIdSetTramp, int suitTrump)
        {
            this.setPlayer = setPlayer;
            this.playerScore = playerScore;
            this.playerTrick = playerTrick;
            this.playerIdSetTramp = playerIdSetTramp;
            this.suitTrump = suitTrump;
        }

        @Override
        public void run()
        {
            Context ctx = getActivity();
            // A negative seat refreshes every bar, which is how a full score update is requested.
            if (setPlayer < 0)
            {
                int playerSize = getGamePlayMechanics().getPlayersSize();
                for (int player = 0; player < playerSize; player++)
                    setBar(ctx, player);
            }
            else
            {
                setBar(ctx, setPlayer);
            }
        }

        void setBar(Context ctx, int player)
        {
            // Score and trick arrays are read by absolute seat, while the bar is looked up by
            // relative seat.
            int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer());
            ThousandPlayerBar bar = mPlayersBars.get(relativelyPlayer);
            if (bar.scoreView != null)
                bar.scoreView.setText(String.valueOf(playerScore[player]));
            if (bar.wordView != null)
                bar.wordView.setText(String.valueOf(playerTrick[player]));

            ProfileManager.Profile profile = getProfile(player);
            bar.nameView1.setText(profile.fields.get("first_name"));
            ImageView avatarView = bar.avatarView;
            if (avatarView != null)
            {
                String pictureNormalId = profile.fields.get("picture_normal_id");
                if (!Utilites.isEmptyOrNull(pictureNormalId))
                {
                    // The picture id is cached in the view tag, so an unchanged picture is not
                    // reloaded on every score update.
                    if (!pictureNormalId.equals(avatarView.getTag()))
                    {
                        avatarView.setTag(pictureNormalId);
                        avatarView.setVisibility(View.VISIBLE);
                        // The drawable is looked up by resource name. getIdentifier returns 0 when
                        // there is no such drawable, and then the old image stays.
                        int avatarResId = mRes.getIdentifier(pictureNormalId, "drawable", ctx.getPackageName());
                        if (avatarResId > 0)
                            avatarView.setImageResource(avatarResId);
                        else if (DEBUG)
                            Log.w(TAG, "No such resource drawable was found. " + pictureNormalId);
                    }
                }
                else
                {
                    // An empty or null picture id hides the avatar, and the tag is updated so that
                    // a later real id differs and loads.
                    avatarView.setVisibility(View.GONE);
                    avatarView.setTag(pictureNormalId);
                }
            }

            // The trump icon follows the same rule as ShowDeclaringTrumpUiTask, so a bar refresh
            // keeps the declarer's icon.
            if (playerIdSetTramp == player && suitTrump > -1)
            {
                bar.trumpView.setVisibility(View.VISIBLE);
                bar.trumpView.setImageResource(mTrumpImages.get(suitTrump));
            }
            else
            {
                bar.trumpView.setVisibility(View.GONE);
            }

        }
    }

    private final class ShowYoreMoveTextUiTask extends AndroidActivityController.YoreMoveUiTask
    {
        boolean visibleBlank;

        @Override
        public void run()
        {
            // The base task updates the prompt text; the move blank is set afterwards from the
            // value showTypeYourMove computed.
            super.run();
            setVisibilityMoveBlank(visibleBlank);
        }
    }

    private final class GameHintAsyncTask extends AsyncTask<Void, Void, CharSequence>
    {
        Toast mGameHintToast;

        /**
         * Cancels the task with interruption and also dismisses any toast still shown, so a
         * replaced hint leaves nothing behind.
         */
        public void cancel()
        {
            super.cancel(true);
            if (mGameHintToast != null)
                mGameHintToast.cancel();
        }

        @Override
        protected void onPreExecute()
        {
            // A long placeholder toast is shown on the UI thread while the hint is computed.
            mGameHintToast = Toast.makeText(getActivity(), "...", Toast.LENGTH_LONG);
            mGameHintToast.show();
        }

        @Override
        protected CharSequence doInBackground(Void... params)
        {
            // Runs on a background thread. A null hint, or a null text from it, leads to the
            // placeholder being cancelled in onPostExecute.
            GameHint gameHint = mGameManager.doGameHint();
            CharSequence s = (gameHint == null) ? null : gameHint.execute(getActivity(), mGameManager);
            return s;
        }

        @Override
        protected void onCancelled()
        {
            if (mGameHintToast != null)
                mGameHintToast.cancel();
        }

        @Override
        protected void onPostExecute(CharSequence result)
        {
            // A non-empty result replaces the placeholder text and shortens its duration. A
            // cancelled task or an empty result only removes the toast.
            if (!isCancelled() && result != null && result.length() != 0)
            {
                if (mGameHintToast == null)
                    mGameHintToast = Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT);
                else
                {
                    mGameHintToast.setDuration(Toast.LENGTH_SHORT);
                    mGameHintToast.setText(result);
                }
                mGameHintToast.show();
            }
            else if (mGameHintToast != null)
            {
                mGameHintToast.cancel();
            }
        }
    }
}
