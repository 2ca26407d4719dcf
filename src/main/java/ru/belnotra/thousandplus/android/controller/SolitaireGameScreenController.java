/*
 * Drives the solitaire game screen on Android. The constructor registers this controller under
 * game id 2 and restores a saved SolitaireGameManager from the solitaire config, or creates a new
 * one. It then sets itself as that manager's listener, so game events come back as setTime,
 * setScore, initTimeScore, requestAutoMoveCards and gameOver calls. Menu and action-bar item ids
 * are routed through appMenuSelected, where id 9 deals the next deck card; an optional sensor
 * controller does the same on its own clicks and is started and stopped with the activity. The
 * restart, statistics, auto-move and game-over dialogs are all built with AlertDialogCreator and
 * shown through the shared display manager.
 */
package ru.belnotra.thousandplus.android.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.cardsdk.client.localization.Localization;
import ru.belnotra.cardsdk.client.ui.AlertDialogCreator;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.GameScreen;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.thousandplus.android.R;
import ru.belnotra.thousandplus.android.activities.AndroidDisplayManager;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameListener;
import ru.belnotra.thousandplus.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.thousandplus.client.configuration.SolitaireConfig;
import ru.belnotra.thousandplus.client.ui.SolitaireGameScreen;

public class SolitaireGameScreenController extends AndroidGameScreenController implements SolitaireGameListener {

    /**
     * Controller passed to the constructor; supplies localization, configuration and screen
     * navigation.
     */
    protected Controller controller;

    /**
     * Manager of the current game, loaded from saved config or newly created; all game actions in
     * this class go through it.
     */
    protected SolitaireGameManager gameManager;

    /**
     * Display manager cast to the Android type; it shows every dialog built in this class.
     */
    protected AndroidDisplayManager dm;

    /**
     * Stays null when createSensorController returns null, which is why each use checks for null
     * first.
     */
    protected SensorController sensorController;

    private final Configuration configuration;

    /**
     * Solitaire config for this game id; it loads the saved game and saves statistics after a
     * reset.
     */
    private SolitaireConfig config;

    /**
     * Typed copy of the base-class screen, needed for solitaire-only calls such as setTime and
     * setScore; setSolitaireGameScreen sets both together.
     */
    private SolitaireGameScreen gameScreen;

    /**
     * Resources of the screen's Context, used for dialog and menu texts.
     */
    private Resources res;

    public SolitaireGameScreenController(Controller controller, SolitaireGameScreen gameScreen) {
        super(controller, gameScreen);
        // Registers this controller under getGameId(), which is 2, before anything else is set up.
        controller.putGameScreenController(getGameId(), this);
        Context context = (Context) gameScreen;
        res = context.getResources();
        this.controller = controller;
        setSolitaireGameScreen(gameScreen);
        configuration = controller.getConfiguration();
        dm = (AndroidDisplayManager) controller.getDisplayManager();
        config = (SolitaireConfig) configuration.getGameConfig(getGameId());
        // A null result from loadGame() means there is no saved game, so a new manager is created.
        // In both cases init runs before the manager is handed to the base class and given this
        // controller as listener.
        gameManager = (SolitaireGameManager) config.loadGame();
        if (gameManager == null) {
            gameManager = new SolitaireGameManager();
        }
        gameManager.init(controller, true);
        setGameManager(gameManager);
        gameManager.setGameListener(this);
        // The result may be null; all sensor setup below is skipped in that case.
        sensorController = SensorController.createSensorController(context);
        if (sensorController != null) {
            sensorController.setClickListener(new SensorDackBackClickListener());
            // This local shadows the config field; its isSensor() flag decides whether sensor
            // clicks are enabled from the start.
            SolitaireConfig config = (SolitaireConfig) getGameConfig();
            sensorController.setEnable(config.isSensor());
        }

    }

    @Override
    public int getGameId() {
        // Game id used to register this controller and to look up its config and game menu items.
        return 2;  // Solitaire
    }

    public int getTakeCard() {
        return gameManager.getTakeCard();
    }

    /**
     * Advances the deck; called for menu item 9 and for sensor clicks.
     */
    public void clickDeckBack() {
        gameManager.deckNext();
    }

    // -- MENU -------------------------------------------------------------------------

