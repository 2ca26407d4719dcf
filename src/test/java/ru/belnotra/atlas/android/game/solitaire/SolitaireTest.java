/*
 * Robolectric tests that play Klondike through the running solitaire activity, plus plain unit
 * checks of the referee and the auto-move search. start writes the preferences, selects the game,
 * starts the activity and fetches the controller, the game manager and its game space. Every
 * action then calls idle, which pumps the looper until the game thread is parked for input. Moves
 * are written as the step strings described on WIN, and step turns them into draws, taps or drags
 * on pack values read from the game space. The shared fields are per-test state that finish tears
 * down.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivityController;
import ru.belnotra.atlas.android.activities.solitaire.SolitairePreferenceWithHeaders;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.android.widget.CardTapListener;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.solitaire.Referee;

import static org.junit.Assert.*;
import static ru.belnotra.atlas.android.Screens.str;
import static org.robolectric.Shadows.shadowOf;

/** Solitaire (Klondike) from the launcher (game 2): deal, draw, moves, undo, scoring, game over, statistics, settings. */
@RunWith(RobolectricTestRunner.class)
public class SolitaireTest {
    /** A single-pass win of seed 1000 (R.array.solitaireSeeds01[0]) found by a search under the game's rules:
     *  "d" draws, "wh"/"a>h" taps the waste/column top home, "w>b" drags the waste top onto column b,
     *  "a:k>b" drags the top k cards of column a onto column b. */
    static final String WIN = "0:1>5 1:1>2 1:1>5 4:1>2 3:1>4 3:1>5 3:1>4 3>h 6:1>2 6:1>0 d wh d wh d d w>1 d d w>5 d wh "
        + "d w>0 w>0 d d d d w>3 5:5>3 5:1>4 d d d d w>3 d d wh d wh wh d w>6 2:4>6 2:1>0 5:1>2 d wh d w>3 w>3 5:1>3 "
        + "5:1>1 5>h w>3 w>0 w>1 w>0 4:4>0 4:1>6 4:1>1 6:7>4 6>h wh 6>h 3>h 0>h 3>h 0>h 3>h 0>h 3>h 6>h 6>h 4>h 0>h "
        + "4>h wh 4>h 4>h 1>h 2:2>0 d wh 0>h 0>h 3>h 0>h 0>h 3>h 3>h 0>h 3>h 0>h 3>h 0>h 4:2>3 4>h 0>h 3:3>4 3>h d wh "
        + "4>h 1>h 4>h 1>h 4>h 1>h 4>h";

    /**
     * Filled in by start and read by every helper; finish only acts on ctl and gm when they are
     * non-null, so it may run before any start, as the loop tests do.
     */
    ActivityController<? extends Activity> ctl;
    Activity a;
    SolitaireActivityController c;
    SolitaireGameManager gm;
    GameSpace gs;

    /**
     * All solitaire settings are written to and read from this one preferences file, both before
     * start and in the middle of a test.
     */
    static SharedPreferences prefs() {
        return Screens.prefs("_preferences_solitaire");
    }

