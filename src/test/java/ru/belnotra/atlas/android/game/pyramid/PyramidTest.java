/*
 * Drives Pyramid through the launcher under Robolectric and checks the deal, removal of pairs and
 * kings by drag and tap, drawing and recycling the stock, undo and redo, scoring and time, the
 * no-moves and game-over dialogs, statistics, the settings screen, drawing by the proximity sensor
 * and restoring a saved game. It also checks RefereePyramid and SearchTools on their own. start
 * writes preferences before launching game 6 and fetches the controller, the manager and the
 * GameSpace, whose packs every helper reads for places, stock, waste and foundation. Each action
 * handed to the game thread is followed by idle, and step replays one token of WIN as a draw, a
 * tap or a drag.
 */
package ru.belnotra.atlas.android.game.pyramid;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivityController;
import ru.belnotra.atlas.android.activities.pyramid.PyramidPreferenceWithHeaders;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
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

/** Pyramid from the launcher (game 6): deal, pairs and kings, stock, undo, scoring, end of game, statistics, settings. */
@RunWith(RobolectricTestRunner.class)
public class PyramidTest {
    /** A win of seed 3000 (R.array.pyramidSeeds1[0]) found by a search under the game's rules: "a+b" pairs places a
     *  and b, "kN" taps the king at place N, "w+N" pairs the waste top with place N, "wk" taps a waste king, "d" draws. */
    static final String WIN = "27+23 d d d d w+21 d d d d d d d d w+24 d w+22 26+16 w+20 d w+25 19+17 18+11 w+13 w+14 "
        + "k12 w+7 w+15 d w+8 d wk d wk d d d w+9 10+5 d d wk d w+4 d d d d d w+6 d d w+3 w+1 d d w+2 d d d d d w+0";

    /**
     * Kept so tests can rotate or tear down the activity, and so ctl.get() returns the new
     * activity after recreate.
     */
    ActivityController<? extends Activity> ctl;
    Activity a;
    PyramidActivityController c;
    PyramidGameManager gm;
    GameSpace gs;

    static SharedPreferences prefs() {
        return Screens.prefs("_preferences_pyramid");
    }