    @Override
    public boolean appMenuSelected(int itemId) {
        // The base class gets the first chance at each id. Only ids it does not consume reach the
        // switch, and any id other than 9 returns false.
        if (super.appMenuSelected(itemId)) {
            return true;
        }
        boolean result = true;
        switch (itemId) {
            case 9: // deck back
                // While the screen is locked the deck click is skipped, but item 9 still counts as
                // handled.
                if (!isLockScreen()) {
                    clickDeckBack();
                }
                break;
            default:
                result = false;
                break;

        }
        return result;
    }

    /**
     * Asks for confirmation to restart after an options change. Yes calls startGame(2); No has no
     * action.
     */
    public void showDialogAfteChangeOtions() {
        Runnable yesAction = new Runnable() {
            @Override
            public void run() {
                gameManager.startGame(2);
            }
        };

        final AlertDialogCreator creator = new AlertDialogCreator();
        creator.setMessage(res.getText(R.string.settings_dialog_confirm_restart));
        creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
        creator.setNegativeButton(res.getText(R.string.dialog_no), null);
        creator.setCancelable(true);
        dm.showDialog(getGameScreen(), creator);
    }

    // -- UI -------------------------------------------------------------------------

    public void setSolitaireGameScreen(SolitaireGameScreen gameScreen) {
        super.setGameScreen(gameScreen);
        this.gameScreen = gameScreen;
    }

    @Override
    public void setTime(int time) {
        // The time is shown as its plain number, for example 75 as "75".
        gameScreen.setTime(String.valueOf(time));
    }

    /**
     * Set only by initTimeScore; true for scoring mode 2, and it makes setScore add a dollar
     * prefix.
     */
    private boolean scoringVegas = false;

    @Override
    public void setScore(int score) {
        // In Vegas mode a score of -52 shows as "$-52"; otherwise it shows as "-52".
        if (scoringVegas) {
            gameScreen.setScore("$" + score);
        } else {
            gameScreen.setScore(String.valueOf(score));
        }
    }

    @Override
    public void initTimeScore(boolean visTime, boolean visScore, int scoring) {
        // -1 marks "no title". Any scoring value other than 1 or 2 passes a null title to the
        // screen and turns the dollar prefix off.
        int scoreTitleId = -1;
        CharSequence scoreTitle;
        switch (scoring) {
            case 1:
                scoreTitleId = R.string.solit_game_score;
                scoringVegas = false;
                break;
            case 2:
                scoreTitleId = R.string.solit_game_balans;
                scoringVegas = true;
                break;
            default:
                scoringVegas = false;
                break;
        }
        scoreTitle = scoreTitleId != -1 ? res.getText(scoreTitleId) : null;
        gameScreen.initTimeScore(visTime, visScore, scoreTitle);
    }

    @Override
    public void setEnableDealCross(Smart smart, boolean enable) {
        // The image tied to that smart is set to level 1 when dealing is enabled and level 0
        // otherwise.
        gameScreen.setImageLevel(smart, (enable) ? 1 : 0);
    }

    /**
     * Left empty, so nothing is updated for solitaire.
     */
    @Override
    public void setPlayerBar(Collection<Integer> smartsId, Status status) {
    }

    @Override
    public View getCardsView(View container) {
        // The cards area is the view with id table_cards inside the given container.
        return container.findViewById(R.id.table_cards);
    }

    public SensorController getSensorController() {
        return sensorController;
    }

    public void setSensorController(SensorController sensorController) {
        this.sensorController = sensorController;
    }

    // -- menu app --------------------------------------------------------------------

