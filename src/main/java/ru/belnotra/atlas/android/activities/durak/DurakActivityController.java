/*
 * Runs the Durak game screen. It takes the game engine's callbacks (trump, think indicator, move
 * prompt, move direction, toasts, deck count, player bars, card layout, game over) and turns each
 * into a Runnable posted to the UI thread. When isMPServer() is true, it also sends the same call
 * and its arguments to the remote participants. On the receiving side, methodInvocation reads
 * those arguments back in the order they were written and replays them through the same public
 * methods, passing tooRemote=false where that flag exists. Player bars are stored by seat relative
 * to the local manual player, so each UI task converts an absolute player number with
 * Util.convertRelatively before looking a bar up. initViews has to build those bars before any
 * task that reads them runs; onPermitGameManager does this before handing control to the
 * superclass.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.durak.DurakGameListener;
import ru.belnotra.atlas.android.game.durak.DurakGameManager;
import ru.belnotra.atlas.android.game.durak.DurakRateManager;
import ru.belnotra.atlas.android.game.durak.GameSpace;
import ru.belnotra.atlas.android.game.durak.PacksFactory;
import ru.belnotra.atlas.android.game.durak.Util;
import ru.belnotra.atlas.android.widget.DurakPlayerBar;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.atlas.android.widget.PlayerBarView;
import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.atlas.client.customization.DurakCustom;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.IGamePlayMechanics;
import ru.belnotra.cardsdk.game.MPPlayDialog;
import ru.belnotra.cardsdk.game.PlayDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Screen controller for game id 3. Instances are created only through getInstance, which reuses
 * the one already registered with the Controller.
 */