    /** Launches Pyramid from the launcher with no animation, no auto-move and the given settings (key, value...). */
    void start(String... settings) throws Exception {
        Screens.reset();
        SharedPreferences.Editor e = prefs().edit().putString(str(R.string.config_key_anim_move), "0")
            .putString(str(R.string.config_key_anim_dealing), "0").putBoolean(str(R.string.config_key_auto_move), false);
        // Settings come as key and value pairs. "true" or "false" is stored as a boolean and
        // anything else as a string, so start(key, "1") writes the string "1". An odd count would
        // index past the array.
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1].matches("true|false"))
                e.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
            else
                e.putString(settings[i], settings[i + 1]);
        e.commit();
        Screens.select(6);
        // The activity is read from ctl so that ctl and a refer to the same instance.
        ctl = Screens.start(1000);
        a = ctl.get();
        c = PyramidActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        gm = (PyramidGameManager) c.getGamePlayMechanics();
        gs = Screens.field(gm, GameManager.class, "gf");
        idle();
    }

    @After
    public void finish() {
        // Teardown goes through the controller's pause, stop and destroy, then cancels the game
        // thread in case it still runs.
        if (ctl != null)
            ctl.pause().stop().destroy();
        if (gm != null)
            gm.cancelGameThread();
    }

    /** Pumps until the game thread waits for billets with none queued and the cards unlocked, or has ended. */
    void idle() {
        Screens.settle(this::waiting);
    }

    boolean waiting() {
        Thread t = gm.getGameThread();
        // waiting for billets, or in the short sleep before that wait
        return t == null || !t.isAlive() || !gm.getLockUiFlag(6) && gs.billetStack.isEmpty() && Screens.parked(t, true);
    }

    void menu(int id) {
        c.appMenuSelected(id, null);
        idle();
    }

    void deal(int seed) {
        gs.shuffleSeed = seed;
        menu(2);
    }

    int place(int i) {
        // Each of the 28 places keeps its card in slot 0, which becomes -1 once the card is
        // removed; left counts the places that are not -1.
        return PacksFactory.getColumnList(gs.packs, i).get(0);
    }

    int left() {
        int n = 0;
        for (int i = 0; i < 28; i++)
            n += place(i) == -1 ? 0 : 1;
        return n;
    }

    int closed() {
        return PacksFactory.getClosedDeckList(gs.packs).getPackCount();
    }

    int open() {
        return PacksFactory.getOpenDeckList(gs.packs).getPackCount();
    }

    int waste() {
        // The waste top is the last card of the open deck.
        return PacksFactory.getOpenDeckList(gs.packs).get(open() - 1);
    }

    int home() {
        return PacksFactory.getHomeList(gs.packs).getPackCount();
    }

    String layout() {
        return Arrays.toString(gs.packs);
    }

    /** Drops pack onto target as the drag listener does on release. */
    boolean drag(int pack, int target) {
        List<View> views = new ArrayList<>();
        List<FlyAction> fa = new ArrayList<>();
        // Collects the targets first, as touch-down does, before the move is built.
        c.getTargetViews(pack);
        c.createViewsActionsToMove(pack, target, views, fa);
        if (fa.isEmpty())
            return false;
        c.moveByUser(fa, true);
        idle();
        return true;
    }

    /** A short tap on a card (tap-to-move): touch-down collects the targets, the tap picks one. */
    boolean tap(int pack) {
        c.getTargetViews(pack);
        // Returns whether the tap moved anything, which step and the tap tests assert.
        boolean moved = new CardTapListener(c).onDoubleClick(pack);
        idle();
        return moved;
    }

    void step(String m) {
        boolean ok = true;
        // Examples: "d" draws, "wk" taps the waste top, "k12" taps place 12, "w+21" drags the
        // waste onto place 21, and "27+23" drags place 27 onto place 23. A draw always counts as
        // ok.
        if (m.equals("d")) {
            c.doDrawDeck();
            idle();
        }
        else if (m.equals("wk"))
            ok = tap(waste());
        else if (m.startsWith("k"))
            ok = tap(place(Integer.parseInt(m.substring(1))));
        else if (m.startsWith("w+"))
            ok = drag(waste(), place(Integer.parseInt(m.substring(2))));
        else
            ok = drag(place(Integer.parseInt(m.split("\\+")[0])), place(Integer.parseInt(m.split("\\+")[1])));
        assertTrue(m, ok);
    }

    DialogFragment dialog(int tag) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(String.valueOf(tag));
    }

    /** Each of the 28 cards shows whole, as wide as the top one, inside the screen and above the menu bar. */
    void assertPyramidOnScreen() {
        View[] cards = new View[28];
        for (int i = 0; i < 28; i++) {
            cards[i] = c.getCardContainers().findViewByPack(place(i));
            // Every place is compared with the width of place 0, so any shrunken card fails with
            // its index.
            assertEquals("place " + i, cards[0].getWidth(), cards[i].getWidth());
        }
        Screens.assertClearOfMenuBar(a, cards);
    }

    @Test
    public void dealsRestartsAndDealsAWinningDeal() throws Exception {
        start();
        assertPyramidOnScreen();
        deal(3000);
        List<Integer> d = new ArrayList<>();
        for (int i = 0; i < 52; i++)
            d.add(i);
        // The deal is rebuilt with java.util.Random(3000), and place i must hold d[51 - i]. So
        // place 0 gets d[51], place 27 gets d[24], and the 24 cards left form the stock.
        Collections.shuffle(d, new Random(3000));
        for (int i = 0; i < 28; i++)
            assertEquals(d.get(51 - i).intValue(), Pack.getCard(place(i)));
        assertEquals(24, closed());
        assertEquals(0, open());
        String dealt = layout();
        step("27+23");
        step("d");
        // Menu 2 after a pair and a draw must restore the dealt layout exactly.
        menu(2);
        assertEquals(dealt, layout());
        menu(8);
        boolean listed = false;
        for (int s : a.getResources().getIntArray(R.array.pyramidSeeds0))
            listed |= s == gs.shuffleSeed;
        assertTrue("winning seed " + gs.shuffleSeed, listed);
        assertTrue(gs.flags.get(3));
        // A new game through menu 1 clears flag 3, which menu 8 had set.
        menu(1);
        assertFalse(gs.flags.get(3));
        // The restarted deal and the winning deal were left unfinished: two losses without score (id 2).
        assertEquals(2, gm.getStatisticList().getStatisticAt(2).getTotalGame());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void dealsOnAPhoneSizedScreen() throws Exception {
        // Reruns the same checks with phone-sized qualifiers.
        dealsRestartsAndDealsAWinningDeal();
    }

    /** Built in landscape and turned upright, the stock, the foundation and the places lie whole inside the screen. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsThePilesWholeAfterATurnUpright() throws Exception {
        start();
        Screens.turn(ctl, false);
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.deck_back), a.findViewById(R.id.home), a.findViewById(R.id.cardsColumnRow));
    }

    @Test
    public void removesPairsAndKingsByDrag() throws Exception {
        start();
        deal(3000);
        String dealt = layout();
        // 7 and 9 do not make thirteen; place 0 is covered; a queen does not go home alone.
        assertFalse(drag(place(21), place(22)));
        assertFalse(c.hasSelectablePack(place(0)));
        assertFalse(drag(place(23), gs.homeBlank));
        // None of the refused drags changed anything.
        assertEquals(dealt, layout());
        step("27+23");
        assertEquals(-1, place(27));
        assertEquals(-1, place(23));
        assertEquals(2, home());
        // Four draws bring a card to the waste that pairs with place 21, adding two more cards
        // home.
        for (String m : "d d d d w+21".split(" "))
            step(m);
        assertEquals(4, home());
        for (int i = 0; i < 12; i++)
            step("d");
        // the sixteenth card of the stock is the king of spades: a king goes home alone
        assertEquals(12, Pack.getCard(waste()) / 4);
        // A king cannot be dropped on a place but goes onto the foundation blank by itself.
        assertFalse(drag(waste(), place(22)));
        assertTrue(drag(waste(), gs.homeBlank));
        assertEquals(5, home());
    }

    @Test
    public void removesPairsAndKingsByTap() throws Exception {
        start(str(R.string.config_key_move_by_click_only), "true");
        deal(3000);
        // The same ace and queen as "27+23", this time selected by click and then moved by a
        // second click.
        int ace = place(27), queen = place(23);
        c.getCardContainers().findViewByPack(ace).performClick();
        assertEquals(Pack.getCardNDeck(ace), c.getLastSelectCard());
        c.getCardContainers().findViewByPack(queen).performClick();
        idle();
        assertEquals(2, home());
        for (int i = 0; i < 4; i++)
            step("d");
        // the waste 6 finds the uncovered 7; the sixteenth card, a king, goes home alone
        assertTrue(tap(waste()));
        assertEquals(4, home());
        for (int i = 0; i < 12; i++)
            step("d");
        assertTrue(tap(waste()));
        assertEquals(5, home());
        // a tap on a card without a partner moves nothing
        assertFalse(tap(place(22)));
        assertEquals(5, home());
    }

    @Test
    public void drawsAndRecyclesTheStockAsTheRulesAllow() throws Exception {
        start(str(R.string.config_key_pyramid_scoring), "1");
        deal(3000);
        // The next card to be drawn is the last entry, index 23, of the closed deck.
        int first = Pack.getCard(PacksFactory.getClosedDeckList(gs.packs).get(23));
        // A click on the blank at card layout (0, 7) draws, just as doDrawDeck does.
        c.getCardContainers().getCardLayouts(0, 7).getBlankView().performClick();
        idle();
        assertEquals(first, Pack.getCard(waste()));
        // After menu 9 the waste holds two cards.
        menu(9);
        assertEquals(2, open());
        // Each pass moves all 24 cards to the waste. On the first two passes a further draw turns
        // the waste back into the stock with the same card at index 23, so the order is kept.
        for (int pass = 0; pass < 3; pass++) {
            while (closed() > 0)
                step("d");
            assertEquals(24, open());
            if (pass < 2) {
                step("d");
                assertEquals(24, closed());
                assertEquals(first, Pack.getCard(PacksFactory.getClosedDeckList(gs.packs).get(23)));
            }
        }
        // Three passes are used: the stock stays empty and the deal cross is shown.
        c.doDrawDeck();
        idle();
        assertEquals(0, closed());
        // Drawable level 1 on the stock blank is the deal cross the comment above refers to.
        assertEquals(1, c.getCardContainers().getCardLayouts(0, 7).getBlankView().getDrawable().getLevel());
    }

    @Test
    public void undoesAndRedoesMoves() throws Exception {
        start();
        deal(3000);
        String dealt = layout();
        step("27+23");
        String paired = layout();
        step("d");
        // Menu 10 undoes, first the draw and then the pair, and menu 11 redoes the pair.
        menu(10);
        assertEquals(paired, layout());
        menu(10);
        assertEquals(dealt, layout());
        menu(11);
        assertEquals(paired, layout());
    }

    @Test
    public void asksWhetherToDealAgainWhenNoMovesAreLeft() throws Exception {
        start(str(R.string.config_key_pyramid_scoring), "1");
        // Seed 21: no pair or king among the bottom row and the last card of the stock.
        deal(21);
        // Up to 80 draws, stopping as soon as dialog 302 appears.
        for (int i = 0; i < 80 && dialog(302) == null; i++)
            step("d");
        assertNotNull(dialog(302));
        assertEquals("There are no moves left. Start a new game?",
            ((TextView) dialog(302).getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, closed());
        // Accepting deals a full new game and counts the finished one under statistics index 1.
        Screens.click(dialog(302), DialogInterface.BUTTON_POSITIVE, 200);
        idle();
        assertEquals(28, left());
        assertEquals(24, closed());
        assertEquals(1, gm.getStatisticList().getStatisticAt(1).getTotalGame());
    }

    @Test
    public void endsAWonGameWithTheGameOverDialog() throws Exception {
        start();
        deal(3000);
        for (String m : WIN.split(" "))
            step(m);
        // Gives the game-over flow time to show dialog 3 and the game-over text.
        Screens.pump(500);
        assertNotNull(dialog(3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gameArenaGameOverText).getVisibility());
        // With default settings the result is recorded under statistics index 2, here one game
        // that was won.
        Statistic s = gm.getStatisticList().getStatisticAt(2);
        assertEquals(1, s.getWinning());
        assertEquals(1, s.getTotalGame());
        Screens.click(dialog(3), DialogInterface.BUTTON_POSITIVE, 200);
        idle();
        assertEquals(28, left());
        assertEquals(0, home());
    }

    @Test
    public void scoresPairsAndCountsTime() throws Exception {
        start(str(R.string.config_key_pyramid_scoring), "1", str(R.string.config_key_solitaire_timed), "true");
        deal(3000);
        TextView score = a.findViewById(R.id.score_text), time = a.findViewById(R.id.time_text);
        assertEquals(View.VISIBLE, score.getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(0, gs.referee.currentStatsId);
        step("27+23");
        // The first pair scores 23, the same value the referee test gets for acts(6, 5, 6, 5).
        assertEquals(23, gs.referee.getScore());
        assertTrue(score.getText().toString(), score.getText().toString().endsWith("23"));
        Screens.pump(3000);
        assertTrue(gs.referee.time >= 2);
        // "0:0" + time only matches one-digit seconds: after about 3 seconds the text should end
        // with "0:03".
        assertTrue(time.getText().toString(), time.getText().toString().endsWith("0:0" + gs.referee.time));
    }

    @Test
    public void showsAndResetsStatistics() throws Exception {
        start();
        menu(1);
        menu(1);
        // Two new games through menu 1 count as two games under index 2.
        assertEquals(2, gm.getStatisticList().getStatisticAt(2).getTotalGame());
        menu(4);
        DialogFragment d = dialog(5);
        Spinner levels = d.getDialog().findViewById(R.id.score_select);
        assertEquals(3, levels.getCount());
        // The statistics dialog lists three levels and opens on level 2, the one in use.
        assertEquals(2, levels.getSelectedItemPosition());
        assertEquals("2", ((TextView) d.getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
        d.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        Screens.click(dialog(4), DialogInterface.BUTTON_POSITIVE, 200);
        assertEquals(0, gm.getStatisticList().getStatisticAt(2).getTotalGame());
        // After the reset, the still-open dialog 5 shows the cleared total.
        assertEquals("0", ((TextView) dialog(5).getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
    }

    @Test
    public void opensSettingsAndDrawsByTheProximitySensor() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity sensor is added before start so that the game finds it when it launches
        // with the config_key_jedi setting on.
        shadowOf(sm).addSensor(proximity);
        start(str(R.string.config_key_jedi), "true");
        deal(3000);
        menu(3);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(PyramidPreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(PyramidPreferenceWithHeaders.class, intent).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        // Building the settings activity from the captured intent lets its headers be listed
        // directly.
        assertEquals(3, headers.size());
        assertTrue(headers.get(0).fragment.endsWith("PyramidGameOptionsFargment"));
        assertTrue(headers.get(1).fragment.endsWith("PyramidPreferenceOther"));
        settings.finish();
        Screens.pump(2100);
        // Both the scheduler and the wall clock move on 2.1 s before the sensor reading of 0 is
        // sent, which must draw exactly one card.
        Thread.sleep(2100);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
            .setValues(new float[]{0}).build());
        idle();
        assertEquals(1, open());
    }

    @Test
    public void continuesASavedGameAfterTheActivityIsRecreated() throws Exception {
        start();
        deal(3000);
        step("27+23");
        step("d");
        String played = layout();
        // c is not fetched again after recreate; the same controller must now show the cards in
        // the new activity.
        a.recreate();
        Screens.pump(1000);
        idle();
        assertEquals(played, layout());
        // The cards show in the new activity's own tree, not in the old one's (a) detached views.
        View shown = c.getCardContainers().findViewByPack(waste());
        assertNotSame(a, ctl.get());
        assertSame(ctl.get().getWindow().getDecorView(), shown.getRootView());
        assertTrue(shown.isShown());
        // The saved copy read back from the configuration must match what is on screen.
        GameSpace saved = (GameSpace) ((PyramidConfig) c.getGameConfig()).loadGameSpace();
        assertEquals(played, Arrays.toString(saved.packs));
        step("d");
        // One more draw after restoring gives two waste cards, so the stock position survived.
        assertEquals(2, open());
    }

    @Test
    public void refereeScoresStreaksOfPairsAndLimitsPasses() {
        Referee r = RefereePyramid.getInstance(1, false);
        r.prepare(false);
        assertEquals(1, r.currentStatsId);
        // Successive moves score 23, then 16 + 19 more, so the total is 58. A move after drawDeck
        // reaches 68, and acts(8, 7, 8, 7) lowers it to 48.
        r.move(acts(6, 5, 6, 5), 1);
        assertEquals(23, r.getScore());
        r.move(acts(8, 5, 6, 5), 1);
        assertEquals(23 + 16 + 19, r.getScore());
        r.drawDeck();
        r.move(acts(6, 5), 1);
        assertEquals(68, r.getScore());
        r.move(acts(8, 7, 8, 7), 1);
        assertEquals(48, r.getScore());
        assertEquals(1, r.getReturnDeckCount());
        // Four more such moves bring the score to 0.
        for (int i = 0; i < 4; i++)
            r.move(acts(8, 7), 1);
        assertEquals(0, r.getScore());
        // Three stock passes are allowed with this referee and the fourth is refused. The no-score
        // referee below keeps a score of 0 and still allows viewing after five passes.
        for (int i = 0; i < 3; i++) {
            assertTrue(r.isAvailableViewDeck(1));
            r.viewDeck();
        }
        assertFalse(r.isAvailableViewDeck(0));
        Referee none = RefereePyramid.getInstance(0, true);
        none.prepare(false);
        assertEquals(RefereePyramid.STAT_NOSCORE, none.currentStatsId);
        none.move(acts(6, 5, 6, 5), 1);
        for (int i = 0; i < 5; i++)
            none.viewDeck();
        assertEquals(0, none.getScore());
        assertTrue(none.isAvailableViewDeck(0));
    }

    static List<FlyAction> acts(int... names) {
        // Takes the arguments in pairs and passes each pair as the last two FlyAction arguments,
        // so acts(6, 5, 6, 5) builds two actions.
        List<FlyAction> l = new ArrayList<>();
        for (int i = 0; i < names.length; i += 2)
            l.add(new FlyAction(0, 0, 0, -1, names[i], names[i + 1]));
        return l;
    }

    @Test
    public void searchToolsFindUncoveredCardsAndMoves() {
        int[] packs = new int[156];
        // Every slot starts at -1, so only the cards put here exist: places, stock and waste are
        // otherwise empty.
        Arrays.fill(packs, -1);
        PacksFactory.release();
        // Place 4 (row 2) is covered by places 7 and 8; the bottom row is always free.
        put(packs, 4, 10 * 4);
        put(packs, 7, 2 * 4 + 1);
        assertFalse(SearchTools.hasAccess(PacksFactory.getColumnList(packs), 4));
        assertTrue(SearchTools.hasAccess(PacksFactory.getColumnList(packs), 7));
        assertTrue(SearchTools.hasAccess(PacksFactory.getColumnList(packs), 25));
        put(packs, 7, -1);
        assertTrue(SearchTools.hasAccess(PacksFactory.getColumnList(packs), 4));
        // A jack alone has no partner: no moves once the stock is spent; a 2 on the waste pairs with it.
        assertFalse(SearchTools.hasMoves(packs, 2));
        // rank * 4 + suit: rank 1 (a 2) on the waste plus the jack (rank 10) make 2 + 11 = 13.
        PacksFactory.getOpenDeckList(packs).set(0, 1 * 4 + 2);
        assertTrue(SearchTools.hasMoves(packs, 1));
        assertTrue(SearchTools.hasMoves(packs, 2));
        PacksFactory.getOpenDeckList(packs).set(0, 3 * 4 + 2);
        assertFalse(SearchTools.hasMoves(packs, 2));
        // A card left in the closed deck makes hasMoves true again even though the waste card does
        // not pair.
        PacksFactory.getClosedDeckList(packs).set(0, 5 * 4);
        assertTrue(SearchTools.hasMoves(packs, 2));
        // Free kings go home by auto-move, a covered one stays.
        put(packs, 21, 12 * 4);
        put(packs, 1, 12 * 4 + 1);
        List<FlyAction> auto = new ArrayList<>();
        SearchTools.createAutoActions(packs, auto);
        assertEquals(1, auto.size());
        // Only the king on place 21, in the bottom row, yields an action. The one on place 1
        // stays, covered by the jack on place 4.
        assertEquals(21, auto.get(0).fromX);
    }

    static void put(int[] packs, int place, int card) {
        // Writes slot 0 of the place's list; -1 empties the place.
        PacksFactory.getColumnList(packs, place).set(0, card);
    }
}
