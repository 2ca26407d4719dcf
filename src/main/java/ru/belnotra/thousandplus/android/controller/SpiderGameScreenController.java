/*
 * Runs one card game's screen (id 4), built on the shared AndroidGameScreenController base. The
 * constructor loads a saved SpiderGameManager from the game config, or creates a new one, and
 * registers this class as its listener. Game callbacks then flow back here and are drawn on the UI
 * thread. The class also builds the action-bar and app menus, and the statistics and game-over
 * dialogs. In landscape it slides a home-cards container in and out, using a task whose flags are
 * shared, and a countdown that closes it again. initViews must run before any bar call, because
 * those calls read homeCardsCont; they also read the orientation stored by onConfigurationChanged.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.App;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.game.spider.SpiderGameListener;
import ru.belnotra.thousandplus.android.game.spider.SpiderGameManager;
import ru.belnotra.thousandplus.client.configuration.SpiderConfig;
import ru.belnotra.thousandplus.client.ui.SpiderGameScreen;

/**
 * Registers itself with the controller under getGameId() and receives score, move-count,
 * wrong-move and game-over callbacks from its game manager.
 */
public final class SpiderGameScreenController extends AndroidGameScreenController implements SpiderGameListener {

    /*
     * DEBUG DATA
     */

    private static final String TAG = "SpiderGameScreenController";

    /*
     * CONST DATA
     */

    public static final int MENU_OPEN_HOME_CARDS_ID = 2000;



    /*
     * 'MAIN' DATA
     */

    private Controller controller;

    /**
     * Kept with its own type so that screen-specific methods such as setScoreOnUiThread and
     * getMainView need no cast; setSpiderGameScreen updates it together with the base class copy.
     */
    private SpiderGameScreen gameScreen;

    /**
     * Either the game restored by config.loadGame() or a fresh manager; either way it is
     * initialised and bound to this listener in the constructor.
     */
    protected SpiderGameManager gameManager;

    private AndroidDisplayManager dm;

    private final Configuration configuration;

    private Resources res;

    /**
     * One task instance, reused for every post; it only looks up homeCardsCont from the main view.
     */
    private InitViewsUiTask initViewsUiTask = new InitViewsUiTask();

    /**
     * One task instance, reused for every bar request. Each call overwrites its public flags, so
     * two posts queued before either runs both use the last values written.
     */
    private OpenCardBarUiTask openCardBarUiTask = new OpenCardBarUiTask();

    /*
     * GUI DATA
     */

    private ViewGroup homeCardsCont;

    /*
     * replace the GameConfig to SpiderConfig
     */

    private SpiderConfig config;

    /**
     * Starts at 0, which is not ORIENTATION_PORTRAIT. Until onConfigurationChanged stores a value,
     * the bar task and timer take their non-portrait branches.
     */
    private int orientation;

    /*
     * METHODS
     */

    public SpiderGameScreenController(Controller controller, SpiderGameScreen gameScreen) {
        super(controller, gameScreen);

        // getGameId() returns a constant, so calling it before the fields below are assigned is
        // fine.
        controller.putGameScreenController(getGameId(), this);

        // The screen object must also be an Android Context; the cast throws ClassCastException
        // otherwise.
        res = ((Context) gameScreen).getResources();

        this.controller = controller;
        setSpiderGameScreen(gameScreen);
        configuration = controller.getConfiguration();
        dm = (AndroidDisplayManager) controller.getDisplayManager();

        config = (SpiderConfig) configuration.getGameConfig(getGameId());

        // loadGame can yield null, for example when nothing was saved; a new manager replaces it
        // in that case.
        gameManager = (SpiderGameManager) config.loadGame();
        if (gameManager == null)
            gameManager = new SpiderGameManager();

        gameManager.init(controller, true);

        // The manager is handed to the base class before this is set as its listener, so callbacks
        // such as setScore and gameOver reach a fully wired controller.
        setGameManager(gameManager);
        gameManager.setGameListener(this);


    }