public class DurakActivityController extends AndroidMpActivityController
        implements DurakGameListener
{
    private final static String TAG = "DurakAControllerG5";
    public static final boolean DEBUG = App.i().DEBUG;

    /**
     * MENU_UNIVERSAL_ID identifies the single action-bar item whose icon and enabled state follow
     * the buttonCode given to showTypeYourMove. ACTION_DOWN, ACTION_UP and ACTION_RIGHT each
     * select an icon for it. ACTION_BLANK_ID, like code 0, hides it.
     */
    public static final int MENU_UNIVERSAL_ID = 2000;
    public static final int ACTION_DOWN = 15;
    public static final int ACTION_UP = 14;
    public static final int ACTION_RIGHT = 13;
    public static final int ACTION_BLANK_ID = 16;

    private DurakGameManager mGameManager;
    private DurakCContainers mCContainers;
    private final Customization mCustomization;
    private final DurakConfig mGameConfig;
    private MessageFactory mMessageFactory;
    private GameViewPager mPager;
    /**
     * Compared with the player of a take toast (id 1) in showGameToast; when they match, it is
     * reset to -1.
     */
    private int mThinkToastLastSmartId;
    private Resources mRes;

    /**
     * Bar views per table seat, keyed by relative seat index, not by absolute player number.
     * InitViewsUiTask clears and refills this map, so its size is the player count it was last
     * built for.
     */
    private ArrayMap<Integer, DurakPlayerBar> mPlayersBars =
            new ArrayMap<Integer, DurakPlayerBar>(4);

    /**
     * Task instances reused on every call. Callers assign their fields and then post them, so a
     * task that runs after a second call reads the newer values.
     */
    private ShowDirectionMoveUiTask mShowDirectionMoveUiTask =
            new ShowDirectionMoveUiTask();
    private ShowYoreMoveTextUiTask mShowYoreMoveTextUiTask =
            new ShowYoreMoveTextUiTask();
    private ThinkUiTask thinkUiTask = new ThinkUiTask();
    private InitViewsUiTask mInitViewsUiTask = new InitViewsUiTask();

    /**
     * Looks up the controller registered under game id 3 and builds one only if none exists. The
     * constructor registers itself, so later calls return the same object.
     */
    public static DurakActivityController getInstance(Controller controller, Activity activity)
    {
        DurakActivityController gsc = (DurakActivityController)controller.getGameScreenController(3);
        if (gsc == null)
        {
            gsc = new DurakActivityController(controller, activity);
        }
        return gsc;
    }

    @Override
    public int getGameId()
    {
        return 3;
    }

    /**
     * Private so that getInstance controls creation. Superclass state (resources, config,
     * customization) is read before the game manager is built, because the manager and the card
     * containers receive this controller.
     */
    private DurakActivityController(Controller controller, Activity activity)
    {
        super(controller, activity);
        // Registration happens first so that getGameScreenController(3) finds this instance from
        // now on.
        controller.putGameScreenController(this);

        setMultiPlayer(true);
        mRes = getActivity().getResources();
        mCustomization = controller.getCustomization();
        mGameConfig = (DurakConfig) getGameConfig();

        mCContainers = new DurakCContainers(this);

        // The saved game space comes from the Durak config and is shared with DurakGameManager,
        // which other methods here reach directly as mGameManager.gs.
        GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
        mGameManager = new DurakGameManager(this, gs);
        setGameManager(mGameManager);

        // Fallback profiles are used only when none exist. Each array in data lines up with the
        // field name at the same position in fields, and position n within an array belongs to
        // player n.
        if (isNullOrEmptyProfiles())
        {
            String[] fields = {
                    "first_name",
                    "picture_normal_id",
                    "id"};
            String[] durak = mRes.getStringArray(R.array.durak_name_smart);
            String[] pictures_id = {"", "ic_contact_picture_26",
                    "ic_contact_picture_25", "ic_contact_picture_24"};
            String[] users_id = {String.valueOf(0), String.valueOf(1), String.valueOf(2), String.valueOf(3)};
            Object[] data = {durak, pictures_id, users_id};
            setDefaultProfiles(fields, data);
        }
    }

    @Override
    public void initViews(boolean uiTask)
    {
        if (uiTask)
            getActivity().runOnUiThread(mInitViewsUiTask);
        else
            mInitViewsUiTask.run();
    }

    @Override
    public void showGameToast(GameDialog toast)
    {
        if (DEBUG) Log.d(TAG, "showGameToast");

        if (toast == null)
        {
            // Id 2 produces a ShowGameToastUiTask with player -1, which hides every visible toast
            // after a short timer.
            toast = new PlayDialog(2);
        }

        ShowGameToastUiTask uiTask = null;
        switch (toast.getId())
        {
            // "Take" toast: the task is given the dialog's player and its text with period 0, so
            // it stays until another toast replaces or clears it.
            case 1:
                MPPlayDialog gameDialog = (MPPlayDialog)toast;
                uiTask = new ShowGameToastUiTask();
                uiTask.player = gameDialog.getPlayer();
                uiTask.text = mRes.getString(R.string.durak_game_take);
                uiTask.period = 0;
                // If the take is by the player stored in mThinkToastLastSmartId, that field and
                // the task's lastSmartId are both reset to -1.
                if (mThinkToastLastSmartId == uiTask.player)
                {
                    mThinkToastLastSmartId = -1;
                    uiTask.lastSmartId = -1;
                }
                break;

            case 2:
                uiTask = new ShowGameToastUiTask();
                break;

            // "Translated" toast: it hides itself after the period from DurakCustom, in
            // milliseconds, because the task passes it to a CountDownTimer.
            case 4:
                MPPlayDialog toastTranslated = (MPPlayDialog) toast;
                uiTask = new ShowGameToastUiTask();
                uiTask.player = toastTranslated.getPlayer();
                uiTask.text = mRes.getString(R.string.durak_game_translated);
                uiTask.period = ((DurakCustom) getGameCustom()).getShowToastPeriod();
                break;
        }
        // Dialog ids other than 1, 2 and 4 show nothing locally but are still forwarded below.
        if (uiTask != null) getActivity().runOnUiThread(uiTask);

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, SHOW_GAMETOAST_MID);
            args.writeStreaming(toast);
            args.rmi();
        }
    }

    @Override
    public boolean appMenuSelected(int itemId, View v)
    {
        boolean res = true;

        switch (itemId)
        {
            default:
                res = super.appMenuSelected(itemId, v);
                break;

            case MENU_UNIVERSAL_ID:
                // The action fires only if the action bar is not locked, setActionBarItem has
                // armed one of the three arrow codes, and the game manager still reports a pending
                // UI action.
                if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR) && hasUniversalAction && mGameManager.hasOnUiAction())
                {
                    // Cleared before acting so that a second tap cannot fire the same action again
                    // before showTypeYourMove re-arms it.
                    hasUniversalAction = false;

                    // A client does not run the action itself. It sends SCREENMENU_SELECTED_MID,
                    // and the host's methodInvocation calls onUiAction only if that action is
                    // still pending there.
                    if (isMPClient())
                    {
                        ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, SCREENMENU_SELECTED_MID);
                        rmiOnGameThread(args);
                    } else
                    {
                        mGameManager.onUiAction();
                    }
                }
                break;
        }

        return res;
    }

    @Override
    public List<ListMenuItem> getAppMenuItems()
    {
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
        items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
        items.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        if (mRes.getBoolean(R.bool.support_online_game_durak))
            items.add(new ListMenuItem(MENU_MULTIPLAYER_ID, mRes.getString(R.string.menu_multiplayer), R.drawable.ic_menu_multiplayer));
        else
            items.add(blankMenuItem);
        items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
        if (mCustomization.isSupportAds())
            items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
        else
            items.add(blankMenuItem);
        items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
        items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
        items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
        // Game-specific entries, help and the beta-tester item are collected separately and passed
        // through setMenuItemsMultipleOfFour before being appended after the fixed block.
        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
        getMenuGameItems(getActivity(), gameItems, null, getGameId());
        gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
        addBetaTesterMenuItem(gameItems);
        setMenuItemsMultipleOfFour(gameItems);
        items.addAll(gameItems);

        return items;
    }

    @Override
    public List<ListMenuItem> getActionBarItems()
    {
        Context context = getActivity();
        TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);

        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);

        ListMenuItem item = new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(3, 0));
        items.add(item);

        item = new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(4, 0));
        item.setClickAnimated(true);
        items.add(item);

        item = new ListMenuItem(MENU_REDO_ID, null, a.getResourceId(5, 0));
        // Redo starts hidden and disabled; setEnableUndoRedo in this class also passes false for
        // redo.
        item.setVisible(false);
        item.setEnable(false);
        items.add(item);

        // The universal item starts hidden and disabled, using the same icon index as ACTION_UP.
        // setActionBarItem later changes its visibility, enabled state and icon.
        item = new ListMenuItem(MENU_UNIVERSAL_ID, null, a.getResourceId(8, 0));
        item.setVisible(false);
        item.setEnable(false);
        items.add(item);

        a.recycle();

        return items;
    }

    @Override
    public void showSettingScreen()
    {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, DurakPreferenceWithHeaders.class);
        activity.startActivity(intent);
    }

    @Override
    public void showStatisticScreen(int index)
    {
        FragmentManager fm = getActivity().getFragmentManager();
        Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if (statisticDialog instanceof DialogFragment)
        {
            ((DialogFragment) statisticDialog).dismiss();
        }

        DurakRateManager rm = (DurakRateManager) mGameManager.getRateManager();

        Bundle data = new Bundle();
        // The rate manager is passed inside the Bundle as a Serializable value, together with the
        // index the dialog opens at.
        data.putSerializable("rateManager", rm);
        data.putInt("index", index);

        AlertDialogFragment dialogFragment = new StatisticDialog.Builder()
                .setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram)
                .setData(data).create();
        dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
    }

    @Override
    public void setDeclaringTrump(int suitTrump)
    {
        mCContainers.setSuitTrump(suitTrump);
        SetDeclaringTrumpUiTask uiTask = new SetDeclaringTrumpUiTask(suitTrump);
        getActivity().runOnUiThread(uiTask);

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, SET_DECLARINGTRUMP_MID);
            args.writeByte(suitTrump);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void showThink(int player)
    {
        thinkUiTask.player = player;
        getActivity().runOnUiThread(thinkUiTask);
        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, SET_THINK_MID);
            args.writeByte(player);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void showTypeYourMove(int player, int phase, int buttonCode, boolean attack, int maxTranslateCards, boolean tooRemote)
    {
        String text = null;
        boolean roundFinish = false;

        // Phases 5 and 7 show "your move" only for a player under manual control, and phase 6
        // always shows the round-finish text. Any other phase leaves the text null.
        switch (phase)
        {
            default:
                break;

            case 5:
                if (mGameManager.isManualControl(player))
                    text = mRes.getString(R.string.t_game_your_move);
                break;

            case 6:
                text = mRes.getString(R.string.durak_game_dialog_round_finish);
                roundFinish = true;
                break;

            case 7:
                if (mGameManager.isManualControl(player))
                    text = mRes.getString(R.string.t_game_your_move);
                break;
        }

        if (DEBUG)
        {
            Log.d(TAG, "showTypeYourMove mPlayer=" + player + " text=" + text + " buttonCode = " + buttonCode);
        }

        boolean attackVis = false;
        boolean defenseVis = false;
        boolean actionBarBlank = false;
        // the original button code is still sent to the clients below
        int localButtonCode = buttonCode;
        // At round finish both blanks stay hidden. Otherwise, a null text (the mover is not
        // manual, or the phase is unhandled) blanks the action bar, and a non-null text decides
        // which blank cards appear.
        if (!roundFinish)
        {
            if (text == null)
            {
                actionBarBlank = true;
                localButtonCode = ACTION_BLANK_ID;
            } else
            {
                // Examples: attacking (attack true) shows only the attack blank. Defending with
                // maxTranslateCards 2 shows both blanks, since the defender may also translate.
                // Defending with 0 shows only the defense blank.
                if (attack || maxTranslateCards > 0)
                    attackVis = true;
                if (!attack)
                    defenseVis = true;
            }
        }

        mShowYoreMoveTextUiTask.text = text;
        setActionBarItem(player, localButtonCode);
        // The first lock flag is true at round finish or when there is no prompt; the second is
        // true only when there is no prompt.
        onLockUi(GameFields.GF_LOCK_CARDS, GameFields.GF_LOCK_ACTION_BAR, roundFinish || actionBarBlank, actionBarBlank);

        GameSpace gs = mGameManager.gs;
        // The visibility of move blank 0 (attack) and move blank 1 (defense) is also written into
        // attribute 4096 of the stored blank values, so card containers filled from the game space
        // see the same state.
        gs.moveBlanks[0] = Pack.setAttr(gs.moveBlanks[0], 4096, attackVis);
        gs.moveBlanks[1] = Pack.setAttr(gs.moveBlanks[1], 4096, defenseVis);

        // Card illumination is refreshed only when the setting is on, because the move prompt
        // changes which cards are playable.
        if (mGameConfig.isIlluminationMoves())
            refreshCardIllumination();

        mShowYoreMoveTextUiTask.attackVis = attackVis;
        mShowYoreMoveTextUiTask.defenseVis = defenseVis;
        getActivity().runOnUiThread(mShowYoreMoveTextUiTask);

        // The clients receive the original buttonCode, not localButtonCode. Each client works out
        // its own blank state from the phase and its own manual player.
        if (tooRemote && isMPServer())
        {
            OnlineManager onlineManager = getOnlineManager();

            // Write order: player, phase, buttonCode, attack, maxTranslateCards, packs, suitTrump,
            // playerDefense, leadResultAction. The SHOW_TYPEYOURMOVE_MID branch of
            // methodInvocation reads them in exactly this order.
            ArgsStreaming args = new ArgsStreaming(onlineManager, null, 0, SHOW_TYPEYOURMOVE_MID);
            args.writeByte(player);
            args.writeByte(phase);
            args.writeByte(buttonCode);
            args.writeBoolean(attack);
            args.writeByte(maxTranslateCards);
            args.writeIntArray(gs.packs);
            args.writeByte(gs.suitTrump);
            args.writeByte(gs.playerDefense);
            args.writeByteArray(gs.leadResultAction);
            rmiOnGameThread(args);
        }
    }

    private void setActionBarItem(int player, int code)
    {
        hasUniversalAction = false;

        ListMenuItem menuItem = getActionBarItem(MENU_UNIVERSAL_ID);
        // A negative player, code 0 or ACTION_BLANK_ID hides and disables the item. This early
        // return comes before the TypedArray is obtained, so nothing needs recycling.
        if (player < 0 || code == 0 || code == ACTION_BLANK_ID)
        {
            menuItem.setVisible(false);
            menuItem.setEnable(false);
            updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
            return;
        }

        menuItem.setVisible(true);
        menuItem.setEnable(true);
        Context context = getActivity();
        TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);

        // Icon per code: ACTION_DOWN uses theme index 7, ACTION_UP index 8 and ACTION_RIGHT index
        // 6.
        switch (code)
        {
            case ACTION_DOWN:
                menuItem.setIcon(a.getResourceId(7, 0));
                hasUniversalAction = true;
                break;

            case ACTION_UP:
                menuItem.setIcon(a.getResourceId(8, 0));
                hasUniversalAction = true;
                break;

            case ACTION_RIGHT:
                menuItem.setIcon(a.getResourceId(6, 0));
                hasUniversalAction = true;
                break;

            // Any other non-zero code hides the item again after it was made visible above, and
            // hasUniversalAction stays false.
            default:
                menuItem.setVisible(false);
                menuItem.setEnable(false);
                menuItem.setIcon(a.getResourceId(6, 0));
                break;
        }

        a.recycle();
        updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
    }

    /**
     * Shows the trump suit icon with the suit captured when the task was created, so each call
     * gets its own instance.
     */
    private final class SetDeclaringTrumpUiTask implements Runnable
    {
        int suitTrump;

        public SetDeclaringTrumpUiTask(int suitTrump)
        {
            this.suitTrump = suitTrump;
        }

        @Override
        public void run()
        {
            ImageView imageView = (ImageView)getGameMainView().findViewById(R.id.trampSuit);
            imageView.setVisibility(View.VISIBLE);

            // Suits 0 to 3 map to clubs, diamonds, hearts and spades; any other value hides the
            // icon.
            switch (suitTrump)
            {
                case 0:
                    imageView.setImageResource(R.drawable.clubs);
                    break;

                case 1:
                    imageView.setImageResource(R.drawable.diamonds);
                    break;

                case 2:
                    imageView.setImageResource(R.drawable.hearts);
                    break;

                case 3:
                    imageView.setImageResource(R.drawable.spades);
                    break;

                default:
                    imageView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private final class ThinkUiTask implements Runnable
    {
        int player;

        @Override
        public void run()
        {
            // Every progress view is hidden first, so at most one bar shows the indicator after
            // the task runs.
            for (PlayerBarView bar : mPlayersBars.values())
            {
                if (bar.progressView != null)
                    bar.progressView.setVisibility(View.GONE);
            }
            // Lookup goes through the relative seat. A bar without a progress view is skipped.
            if (player >= 0)
            {
                int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer(), mGameManager.getPlayersSize());
                PlayerBarView bar = mPlayersBars.get(relativelyPlayer);
                if (bar != null && bar.progressView != null)
                    bar.progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class ShowDirectionMoveUiTask implements Runnable
    {
        int playerBeginDrawing;
        int playerDefense;

        @Override
        public void run()
        {
            // If the bar map was built for a different player count than the game now has, the
            // views are rebuilt on this UI thread before use.
            if (getGamePlayMechanics().getPlayersSize() != mPlayersBars.size())
            {
                initViews(false);
            }
            int playerSize = mGameManager.getPlayersSize();
            for (int player = 0; player < playerSize; player++)
            {
                int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer(), playerSize);
                DurakPlayerBar bar = mPlayersBars.get(relativelyPlayer);
                // The player who starts the draw gets a green arrow and the defender a red one.
                // The arrow points the opposite way for a manually controlled player. If both
                // indexes match the same player, the first branch wins. Bars for all other players
                // hide their arrow.
                if (playerBeginDrawing == player)
                {
                    bar.directionView.setVisibility(View.VISIBLE);
                    bar.directionView.setImageResource(mGameManager.isManualControl(player) ? R.drawable.nav_up_green_small :
                            R.drawable.nav_down_green_small);
                } else if (playerDefense == player)
                {
                    bar.directionView.setVisibility(View.VISIBLE);
                    bar.directionView.setImageResource(mGameManager.isManualControl(player) ? R.drawable.nav_down_red_small :
                            R.drawable.nav_up_red_small);
                } else
                {
                    bar.directionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows or clears the text toast above a player's bar. A CountDownTimer stored in the toast
     * container's tag hides it later.
     */
    private final class ShowGameToastUiTask implements Runnable
    {
        int player = -1;
        String text;
        int period = 0;
        int lastSmartId = -1;

        @Override
        public void run()
        {
            // Note that containsKey is checked with the absolute player number, while the bar
            // itself is fetched by relative seat. A player of -1, or a number missing from the
            // map, takes the clear-all branch below.
            if (player != -1 && mPlayersBars.containsKey(player))
            {
                int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer(), mGameManager.getPlayersSize());
                DurakPlayerBar bar = mPlayersBars.get(relativelyPlayer);
                // A timer still pending on this bar is cancelled, so an earlier auto-hide cannot
                // remove the new toast.
                CountDownTimer tPrev = (CountDownTimer) bar.toastContView.getTag();
                if (tPrev != null) tPrev.cancel();

                // A toast still shown for lastSmartId is removed at once. That id is used directly
                // as the map key.
                if (lastSmartId != -1 && lastSmartId != player && mPlayersBars.containsKey(lastSmartId))
                {
                    DurakPlayerBar lastBar = mPlayersBars.get(lastSmartId);
                    lastBar.toastContView.setVisibility(View.GONE);
                    lastBar.toastContView.setTag(null);
                }

                // The manual player never gets a toast over its own bar; that container is hidden
                // and its timer reference dropped.
                if (player == mGameManager.getManualPlayer())
                {
                    bar.toastContView.setVisibility(View.GONE);
                    bar.toastContView.setTag(null);
                } else
                {
                    bar.toastContView.setVisibility(View.VISIBLE);
                    bar.toastTextView.setVisibility(View.VISIBLE);
                    bar.toastTextView.setText(text);
                    // Period 0 keeps the toast until the next toast for this bar or a clear-all.
                    if (period != 0)
                    {
                        startCountDownTimer(bar, period);
                    }
                }
            } else
            {
                // Clear-all: each bar's pending timer is replaced by a 200 ms timer that hides its
                // toast.
                for (DurakPlayerBar bar : mPlayersBars.values())
                {
                    CountDownTimer tPrev = (CountDownTimer) bar.toastContView.getTag();
                    if (tPrev != null) tPrev.cancel();
                    startCountDownTimer(bar, 200l);
                }
            }
        }

        private void startCountDownTimer(final DurakPlayerBar bar, long millisInFuture)
        {
            // The tick interval is half the duration and onTick does nothing; only onFinish
            // matters. It hides the container and clears the tag so a later cancel finds nothing.
            CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }

                @Override
                public void onFinish()
                {
                    bar.toastContView.setVisibility(View.GONE);
                    bar.toastContView.setTag(null);
                }
            }.start();
            // The running timer is stored on the view so the next toast for this bar can cancel
            // it.
            bar.toastContView.setTag(t);
        }
    }

    @Override
    public void setPlayerBar(int setPlayer, GameFields gameSpace)
    {
        setPlayerBar(setPlayer);
    }

    /**
     * Refreshes a player's bar on the UI thread (a negative player refreshes all bars) and
     * forwards the index as one byte when hosting.
     */
    public void setPlayerBar(int setPlayer)
    {
        SetPlayerBarUiTaskG5 barUiTask = new SetPlayerBarUiTaskG5(setPlayer);
        getActivity().runOnUiThread(barUiTask);

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, SET_PLAYERBAR_MID);
            args.writeByte(setPlayer);
            rmiOnGameThread(args);
        }
    }

    private final class SetPlayerBarUiTaskG5 implements Runnable
    {
        int setPlayer = -1;

        private SetPlayerBarUiTaskG5(int setPlayer)
        {
            this.setPlayer = setPlayer;
        }

        @Override
        public void run()
        {
            Context ctx = getActivity();
            // Example: setPlayer -1 with four players calls setBar for players 0, 1, 2 and 3.
            if (setPlayer < 0)
            {
                int playerSize = mGameManager.getPlayersSize();
                for (int player = 0; player < playerSize; player++)
                    setBar(ctx, player);
            } else
            {
                setBar(ctx, setPlayer);
            }
        }

        /**
         * Fills one bar from the player's profile: "first_name" goes into the name view and
         * "picture_normal_id" names a drawable resource used as the avatar.
         */
        void setBar(Context ctx, int player)
        {
            int relativelyPlayer = Util.convertRelatively(player, mGameManager.getManualPlayer(), mGameManager.getPlayersSize());
            DurakPlayerBar bar = mPlayersBars.get(relativelyPlayer);

            ProfileManager.Profile profile = getProfile(player);
            bar.nameView1.setText(profile.fields.get("first_name"));

            ImageView avatarView = bar.avatarView;
            if (avatarView != null)
            {
                String pictureNormalId = profile.fields.get("picture_normal_id");
                if (!Utilites.isEmptyOrNull(pictureNormalId))
                {
                    // The avatar view's tag caches the picture id last applied, so the same id is
                    // not looked up and set again on every refresh.
                    if (!pictureNormalId.equals(avatarView.getTag()))
                    {
                        avatarView.setTag(pictureNormalId);
                        avatarView.setVisibility(View.VISIBLE);
                        // The drawable is found by name in this package. A result of 0 means no
                        // such resource exists; only a warning is logged, and the view keeps its
                        // previous image.
                        int avatarResId = mRes.getIdentifier(pictureNormalId, "drawable", ctx.getPackageName());
                        if (avatarResId > 0)
                            avatarView.setImageResource(avatarResId);
                        else
                            Log.w(TAG, "No such resource drawable was found. " + pictureNormalId);
                    }
                } else
                {
                    // An empty or null id hides the avatar. Storing it as the tag means a later
                    // non-empty id will differ and be loaded.
                    avatarView.setVisibility(View.GONE);
                    avatarView.setTag(pictureNormalId);
                }
            }
        }

    }

    @Override
    public void setEnableUndoRedo(boolean enableUndo, boolean enableRedo)
    {
        super.setEnableUndoRedo(enableUndo, false);
    }

    @Override
    public void showDirectionMove(int playerBeginDrawing, int playerDefense)
    {
        mShowDirectionMoveUiTask.playerBeginDrawing = playerBeginDrawing;
        mShowDirectionMoveUiTask.playerDefense = playerDefense;
        getActivity().runOnUiThread(mShowDirectionMoveUiTask);

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 0, SHOW_DIRECTIONMOVE_MID);
            args.writeByte(playerBeginDrawing);
            args.writeByte(playerDefense);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void gameOver(int playerDurak, int playerWon)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getGameMainView().findViewById(R.id.gameArenaGameOverText).setVisibility(View.VISIBLE);
            }
        });

        RateManager rm = mGameManager.getRateManager();

        int recordScore = -1;
        try
        {
            // A record score is passed only when the winner is under manual control and has a
            // positive rating; otherwise the value stays -1.
            if (mGameManager.isManualControl(playerWon))
            {
                RateManager.Rate rate = rm.getRate(playerWon, null);
                if (rate != null)
                {
                    if (rate.rating > 0) recordScore = rate.rating;
                }
            }
            mGameManager.checkForAccomplishments(mGameConfig.getDifficultyLevel(), recordScore);
        } catch (Exception e)
        {
            Log.e(TAG, "gameOver checkForAccomplishments error ", e);
        }
        saveGame();
        pushAccomplishments();

        Bundle data = new Bundle();
        data.putInt("mPlayer", playerDurak);

        GameOverDialog.Builder builder = new GameOverDialog.Builder();
        builder.setData(data);
        // A client's dialog offers only OK, under DIALOG_GAME_OVER_MPCLIENT. Host and
        // single-player get Exit and Continue under DIALOG_GAME_OVER, so onClick can tell the
        // cases apart by id.
        if (isMPClient())
        {
            builder.setCancelable(true).setPositiveButton(R.string.dialog_ok).setId(DIALOG_GAME_OVER_MPCLIENT);
        } else
        {
            builder.setCancelable(true).setNeutralButton(R.string.dialog_exit)
                    .setPositiveButton(R.string.dialog_continue).setId(DIALOG_GAME_OVER);
        }
        AlertDialogFragment dialogFragment = builder.create();

        FragmentManager fm = getActivity().getFragmentManager();
        dialogFragment.show(fm, "dialogExit");

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, GAMEOVER_MID);
            args.writeByte(playerDurak);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void setDeckCount(final int count)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View mainView = getGameMainView();
                View countCont = mainView.findViewById(R.id.deckCountCont);
                TextView countText = (TextView)mainView.findViewById(R.id.deckCountText);
                // The counter shows only above 1: a count of 2 displays "2", while 1 or 0 hides
                // the whole container.
                if (count > 1)
                {
                    countText.setText(String.valueOf(count));
                    countCont.setVisibility(View.VISIBLE);
                } else countCont.setVisibility(View.GONE);
            }
        });

        if (isMPServer())
        {
            ArgsStreaming args = new ArgsStreaming(getOnlineManager(), null, 1, SET_DECKCOUNT_MID);
            args.writeByte(count);
            rmiOnGameThread(args);
        }
    }

    @Override
    public void methodInvocation(String participantId, int mId, ArgsInputStream is, ArgsOutputStream os) throws IOException
    {
        super.methodInvocation(participantId, mId, is, os);
        int[] packs;

        switch (mId)
        {
            // The packs are run through validateRemotePacks before drawing. fillCardCont is called
            // with tooRemote false and no completion action, so it is not forwarded again, and
            // undo/redo are then disabled.
            case FILL_CARDCONT_MID:
                try
                {
                    packs = is.readIntArray();
                    validateRemotePacks(packs);
                    int[] movesBlanks = is.readIntArray();
                    int suitTrump = is.readByte();
                    int playerSize = is.readByte();
                    boolean flagGameOver = is.readBoolean();

                    fillCardCont(packs, movesBlanks, suitTrump, playerSize, flagGameOver, null, false);
                    setEnableUndoRedo(false, false);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SHOW_TYPEYOURMOVE_MID:
                try
                {
                    // The received values are written into the local game space before the UI is
                    // updated. Packs are validated right after they are read so the face attribute
                    // matches this device's manual player.
                    GameSpace gs = mGameManager.gs;

                    gs.playerMove = is.readByte();
                    int phase = is.readByte();
                    int buttonCode = is.readByte();
                    boolean attack = is.readBoolean();
                    gs.maxTranslatedCards = is.readByte();
                    gs.packs = is.readIntArray();
                    validateRemotePacks(gs.packs);
                    gs.suitTrump = is.readByte();
                    gs.playerDefense = is.readByte();
                    gs.leadResultAction = is.readByteArray();

                    // The received phase is given to the manager, and showTypeYourMove is replayed
                    // with tooRemote false so the client does not echo the call.
                    mGameManager.setMpFaze(phase);
                    showTypeYourMove(gs.playerMove, phase, buttonCode, attack, gs.maxTranslatedCards, false);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SET_THINK_MID:
                try
                {
                    int player = is.readByte();
                    showThink(player);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SHOW_DIRECTIONMOVE_MID:
                try
                {
                    int playerBeginDrawing = is.readByte();
                    int playerDefense = is.readByte();
                    showDirectionMove(playerBeginDrawing, playerDefense);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SET_PLAYERBAR_MID:
                try
                {
                    int player = is.readByte();
                    setPlayerBar(player);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SET_DECLARINGTRUMP_MID:
                try
                {
                    int suitTrump = is.readByte();
                    setDeclaringTrump(suitTrump);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case GAMEOVER_MID:
                try
                {
                    int playerDurak = is.readByte();
                    // The winner is not sent, so -1 is passed; on the client the record-score
                    // lookup is guarded by the isManualControl check and the try block in
                    // gameOver.
                    gameOver(playerDurak, -1);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SET_DECKCOUNT_MID:
                try
                {
                    int count = is.readByte();
                    setDeckCount(count);
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;

            case SCREENMENU_SELECTED_MID:
                try
                {
                    // Host side of the universal action button: the action runs only if the game
                    // manager still has one pending, so a late or repeated request does nothing.
                    if (mGameManager.hasOnUiAction())
                        mGameManager.onUiAction();
                } catch (Throwable error)
                {
                    Log.e(TAG, "MethodInvocation error", error);
                    throw new IOException();
                }
                break;
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        super.onCreate(activity, savedInstanceState);
        // The pager is looked up here, and onKeyUp uses it to handle the back key.
        mPager = (GameViewPager)activity.findViewById(R.id.pager);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The illumination setting is read again on every resume, so a change made on the settings
        // screen takes effect when the game returns.
        mCContainers.setIlluminationMoves(mGameConfig.isIlluminationMoves());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The card containers adjust the layout of the players across the table to the new
        // configuration.
        mCContainers.setNorthTablePlayersLayout(newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        boolean res = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back on pager page 0 switches to page 1. On page 1 with the menu closed, exit()
                // is asked first, and the default back handling runs only if it returns true. An
                // open menu or any other page always gets the default handling. In every other
                // case back is consumed with no further action.
                if (mPager.getCurrentItem() == 0)
                {
                    mPager.setCurrentItem(1);
                } else if (isOpenMenu() || mPager.getCurrentItem() != 1 || exit())
                {
                    res = super.onKeyUp(keyCode, msg);
                }
                break;

            default:
                res = super.onKeyUp(keyCode, msg);
                break;
        }

        return res;

    }

    @Override
    public void setBackground(Drawable mainViewDrawable, Drawable gameArenaViewDrawable)
    {
        super.setBackground(mainViewDrawable, gameArenaViewDrawable);

        // Main view 0 is given the same drawable as the main view, if it exists.
        ViewGroup mainViewChatFragment = getMainView(0);
        if (mainViewChatFragment != null)
            mainViewChatFragment.setBackgroundDrawable(mainViewDrawable);
    }

    @Override
    public IMessageFactory getMessageFactory()
    {
        if (mMessageFactory == null)
            mMessageFactory = new MessageFactory(getActivity(), mGameConfig.getSharedPreferences());
        return mMessageFactory;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle data)
    {
        switch (id)
        {
            case DIALOG_STATSTIC_RESET:
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    IGamePlayMechanics gameManager = getGamePlayMechanics();
                    RateManager rm = gameManager.getRateManager();
                    rm.reset();
                    rm.save();
                    showStatisticScreen(-1);
                }
                break;

            default:
                super.onClick(dialog, which, id, data);
                break;
        }
    }

    @Override
    public void onPermitGameManager()
    {
        menuManager.onCreate();
        initViews(false);
        super.onPermitGameManager();
    }

    @Override
    public void fillCardCont(GameFields gf, Runnable drawCompletedAction)
    {
        fillCardCont(gf, drawCompletedAction, true);
    }

    @Override
    public void fillCardCont(GameFields gf, Runnable drawCompletedAction, boolean tooRemote)
    {
        GameSpace gs = (GameSpace) gf;
        fillCardCont(gs.packs, gs.moveBlanks, gs.suitTrump, mGameManager.getPlayersSize(), gs.flags.get(GameFields.GF_GAME_OVER), drawCompletedAction, tooRemote);
    }

    /**
     * Loads the card arrays into the containers with the local manual player, sets the completion
     * action, and posts the containers themselves as the drawing task. The UI thread therefore
     * draws whatever state was last set.
     */
    public void fillCardCont(int[] packs, int[] movesBlanks, int suitTrump, int playerSize, boolean flagGameOver, Runnable drawCompletedAction, boolean tooRemote)
    {
        mCContainers.setGameSpace(packs, movesBlanks, suitTrump, mGameManager.getManualPlayer(), playerSize, flagGameOver);

        mCContainers.setDrawCompletedAction(drawCompletedAction);
        getActivity().runOnUiThread(mCContainers);

        // Write order is packs, movesBlanks, suitTrump, playerSize, flagGameOver, matching the
        // reads in the FILL_CARDCONT_MID branch.
        if (tooRemote && isMPServer())
        {
            OnlineManager onlineManager = getOnlineManager();

            ArgsStreaming args = new ArgsStreaming(onlineManager, null, 0, FILL_CARDCONT_MID);
            args.writeIntArray(packs);
            args.writeIntArray(movesBlanks);
            args.writeByte(suitTrump);
            args.writeByte(playerSize);
            args.writeBoolean(flagGameOver);
            rmiOnGameThread(args);
        }
    }

    @Override
    public CContainers getCardContainers()
    {
        return mCContainers;
    }

    /**
     * Builds one DurakPlayerBar per seat from the layout and stores it in mPlayersBars. It also
     * wires the shared "your move" TextSwitcher.
     */
    private final class InitViewsUiTask implements Runnable
    {
        @Override
        public void run()
        {
            if (DEBUG)
                Log.d(TAG, "initViews");

            View mainView = getGameMainView();

            Context context = getActivity();
            Resources res = context.getResources();
            String packageName = context.getPackageName();

            // The map is rebuilt from scratch each time, so a change in player count leaves no
            // stale seats behind.
            mPlayersBars.clear();
            int playerSize = mGameManager.getPlayersSize();
            for (int player = 0; player < playerSize; player++)
            {
                DurakPlayerBar bar = new DurakPlayerBar();

                // Seat views are found by tag "tablePlayer_N", with N the seat index counted from
                // the local player. A missing tag would stop the loop at the lookups that follow.
                ViewGroup tablePlayer = (ViewGroup) mainView.findViewWithTag("tablePlayer_" + player);
                bar.barContView = tablePlayer;
                bar.nameView1 = (TextView)tablePlayer.findViewById(R.id.namePlayer);
                bar.directionView = (ImageView)tablePlayer.findViewById(R.id.directionPlayer);
                bar.avatarView = (ImageView)tablePlayer.findViewById(R.id.photoPlayer);
                bar.progressView = tablePlayer.findViewById(R.id.progressBarPlayer);

                // Toast views are resolved by resource name, "tostContPlayer_N" and
                // "tostTextPlayer_N", for the same seat index N.
                int tostContPlayerId = res.getIdentifier("tostContPlayer_" + player, "id", packageName);
                int tostTextPlayerId = res.getIdentifier("tostTextPlayer_" + player, "id", packageName);
                bar.toastTextView = (TextView)mainView.findViewById(tostTextPlayerId);
                bar.toastContView = (ViewGroup) mainView.findViewById(tostContPlayerId);

                mPlayersBars.put(player, bar);

                final int finalPlayer = player;
                OnAgainClickListener againClickListener = new OnAgainClickListener()
                {
                    @Override
                    public void onAgainClick(View v)
                    {
                        // Example: with 4 players and manual player 2, seat 3 maps to absolute
                        // player (3 + 2) % 4 = 1, whose profile is then shown.
                        int playerSize = mGameManager.getPlayersSize();
                        int manualPlayer = mGameManager.getManualPlayer();
                        // finalPlayer is the relative seat of the bar
                        int player = (finalPlayer + manualPlayer) % playerSize;
                        showSettingProfile(player);
                    }
                };
                if (bar.avatarView != null)
                    bar.avatarView.setOnClickListener(againClickListener);
                tablePlayer.setOnClickListener(againClickListener);
            }

            // One text switcher is shared by all seats. It slides the prompt text in and out using
            // the factory and animations set here.
            TextSwitcher yourMoveView = (TextSwitcher)mainView.findViewById(R.id.text_your_move);
            mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
            yourMoveView.setFactory(new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));
            Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_down);
            yourMoveView.setInAnimation(in);
            yourMoveView.setOutAnimation(out);
        }

    }

    /**
     * Extends the base prompt task. After the text is shown, it sets the attack and defense blank
     * cards from the flags that showTypeYourMove wrote.
     */
    private final class ShowYoreMoveTextUiTask extends YoreMoveUiTask
    {
        boolean attackVis = false;
        boolean defenseVis = false;

        @Override
        public void run()
        {
            super.run();

            // Blanks use INVISIBLE rather than GONE, so hiding them keeps their space in the card
            // layout. A missing layout is skipped.
            CardLayout cardLayout = mCContainers.getCardLayouts(0, 1);
            if (cardLayout != null)
                cardLayout.blankView.setVisibility(attackVis ? View.VISIBLE : View.INVISIBLE);
            cardLayout = mCContainers.getCardLayouts(1, 1);
            if (cardLayout != null)
                cardLayout.blankView.setVisibility(defenseVis ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Sets attribute 8192 on every card in each player's column of the received packs: true for
     * the local manual player and false for everyone else. This keeps remote state seen from this
     * device's seat.
     */
    private void validateRemotePacks(int[] packs)
    {
        int playerSize = mGameManager.getPlayersSize();
        PackList playerList = PacksFactory.getPlayerList(packs);

        for (int player = 0; player < playerSize; player++)
        {
            playerList.setColumn(player);
            boolean face;
            if (player == mGameManager.getManualPlayer())
            {
                face = true;
            } else
            {
                face = false;
            }

            for (int row = 0; row < playerList.size(); row++)
            {
                int pack = playerList.get(row);
                // A value of -1 marks an empty row and is left unchanged.
                if (pack != -1)
                    playerList.set(row, Pack.setAttr(pack, 8192, face));
            }
        }
    }
}