    /**
     * Settings come as key/value pairs, so an odd count makes settings[i + 1] throw; start(draw,
     * "3", lefthanded, "false") stores draw as the string "3" and lefthanded as the boolean false.
     */
    void start(String... settings) throws Exception {
        Screens.reset();
        // Animations off and auto move off are written first, so a pair given in settings with the
        // same key is put later and wins.
        SharedPreferences.Editor e = prefs().edit().putString(str(R.string.config_key_anim_move), "0")
            .putString(str(R.string.config_key_anim_dealing), "0").putBoolean(str(R.string.config_key_auto_move), false);
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1].matches("true|false"))
                e.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
            else
                e.putString(settings[i], settings[i + 1]);
        // commit writes synchronously, so the activity started next already sees these values.
        e.commit();
        Screens.select(2);
        ctl = Screens.start(1000);
        a = ctl.get();
        // The controller is looked up from the app's controller for this activity, and gm and gs
        // are taken from it, so every helper below works on the live game.
        c = SolitaireActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        gm = (SolitaireGameManager) c.getGamePlayMechanics();
        // The game space is read from the manager's gf field; the tests inspect and set its packs,
        // seed, flags and referee directly.
        gs = Screens.field(gm, GameManager.class, "gf");
        // Waits for the game thread to finish its startup before the test acts.
        idle();
    }

    @After
    public void finish() {
        // Stopping the activity before cancelling the thread mirrors the normal shutdown order;
        // the explicit calls in the loop tests end one session before the next start.
        if (ctl != null)
            ctl.pause().stop().destroy();
        if (gm != null)
            gm.cancelGameThread();
    }

    /** Pumps until the game thread waits for billets with none queued and the cards unlocked, or has ended. */
    void idle() {
        // Every action that hands work to the game thread must be followed by this, or the
        // assertions would read a layout that is still changing.
        Screens.settle(this::waiting);
    }

    /**
     * Without a thread, or with a dead one, there is nothing left to wait for; otherwise the UI
     * lock flag must be clear and the billet stack empty before the parked state counts.
     */
    boolean waiting() {
        Thread t = gm.getGameThread();
        // waiting for billets, or in the short sleep before that wait
        return t == null || !t.isAlive() || !gm.getLockUiFlag(6) && gs.billetStack.isEmpty() && Screens.parked(t, true);
    }

    /**
     * Passes the menu id straight to the controller with no menu item, then waits for the game
     * thread.
     */
    void menu(int id) {
        c.appMenuSelected(id, null);
        idle();
    }

    /**
     * The seed has to be set before menu(2), since the deal that menu(2) starts reads it.
     */
    void deal(int seed) {
        gs.shuffleSeed = seed;
        menu(2);
    }

    PackList col(int x) {
        return PacksFactory.getColumnList(gs.packs, x);
    }

    /**
     * An empty column yields its blank value, so a drag onto top(x) of an empty column targets the
     * blank, as dragsCardsByTheRulesOfKlondike does.
     */
    int top(int x) {
        PackList l = col(x);
        int n = l.getPackCount();
        return n == 0 ? gs.columnBlanks[x] : l.get(n - 1);
    }

    int closed() {
        return PacksFactory.getClosedDeckList(gs.packs).getPackCount();
    }

    int open() {
        return PacksFactory.getOpenDeckList(gs.packs).getPackCount();
    }

    /**
     * The last pack of the open deck list is the waste card that is shown and playable.
     */
    int waste() {
        return PacksFactory.getOpenDeckList(gs.packs).get(open() - 1);
    }

    /**
     * Index -1 reads the home piles as a whole; the won game compares this count with 52.
     */
    int home() {
        return PacksFactory.getHomeList(gs.packs, -1).getPackCount();
    }

    /**
     * The string of the whole pack array works as a snapshot, so two layouts count as equal only
     * if every pack value matches.
     */
    String layout() {
        return Arrays.toString(gs.packs);
    }

    /** Drops pack onto target as the drag listener does on release. */
    boolean drag(int pack, int target) {
        List<View> views = new ArrayList<>();
        List<FlyAction> fa = new ArrayList<>();
        // Called first, as a touch-down does, so the controller has the targets of the dragged
        // pack before building the move.
        c.getTargetViews(pack);
        c.createViewsActionsToMove(pack, target, views, fa);
        // No fly actions means the rules refused the move; nothing has been changed, so false is
        // returned without waiting.
        if (fa.isEmpty())
            return false;
        c.moveByUser(fa, true);
        idle();
        return true;
    }

    /** A short tap on a card (tap-to-move): touch-down collects the targets, the tap picks one. */
    boolean tap(int pack) {
        c.getTargetViews(pack);
        // onDoubleClick returns whether a target was found and the card moved, and step asserts on
        // that result.
        boolean moved = new CardTapListener(c).onDoubleClick(pack);
        idle();
        return moved;
    }

    /**
     * Example: "5:5>3" gives x = 5 and k = 5 from the text between ':' and '>', and so drags
     * col(5).get(count - 5), the fifth card from the column's end, onto top(3). Column digits are
     * single characters, so only columns 0 to 9 can be named.
     */
    void step(String m) {
        boolean ok = true;
        if (m.equals("d")) {
            c.doDrawDeck();
            idle();
        }
        else if (m.equals("wh"))
            ok = tap(waste());
        else if (m.endsWith(">h"))
            ok = tap(top(m.charAt(0) - '0'));
        else if (m.startsWith("w>"))
            ok = drag(waste(), top(m.charAt(2) - '0'));
        else {
            int x = m.charAt(0) - '0', k = Integer.parseInt(m.substring(2, m.indexOf('>')));
            ok = drag(col(x).get(col(x).getPackCount() - k), top(m.charAt(m.length() - 1) - '0'));
        }
        // The failing step string becomes the assertion message, which shows where a scripted game
        // went wrong.
        assertTrue(m, ok);
    }

    DialogFragment dialog(int tag) {
        // Dialogs are shown under the decimal string of their int tag, so dialog(6) looks up tag
        // "6".
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(String.valueOf(tag));
    }

    /** The app's deal for a seed: column x from the top, cards 0..51 shuffled and dealt row by row from the end. */
    static int[][] expectedColumns(int seed) {
        List<Integer> d = new ArrayList<>();
        for (int i = 0; i < 52; i++)
            d.add(i);
        Collections.shuffle(d, new Random(seed));
        int[][] cols = new int[7][];
        int k = 51;
        for (int x = 0; x < 7; x++)
            cols[x] = new int[x + 1];
        for (int r = 0; r < 7; r++)
            for (int x = r; x < 7; x++)
                cols[x][r] = d.get(k--);
        return cols;
    }

    @Test
    public void dealsRestartsAndDealsAWinningDeal() throws Exception {
        start();
        deal(1000);
        int[][] expected = expectedColumns(1000);
        for (int x = 0; x < 7; x++) {
            assertEquals(x + 1, col(x).getPackCount());
            for (int y = 0; y <= x; y++) {
                assertEquals(expected[x][y], Pack.getCard(col(x).get(y)));
                // In each column only the entry at y == x, the last one dealt to it, carries flag
                // 8192.
                assertEquals(y == x, Pack.isFlag(col(x).get(y), 8192));
            }
        }
        assertEquals(24, closed());
        String dealt = layout();
        step("0:1>5");
        step("d");
        // The same seed is still in the game space, so menu(2) redeals it and the layout matches
        // the first deal even after a move and a draw.
        menu(2);
        assertEquals(dealt, layout());
        // menu(8) picks its own seed; the assertions check that it comes from solitaireSeeds01 and
        // that it sets game flag 3, which menu(1) clears again.
        menu(8);
        int seed = gs.shuffleSeed;
        boolean listed = false;
        for (int s : a.getResources().getIntArray(R.array.solitaireSeeds01))
            listed |= s == seed;
        assertTrue("winning seed " + seed, listed);
        assertTrue(gs.flags.get(3));
        menu(1);
        assertFalse(gs.flags.get(3));
        // The restarted deal and the winning deal were left unfinished: two losses without score (id 3).
        Statistic s = gm.getStatisticList().getStatisticAt(3);
        assertEquals(2, s.getTotalGame());
        assertEquals(0, s.getWinning());
    }

    /** Every pile and column, the stock and three cards fanned on the waste show whole in the screen, above the
     *  menu bar, in the right- and the left-handed layout; the left-handed one plays by drag and a tap on the stock. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEveryPileWholeInEitherHandsLayout() throws Exception {
        for (String left : new String[] {"false", "true"}) {
            // On the first pass ctl is null and nothing happens; on the second pass it ends the
            // right-handed session, so the code after the loop runs in the left-handed layout.
            finish();
            start(str(R.string.config_key_draw), "3", str(R.string.configKeyLefthanded), left);
            deal(1000);
            step("d");
            Screens.assertClearOfMenuBar(a, a.findViewById(R.id.table_cards));
        }
        step("0:1>5");
        // With draw three, the step "d" had already opened three cards, and clicking the stock's
        // blank view opens three more, giving 6.
        c.getCardContainers().getCardLayouts(0, 7).getBlankView().performClick();
        idle();
        assertEquals(6, open());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEveryPileWholeOnAPhoneSizedScreen() throws Exception {
        // Runs the same body again under this class's phone-sized qualifier.
        showsEveryPileWholeInEitherHandsLayout();
    }

    /** Built in landscape and turned upright, every pile of either hands' layout lies whole inside the screen. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEveryPileWholeAfterATurnUpright() throws Exception {
        for (String left : new String[] {"false", "true"}) {
            finish();
            RuntimeEnvironment.setQualifiers("+land"); // the turn before left the phone upright
            start(str(R.string.configKeyLefthanded), left);
            // With the landscape qualifier set first, the activity is built in landscape and then
            // turned, so the assertion checks the layout after the turn.
            Screens.turn(ctl, false);
            Screens.assertClearOfMenuBar(a, a.findViewById(R.id.table_cards));
        }
    }

    @Test
    public void drawsOneOrThreeAndRecyclesTheStock() throws Exception {
        start();
        deal(1000);
        PackList deck = PacksFactory.getClosedDeckList(gs.packs);
        // Index 23 is the last of the 24 stock cards, and the assertion after the first draw shows
        // that it is the one drawn first; index 22 comes next.
        int first = Pack.getCard(deck.get(23)), second = Pack.getCard(deck.get(22));
        c.getCardContainers().getCardLayouts(0, 7).getBlankView().performClick();
        idle();
        assertEquals(1, open());
        assertEquals(first, Pack.getCard(waste()));
        // menu(9) draws as well: the waste now shows the second card.
        menu(9);
        assertEquals(second, Pack.getCard(waste()));
        // Draws 2 to 23 make 24 in all, which empties the stock; the next draw turns the whole
        // waste back into a stock of 24 with the first card again at index 23.
        for (int i = 2; i < 24; i++)
            c.doDrawDeck();
        idle();
        assertEquals(0, closed());
        c.doDrawDeck();
        idle();
        assertEquals(24, closed());
        assertEquals(0, open());
        assertEquals(first, Pack.getCard(PacksFactory.getClosedDeckList(gs.packs).get(23)));
        // The draw setting changes while the game is running, and the redeal of the same seed
        // picks it up: one draw opens 3 cards, 21 stay in the stock, and the first card lies at
        // the bottom of the waste.
        prefs().edit().putString(str(R.string.config_key_draw), "3").commit();
        deal(1000);
        c.doDrawDeck();
        idle();
        assertEquals(3, open());
        assertEquals(21, closed());
        assertEquals(first, Pack.getCard(PacksFactory.getOpenDeckList(gs.packs).get(0)));
    }

    @Test
    public void dragsCardsByTheRulesOfKlondike() throws Exception {
        start();
        deal(1000);
        String dealt = layout();
        // Both refused drags must leave every pack untouched, which the layout comparison below
        // confirms.
        assertFalse(drag(top(1), top(3)));
        assertFalse(drag(top(3), top(0)));
        assertEquals(dealt, layout());
        step("0:1>5");
        assertEquals(0, col(0).getPackCount());
        // Column 0 held a single card and column 5 held six, hence 0 and 7.
        assertEquals(7, col(5).getPackCount());
        step("1:1>2");
        // After its top card moves, the card left uncovered in column 1 carries flag 8192, like
        // the last card of each column in the deal.
        assertTrue(Pack.isFlag(top(1), 8192));
        // An empty column takes a king only.
        assertFalse(drag(top(1), gs.columnBlanks[0]));
    }

    @Test
    public void movesByTapSelectAndTapToMove() throws Exception {
        // With move by click only on, a first click selects a card and a second click on a target
        // moves it.
        start(str(R.string.config_key_move_by_click_only), "true");
        deal(1000);
        int card = top(0), target = top(5);
        c.getCardContainers().findViewByPack(card).performClick();
        // The selection is stored as the card's card-and-deck value, not as the full pack value
        // with its flags.
        assertEquals(Pack.getCardNDeck(card), c.getLastSelectCard());
        c.getCardContainers().findViewByPack(target).performClick();
        idle();
        assertEquals(0, col(0).getPackCount());
        assertEquals(Pack.getCard(card), Pack.getCard(top(5)));
        // These steps leave column 3 with the uncovered ace on top.
        for (String m : "1:1>2 1:1>5 4:1>2 3:1>4 3:1>5 3:1>4".split(" "))
            step(m);
        // The uncovered ace goes home with a tap.
        assertTrue(tap(top(3)));
        assertEquals(1, home());
    }

    @Test
    public void autoMovesCardsHomeWhenSet() throws Exception {
        start(str(R.string.config_key_auto_move), "true");
        deal(1000);
        // The first card of the stock is the ace of spades, the last move uncovers the ace of clubs.
        step("d");
        // The draw alone puts the ace on the waste, and auto move sends it home with no tap.
        assertEquals(1, home());
        for (String m : "0:1>5 1:1>2 1:1>5 4:1>2 3:1>4 3:1>5 3:1>4".split(" "))
            step(m);
        assertEquals(2, home());
        // The three steps that take cards from column 3 leave one card of its four; auto move
        // sends that ace home, so the column is empty.
        assertEquals(0, col(3).getPackCount());
    }

    @Test
    public void offersToMoveAllHomeAndEndsTheWonGame() throws Exception {
        start();
        deal(1000);
        String[] steps = WIN.split(" ");
        int i = 0;
        // Plays the scripted win only until dialog 6 appears; the assertion then checks that it
        // came before the script ran out.
        while (dialog(6) == null)
            step(steps[i++]);
        assertTrue("offered at step " + i, i < steps.length);
        Screens.click(dialog(6), DialogInterface.BUTTON_POSITIVE, 200);
        idle();
        Screens.pump(500);
        // Accepting dialog 6 finishes the game: all 52 cards are home, dialog 3 and the game-over
        // text show, and the statistics record one win in one game.
        assertEquals(52, home());
        assertNotNull(dialog(3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gameArenaGameOverText).getVisibility());
        Statistic s = gm.getStatisticList().getStatisticAt(3);
        assertEquals(1, s.getWinning());
        assertEquals(1, s.getTotalGame());
        // Confirming dialog 3 starts a fresh deal: a full stock of 24 and empty homes.
        Screens.click(dialog(3), DialogInterface.BUTTON_POSITIVE, 200);
        idle();
        assertEquals(24, closed());
        assertEquals(0, home());
    }

    @Test
    public void undoesAndRedoesMoves() throws Exception {
        start();
        deal(1000);
        String dealt = layout();
        step("0:1>5");
        step("1:1>2");
        String moved = layout();
        step("d");
        // Each menu(10) steps back one action: the first undoes the draw, and two more undo both
        // moves back to the deal.
        menu(10);
        assertEquals(moved, layout());
        menu(10);
        menu(10);
        assertEquals(dealt, layout());
        // Two menu(11) steps redo the two moves, so the layout matches the snapshot taken before
        // the draw.
        menu(11);
        menu(11);
        assertEquals(moved, layout());
        assertTrue(Pack.isFlag(top(1), 8192));
    }

    @Test
    public void scoresVegasStandardAndTime() throws Exception {
        // Scoring value 2 together with saving the score makes the score carry over between deals:
        // -52 at start and -104 after menu(1) starts another deal.
        start(str(R.string.config_key_scoring), "2", str(R.string.config_key_savescore), "true");
        TextView score = a.findViewById(R.id.score_text);
        assertEquals(View.VISIBLE, score.getVisibility());
        assertTrue(score.getText().toString(), score.getText().toString().endsWith("$-52"));
        menu(1);
        assertTrue(score.getText().toString(), score.getText().toString().endsWith("$-104"));
        prefs().edit().putString(str(R.string.config_key_scoring), "1")
            .putBoolean(str(R.string.config_key_solitaire_timed), true).commit();
        deal(1000);
        TextView time = a.findViewById(R.id.time_text);
        assertEquals(View.VISIBLE, time.getVisibility());
        // After the switch to scoring value 1 and a redeal, the referee reports statistics id 0.
        assertEquals(0, gs.referee.currentStatsId);
        for (String m : "0:1>5 1:1>2 1:1>5 4:1>2 3:1>4 3:1>5 3:1>4 3>h".split(" "))
            step(m);
        // The seven moves and the final tap home, which sends the uncovered ace home, add up to 35
        // in this scoring.
        assertEquals(35, gs.referee.getScore());
        // The score shown is the one of the entry the settings list under value 1.
        List<String> values = Arrays.asList(a.getResources().getStringArray(R.array.settings_solitaire_scoring_values));
        assertEquals("Standard", a.getResources().getStringArray(R.array.settings_solitaire_scoring_entries)[values.indexOf("1")]);
        assertTrue(score.getText().toString(), score.getText().toString().endsWith("35"));
        // After 3000 ms of looper time at least 2 seconds have been counted; the expected text
        // "0:0" plus the time holds only for single-digit seconds.
        Screens.pump(3000);
        assertTrue(gs.referee.time >= 2);
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("0:0" + gs.referee.time));
    }

    @Test
    public void showsAndResetsStatistics() throws Exception {
        start();
        // Each menu(1) counts the game it leaves, so two calls give a total of 2 for statistics id
        // 3.
        menu(1);
        menu(1);
        assertEquals(2, gm.getStatisticList().getStatisticAt(3).getTotalGame());
        menu(4);
        DialogFragment d = dialog(5);
        Spinner levels = d.getDialog().findViewById(R.id.score_select);
        // The level spinner of dialog 5 has four items and opens on position 3, the same index the
        // test reads from the statistics list.
        assertEquals(4, levels.getCount());
        assertEquals(3, levels.getSelectedItemPosition());
        assertEquals("2", ((TextView) d.getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
        // The reset button opens the confirmation dialog 4; after it is confirmed, both the stored
        // total and the text in the open dialog 5 show 0.
        d.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        Screens.click(dialog(4), DialogInterface.BUTTON_POSITIVE, 200);
        assertEquals(0, gm.getStatisticList().getStatisticAt(3).getTotalGame());
        assertEquals("0", ((TextView) dialog(5).getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
    }

    @Test
    public void opensSettingsAndDrawsByTheProximitySensor() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity sensor is added before start, so the activity started with the jedi
        // setting on can find it.
        shadowOf(sm).addSensor(proximity);
        start(str(R.string.config_key_jedi), "true");
        deal(1000);
        menu(3);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SolitairePreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
        // The settings activity is built from the intent the game sent, and its headers are read
        // directly; it is finished again before the sensor part.
        PreferenceActivity settings = Robolectric.buildActivity(SolitairePreferenceWithHeaders.class, intent).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        assertEquals(3, headers.size());
        assertTrue(headers.get(0).fragment.endsWith("SolitaireGameOptionsFragment"));
        assertTrue(headers.get(1).fragment.endsWith("SolitairePreferenceOther"));
        settings.finish();
        // Both the looper clock and the wall clock move past 2100 ms before the sensor event is
        // sent.
        Screens.pump(2100);
        Thread.sleep(2100);
        // A proximity reading of 0 makes the game draw, which opens one card.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
            .setValues(new float[]{0}).build());
        idle();
        assertEquals(1, open());
    }

    @Test
    public void continuesASavedGameAfterTheActivityIsRecreated() throws Exception {
        start();
        deal(1000);
        step("0:1>5");
        step("d");
        String played = layout();
        // recreate replaces the activity, but the same controller c and game manager carry on, so
        // the layout and the one open card survive.
        a.recreate();
        Screens.pump(1000);
        idle();
        assertEquals(played, layout());
        assertEquals(1, open());
        // The cards show in the new activity's own tree, not in the old one's (a) detached views.
        Activity b = ctl.get();
        assertNotSame(a, b);
        View shown = c.getCardContainers().findViewByPack(waste());
        // The waste card's view must hang under the new activity's deck_face and be shown there.
        assertSame(b.findViewById(R.id.deck_face), shown.getParent());
        assertTrue(shown.isShown());
        // The stored game space matches the played layout, and a further draw still works, opening
        // a second card.
        GameSpace saved = (GameSpace) ((SolitaireConfig) c.getGameConfig()).loadGameSpace();
        assertEquals(played, Arrays.toString(saved.packs));
        step("d");
        assertEquals(2, open());
    }

    @Test
    public void refereesScoreStandardVegasAndNoScore() {
        // Trace: 5 after the first move, +10 gives 15, and the reverse move takes off 15, back to
        // 0. The next two moves leave 0, and the count-3 moves plus ten ticks end at 28.
        Referee std = RefereeSolitaire.getInstance(1, true);
        std.prepare(false);
        assertEquals(0, std.currentStatsId);
        std.move(acts(8, 6), 1);
        assertEquals(5, std.getScore());
        std.move(acts(6, 5), 1);
        assertEquals(15, std.getScore());
        std.move(acts(5, 6), 1);
        assertEquals(0, std.getScore());
        std.move(acts(8, 5), 1);
        std.move(acts(8, 7), 1);
        assertEquals(0, std.getScore());
        for (int i = 0; i < 3; i++)
            std.move(acts(6, 5), 3);
        for (int i = 0; i < 10; i++)
            std.onTick();
        assertEquals(28, std.getScore());
        assertTrue(std.isAvailableViewDeck(1));

        // Vegas starts a prepared deal at -52; two moves worth 5 each and one reverse worth -5
        // give -47. prepare(true) keeps the total (-47 - 52 = -99), while prepare(false) starts
        // again from -52.
        Referee vegas = RefereeSolitaire.getInstance(2, true);
        vegas.prepare(true);
        assertEquals(2, vegas.currentStatsId);
        assertEquals(-52, vegas.getScore());
        vegas.move(acts(6, 5), 1);
        vegas.move(acts(6, 5), 1);
        vegas.move(acts(5, 6), 1);
        assertEquals(-47, vegas.getScore());
        vegas.prepare(true);
        assertEquals(-99, vegas.getScore());
        vegas.prepare(false);
        assertEquals(-52, vegas.getScore());
        // Draw one: a single pass; draw three: three passes.
        assertTrue(vegas.isAvailableViewDeck(1));
        vegas.viewDeck();
        // After one viewDeck, draw one is out of passes but draw three still has some; after three
        // in all, draw three is out too.
        assertFalse(vegas.isAvailableViewDeck(1));
        assertTrue(vegas.isAvailableViewDeck(3));
        vegas.viewDeck();
        vegas.viewDeck();
        assertFalse(vegas.isAvailableViewDeck(3));

        // Without scoring, the referee keeps 0 through moves and stock passes, never runs out of
        // passes and still starts the timer.
        Referee none = RefereeSolitaire.getInstance(0, true);
        none.prepare(false);
        assertEquals(RefereeSolitaire.STAT_NOSCORE, none.currentStatsId);
        none.move(acts(6, 5), 1);
        for (int i = 0; i < 5; i++)
            none.viewDeck();
        assertEquals(0, none.getScore());
        assertTrue(none.isAvailableViewDeck(1));
        assertTrue(none.startTimer);
    }

    /**
     * Builds a one-action list whose last two arguments are the given from and to values; the
     * referee checks only score on it.
     */
    static List<FlyAction> acts(int from, int to) {
        List<FlyAction> l = new ArrayList<>();
        l.add(new FlyAction(0, 0, 1, 0, from, to));
        return l;
    }

    @Test
    public void autoMoveSendsOnlySafeCardsHome() {
        int[] packs = new int[PacksFactory.PACKS_SIZE];
        // Every slot starts at -1 before the homes and columns are set.
        Arrays.fill(packs, -1);
        PacksFactory.release();
        // Homes: clubs to 2, diamonds to ace; columns: 3 of clubs (unsafe while hearts are not home),
        // 2 of diamonds, ace of hearts.
        PackList homes = PacksFactory.getHomeList(packs, 0);
        homes.set(0, card(0, 0));
        homes.set(1, card(1, 0));
        PacksFactory.getHomeList(packs, 1).set(0, card(0, 1));
        PacksFactory.getColumnList(packs, 0).set(0, card(2, 0));
        PacksFactory.getColumnList(packs, 1).set(0, card(1, 1));
        PacksFactory.getColumnList(packs, 2).set(0, card(0, 2));
        ArrayList<PackList> from = new ArrayList<>();
        from.add(PacksFactory.getColumnList(packs));
        List<FlyAction> out = new ArrayList<>();
        // The search fills out with the moves it takes and also changes packs: column 1 is
        // emptied, while the card in column 0 stays.
        SearchTools.createAutoActions(from, PacksFactory.getHomeList(packs), out);
        assertEquals(2, out.size());
        // The actions follow column order, 1 before 2, and each fromX is the column index.
        assertEquals(1, out.get(0).fromX);
        assertEquals(2, out.get(1).fromX);
        assertEquals(0, PacksFactory.getColumnList(packs, 1).getPackCount());
        assertEquals(1, PacksFactory.getColumnList(packs, 0).getPackCount());
    }

    /**
     * Encodes value * 4 + suit and sets flag 8192; card(2, 0) encodes 8 and card(1, 1) encodes 5.
     */
    static int card(int value, int suit) {
        return Pack.setAttr(value * 4 + suit, 8192, true);
    }
}