    @Override
    public int getGameId() {
        // This fixed id is used for controller registration, for the config lookup and for the
        // game-specific app-menu items.
        return 4;
    }

    public void setSpiderGameScreen(SpiderGameScreen gameScreen) {
        this.gameScreen = gameScreen;
        super.setGameScreen(gameScreen);
    }

    @Override
    public boolean appMenuSelected(int itemId) {
        // Becomes true when either the base class or the switch below handles the id, and false
        // only for ids neither knows.
        boolean b = true;
        if (!super.appMenuSelected(itemId)) {
            b = true;
            switch (itemId) {
                case MENU_OPEN_HOME_CARDS_ID:
                    // Toggles the bar: if the last run left it open, this requests a close, and
                    // the reverse. The permanently, openAnim and drawCompletedAction values left
                    // by the previous call are reused as they are.
                    openCardBarUiTask.showCardBar = !openCardBarUiTask.opened;
                    this.gameScreen.runOnUiThread(openCardBarUiTask);
                    break;

                default:
                    b = false;
                    break;

            }
        }
        return b;
    }

    @Override
    public void setScore(int score) {
        // The number is turned into text here; the screen method does the UI-thread hop.
        gameScreen.setScoreOnUiThread(String.valueOf(score));
    }

    @Override
    public void setCountMove(int count) {
        gameScreen.setCountMoveOnUiThread(String.valueOf(count));
    }

    @Override
    public void setPlayerBar(Collection<Integer> smartsId, Status status) {
        // DO NOTHING
    }

    public void deckClick() {
        // Draw requests are dropped while the screen is locked.
        if (!isLockScreen()) {
            gameManager.deckDraw();
        }
    }

    /**
     * Pass true when calling off the UI thread. With false the lookup runs right away on the
     * calling thread, which must then be the UI thread.
     */
    public void initViews(boolean uiTask) {
        if (uiTask) {
            gameScreen.runOnUiThread(initViewsUiTask);
        } else {
            initViewsUiTask.run();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored before initHomeCardConts, because both that method and the bar task branch on
        // this field.
        orientation = newConfig.orientation;
        initHomeCardConts(orientation);
    }

    @Override
    public void onOpenActionBar(boolean b) {
        if (App.i().DEBUG) Log.d(TAG, "onOpenActionBar " + b);
        super.onOpenActionBar(b);
        // Opening the action bar also shows the card bar without animation and not permanently, so
        // the auto-close timer starts.
        if (b)
            openCardsBar(true, false, false, null);
    }

    private void initHomeCardConts(int orientation) {
        // The toggle item must already exist in the action bar, and homeCardsCont must be set by
        // initViews first.
        ListMenuItem item = getActionBarItem(MENU_OPEN_HOME_CARDS_ID);

        // In portrait the container is always shown and the toggle item is hidden and disabled.
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            item.setEnable(false);
            item.setVisible(false);
            homeCardsCont.setVisibility(View.VISIBLE);
        } else {
            item.setEnable(true);
            item.setVisible(true);
            // In landscape the bar is closed, with a slide animation if it is visible, and the
            // toggle item becomes usable.
            openCardsBar(false, false, null);
        }

        updateActionBarOnUiThread(MENU_OPEN_HOME_CARDS_ID);
    }

    @Override
    public void openCardsBar(boolean opened, boolean permanently, Runnable drawCompletedAction) {
        // Public form; opening through it is always animated.
        openCardsBar(opened, permanently, true, drawCompletedAction);
    }

    /**
     * Copies every argument into the shared task before posting it, so the run sees this call's
     * values unless a later call overwrites them first.
     */
    void openCardsBar(boolean opened, boolean permanently, boolean openAnim, Runnable drawCompletedAction) {
        openCardBarUiTask.showCardBar = opened;
        openCardBarUiTask.drawCompletedAction = drawCompletedAction;
        openCardBarUiTask.openAnim = openAnim;
        openCardBarUiTask.permanently = permanently;
        gameScreen.runOnUiThread(openCardBarUiTask);
    }