    /**
     * Return menu item list
     */
    @Override
    public List<ListMenuItem> getAppMenuItems() {
        // These ids are what appMenuSelected receives: 1 to 6 and 8 for the listed entries, 1000
        // for an entry with no title or icon, then the game items added by getMenuGameItems. The
        // capacity of 16 is only the initial size.
        List<ListMenuItem> items = new ArrayList<ListMenuItem>(16);

        items.add(new ListMenuItem(1, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
        items.add(new ListMenuItem(2, res.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
        items.add(new ListMenuItem(3, res.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
        items.add(new ListMenuItem(8, res.getString(R.string.settings_appearence_tabindicator),
                R.drawable.ic_menu_appearence));
        items.add(new ListMenuItem(1000, null, 0));
        items.add(new ListMenuItem(4, res.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
        items.add(new ListMenuItem(5, res.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
        items.add(new ListMenuItem(6, res.getString(R.string.menu_about), R.drawable.ic_menu_about));
        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
        getMenuGameItems((Context) getGameScreen(), gameItems, null, getGameId());
        items.addAll(gameItems);
        return items;
    }

    @Override
    public void onResumeActivity() {
        // The sensor starts before the base class resumes and, in onPauseActivity, stops before
        // the base class pauses; both only happen when a sensor exists.
        if (sensorController != null) {
            sensorController.start();
        }
        super.onResumeActivity();
    }

    @Override
    public void onPauseActivity() {
        if (sensorController != null) {
            sensorController.stop();
        }
        super.onPauseActivity();
    }

    // -- menu appbar --------------------------------------------------------------------

    /**
     * Return action bar item list
     */
    @Override
    public List<ListMenuItem> getActionBarItems() {
        // Item 9 is the deck action handled in appMenuSelected; items 10 to 12 animate on click
        // and are not handled in this class's switch.
        List<ListMenuItem> items = new ArrayList<ListMenuItem>(4);

        items.add(new ListMenuItem(9, null, R.drawable.ic_menu_draw));
        items.add(new ListMenuItem(10, null, R.drawable.ic_menu_undo).setClickAnimated(true));
        items.add(new ListMenuItem(11, null, R.drawable.ic_menu_redo).setClickAnimated(true));
        items.add(new ListMenuItem(12, null, R.drawable.ic_menu).setClickAnimated(true));

        return items;
    }

    @Override
    public void showSettingScreen() {
        // Opens screen 1008 from the current game screen.
        controller.showScreen(getGameScreen(), 1008);
    }

    @Override
    public void showStatisticScreen() {

        // The spinner chooses which statistic from the manager's list is shown, and its position
        // is used directly as the index into that list.
        final Context context = (Context) getGameScreen();
        final LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.solitaire_statistic, null);
        final StatisticList statisticList = gameManager.getStatisticList();
        final Spinner scoreSpinner = (Spinner) view.findViewById(R.id.score_select);

        ArrayAdapter<CharSequence> scoreAdapter = ArrayAdapter.createFromResource(context, R.array.statistic_score,
                android.R.layout.simple_spinner_item);
        scoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scoreSpinner.setAdapter(scoreAdapter);
        // Starts on the list's current statistic; the text fields below are filled only by the
        // listener.
        scoreSpinner.setSelection(statisticList.getCurrentStatsId());
        final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                final Statistic statistic = statisticList.getStatisticAt(position);
                // Statistic id 3 is treated as the no-score kind and id 2 as Vegas; both hide the
                // record row.
                final boolean noScore = (statistic.getId() == 3);
                final boolean vegas = (statistic.getId() == 2);

                final TableRow recordContView = (TableRow) view.findViewById(R.id.record_row);
                final TextView recordView = (TextView) view.findViewById(R.id.record);
                final TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
                recordContView.setVisibility((noScore || vegas) ? View.GONE : View.VISIBLE);

                // With at least one record, the title gets the first record's date in parentheses
                // and the value gets its score. With none, the value is "-" and the title has no
                // date.
                if (statistic.getRecordSize() > 0) {
                    final Localization l10n = controller.getLocalization();
                    final StringBuffer title = new StringBuffer(l10n.getText(R.string.solit_stats_record));
                    title.append(" (").append(l10n.getDate(statistic.getRecordAt(0).getData())).append(")");
                    titleRecordView.setText(title.toString());
                    recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
                } else {
                    recordView.setText("-");
                    titleRecordView.setText(R.string.solit_stats_record);
                }

                ((TextView) view.findViewById(R.id.solit_stats_total_game)).setText(String.valueOf(statistic
                        .getTotalGame()));
                ((TextView) view.findViewById(R.id.solit_stats_winning)).setText(String.valueOf(statistic
                        .getWinning()));
                ((TextView) view.findViewById(R.id.solit_stats_winning_percentage)).setText(String.valueOf(statistic
                        .getWinningPercentage()));

                ((TextView) view.findViewById(R.id.solit_stats_max_profit_prefix))
                        .setText((vegas) ? R.string.solit_stats_max_profit : R.string.solit_stats_wins_row);
                ((TextView) view.findViewById(R.id.solit_stats_max_loss_prefix)).setText((vegas) ? 
                        R.string.solit_stats_max_loss : R.string.solit_stats_loss_row);
                ((TextView) view.findViewById(R.id.solit_stats_current_profit_prefix)).setText((vegas) ? 
                        R.string.solit_stats_current_profit : R.string.solit_stats_current_score);

                // The prefix labels set just above use profit and loss wording only for Vegas. A
                // profit or loss of 0 is shown as "-": loss 0 gives "-", and loss 40 gives "40".
                int profit = statistic.getProfit();
                int loss = statistic.getLoss();

                ((TextView) view.findViewById(R.id.solit_stats_max_profit)).setText((profit == 0) ? "-" : String
                        .valueOf(profit));
                ((TextView) view.findViewById(R.id.solit_stats_max_loss)).setText((loss == 0) ? "-" : String
                        .valueOf(loss));

                // The current-profit row is hidden for every statistic.
                view.findViewById(R.id.current_profit_row).setVisibility(View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        scoreSpinner.setOnItemSelectedListener(itemSelectedListener);

        final Button resetButton = (Button) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Yes resets only the statistic selected in the spinner. It then refreshes the
                // fields by calling the listener directly with a null parent and view, which the
                // listener never reads, and saves the whole list through the solitaire config.
                Runnable yesAction = new Runnable() {
                    public void run() {
                        StatisticList statisticList = gameManager.getStatisticList();
                        statisticList.getStatisticAt(scoreSpinner.getSelectedItemPosition()).reset();
                        itemSelectedListener.onItemSelected(null, null, scoreSpinner.getSelectedItemPosition(), 0);
                        config.saveStatistic(statisticList);
                    }
                };

                final AlertDialogCreator creator = new AlertDialogCreator();
                creator.setMessage(res.getText(R.string.solit_stats_dialog_reset));
                creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
                creator.setNegativeButton(res.getText(R.string.dialog_no), null);
                creator.setCancelable(true);
                dm.showDialog(getGameScreen(), creator);
            }

        });

        // The main statistics dialog; the reset confirmation opens on top of it.
        final AlertDialogCreator creator = new AlertDialogCreator();
        creator.setTitle(res.getText(R.string.menu_stats));
        creator.setTitleIcon(R.drawable.icon_19_piediagram);
        creator.setView(view);
        creator.setCancelable(true);
        dm.showDialog(getGameScreen(), creator);

    }

    @Override
    public void requestAutoMoveCards(final GameManager.AnimateAction resumeAction) {
        // The result is set to 0 before asking, so the No button, which runs resumeAction
        // unchanged, resumes with 0. Yes sets 1 first and then runs it.
        resumeAction.setResult(0);
        Runnable yesAction = new Runnable() {
            public void run() {
                resumeAction.setResult(1);
                resumeAction.run();
            }
        };

        final AlertDialogCreator creator = new AlertDialogCreator();
        creator.setMessage(res.getText(R.string.solit_game_dialog_auto_move));
        creator.setPositiveButton(res.getText(R.string.dialog_yes), yesAction);
        creator.setNegativeButton(res.getText(R.string.dialog_no), resumeAction);
        creator.setCancelable(true);
        dm.showDialog(getGameScreen(), creator);
    }

    @Override
    public void gameOver(Statistic statistic) {
        // runOnUiThread runs the dialog-building task on the UI thread, because it inflates and
        // changes views.
        ShowGameOverUiThread showGameOverTask = new ShowGameOverUiThread(this, statistic);
        getGameScreen().runOnUiThread(showGameOverTask);
    }

    /**
     * Builds the solitaire end-of-game dialog from one Statistic: score, time, record and overall
     * game counts. It has New game and Exit buttons and cannot be cancelled.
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
            int time = statistic.getCurrentTime();
            // Statistic id 0 adds the bonus and total rows, id 3 shows no score, and other ids
            // show the plain score.
            final boolean scoreOnTime = (statistic.getId() == 0);
            final boolean noScore = (statistic.getId() == 3);

            final Context context = (Context) gameScreenController.getGameScreen();
            final LayoutInflater mInflater = LayoutInflater.from(context);
            final View view = mInflater.inflate(R.layout.solitaire_game_over, null);

            // score
            final TextView titleScoreView = (TextView) view.findViewById(R.id.title_score);
            final TextView scoreView = (TextView) view.findViewById(R.id.score);
            final TextView bonusScoreView = (TextView) view.findViewById(R.id.bonus_score);
            final TextView totalScoreView = (TextView) view.findViewById(R.id.total_score);
            final TableRow bonusContView = (TableRow) view.findViewById(R.id.bonus_score_row);
            final TableRow totalScoreContView = (TableRow) view.findViewById(R.id.total_score_row);
            // time
            final TextView titleTimeView = (TextView) view.findViewById(R.id.title_time);
            final TextView timeView = (TextView) view.findViewById(R.id.time);
            // record
            final TableRow recordContView = (TableRow) view.findViewById(R.id.record_row);
            final TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
            final TextView recordView = (TextView) view.findViewById(R.id.record);
            // stats
            final TextView totalGameView = (TextView) view.findViewById(R.id.total_game);
            final TextView winningView = (TextView) view.findViewById(R.id.winning);
            final TextView winningPercentageView = (TextView) view.findViewById(R.id.winning_percentage);

            // For the no-score kind, the score title is disabled and the score value shows "-".
            titleScoreView.setEnabled(!noScore);
            scoreView.setText((noScore) ? "-" : String.valueOf(score));

            // A time of 0 or less shows "-" with the time title disabled.
            titleTimeView.setEnabled(time > 0);
            timeView.setText((time > 0) ? String.valueOf(time) : "-");

            bonusContView.setVisibility((scoreOnTime) ? View.VISIBLE : View.GONE);
            totalScoreContView.setVisibility((scoreOnTime) ? View.VISIBLE : View.GONE);

            // Bonus and total are always filled in, though their rows are visible only for id 0.
            bonusScoreView.setText(String.valueOf(statistic.getBonus()));
            totalScoreView.setText(String.valueOf(score));

            // For id 0 the score row is overwritten with getCuurentScore(), while the total row
            // keeps getTotalScore().
            if (scoreOnTime) {
                scoreView.setText(String.valueOf(statistic.getCuurentScore()));
            }

            recordContView.setVisibility((noScore) ? View.GONE : View.VISIBLE);
            // Without records, the record title and value keep whatever the layout sets.
            if (statistic.getRecordSize() > 0) {
                final StringBuffer title = new StringBuffer(l10n.getText(R.string.solit_stats_record));
                title.append(" (").append(l10n.getDate(statistic.getRecordAt(0).getData())).append(")");
                titleRecordView.setText(title.toString());
                recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
            }

            totalGameView.setText(String.valueOf(statistic.getTotalGame()));
            winningView.setText(String.valueOf(statistic.getWinning()));
            winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

            final Runnable newGameAction = new Runnable() {
                @Override
                public void run() {
                    // Starts a new game with startGame(0); unlike the multi-player dialog, it does
                    // not save first.
                    gameScreenController.getGameManager().startGame(0);
                }
            };

            final Runnable exitAction = new Runnable() {
                @Override
                public void run() {
                    // Finishes the game screen's activity.
                    gameScreenController.getGameScreen().finish();
                }
            };

            final AlertDialogCreator creator = new AlertDialogCreator();
            creator.setView(view);
            creator.setPositiveButton(l10n.getText(R.string.dialog_new_game), newGameAction);
            creator.setNegativeButton(l10n.getText(R.string.dialog_exit), exitAction);
            // Not cancelable, so the dialog closes only through New game or Exit.
            creator.setCancelable(false);
            dm.showDialog(gameScreenController.getGameScreen(), creator);

        }

    }

    /**
     * Sensor clicks call clickDeckBack directly, without the lock check that appMenuSelected
     * applies to item 9.
     */
    private final class SensorDackBackClickListener implements SensorController.SensorClickListener {

        @Override
        public void onClick() {
            clickDeckBack();
        }

    }

    final class ListMenuItemClickListener implements AdapterView.OnItemClickListener, Runnable {

        /**
         * Id of the list-menu dialog to dismiss; -1 means there is none.
         */
        private int listMenuDialogId = -1;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            GameScreen screen = getGameScreen();
            // capture the id before it is reset below
            final int dialogId = listMenuDialogId;
            // The dismiss runs 200 ms later with the captured id, while the selected item is
            // handled at once below.
            screen.getMainView().postDelayed(new Runnable() {
                public void run() {
                    dm.dismissDialog(getGameScreen(), dialogId);
                }
            }, 200);
            listMenuDialogId = -1;
            // The row id, cast to int, is the menu item id, so the selection goes through the same
            // handler as the other menu items.
            appMenuSelected((int) id);
        }

        public void run() {
            // Clears the stored dialog id, so a later click has no dialog to dismiss.
            listMenuDialogId = -1;
        }

    }

}
