/*
 * Runs the screen for game 2 (solitaire) and receives the game manager's callbacks. The
 * constructor registers the object with the Controller and builds the card containers, the game
 * manager and an optional sensor controller. getInstance reuses an existing registered instance,
 * and onCreate rebinds it to each new activity's views. Callbacks that come from the thread named
 * "atlasGameThread" are posted to the UI thread, mostly through reusable Runnables. A card draw
 * can start from the action bar's next item, a deck click listener or the sensor. The statistics
 * and game-over dialogs are tagged by their dialog id.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.game.solitaire.GameSpace;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameListener;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.atlas.android.widget.BaseParentColumn;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.android.widget.CContainers;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameFields;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;

public class SolitaireActivityController extends AndroidActivityController implements SolitaireGameListener {
    /**
     * Set only by initTimeScore (true when scoring is 2); while true, setScreenInfo prefixes the
     * score with "$".
     */
    private boolean mScoringVegas = false;
    /**
     * Both tasks are reused for every post: their fields are overwritten before posting, so if two
     * calls come before the first task runs, both runs show the later call's values.
     */
    private final InitTimeScoreUiTask mInitTimeScoreUiTask = new InitTimeScoreUiTask();
    private final UpdateScreenInfoUiTask mUpdateScreenInfoUiTask = new UpdateScreenInfoUiTask();
    private TextView mTimeView;
    private TextView mScoreView;
    private CharSequence mTimeTitle;
    private CharSequence mScoreTitle;
    /**
     * Scratch buffer passed to DateUtils.formatElapsedTime on each time update so a new builder is
     * not needed each time.
     */
    private StringBuilder mTimeRecycle = new StringBuilder();
    /**
     * Cleared and refilled on every update, then handed to the TextView.
     */
    private SpannableStringBuilder mTimeBuffer = new SpannableStringBuilder();
    private SpannableStringBuilder mScoreBuffer = new SpannableStringBuilder();
    private final Customization mCustomization;
    private Resources mRes;
    private SolitaireConfig mGameConfig;
    private SolCContainers mCContainers;
    private SolitaireGameManager mGameManager;

    private SensorController mSensorController;

    /**
     * Private; callers go through getInstance. The registration comes first, before any state is
     * built.
     */
    private SolitaireActivityController(Controller controller, Activity ac) {
        super(controller, ac);
        controller.putGameScreenController(this);
        mRes = ac.getResources();
        Configuration config = controller.getConfiguration();
        mCustomization = controller.getCustomization();
        // The configuration is fetched by getGameId(), which is 2, and is assumed to be a
        // SolitaireConfig (a ClassCastException otherwise).
        mGameConfig = (SolitaireConfig) config.getGameConfig(getGameId());
        mCContainers = new SolCContainers(this);
        // The saved or new game space becomes the state of a new manager, and setGameManager hands
        // that manager to the base controller.
        GameSpace gs = (GameSpace) mGameConfig.loadGameSpace();
        mGameManager = new SolitaireGameManager(this, gs);
        setGameManager(mGameManager);

        // createSensorController may return null, so every later use is null-checked; when it
        // exists, its clicks draw from the deck and it starts enabled or disabled from the
        // config's sensor flag.
        mSensorController = SensorController.createSensorController(ac);
        if (mSensorController != null) {
            mSensorController.setClickListener(new SensorDeckBackClickListener());
            SolitaireConfig sc = (SolitaireConfig) getGameConfig();
            mSensorController.setEnable(sc.isSensor());
        }
    }

    /**
     * Returns the controller already stored under id 2, or builds one. With an existing instance,
     * ac is not used here, and onCreate refreshes mRes from the new activity.
     */
    public static SolitaireActivityController getInstance(Controller controller, Activity ac) {
        SolitaireActivityController gsc = (SolitaireActivityController) controller.getGameScreenController(2);
        if (gsc == null) {
            gsc = new SolitaireActivityController(controller, ac);
        }
        return gsc;
    }

    @Override
    public void onCreate(Activity ac, Bundle savedInstanceState) {
        super.onCreate(ac, savedInstanceState);
        mRes = ac.getResources();
        if (mGameConfig.isLeftHanded()) {
            ac.setContentView(R.layout.solitaire_game_screen_lefthanded);
        } else {
            ac.setContentView(R.layout.solitaire_game_screen);
        }
        ViewGroup mainView = (ViewGroup) ac.findViewById(R.id.view_game_screen);
        setMainView(getGameFragmentId(), mainView);
        mainView.setOnTouchListener(this);
        applyWindowInsets(mainView);
        setGameArenaView((ViewGroup) ac.findViewById(R.id.gameArena));
        // Concatenating with " " yields a plain String, so the title keeps no styling spans from
        // the resource text.
        mTimeTitle = mRes.getText(R.string.solit_game_time) + " ";
        mTimeView = (TextView) ac.findViewById(R.id.time_text);
        mScoreView = (TextView) ac.findViewById(R.id.score_text);
        ViewGroup cardsColumnRow = (ViewGroup) ac.findViewById(R.id.cardsColumnRow);
        // Card containers lay out their columns inside the cardsColumnRow view of the layout just
        // set.
        mCContainers.setBaseParent(new BaseParentColumn(cardsColumnRow));
        adController.clear();
        if (mCustomization.isSupportAds()) {
            Resources res = ac.getResources();
            if (res.getBoolean(R.bool.support_admob_banner)) {
                String adUnitId = res.getString(R.string.adunitid_solitaire_game);
                adController.add(new AdContainer(ac, getGameMainView(), adUnitId, R.id.landscapeAdCont, 0));
            }
            if (res.getBoolean(R.bool.support_admob_interstitial)) {
                adController.add(new InterstitialAdContainer(ac, res.getString(R.string.adunitid_interstitial), getGameCustom().interstitialAdSkipCount()));
            }
            // Created only when ads are supported; the current screen orientation is passed in.
            adController.create(mRes.getConfiguration().orientation);
        }
        menuManager.onCreate();
        onPermitGameManager();
    }

    @Override
    public int getGameId() {
        return 2;
    }

    public int getTakeCard() {
        return mGameManager.getTakeCard();
    }

    /**
     * Clears the last selected card before asking the manager to draw, so no selection is left
     * over after the draw.
     */
    public void doDrawDeck() {
        setSelectCard(getLastSelectCard(), false);
        mGameManager.drawDeck();
    }

    @Override
    public boolean hasSelectablePack(int columnIndex) {
        return mGameManager.hasSelectablePack(columnIndex);
    }

    @Override
    public boolean appMenuSelected(int id, View view) {
        boolean ret;
        if (ret = super.appMenuSelected(id, view)) {
            return ret;
        }
        switch (id) {
            case MENU_NEXT_ID: {
                if (!isLockUi(GameFields.GF_LOCK_ACTION_BAR)) {
                    doDrawDeck();
                }
                ret = true;
            }
            break;

            default: {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void setScreenInfoOnUiThread(int time, int score) {
        if ("atlasGameThread".equals(Thread.currentThread().getName())) {
            mUpdateScreenInfoUiTask.time = time;
            mUpdateScreenInfoUiTask.score = score;
            getActivity().runOnUiThread(mUpdateScreenInfoUiTask);
        } else {
            setScreenInfo(time, score);
        }
    }

    /**
     * Only views that are shown are rebuilt. For example, time 125 is formatted as "2:05", and
     * with Vegas scoring a score of 50 shows as "$50" after the score title.
     */
    private void setScreenInfo(int time, int score) {
        if (mTimeView.isShown()) {
            mTimeBuffer.clear();
            mTimeBuffer.append(mTimeTitle);
            ActivityControllerTools.formatScreenInfoValue(this.mTimeBuffer, DateUtils.formatElapsedTime(mTimeRecycle, time));
            mTimeView.setText(mTimeBuffer);
        }
        if (mScoreView.isShown()) {
            mScoreBuffer.clear();
            mScoreBuffer.append(mScoreTitle);
            String scoreText = mScoringVegas ? "$" + score : String.valueOf(score);
            ActivityControllerTools.formatScreenInfoValue(mScoreBuffer, scoreText);
            mScoreView.setText(mScoreBuffer);
        }
    }


    @Override
    public void initTimeScore(boolean visTime, boolean visScore, int scoring) {
        switch (scoring) {
            case 1: {
                mScoreTitle = mRes.getText(R.string.solit_game_score) + " ";
                mScoringVegas = false;
            }
            break;

            case 2: {
                mScoreTitle = mRes.getText(R.string.solit_game_balans) + " ";
                mScoringVegas = true;
            }
            break;

            default: {
                mScoreTitle = null;
                mScoringVegas = false;
            }
            break;
        }

        mInitTimeScoreUiTask.visTime = visTime;
        mInitTimeScoreUiTask.visScore = visScore;
        getActivity().runOnUiThread(mInitTimeScoreUiTask);
    }

    @Override
    public void setEnableDealCross(final boolean enable) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CardLayout srcCardLayout = mCContainers.getCardLayouts(0, 7);
                if (srcCardLayout != null) {
                    srcCardLayout.blankView.setImageLevel(enable ? 1 : 0);
                }
            }
        };
        getActivity().runOnUiThread(runnable);
    }

    public SensorController getSensorController() {
        return mSensorController;
    }

    @Override
    public List<ListMenuItem> getAppMenuItems() {
        ArrayList<ListMenuItem> menuItems = new ArrayList<>(16);
        menuItems.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
        menuItems.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        menuItems.add(new ListMenuItem(MENU_WINNING_GAME_ID, mRes.getString(R.string.menu_winning_deal), R.drawable.ic_menu_winning_deal));
        menuItems.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
        if (mCustomization.isSupportAds()) {
            menuItems.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
        } else {
            menuItems.add(blankMenuItem);
        }
        menuItems.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
        menuItems.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
        menuItems.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));

        List<ListMenuItem> gameItems = new ArrayList<>();
        getMenuGameItems(getActivity(), gameItems, null, getGameId());
        gameItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
        addBetaTesterMenuItem(gameItems);
        setMenuItemsMultipleOfFour(gameItems);
        menuItems.addAll(gameItems);

        return menuItems;
    }

    /**
     * The click goes through LockedOnClickListener's onClickImp, which draws from the deck unless
     * the menu is open.
     */
    public final static class DeckBackClickListener extends LockedOnClickListener {
        SolitaireActivityController sac;

        public DeckBackClickListener(SolitaireActivityController gameScreenController) {
            super(gameScreenController);
            sac = gameScreenController;
        }

        @Override
        public void onClickImp(View view) {
            if (!sac.isOpenMenu()) {
                sac.doDrawDeck();
            }
        }
    }

    @Override
    public void onResume() {
        if (mSensorController != null) {
            mSensorController.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mSensorController != null) {
            mSensorController.stop();
        }
        super.onPause();
    }

    @Override
    public List<ListMenuItem> getActionBarItems() {
        final Context context = getActivity();
        final TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
        ArrayList<ListMenuItem> ret = new ArrayList<>(4);
        ret.add(new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(3, 0)).setClickAnimated(true));
        ret.add(new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(4, 0)).setClickAnimated(true));
        ret.add(new ListMenuItem(MENU_REDO_ID, null, a.getResourceId(5, 0)).setClickAnimated(true));
        if (mGameConfig.isLeftHanded()) {
            ret.add(new ListMenuItem(MENU_NEXT_ID, null, a.getResourceId(10, 0)));
        } else {
            ret.add(new ListMenuItem(MENU_NEXT_ID, null, a.getResourceId(9, 0)));
        }
        a.recycle();
        return ret;
    }

    @Override
    public void showSettingScreen() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, SolitairePreferenceWithHeaders.class);
        activity.startActivity(intent);
    }

    @Override
    public void showStatisticScreen(int statIndex) {
        FragmentManager fm = getActivity().getFragmentManager();
        Fragment f = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        StatisticList statisticList = mGameManager.getStatisticList();

        Bundle args = new Bundle();
        args.putSerializable("statisticList", statisticList);
        args.putInt("index", statIndex);
        AlertDialogFragment dialogFragment = new StatisticDialog.Builder()
                .setTitle(R.string.menu_stats)
                .setIcon(R.drawable.icon_19_piediagram)
                .setData(args)
                .create();
        dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
    }

    @Override
    public void showWrongMove() {
    }

    @Override
    public String getLeaderBoardId() {
        StatisticList statisticList = mGameManager.getStatisticList();
        int id = statisticList.getStatisticAt(statisticList.getCurrentStatsId()).getId();
        return getGameCustom().getLeaderBoardId(id);
    }

    @Override
    public void gameOver(Statistic statistic) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View goText = getGameMainView().findViewById(R.id.gameArenaGameOverText);
                goText.setVisibility(View.VISIBLE);
            }
        });
        saveGame();
        pushAccomplishments();
        Bundle args = new Bundle();
        args.putSerializable("statistic", statistic);

        GameOverDialog.Builder builder = new GameOverDialog.Builder();
        // The dialog offers a new game (positive) and exit (neutral), can be cancelled, and
        // carries the finished game's statistic.
        builder.setId(DIALOG_GAME_OVER2).setPositiveButton(R.string.menu_new_game)
                .setNeutralButton(R.string.dialog_exit).setData(args).setCancelable(true);
        AlertDialogFragment dialogFragment = builder.create();
        FragmentManager fm = getActivity().getFragmentManager();
        dialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle args) {
        switch (id) {
            case DIALOG_STATSTIC_RESET: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int index = args.getInt("position");
                    StatisticList statisticList = mGameManager.getStatisticList();
                    statisticList.getStatisticAt(index).reset();
                    mGameConfig.saveStatistic(statisticList);
                    showStatisticScreen(index);
                }
            }
            break;

            default: {
                super.onClick(dialog, which, id, args);
            }
        }
    }

    @Override
    public void fillCardCont(GameFields gf, Runnable drawCompletedAction) {
        mCContainers.setGameSpace((GameSpace) gf);
        mCContainers.setDrawCompletedAction(drawCompletedAction);
        getActivity().runOnUiThread(mCContainers);
    }

    @Override
    public CContainers getCardContainers() {
        return mCContainers;
    }

    /**
     * GONE removes a hidden view from the layout instead of leaving a blank gap.
     */
    private final class InitTimeScoreUiTask implements Runnable {
        private boolean visTime;
        private boolean visScore;

        @Override
        public void run() {
            mTimeView.setVisibility(visTime ? View.VISIBLE : View.GONE);
            mScoreView.setVisibility(visScore ? View.VISIBLE : View.GONE);
        }
    }

    private final class UpdateScreenInfoUiTask implements Runnable {
        int time;
        int score;

        @Override
        public void run() {
            setScreenInfo(this.time, this.score);
        }
    }

    /**
     * Unlike DeckBackClickListener, this listener draws without checking whether the menu is open.
     */
    private final class SensorDeckBackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            doDrawDeck();
        }
    }
}
