/*
 * Drives Durak through its real activity under Robolectric, then checks rule helpers on hand-built
 * tables. Each job test calls start to write preferences and open the game, usually deal to
 * restart on a fixed seed, then advances play with policyStep, which makes one human move and
 * pumps until waitHuman sees the game thread waiting for the human or the game-over dialog. The
 * fields ctl, activity, gsc and gm are set by start and read by every helper. Both @After methods
 * clear shared state between tests. The rules section builds GameSpace objects directly and needs
 * no activity.
 */
package ru.belnotra.atlas.android.game.durak;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.durak.DurakActivityController;
import ru.belnotra.atlas.android.activities.durak.DurakPreferenceGameOptions;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Durak from the launcher (game id 3): its jobs, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DurakTest {

    /**
     * Shuffle seed passed to deal so a run replays the same cards; attackDefendTakeDoneAndRefill
     * needs this deal to produce an attack, a defence, a take and a "done".
     */
    static final int SEED = 4242;
    /**
     * Set by start; savedGameContinues and themeChangeRedrawsHandAndTable replace activity, gsc
     * and gm when the activity is recreated, so tearDown then acts on the new game.
     */
    ActivityController<Activity> ctl;
    Activity activity;
    DurakActivityController gsc;
    DurakGameManager gm;

    // ---------------------------------------------------------------- helpers

    SharedPreferences prefs() {
        // The file name is the package name plus "_preferences_durak", opened with mode 0
        // (MODE_PRIVATE), on the application context so the game under test reads the same file.
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + "_preferences_durak", 0);
    }

    /** The process-wide configuration singleton would hand this test's context and files on. */
    @After
    public void freshConfiguration() throws Exception {
        // Reflection reaches the private static field; passing null as the target is how a static
        // field is written, and the second null drops the held instance.
        java.lang.reflect.Field f = ru.belnotra.atlas.android.DriveConfiguration.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** No animation, the given player count; then the launcher opens Durak. */
    void start(String players, boolean pause) throws Exception {
        // Values are strings, as the settings screen passes them (settingsTakeEffectInNextGame
        // sends "3"); commit is synchronous, so the game reads them when it opens right after.
        prefs().edit().putString("config_key_anim_move", "0").putString("config_key_anim_dealing", "0")
            .putString("config_key_player_size", players).putBoolean("configKeyPauseRoundFinish", pause).commit();
        // Game id 3 is Durak per the class comment; Screens.start opens it and returns the
        // controller whose activity every helper uses.
        Screens.select(3);
        ctl = Screens.start(3000);
        activity = ctl.get();
        // The manager is cast to DurakGameManager to reach its GameSpace gs, which the tests read
        // and write directly.
        gsc = DurakActivityController.getInstance(App.i().getAppInitializer().getController(), activity);
        gm = (DurakGameManager) gsc.getGamePlayMechanics();
    }

    /** Restarts with a fixed shuffle seed, as the restart menu item does. */
    void deal(int seed) {
        // A game that ended leaves the game-over dialog up (playUntil deals again after that), so
        // it is dismissed and the looper pumped before the restart.
        if (dialog("dialogExit") != null) {
            dialog("dialogExit").dismiss();
            Screens.pump(200);
        }
        // Must precede the restart, which deals from gs.shuffleSeed; newGameAndRestart shows a
        // restart keeps the seed.
        gm.gs.shuffleSeed = seed;
        gsc.appMenuSelected(GameScreenController.MENU_RESTART_ID, null);
        // A fresh deal has to reach a human turn, never the game-over dialog.
        assertTrue(waitHuman());
    }

    /** Ends the game thread, so no thread of this test touches the shared pack lists later. */
    @After
    public void tearDown() {
        // The landscape tests call this at the start of each loop pass; on the first pass no game
        // was started yet, so gm is still null.
        if (gm == null)
            return;
        // The thread is taken before saveGame; then up to 60 pumps of 50 ms, 3000 ms in all, wait
        // for it to stop before the assertion.
        Thread thread = gm.getGameThread();
        gsc.saveGame();
        for (int i = 0; i < 60 && thread != null && thread.isAlive(); i++)
            Screens.pump(50);
        assertFalse(thread != null && thread.isAlive());
        activity.finish();
    }

    /**
     * Returns null when no fragment has the tag; tests use "dialogExit" for game over, "5" for
     * statistics and "4" for the reset confirmation.
     */
    DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * When set, waitHuman also returns true once flag 21 is set; quickFinishAndExit sets it only
     * around playUntil, so the later wait runs to game over.
     */
    boolean outWatch;

    /** Pumps until the human may act (true) or the game is over (false). */
    boolean waitHuman() {
        // Up to 300 pumps of 50 ms, 15000 ms of looper time, before failing with the running phase
        // id; the game-over dialog is checked first on each pump.
        int idle = 0;
        for (int i = 0; i < 300; i++) {
            Screens.pump(50);
            if (dialog("dialogExit") != null)
                return false;
            if (outWatch && gm.gs.flags.get(21))
                return true; // the human is out, the computer plays on
            // idle twice running: the game thread waits for the human, the UI has caught up
            boolean waiting = gm.gs.billetUiAction != null && !gm.getLockUiFlag(7) && gm.gs.billetStack.isEmpty()
                && gm.getGameThread().getState() == Thread.State.WAITING;
            // Any pump that misses resets the count, so only two waiting pumps in a row return:
            // waiting, not, waiting, waiting gives 1, 0, 1, 2 and returns on the fourth.
            idle = waiting ? idle + 1 : 0;
            if (idle == 2)
                return true;
        }
        throw new AssertionError("game stuck in phase " + gm.getRunningVisibleFazeId());
    }

    /**
     * Slots holding -1 are empty and skipped; Pack.getCard takes the card out of a pack entry, and
     * the result keeps slot order.
     */
    int[] hand(int player) {
        List<Integer> r = new ArrayList<>();
        for (int p : PacksFactory.getPlayerList(gm.gs.packs, player))
            if (p != -1)
                r.add(Pack.getCard(p));
        return r.stream().mapToInt(Integer::intValue).toArray();
    }

    int count(PackList l) {
        return l.getPackCount();
    }

    /** Plays the first hand card the game accepts onto the table, as a card tap does. */
    boolean playCard(int column) {
        // Tries the human's cards in hand order and moves the first one for which the controller
        // builds any fly action, so the card played is the first legal one, not a chosen one.
        for (int p : PacksFactory.getPlayerList(gm.gs.packs, 0)) {
            if (p == -1)
                continue;
            List<View> views = new ArrayList<>();
            List<FlyAction> fas = new ArrayList<>();
            // A negative column passes -1 as the target; otherwise the blank of that table column
            // is the target, 0 for attack and 1 for defence as policyStep uses them.
            gsc.createViewsActionsToMove(p, column < 0 ? -1 : gm.gs.moveBlanks[column], views, fas);
            if (!fas.isEmpty()) {
                gsc.moveByUser(fas, false);
                return true;
            }
        }
        // False when no card of the hand can go to that target, which tells policyStep to press
        // the button instead.
        return false;
    }

    void button() {
        // One menu action whose meaning follows the situation: policyStep uses it for "done" and
        // "take", roundPause to go on after a round.
        gsc.appMenuSelected(DurakActivityController.MENU_UNIVERSAL_ID, null);
    }

    String yourMoveText() {
        TextSwitcher ts = (TextSwitcher) gsc.getGameMainView().findViewById(R.id.text_your_move);
        // String.valueOf turns a missing tag into "null", so a comparison fails with a message
        // rather than a NullPointerException.
        return String.valueOf(ts.getTag()); // the text the app last put on the switcher
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void dealAndTrump() throws Exception {
        start("2", false);
        deal(SEED);
        GameSpace gs = gm.gs;
        PackList deck = PacksFactory.getDeckList(gs.packs);
        // 24 here and 18 for three players in settingsTakeEffectInNextGame both equal 36 less six
        // cards per hand.
        assertEquals(24, count(deck));
        // Slot 0 of the deck list holds the trump card; flag 8192 must be set on it and its suit
        // must match gs.suitTrump.
        int trump = deck.get(0);
        assertTrue("trump face up", Pack.isFlag(trump, 8192));
        assertEquals(UCard.getSuit(Pack.getCard(trump)), gs.suitTrump);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trampSuit).getVisibility());
        assertEquals("24", ((TextView) activity.findViewById(R.id.deckCountText)).getText().toString());
    }

    /** Attack on an empty table and "done" after it; cover when able, else "take". */
    boolean policyStep() {
        GameSpace gs = gm.gs;
        // Short-circuiting picks the move: no pending card move means the button; the human not
        // defending with cards on the table means "done"; else a card is tried, column 1 to cover
        // when defending, column 0 to attack, and the button (take or done) if none fits. Example:
        // defending one card with nothing that beats it, playCard fails and the button takes.
        boolean empty = count(PacksFactory.getMoveList(gs.packs, 0)) == 0;
        if (gs.billetAfterMove == null || (gs.playerDefense != 0 && !empty) || !playCard(gs.playerDefense == 0 ? 1 : 0))
            button();
        // Returns false once the game is over, which ends every while (policyStep()) loop.
        return waitHuman();
    }

    @Test
    public void attackDefendTakeDoneAndRefill() throws Exception {
        start("2", false);
        deal(SEED);
        boolean attacked = false, defended = false, took = false, done = false;
        while (true) {
            GameSpace gs = gm.gs;
            // Checked before each step: at most 6 attack cards, and the uncovered ones (attack
            // column minus defence column) never exceed the defender's hand.
            int table = count(PacksFactory.getMoveList(gs.packs, 0));
            assertTrue("attack cards up to the defender's hand, at most 6", table <= 6
                && table - count(PacksFactory.getMoveList(gs.packs, 1)) <= hand(gs.playerDefense).length);
            // Only between rounds (empty table) and while the deck still has cards must both hands
            // hold at least six.
            if (count(PacksFactory.getDeckList(gs.packs)) > 0 && table == 0)
                for (int p = 0; p < 2; p++)
                    assertTrue("hands refilled from the deck", hand(p).length >= 6);
            // Hand size, role and button code are read before the step, which changes them; code
            // 15 is what the message calls the take button.
            int before = hand(0).length;
            boolean defender = gs.playerDefense == 0, code = gs.screenMenuButtonCode == 15;
            if (!policyStep())
                break;
            if (defender) {
                assertTrue("defender's button shows take", code);
                // A defender whose hand grew took the cards; otherwise the step covered.
                if (hand(0).length > before) took = true; else defended = true;
            } else {
                // Attacking an empty table counts as an attack; pressing with cards down counts as
                // "done".
                if (table == 0) attacked = true; else done = true;
            }
        }
        assertTrue(attacked && defended && took && done);
    }

    /** Deals fixed seeds in turn and plays each until cond holds at a human turn. */
    void playUntil(java.util.function.BooleanSupplier cond) {
        // Seeds 1 to 12 are dealt in turn and cond is tested before every step, including right
        // after a deal; cond may itself move a card, as in transferWhereAllowed, where playCard
        // runs only when the conditions before it hold.
        for (int seed = 1; seed <= 12; seed++) {
            deal(seed);
            do {
                if (cond.getAsBoolean())
                    return;
            } while (policyStep());
        }
        fail("never came up");
    }

    /** Four players, text measured as on a device: the own hand and every bar show whole, and a tap attacks. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fourPlayersShowWholeAndATapPlays() throws Exception {
        start("4", false);
        deal(SEED);
        // Plays on until a card move is pending, the human is not defending and the table is
        // empty, so the human leads next.
        while (gm.gs.billetAfterMove == null || gm.gs.playerDefense == 0 || count(PacksFactory.getMoveList(gm.gs.packs, 0)) > 0)
            assertTrue(policyStep());
        View root = activity.getWindow().getDecorView();
        ViewGroup hand = (ViewGroup) activity.findViewById(R.id.cardsContPlayer_0);
        Screens.assertClearOfMenuBar(activity, hand, root.findViewWithTag("tablePlayer_0"), root.findViewWithTag("tablePlayer_1"),
            root.findViewWithTag("tablePlayer_2"), root.findViewWithTag("tablePlayer_3"));
        int before = hand(0).length;
        // Child 0 of the hand container is its blank, so child 1 is the first card; the tap must
        // shrink the hand by one.
        Screens.tap(hand.getChildAt(1), 10);
        Screens.waitFor(() -> hand(0).length == before - 1);
        assertTrue(waitHuman());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void fourPlayersOnAPhoneSizedScreen() throws Exception {
        // Same checks on a portrait screen of 411 by 891 dp.
        fourPlayersShowWholeAndATapPlays();
    }

    /** The table but North's cards (pulled up in landscape): the own hand, every bar, the side columns, deck and trick. */
    View[] tableViews() {
        View root = activity.getWindow().getDecorView();
        // North's container, cardsContPlayer_2, is left out and checked on its own in
        // opponentsWholeInLandscape; the last view is the parent of the trick container.
        return new View[] {activity.findViewById(R.id.cardsContPlayer_0), root.findViewWithTag("tablePlayer_0"), root.findViewWithTag("tablePlayer_1"),
            root.findViewWithTag("tablePlayer_2"), root.findViewWithTag("tablePlayer_3"), activity.findViewById(R.id.cardsContPlayer_1),
            activity.findViewById(R.id.cardsContPlayer_3), (View) activity.findViewById(R.id.homeCardsCont).getParent()};
    }

    /** With two and four players the pull-up hides only the top of North's cards; all else shows whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w891dp-h411dp-land")
    public void opponentsWholeInLandscape() throws Exception {
        for (String players : new String[] {"2", "4"}) {
            // Ends the game from the previous pass before a new one starts.
            tearDown(); // the previous game, if any
            start(players, false);
            Screens.assertClearOfMenuBar(activity, tableViews());
            View north = activity.findViewById(R.id.cardsContPlayer_2);
            Rect seen = new Rect();
            // getGlobalVisibleRect is false when nothing shows; otherwise the visible part must
            // begin at the top and be taller than 0 but shorter than the view, cut only from
            // above.
            assertTrue(!north.isShown() || north.getGlobalVisibleRect(seen) && seen.top == 0 && seen.height() > 0 && seen.height() < north.getHeight());
        }
    }

    /** Built in landscape and turned upright, then built upright and turned, the table lies clear of the bar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w470dp-h320dp-land")
    public void clearOfTheBarAfterATurn() throws Exception {
        for (boolean land : new boolean[] {false, true}) {
            tearDown();
            start("4", false);
            // First pass turns with land false, second with land true, so both turn directions are
            // checked.
            Screens.turn(ctl, land);
            Screens.assertClearOfMenuBar(activity, tableViews());
        }
    }

    @Test
    public void transferWhereAllowed() throws Exception {
        // Transfer on with translated2 off, which translatedRoundZeroAndNeighbours shows lets
        // transfer happen in round 0 as well.
        prefs().edit().putBoolean("config_key_durak_translated", true).putBoolean("translated2", false).commit();
        start("2", false);
        GameSpace gs = gm.gs;
        // The condition only holds once playCard(0) puts a card on the attack column while the
        // human defends, which is the transfer.
        playUntil(() -> gs.playerDefense == 0 && gs.maxTranslatedCards > 0 && gs.billetAfterMove != null && playCard(0));
        // The value of the first attack card; every card then on column 0 must share it.
        int v = UCard.getValue(Pack.getCard(PacksFactory.getMoveList(gs.packs, 0).get(0)));
        assertTrue(waitHuman());
        PackList attack = PacksFactory.getMoveList(gs.packs, 0);
        assertTrue(count(attack) >= 2);
        for (int p : attack)
            if (p != -1)
                assertEquals("only cards of the transferred value", v, UCard.getValue(Pack.getCard(p)));
        // With two players the attack passed on makes player 1 defend, unless it was passed back,
        // which leaves at least three cards.
        assertTrue("the attack passed on", gs.playerDefense == 1 || count(attack) >= 3);
    }

    @Test
    public void roundPause() throws Exception {
        // Three players with the round-finish pause on; at the pause no card move is pending, so
        // billetAfterMove is null.
        start("3", true);
        playUntil(() -> gm.gs.billetAfterMove == null);
        assertEquals(activity.getString(R.string.durak_game_dialog_round_finish), yourMoveText());
        int deck = count(PacksFactory.getDeckList(gm.gs.packs));
        button();
        assertTrue(waitHuman());
        // Refilling hands draws from the deck, so its count falls unless it was already empty.
        assertTrue("the next round was dealt", count(PacksFactory.getDeckList(gm.gs.packs)) < deck || deck == 0);
    }

    @Test
    public void quickFinishAndExit() throws Exception {
        start("3", false);
        // Lets playUntil stop at flag 21 instead of waiting for the end of the game.
        outWatch = true;
        playUntil(() -> gm.gs.flags.get(21));
        // Cleared before the tap so the next waitHuman runs until the game-over dialog and returns
        // false.
        outWatch = false;
        gsc.onSingleTap();
        assertTrue("quick game", gm.gs.flags.get(20));
        assertFalse(waitHuman());
        // The neutral button of the game-over dialog must finish the activity.
        Screens.click(dialog("dialogExit"), DialogInterface.BUTTON_NEUTRAL, 300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameOverDialogAndContinue() throws Exception {
        start("2", false);
        deal(SEED);
        while (policyStep())
            ;
        int durak = gm.gs.playerLastDurak;
        DialogFragment d = dialog("dialogExit");
        TextView title = (TextView) d.getDialog().findViewById(R.id.gameOverYuoWon);
        // A negative playerLastDurak means a draw; otherwise the title names the durak by player
        // name.
        assertEquals(durak < 0 ? "A draw: nobody is the durak." : "The durak is " + gsc.getPlayerNameById(durak), title.getText().toString());
        // One row per player in a two-player game.
        assertEquals(2, ((ViewGroup) d.getDialog().findViewById(R.id.rate_rows)).getChildCount());
        Screens.click(d, DialogInterface.BUTTON_POSITIVE, 300);
        assertTrue(waitHuman());
        assertEquals("continued game keeps the last durak", durak, gm.gs.playerLastDurak);
        // Only checked when someone lost; with two players the next player after the durak begins
        // the continued game.
        if (durak >= 0)
            assertEquals("the player after the durak begins", Util.getNextPlayerId(durak, 2), gm.gs.playerBeginRound);
    }

    @Test
    public void newGameAndRestart() throws Exception {
        start("2", false);
        deal(SEED);
        int[] first = hand(0);
        gsc.appMenuSelected(GameScreenController.MENU_NEW_GAME_ID, null); // new game
        assertTrue(waitHuman());
        assertFalse("a new game is counted", gm.gs.flags.get(5));
        int seed = gm.gs.shuffleSeed;
        // The whole pack table is kept so the restart can be compared slot by slot.
        int[] dealt = gm.gs.packs.clone();
        // Fails only if both the hand and the seed are the same as before.
        assertFalse(java.util.Arrays.equals(first, hand(0)) && seed == SEED);
        gsc.appMenuSelected(GameScreenController.MENU_RESTART_ID, null); // restart
        assertTrue(waitHuman());
        assertEquals(seed, gm.gs.shuffleSeed);
        assertArrayEquals("same deal", dealt, gm.gs.packs);
        assertTrue("a restart is not counted", gm.gs.flags.get(5));
    }

    @Test
    public void undo() throws Exception {
        start("2", false);
        deal(SEED);
        // Up to 100 tries; each records the hand and the whole pack table, plays any legal card
        // with no target, and undoes if the undo item is enabled; otherwise it plays on with
        // policyStep and tries again.
        for (int i = 0; i < 100; i++) {
            int[] before = hand(0);
            int[] table = gm.gs.packs.clone();
            if (gm.gs.billetAfterMove != null && playCard(-1)) {
                assertTrue(waitHuman());
                if (gsc.getActionBarItem(GameScreenController.MENU_UNDO_ID).isEnable()) {
                    gsc.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
                    assertTrue(waitHuman());
                    assertArrayEquals("hand restored", before, hand(0));
                    assertArrayEquals("table restored", table, gm.gs.packs);
                    // One undo since the deal.
                    assertEquals(1, gm.gs.undoCount);
                    return;
                }
            } else
                assertTrue(policyStep());
        }
        fail("no undo");
    }

    @Test
    public void greyedCardsAndYourMove() throws Exception {
        start("2", false);
        deal(SEED);
        // Plays on until the human defends against cards on the table.
        while (gm.gs.playerDefense != 0 || count(PacksFactory.getMoveList(gm.gs.packs, 0)) == 0)
            assertTrue(policyStep());
        assertEquals(activity.getString(R.string.t_game_your_move), yourMoveText());
        List<Integer> off = new ArrayList<>();
        // Fills off with the card-and-deck ids the game disables for player 0.
        gm.createDisableCardNDecks(0, off);
        ViewGroup handView = (ViewGroup) gsc.getGameMainView().findViewById(R.id.cardsContPlayer_0);
        int greyed = 0;
        // Starts at 1 to skip the blank child.
        for (int i = 1; i < handView.getChildCount(); i++)
            if (!handView.getChildAt(i).isEnabled())
                greyed++;
        assertFalse("some cards cannot cover", off.isEmpty());
        assertEquals(off.size(), greyed);
        for (int p : PacksFactory.getPlayerList(gm.gs.packs, 0))
            if (p != -1)
                assertEquals(off.contains(Pack.getCardNDeck(p)), !SearchTools.checkLead(gm.gs, p, 0, 1)
                    && !(gm.gs.maxTranslatedCards > 0 && SearchTools.checkLead(gm.gs, p, 0, 0)));
    }

    @Test
    public void statisticsAndReset() throws Exception {
        start("2", false);
        deal(SEED);
        while (policyStep())
            ;
        // This game began with deal, a restart, so no player has a counted game yet.
        assertGames(gm.getRateManager(), 0); // a restarted deal is not counted
        // The positive button starts a new game, which is counted when it ends.
        Screens.click(dialog("dialogExit"), DialogInterface.BUTTON_POSITIVE, 300);
        assertTrue(waitHuman());
        while (policyStep())
            ;
        assertGames(gm.getRateManager(), 1);
        int durak = gm.gs.playerLastDurak;
        if (durak >= 0)
            assertEquals(1, gm.getRateManager().getRate(durak, null).winning);
        Screens.click(dialog("dialogExit"), DialogInterface.BUTTON_POSITIVE, 300);
        gsc.appMenuSelected(GameScreenController.MENU_STATS_ID, null);
        Screens.pump(300);
        DialogFragment stats = dialog("5");
        assertEquals(2, ((ViewGroup) stats.getDialog().findViewById(R.id.rate_rows)).getChildCount());
        // The reset button opens the confirmation dialog tagged "4", whose positive button clears
        // the records.
        stats.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(300);
        Screens.click(dialog("4"), DialogInterface.BUTTON_POSITIVE, 300);
        assertGames(gm.getRateManager(), 0);
    }

    static void assertGames(ru.belnotra.cardsdk.game.RateManager rm, int games) {
        // Players 0 and 1 only; a missing record counts as 0 games.
        for (int p = 0; p < 2; p++) {
            ru.belnotra.cardsdk.game.RateManager.Rate r = rm.getRate(p, null);
            assertEquals(games, r == null ? 0 : r.totalGame);
        }
    }

    @Test
    public void savedGameContinues() throws Exception {
        start("2", false);
        deal(SEED);
        // One step first, so the saved state differs from a fresh deal.
        assertTrue(policyStep());
        int[] packs = gm.gs.packs.clone();
        // The lifecycle calls on the old activity stand for the system taking it down; the pump
        // lets the save finish.
        ControlledActivity old = (ControlledActivity) activity; // the system takes it down
        old.onPause();
        old.onStop();
        old.onDestroy();
        Screens.pump(500);
        activity = Screens.launch();
        // Controller and manager are fetched again for the new activity, since the old ones belong
        // to the destroyed one.
        gsc = DurakActivityController.getInstance(App.i().getAppInitializer().getController(), activity);
        gm = (DurakGameManager) gsc.getGamePlayMechanics();
        assertTrue(waitHuman());
        // The whole pack table must come back as saved.
        assertArrayEquals(packs, gm.gs.packs);
    }

    /** The cards drawn in a container (child 0 is its blank), each with a size. */
    List<Object> drawn(ViewGroup cont) {
        List<Object> cards = new ArrayList<>();
        // Index 1 onward skips the blank; each card must be laid out with a nonzero size, and its
        // tag is kept for comparison.
        for (int i = 1; i < cont.getChildCount(); i++) {
            View v = cont.getChildAt(i);
            assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
            cards.add(v.getTag());
        }
        return cards;
    }

    /** The cards drawn on the table: the attack column, then the defence column. */
    List<Object> table() {
        ViewGroup home = (ViewGroup) activity.findViewById(R.id.homeCardsCont);
        // Child 0 of the trick container is the attack column and child 1 the defence column.
        List<Object> cards = drawn((ViewGroup) home.getChildAt(0));
        cards.addAll(drawn((ViewGroup) home.getChildAt(1)));
        return cards;
    }

    @Test
    public void themeChangeRedrawsHandAndTable() throws Exception {
        start("2", false);
        deal(SEED);
        // Plays until cards lie on the attack column so the table list is not empty.
        while (count(PacksFactory.getMoveList(gm.gs.packs, 0)) == 0)
            assertTrue(policyStep());
        List<Object> hand = drawn((ViewGroup) activity.findViewById(R.id.cardsContPlayer_0));
        List<Object> table = table();
        assertFalse(hand.isEmpty() || table.isEmpty());
        // as Settings → Appearance → Theme does; back on the game screen it is recreated
        App.i().getAppInitializer().getController().getConfiguration()
            .setTheme(activity.getString(R.string.settings_themes_light));
        ControlledActivity old = (ControlledActivity) activity;
        // Pausing and resuming after the theme change must make the old activity finish for
        // recreation.
        old.onPause();
        old.onResume();
        assertTrue(old.isFinishing());
        // The new activity is taken before the old one is stopped and destroyed.
        activity = Screens.restarted(old).get();
        old.onStop();
        old.onDestroy();
        assertTrue(waitHuman());
        // Tags in the same order mean the same cards redrawn in the same places.
        assertEquals(hand, drawn((ViewGroup) activity.findViewById(R.id.cardsContPlayer_0)));
        assertEquals(table, table());
    }

    @Test
    public void settingsTakeEffectInNextGame() throws Exception {
        start("2", false);
        deal(SEED);
        gsc.appMenuSelected(GameScreenController.MENU_SETTINGS_ID, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ru.belnotra.atlas.android.activities.durak.DurakPreferenceWithHeaders.class.getName(),
            intent.getComponent().getClassName());
        // The started intent is extended to open the game options fragment directly, without the
        // header list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DurakPreferenceGameOptions.class.getName());
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        org.robolectric.android.controller.ActivityController<?> settings =
            Robolectric.buildActivity(ru.belnotra.atlas.android.activities.durak.DurakPreferenceWithHeaders.class, intent).setup();
        PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.list_container);
        // Falls back to the first fragment when none sits in the list container.
        if (f == null)
            f = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        Preference players = f.findPreference("config_key_player_size");
        // Listeners are called directly as a choice on screen would; the player count change
        // raises an alert whose positive button is pressed.
        players.getOnPreferenceChangeListener().onPreferenceChange(players, "3");
        Screens.pump(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(100);
        Preference first5 = f.findPreference("config_key_durak_first_5_cards");
        first5.getOnPreferenceChangeListener().onPreferenceChange(first5, true);
        Preference sort = f.findPreference("configKeySortedCards");
        // The test expects value "3" to give the order of DurakCardComparator4 checked below.
        sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "3");
        settings.pause().stop().destroy(); // leaving the screen restarts the game
        assertTrue(waitHuman());
        assertEquals(3, gm.getPlayersSize());
        // Three hands of six leave 18 cards in the deck.
        assertEquals("three hands dealt", 18, count(PacksFactory.getDeckList(gm.gs.packs)));
        assertEquals("first attack limited to 5", 5, gm.gs.maxDefenseHomeCards);
        ViewGroup handView = (ViewGroup) gsc.getGameMainView().findViewById(R.id.cardsContPlayer_0);
        DurakCardComparator order = new DurakCardComparator.DurakCardComparator4();
        // Compares each pair of neighbouring cards from child 1 on; every pair must be strictly
        // ascending.
        for (int i = 2; i < handView.getChildCount(); i++)
            assertTrue("hand sorted in the new order", order.compare((Integer) handView.getChildAt(i - 1).getTag(),
                (Integer) handView.getChildAt(i).getTag()) < 0);
    }

    // ---------------------------------------------------------------- rules

    static int card(int value, int suit) {
        return UCard.getCard(value, suit);
    }

    /** A table: trump clubs, player 0 attacks player 1 (hand given), attack cards on column 0. */
    static GameSpace table(int[] defenderHand, int... attack) {
        GameSpace gs = new GameSpace();
        gs.prepare(false, 2);
        // Every slot set to -1 so only the cards given here exist; player 0's hand stays empty
        // unless the caller fills it.
        java.util.Arrays.fill(gs.packs, -1);
        gs.suitTrump = UCard.CLUB;
        gs.playerAttack = gs.playerMove = 0;
        gs.playerDefense = 1;
        PackList hand = PacksFactory.getPlayerList(gs.packs, 1);
        for (int i = 0; i < defenderHand.length; i++)
            hand.set(i, defenderHand[i]);
        PackList col = PacksFactory.getMoveList(gs.packs, 0);
        for (int i = 0; i < attack.length; i++)
            col.set(i, attack[i]);
        return gs;
    }

    @Test
    public void coverAndAddRules() {
        int sevenH = card(UCard.SEVEN, UCard.HEART);
        GameSpace gs = table(new int[] {card(UCard.SIX, UCard.HEART)}, sevenH);
        assertTrue("higher of the same suit covers", SearchTools.checkDefenceLead(gs, card(UCard.NINE, UCard.HEART), 1));
        assertTrue("ace is highest", SearchTools.checkDefenceLead(gs, card(UCard.ACE, UCard.HEART), 1));
        assertFalse("lower of the same suit does not", SearchTools.checkDefenceLead(gs, card(UCard.SIX, UCard.HEART), 1));
        assertFalse("other suit does not", SearchTools.checkDefenceLead(gs, card(UCard.KING, UCard.SPADE), 1));
        assertTrue("any trump covers a plain card", SearchTools.checkDefenceLead(gs, card(UCard.SIX, UCard.CLUB), 1));
        // Player 0 attacks in this table, so a card that would beat the attack is still refused
        // from them.
        assertFalse("only the defender covers", SearchTools.checkDefenceLead(gs, card(UCard.NINE, UCard.HEART), 0));
        GameSpace trump = table(new int[0], card(UCard.TEN, UCard.CLUB));
        assertFalse("a lower trump does not cover a trump", SearchTools.checkDefenceLead(trump, card(UCard.SIX, UCard.CLUB), 1));
        assertTrue(SearchTools.checkDefenceLead(trump, card(UCard.JACK, UCard.CLUB), 1));
        // adding: only values already on the table, anything on an empty table
        assertTrue(SearchTools.checkLead(gs, card(UCard.SEVEN, UCard.SPADE), 0, 0));
        assertFalse(SearchTools.checkLead(gs, card(UCard.EIGHT, UCard.SPADE), 0, 0));
        assertTrue(SearchTools.checkLead(table(new int[0]), card(UCard.EIGHT, UCard.SPADE), 0, 0));
        // the table is full once the defender's hand (or the limit) is matched
        assertTrue(Util.defensePlayerEnough(6, 0, 3, 6));
        assertTrue(Util.defensePlayerEnough(5, 0, 6, 5));
        assertTrue(Util.defensePlayerEnough(3, 1, 2, 6));
        // Same as the case before except the third argument, 2 there and 3 here, which turns the
        // result to not full.
        assertFalse(Util.defensePlayerEnough(3, 1, 3, 6));
    }

    @Test
    public void transferRules() {
        int sevenH = card(UCard.SEVEN, UCard.HEART), sevenS = card(UCard.SEVEN, UCard.SPADE);
        GameSpace gs = table(new int[] {sevenS, card(UCard.KING, UCard.HEART)}, sevenH);
        PackList attackerHand = PacksFactory.getPlayerList(gs.packs, 0);
        // Five diamonds from the eight upward give the attacker a hand.
        for (int i = 0; i < 5; i++)
            attackerHand.set(i, card(UCard.EIGHT + i, UCard.DIAMOND));
        // The defender, player 1, is to move.
        gs.playerMove = 1;
        assertEquals("transfer off", 0, SearchTools.maxTranslatedCards(gs, false));
        gs.maxTranslatedCards = SearchTools.maxTranslatedCards(gs, true);
        assertTrue(gs.maxTranslatedCards > 0);
        assertTrue("same value passes the attack on", SearchTools.checkLead(gs, sevenS, 1, 0));
        assertFalse("other value does not", SearchTools.checkLead(gs, card(UCard.KING, UCard.HEART), 1, 0));
        // Putting a card on the defence column counts as a covered card.
        PacksFactory.getMoveList(gs.packs, 1).set(0, card(UCard.KING, UCard.HEART));
        assertEquals("not once a card is covered", 0, SearchTools.maxTranslatedCards(gs, true));
    }

    @Test
    public void translatedRoundZeroAndNeighbours() throws Exception {
        ru.belnotra.atlas.client.configuration.DurakConfig config =
            new ru.belnotra.atlas.client.configuration.DurakConfig(RuntimeEnvironment.getApplication());
        prefs().edit().putBoolean("config_key_durak_translated", true).putBoolean("translated2", true).commit();
        // With both settings on, round 0 allows no transfer but round 1 does.
        assertFalse("no transfer in the first round", ContractManager.hasTranslated(config, 0));
        assertTrue(ContractManager.hasTranslated(config, 1));
        prefs().edit().putBoolean("translated2", false).commit();
        assertTrue(ContractManager.hasTranslated(config, 0));
        prefs().edit().putBoolean("config_key_durak_translated", false).commit();
        assertFalse(ContractManager.hasTranslated(config, 1));
        // Player ids wrap: after 2 of 3 comes 0, and before 0 comes 2.
        assertEquals(0, Util.getNextPlayerId(2, 3));
        assertEquals(2, Util.getPrevPlayerId(0, 3));
        int[] packs = table(new int[] {card(UCard.SIX, UCard.CLUB), card(UCard.ACE, UCard.HEART)}).packs;
        PacksFactory.getPlayerList(packs, 0).set(0, card(UCard.NINE, UCard.CLUB));
        // Player 0 holds the 9♣ and player 1 the 6♣ and A♥; clubs are trump, so the 6♣ is lowest
        // and player 1 begins.
        assertEquals("lowest trump begins", 1, Util.findPlayerMinCard(packs, UCard.CLUB, 2));
    }
}