    @Override
    public List<ListMenuItem> getActionBarItems() {
        // Only MENU_OPEN_HOME_CARDS_ID is handled in this class's appMenuSelected; the other ids
        // fall to the base class.
        List<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
        items.add(new ListMenuItem(MENU_OPEN_HOME_CARDS_ID, res.getText(R.string.onscreenmenu_score), R.drawable.ic_menu_left_right_green));
        items.add(new ListMenuItem(10, res.getText(R.string.onscreenmenu_undo), R.drawable.ic_menu_undo).setClickAnimated(true));
        items.add(new ListMenuItem(11, res.getText(R.string.onscreenmenu_redo), R.drawable.ic_menu_redo).setClickAnimated(true));
        items.add(new ListMenuItem(12, res.getText(R.string.onscreenmenu_options), R.drawable.ic_menu).setClickAnimated(true));
        return items;
    }

    @Override
    public List<ListMenuItem> getAppMenuItems() {
        List<ListMenuItem> items = new ArrayList<ListMenuItem>(16);

        items.add(new ListMenuItem(1, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
        items.add(new ListMenuItem(2, res.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        items.add(new ListMenuItem(3, res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
        items.add(new ListMenuItem(8, res.getString(R.string.settings_appearence_tabindicator), R.drawable.ic_menu_appearence));

        // Item with no text and no icon placed between the two groups of entries.
        items.add(new ListMenuItem(1000, null, 0));

        items.add(new ListMenuItem(4, res.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
        items.add(new ListMenuItem(5, res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
        items.add(new ListMenuItem(6, res.getString(R.string.menu_about), R.drawable.ic_menu_about));

        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
        // Adds the game-specific entries for id 4 after the fixed ones.
        getMenuGameItems((Context) getGameScreen(), gameItems, null, getGameId());
        items.addAll(gameItems);

        return items;
    }

    @Override
    public void showSettingScreen() {
        controller.showScreen(getGameScreen(), 1013);
    }

    @Override
    public void showStatisticScreen() {
        Context context = (Context) getGameScreen();

        // Inflated with no parent, because the dialog creator takes the view as its content.
        final View view = LayoutInflater.from(context).inflate(R.layout.spider_statistic, null);

        final StatisticList statisticList = gameManager.getStatisticList();

        final Spinner scoreSpinner = (Spinner) view.findViewById(R.id.score_select);

        // The spinner entries come from a string array, and their positions are used directly as
        // indexes into the StatisticList.
        ArrayAdapter<CharSequence> scoreAdapter = ArrayAdapter.createFromResource(context, R.array.spider_statistic_level, android.R.layout.simple_spinner_item);
        scoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scoreSpinner.setAdapter(scoreAdapter);
        // Selects the saved statistics slot before the listener is attached. Spinner still reports
        // the selection at its first layout, which fills the fields.
        scoreSpinner.setSelection(statisticList.getCurrentStatsId());

        final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long l) {
                // Reads the statistic only by position; the adapter view and row view may be null,
                // as in the reset path below.
                Statistic statistic = statisticList.getStatisticAt(position);
                TextView recordView = ((TextView) view.findViewById(R.id.record));
                TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);

                // Shows the first record's score, with its date appended in parentheses after the
                // localized "record" title.
                if (statistic.getRecordSize() > 0) {
                    StringBuffer title = new StringBuffer(res.getString(R.string.solit_stats_record));
                    Localization l10n = controller.getLocalization();
                    title.append(" (").append(l10n.getDate(statistic.getRecordAt(0).getData())).append(")");
                    titleRecordView.setText(title.toString());
                    recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
                }
                else {
                    // With no records, the score shows "-" and the title has no date.
                    recordView.setText("-");
                    titleRecordView.setText(R.string.solit_stats_record);
                }

                ((TextView) view.findViewById(R.id.solit_stats_total_game)).setText(String.valueOf(statistic.getTotalGame()));
                ((TextView) view.findViewById(R.id.solit_stats_winning)).setText(String.valueOf(statistic.getWinning()));
                ((TextView) view.findViewById(R.id.solit_stats_winning_percentage)).setText(String.valueOf(statistic.getWinningPercentage()));

                ((TextView) view.findViewById(R.id.solit_stats_max_profit_prefix)).setText(R.string.solit_stats_wins_row);
                ((TextView) view.findViewById(R.id.solit_stats_max_loss_prefix)).setText(R.string.solit_stats_loss_row);
                ((TextView) view.findViewById(R.id.solit_stats_current_profit_prefix)).setText(R.string.solit_stats_current_score);

                // A zero streak value is shown as "-" rather than 0.
                int profit = statistic.getProfit();
                int loss = statistic.getLoss();
                ((TextView) view.findViewById(R.id.solit_stats_max_profit)).setText(profit == 0 ? "-" : String.valueOf(profit));
                ((TextView) view.findViewById(R.id.solit_stats_max_loss)).setText(loss == 0 ? "-" : String.valueOf(loss));

                // The current-profit row is always hidden in this dialog.
                view.findViewById(R.id.current_profit_row).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        };

        scoreSpinner.setOnItemSelectedListener(itemSelectedListener);

        Button resetButton = (Button) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs only when the user confirms. It resets the selected slot, redraws the
                // fields by calling the listener directly, and then saves the whole list.
                Runnable yesAction = new Runnable() {
                    @Override
                    public void run() {
                        StatisticList statisticList = gameManager.getStatisticList();
                        statisticList.getStatisticAt(scoreSpinner.getSelectedItemPosition()).reset();
                        // Null adapter and view are fine, because onItemSelected reads only the
                        // position.
                        itemSelectedListener.onItemSelected(null, null, scoreSpinner.getSelectedItemPosition(), 0);

                        // Saving after the reset makes the cleared values persist past this
                        // dialog.
                        config.saveStatistic(statisticList);
                    }
                };

                AlertDialogCreator creator = new AlertDialogCreator();
                creator.setMessage(res.getText(R.string.solit_stats_dialog_reset));
                creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
                creator.setNegativeButton(res.getText(R.string.dialog_no), null);
                creator.setCancelable(true);

                // The confirmation dialog opens on top of the statistics dialog, which stays open.
                dm.showDialog(getGameScreen(), creator);
            }
        });

        // The outer dialog is created only after the spinner and button listeners are wired into
        // the view.
        AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.menu_stats));
        creator.setTitleIcon(R.drawable.icon_19_piediagram);
        creator.setView(view);
        creator.setCancelable(true);

        dm.showDialog(getGameScreen(), creator);
    }

    @Override
    public void gameOver(Statistic statistic) {
        // A new task is made for each call, so the statistic passed in is captured and the dialog
        // is built on the UI thread.
        ShowGameOverUiThread showGameOverTask = new ShowGameOverUiThread(this, statistic);
        getGameScreen().runOnUiThread(showGameOverTask);
    }

    @Override
    public void showWrongMove(int wrongMoveId) {
        // wrongMoveId is not used here; every wrong move shows the same message.
        dm.showMessage(getGameScreen(), res.getString(R.string.spider_game_dialog_wrong_move_1));
    }

    @Override
    public View getCardsView(View container) {
        return container.findViewById(R.id.table_cards);
    }

    /*
     * PRIVATE CLASSES
     */

    private final class InitViewsUiTask implements Runnable {

        @Override
        public void run() {
            if (App.i().DEBUG) Log.d(TAG, "initViews");

            View view = gameScreen.getMainView();

            // Every later bar operation reads this field, so this lookup must happen first.
            homeCardsCont = (ViewGroup) view.findViewById(R.id.home_cards);
        }

    }

    /**
     * Applies the latest open or close request to homeCardsCont. It tracks the bar's resulting
     * state in opened and owns the single auto-close timer; all fields are read and written on the
     * UI thread.
     */
    private final class OpenCardBarUiTask implements Runnable {

        /**
         * State after the last run; appMenuSelected reads it to decide which way to toggle.
         */
        public boolean opened = false;

        /**
         * The requested state for the next run: true to open, false to close.
         */
        public boolean showCardBar;

        /**
         * When false, opening skips the slide animation.
         */
        public boolean openAnim;

        /**
         * Run once the bar reaches the requested state, either at once or at the end of an
         * animation; it may be null.
         */
        public Runnable drawCompletedAction;

        /**
         * At most one countdown exists; each open request cancels the old one before starting
         * another.
         */
        private CountDownTimer timer;

        private OpenBarAnimationListener openBarAnimationListener = new OpenBarAnimationListener();

        private CloseBarAnimationListener closeBarAnimationListener = new CloseBarAnimationListener();

        /**
         * When true, opening starts no countdown. Each close clears it again.
         */
        public boolean permanently;

        @Override
        public void run() {
            // In portrait the container is always visible, so the request just completes and the
            // bar counts as open.
            if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if (drawCompletedAction != null) drawCompletedAction.run();
                opened = true;
            } else {
                Context context = (Context) getGameScreen();
                if (!showCardBar) {
                    if (App.i().DEBUG) Log.d(TAG, "OpenBarClickListener View.VISIBLE");
                    // Already hidden, so the close finishes at once with no animation.
                    if (homeCardsCont.getVisibility() == View.GONE) {
                        if (drawCompletedAction != null) drawCompletedAction.run();
                        opened = false;
                        permanently = false;
                    } else {
                        // The slide-right layout animation plays first; CloseBarAnimationListener
                        // then hides the container and runs the action. opened is cleared now,
                        // before the animation ends.
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_right);
                        animation.setAnimationListener(closeBarAnimationListener);
                        animation.setDuration(res.getInteger(R.integer.def_value_spider_animation_bar_duration));
                        LayoutAnimationController animationcontroller = new LayoutAnimationController(animation, 0);
                        homeCardsCont.setLayoutAnimation(animationcontroller);
                        homeCardsCont.scheduleLayoutAnimation();
                        homeCardsCont.invalidate();
                        opened = false;
                        permanently = false;
                    }
                } else {
                    // Cancelled first so that an older countdown cannot close the bar early after
                    // it is opened again.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    // Unless opened permanently, the bar closes itself after a delay
                    if (!permanently) {
                        // Counts down the resource value in milliseconds, ticking each second. If
                        // the resource were 5000, onFinish would close the bar about five seconds
                        // after opening.
                        timer = new BarCountDownTimer(res.getInteger(R.integer.def_value_spider_auto_close_bar_count), 1000);
                        timer.start();
                    }

                    // Already visible: the action runs at once and the countdown above still
                    // restarts.
                    if (homeCardsCont.getVisibility() == View.VISIBLE) {
                        if (drawCompletedAction != null) drawCompletedAction.run();
                        opened = true;
                    } else {
                        // Made visible before the animation is scheduled so that the layout
                        // animation has a shown view to act on.
                        homeCardsCont.setVisibility(View.VISIBLE);
                        // With no animation, no listener is attached, so drawCompletedAction does
                        // not run on this path.
                        if (openAnim) {

                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_left);
                            animation.setAnimationListener(openBarAnimationListener);
                            animation.setDuration(res.getInteger(R.integer.def_value_spider_animation_bar_duration));
                            LayoutAnimationController animationcontroller = new LayoutAnimationController(animation, 0);

                            homeCardsCont.setLayoutAnimation(animationcontroller);
                            homeCardsCont.scheduleLayoutAnimation();
                        }
                        homeCardsCont.invalidate();
                        opened = true;
                    }

                }
            }
        }

        /**
         * CountDownTimer calls back on the thread that created it; here that is the UI thread, so
         * calling run() from onFinish is allowed.
         */
        private final class BarCountDownTimer extends CountDownTimer {

            public BarCountDownTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
            }

            @Override
            public void onFinish() {
                // State is checked again at finish because it may have changed during the
                // countdown. The bar closes only if it is still visible, not permanent and not in
                // portrait.
                if (!permanently) {
                    if (orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                        if (homeCardsCont.getVisibility() == View.VISIBLE) {
                            showCardBar = false;
                            permanently = false;
                            run();
                        }
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }

        }

        private final class CloseBarAnimationListener implements Animation.AnimationListener {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits until the slide-out ends so that the animation is seen; the action
                // runs after the view is gone.
                homeCardsCont.setVisibility(View.GONE);
                if (drawCompletedAction != null) drawCompletedAction.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        }

        private final class OpenBarAnimationListener implements Animation.AnimationListener {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs the pending action once the slide-in ends.
                if (drawCompletedAction != null) drawCompletedAction.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        }

    }

    /**
     * Static, so it gets its controller through the constructor. It shows a non-cancellable
     * end-of-game dialog built from the given statistic.
     */
    public static final class ShowGameOverUiThread implements Runnable {

        private Statistic statistic;

        private GameScreenController gameScreenController;

        public ShowGameOverUiThread(GameScreenController gameScreenController, Statistic statistic) {
            this.statistic = statistic;
            this.gameScreenController = gameScreenController;
        }

        @Override
        public void run() {
            Controller controller = gameScreenController.getController();
            Localization l10n = controller.getLocalization();
            DisplayManager dm = controller.getDisplayManager();
            int score = statistic.getTotalScore();
            // The value shown as moves comes from getCurrentTime.
            int moves = statistic.getCurrentTime();

            Context context = (Context) gameScreenController.getGameScreen();
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.spider_game_over, null);

            TextView scoreView = (TextView) view.findViewById(R.id.score);
            TextView movesView = (TextView) view.findViewById(R.id.moves);
            TextView titleRecordView = ((TextView) view.findViewById(R.id.title_record));
            TextView recordView = ((TextView) view.findViewById(R.id.record));
            TextView totalGameView = ((TextView) view.findViewById(R.id.total_game));
            TextView winningView = ((TextView) view.findViewById(R.id.winning));
            TextView winningPercentageView = ((TextView) view.findViewById(R.id.winning_percentage));

            scoreView.setText(String.valueOf(score));
            movesView.setText(String.valueOf(moves));

            // With no records, the record title and value keep whatever the layout defines.
            if (statistic.getRecordSize() > 0) {
                StringBuffer title = new StringBuffer(l10n.getText(R.string.solit_stats_record));
                title.append(" (").append(l10n.getDate(statistic.getRecordAt(0).getData())).append(")");
                titleRecordView.setText(title.toString());
                recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
            }

            totalGameView.setText(String.valueOf(statistic.getTotalGame()));
            winningView.setText(String.valueOf(statistic.getWinning()));
            winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

            Runnable newGameAction = new Runnable() {
                @Override
                public void run() {
                    // Starts a new game through the manager with argument 0.
                    gameScreenController.getGameManager().startGame(0);
                }
            };
            Runnable exitAction = new Runnable() {
                @Override
                public void run() {
                    // Closes the game screen.
                    gameScreenController.getGameScreen().finish();
                }
            };

            AlertDialogCreator creator = new AlertDialogCreator();
            creator.setView(view);
            creator.setPositiveButton(l10n.getText(R.string.dialog_new_game), newGameAction);
            creator.setNegativeButton(l10n.getText(R.string.dialog_exit), exitAction);
            // Back cannot dismiss this dialog, so the player must choose a new game or exit.
            creator.setCancelable(false);

            dm.showDialog(gameScreenController.getGameScreen(), creator);
        }

    }

}
