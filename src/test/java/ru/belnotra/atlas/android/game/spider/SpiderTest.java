/*
 * Plays Spider through Robolectric the way a user would: start() resets the shared Screens state,
 * picks launcher entry 4 and launches the activity, and attach() then picks up the controller, its
 * game manager and that manager's GameSpace. Every action goes through the controller (menu ids,
 * createViewsActionsToMove with moveByUser, deckClick) and is followed by idle(), so assertions
 * read gs only after the game thread has applied the move. col, top, stock, homes and layout read
 * the packs back, and WIN replays a known solution as text steps. The @After method pauses the
 * controller before the activity is closed.
 */
package ru.belnotra.atlas.android.game.spider;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.spider.SpiderActivityController;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Statistic;

import static org.junit.Assert.*;
import static ru.belnotra.atlas.android.Screens.str;

/** Spider from the launcher (game 4): deals, moves, home runs, stock, undo, game over, settings. */
@RunWith(RobolectricTestRunner.class)
public class SpiderTest {
    /** A win of R.array.spiderSeeds0[0] (one suit), found by a search under the game's rules:
     *  "a:k>b" moves the top k cards of column a onto column b, "d" deals a row. */
    static final String WIN = "1:1>2 1:1>5 0:1>1 0:1>2 3:1>2 0:1>3 0:1>3 0:1>6 3:3>1 4:1>7 6:2>0 2:4>6 6:5>8 7:2>6 8:6>4 "
        + "6:3>8 0:3>6 1:5>0 1:1>0 1:1>6 2:1>0 2:1>5 2:1>7 3:1>7 1:1>3 2:1>1 2:1>1 4:7>2 4:1>1 0:5>3 d 5:1>2 8:1>7 "
        + "2:4>8 5:2>8 d 8:11>1 8:1>0 6:1>4 3:1>6 3:1>1 8:1>3 0:2>1 1:3>3 5:1>1 5:1>1 5:1>4 3:6>5 5:5>6 d 1:1>8 6:1>5 "
        + "6:2>1 d 3:1>1 1:7>3 5:1>8 7:2>0 8:2>2 9:1>0 9:1>3 9:1>6 4:1>9 9:2>1 9:1>1 9:1>6 9:1>8 9:1>2 9:1>4 0:4>1 "
        + "2:4>4 5:4>9 2:1>5 1:7>2 5:2>2 3:2>5 5:3>7 4:1>6 6:7>7 0:1>7 7:4>5 7:1>1 7:1>2 1:3>7 7:4>0 4:5>0 4:3>1 4:1>0 "
        + "4:1>3 6:2>0 6:5>5 5:4>6 9:3>7 d 3:3>7 5:6>4 1:1>0 4:7>1 4:1>1 0:2>1 0:2>6 2:1>6 6:4>2 6:5>8 8:6>2 9:1>8 "
        + "7:7>9 9:8>8 8:12>0 8:1>0";

    /**
     * The five fields below are reassigned together by start() and by attach() after a relaunch,
     * so the helpers always read the current activity's game.
     */
    ActivityController<Activity> ctl;
    Activity a;
    SpiderActivityController c;
    SpiderGameManager gm;
    GameSpace gs;

    /**
     * Every setting the tests change goes through this one preference file, under the name as
     * written.
     */
    static SharedPreferences prefs() {
        return Screens.prefs("_preferences_sdider");
    }

    void start() throws Exception {
        Screens.reset();
        // Written before the activity is launched, so the value is already stored when the game
        // starts.
        prefs().edit().putString(str(R.string.config_key_anim_move), "0").commit();
        Screens.select(4);
        // The controller is kept so Screens.turn can rotate this same activity later.
        a = (ctl = Screens.start(3000)).get();
        attach();
        idle();
    }

    void attach() {
        // After a relaunch this returns a new controller, as savedGameContinuesAfterRecreate
        // asserts, so attach must run again before gm and gs are read.
        c = SpiderActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        gm = (SpiderGameManager) c.getGamePlayMechanics();
        // gs is read once here, so it is the game space as it was when attach last ran.
        gs = gm.gs;
    }

    @After
    public void finish() {
        // as the activity's onPause does: the game is saved and its thread ends
        if (a != null)
            c.onPause();
        Screens.finish(a, 200);
    }

    /** Pumps until the game thread has run every queued phase and unlocked the cards. */
    void idle() {
        Screens.settle(this::waiting);
    }

    /** The game thread has ended, or waits for billets in its loop with none queued and the cards unlocked. */
    boolean waiting() {
        Thread t = gm.getGameThread();
        // A missing thread counts as not settled, so settle keeps pumping until the game thread
        // exists. A thread that has ended counts as settled. A live one needs lock flag 6 cleared,
        // no billets queued and the thread parked.
        return t != null && (!t.isAlive() || !gm.getLockUiFlag(6) && gs.billetStack.isEmpty() && Screens.parked(t, false));
    }

    /** Menu item as the drawer menu passes it (1 new game, 2 restart, 8 winning deal, 4 statistics). */
    void menu(int id) {
        // The second argument is passed as null, as the drawer does for these ids.
        c.appMenuSelected(id, null);
        idle();
    }

    void deal(int seed) {
        // The seed is set first and the game then restarted, so the restart deals from it. A new
        // game (menu 1) instead gives a different layout, as restartDealsTheSameCards shows.
        gs.shuffleSeed = seed;
        menu(2);
    }

    PackList col(int x) {
        return PacksFactory.getColumnList(gs.packs, x);
    }

    int top(int x) {
        PackList l = col(x);
        int n = l.getPackCount();
        // An empty column gives its blank pack, so a drag onto an empty column still has a target
        // and the list is never read at index -1.
        return n == 0 ? gs.columnBlanks[x] : l.get(n - 1);
    }

    int stock() {
        return PacksFactory.getDeckList(gs.packs).getPackCount();
    }

    int homes() {
        // Counts the eight home slots whose first pack is not -1. Each completed run sent home
        // fills one slot, so 8 means every run is home.
        int n = 0;
        for (int h = 0; h < 8; h++)
            if (PacksFactory.getHomeList(gs.packs).get(h, 0) != -1)
                n++;
        return n;
    }

    /**
     * Each column's packs are joined with commas and the columns with '|', then the stock count is
     * appended. Two equal strings mean the same cards in the same places, for example "...|...|50"
     * right after a deal.
     */
    String layout() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < 10; x++) {
            PackList l = col(x);
            for (int y = 0, n = l.getPackCount(); y < n; y++)
                sb.append(l.get(x, y)).append(',');
            sb.append('|');
        }
        return sb.append(stock()).toString();
    }

    /** Drops pack onto target as the drag listener does on release. */
    boolean drag(int pack, int target) {
        List<View> views = new ArrayList<>();
        List<FlyAction> fa = new ArrayList<>();
        // The controller fills fa only for a legal move. An empty list means it refused the move,
        // and drag returns false without changing the game; the legality test relies on this.
        c.createViewsActionsToMove(pack, target, views, fa);
        if (fa.isEmpty())
            return false;
        c.moveByUser(fa, true);
        idle();
        return true;
    }

    /** Drags the first top card that fits on another column's top card. */
    boolean anyMove() {
        // Scans x then y and drags the first pair in which the target's value is exactly one
        // higher, whatever the suits. It returns false when no column top fits another.
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                if (x != y && UCard.getValue(Pack.getCard(top(y))) - UCard.getValue(Pack.getCard(top(x))) == 1)
                    return drag(top(x), top(y));
        return false;
    }

    /** One step of WIN. */
    void step(String m) {
        if (m.equals("d")) {
            c.deckClick();
            idle();
            return;
        }
        // Column numbers are single digits, so the first and last characters give them. For
        // "8:11>1" this gives from=8, to=1 and k=11 (the text between index 2 and '>').
        int from = m.charAt(0) - '0', to = m.charAt(m.length() - 1) - '0';
        int k = Integer.parseInt(m.substring(2, m.indexOf('>')));
        // The dragged pack is the k-th card from the top of the source, so the whole k-card run
        // moves. The step text is the failure message, so a broken replay names its step.
        assertTrue(m, drag(col(from).get(from, col(from).getPackCount() - k), top(to)));
    }

    /**
     * Tags used here: "3" for the game-over dialog, "5" for statistics, "4" for the reset
     * confirmation.
     */
    DialogFragment dialog(String tag) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }


    @Test
    public void dealsOneTwoOrFourSuits() throws Exception {
        // Level 0 checks the deal that start() already made. Levels 1 and 2 store the difficulty
        // and then start a new game so the deal uses it.
        start();
        int[] suits = {1, 2, 4};
        for (int level = 0; level < 3; level++) {
            if (level > 0) {
                prefs().edit().putString(str(R.string.config_key_difficulty_level), String.valueOf(level)).commit();
                menu(1);
            }
            Set<Integer> seen = new HashSet<>();
            for (int x = 0; x < 10; x++) {
                PackList l = col(x);
                int n = l.getPackCount();
                // Columns 0–3 hold 6 cards and 4–9 hold 5: 24 + 30 = 54 on the table plus 50 in
                // the stock, 104 cards in all.
                assertEquals(x < 4 ? 6 : 5, n);
                for (int y = 0; y < n; y++) {
                    seen.add(UCard.getSuit(Pack.getCard(l.get(x, y))));
                    // Only the last card of each column carries flag 8192.
                    assertEquals(y == n - 1, Pack.isFlag(l.get(x, y), 8192));
                }
            }
            PackList deck = PacksFactory.getDeckList(gs.packs);
            for (int y = 0; y < 50; y++)
                seen.add(UCard.getSuit(Pack.getCard(deck.get(y))));
            assertEquals(50, stock());
            assertEquals(suits[level], seen.size());
            assertEquals(500, gs.score);
        }
    }

    /** Built in landscape and turned upright, every foundation and column lies whole inside the screen. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEveryPileWholeAfterATurnUpright() throws Exception {
        start();
        // The activity is built in the landscape configuration and then turned upright, so the
        // layout after rotation is the one checked.
        Screens.turn(ctl, false);
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.home_cards), a.findViewById(R.id.table_cards));
    }

    @Test
    public void restartDealsTheSameCards() throws Exception {
        start();
        deal(1234);
        String first = layout();
        // Any move changes the layout, so the restart that follows has something to put back.
        assertTrue(anyMove());
        menu(2);
        assertEquals(first, layout());
        assertEquals(500, gs.score);
        assertEquals(0, gs.moveCount);
        menu(1);
        // A new game must give a different layout from the restarted seed 1234.
        assertNotEquals(first, layout());
    }

    @Test
    public void winningDealTakesASeedFromTheList() throws Exception {
        start();
        menu(8);
        // The seed picked by menu 8 must appear in R.array.spiderSeeds0, and flag 3 must be set on
        // that game.
        int[] seeds = a.getResources().getIntArray(R.array.spiderSeeds0);
        boolean listed = false;
        for (int s : seeds)
            listed |= s == gs.shuffleSeed;
        assertTrue(listed);
        assertTrue(gs.flags.get(3));
        assertEquals(50, stock());
    }

    @Test
    public void playsTheWinningDealToTheGameOverDialog() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        int homesSeen = 0;
        for (String m : WIN.split(" ")) {
            // Homes and score are captured before each step, so a rise in homes shows that this
            // step's move finished a run.
            int before = homes(), score = gs.score;
            step(m);
            if (homes() > before) {
                // a completed run went home by itself: +100, the move itself costs 1
                assertEquals(score + 100, gs.score);
                homesSeen++;
            }
        }
        // All 8 runs (8 × 13 = 104 cards) went home one step at a time.
        assertEquals(8, homesSeen);
        assertTrue(gs.flags.get(4));
        DialogFragment over = dialog("3");
        assertNotNull(over);
        // The dialog shows the final score as text, compared as a string.
        assertEquals(String.valueOf(gs.score), ((TextView) over.getDialog().findViewById(R.id.score)).getText().toString());
        Statistic st = gm.getStatisticList().getStatisticAt(0);
        assertEquals(1, st.getWinning());
        // The positive button leaves flag 4 clear and puts a full 50-card stock back.
        Screens.click(over, DialogInterface.BUTTON_POSITIVE, 0);
        idle();
        assertFalse(gs.flags.get(4));
        assertEquals(50, stock());
    }

    @Test
    public void dealsARowUnlessAColumnIsEmpty() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        idle(); // a user taps once the deal is laid out: the stock takes no tap while cards fly
        String[] win = WIN.split(" ");
        int[] before = new int[10];
        for (int x = 0; x < 10; x++)
            before[x] = col(x).getPackCount();
        // a finger's tap at the centre of the stock's top card deals: at 320x470 the stock lies
        // above the menu bar
        Rect r = new Rect();
        ViewGroup deck = a.findViewById(R.id.deck);
        // The deck's last child is the stock's top card. Its on-screen rectangle gives the point
        // to touch.
        deck.getChildAt(deck.getChildCount() - 1).getGlobalVisibleRect(r);
        View screen = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart go through the decor view, so the
        // window's own hit testing decides which view gets the tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        idle();
        // One row deals one card to each of the 10 columns: 50 − 10 = 40 left in the stock.
        assertEquals(40, stock());
        for (int x = 0; x < 10; x++) {
            assertEquals(before[x] + 1, col(x).getPackCount());
            assertTrue(Pack.isFlag(top(x), 8192));
        }
        // undo puts the row back on the stock, which lies whole inside the screen
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        idle();
        assertEquals(50, stock());
        Screens.assertClearOfMenuBar(a, deck);
        // play the win until a column is empty
        int i = 0;
        // WIN is replayed from its start until some column is empty, and each step still asserts
        // that its drag succeeded.
        while (emptyColumn() < 0)
            step(win[i++]);
        int n = stock();
        // With an empty column the tap is refused: the stock stays at n and the wrong-move toast
        // appears.
        c.deckClick();
        idle();
        assertEquals(n, stock());
        assertEquals(str(R.string.spider_game_dialog_wrong_move_1), ShadowToast.getTextOfLatestToast());
        // With the unrestricted-deal setting on, the same tap deals a row even though a column is
        // still empty.
        prefs().edit().putBoolean(str(R.string.configKeySpiderUnrestrictedDeal), true).commit();
        c.deckClick();
        idle();
        assertEquals(n - 10, stock());
    }

    /** In landscape the stock lies whole beside the menu bar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w891dp-h411dp-land")
    public void stockLiesClearOfTheLandscapeBar() throws Exception {
        start();
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.deck));
    }

    /**
     * Returns the lowest empty column, or -1 when every column has cards.
     */
    int emptyColumn() {
        for (int x = 0; x < 10; x++)
            if (col(x).getPackCount() == 0)
                return x;
        return -1;
    }

    @Test
    public void dragMovesASameSuitRunOntoOneHigher() throws Exception {
        start();
        // Difficulty 2 gives four suits in dealsOneTwoOrFourSuits. The new game applies it, and
        // deal(7) then restarts that game on seed 7.
        prefs().edit().putString(str(R.string.config_key_difficulty_level), "2").commit();
        menu(1);
        deal(7);
        // every pair of top cards: the move is made exactly when the target is one higher
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++) {
                if (x == y)
                    continue;
                int p = top(x), t = top(y);
                boolean legal = UCard.getValue(Pack.getCard(t)) - UCard.getValue(Pack.getCard(p)) == 1;
                int n = col(y).getPackCount();
                // The drag's result must match the value rule for every pair, so an illegal pair
                // must leave the game unchanged and the loop can go on.
                assertEquals(legal, drag(p, t));
                if (legal) {
                    assertEquals(n + 1, col(y).getPackCount());
                    // 500 − 1: one move costs one point, and it is the first move.
                    assertEquals(499, gs.score);
                    assertEquals(1, gs.moveCount);
                    // the card left on top was turned face up with the move
                    assertTrue(Pack.isFlag(top(x), 8192));
                    return;
                }
            }
        fail("no legal move on deal 7");
    }

    @Test
    public void tapSelectsThenTapMoves() throws Exception {
        // Written before start, so click-only moving is already on when the game begins.
        prefs().edit().putBoolean(str(R.string.config_key_move_by_click_only), true).commit();
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        // first step of WIN: 1:1>2
        int p = top(1), t = top(2);
        View pv = c.getCardContainers().findViewByPack(p), tv = c.getCardContainers().findViewByPack(t);
        pv.performClick();
        // The first click only selects: it records the card number and marks the view selected,
        // without moving anything.
        assertEquals(Pack.getCardNDeck(p), c.getLastSelectCard());
        assertTrue(pv.isSelected());
        tv.performClick();
        idle();
        assertEquals(p, top(2));
        // The second click moves the card onto column 2 and clears the selection back to -1.
        assertEquals(-1, c.getLastSelectCard());
    }

    @Test
    public void shortTapMovesToTheBestColumn() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        int p = top(1);
        View v = c.getCardContainers().findViewByPack(p);
        // A short tap with no target chooses the column by itself. The test only checks that the
        // card left column 1 and is now the top card of some column.
        Screens.tap(v, 50);
        idle();
        assertNotEquals(p, top(1));
        int moved = -1;
        for (int x = 0; x < 10; x++)
            if (top(x) == p)
                moved = x;
        assertTrue(moved >= 0);
    }

    @Test
    public void movableCardsAreHighlighted() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        boolean disabledSeen = false;
        for (String m : WIN.split(" ")) {
            step(m);
            for (int x = 0; x < 10; x++) {
                PackList l = col(x);
                // Measures the bottom run. It starts at 1 for a non-empty column and grows while
                // the card above is flagged 8192 and its Pack.getCard code is exactly 4 above the
                // card below it. An empty column gives 0.
                int n = l.getPackCount(), run = n == 0 ? 0 : 1;
                while (run < n && Pack.isFlag(l.get(x, n - run - 1), 8192)
                        && Pack.getCard(l.get(x, n - run - 1)) - Pack.getCard(l.get(x, n - run)) == 4)
                    run++;
                for (int y = 0; y < n; y++) {
                    int p = l.get(x, y);
                    if (!Pack.isFlag(p, 8192))
                        continue;
                    // face-up cards above the bottom run are dimmed, the run stays enabled
                    assertEquals(m + " col " + x + " row " + y, y >= n - run, c.getCardContainers().findViewByPack(p).isEnabled());
                    disabledSeen |= y < n - run;
                }
            }
            // The test ends at the first step after which some flagged card is disabled. It fails
            // only if the whole replay never dims one.
            if (disabledSeen)
                return;
        }
        fail("no card was dimmed");
    }

    @Test
    public void undoAndRedo() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        String first = layout();
        // The first step of WIN is a legal move on this deal, so undo and redo each have a layout
        // to return to.
        step("1:1>2");
        String second = layout();
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        idle();
        assertEquals(first, layout());
        c.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
        idle();
        assertEquals(second, layout());
    }

    @Test
    public void statisticsCountALossAndReset() throws Exception {
        start();
        // Leaving the game that start() dealt counts as one game played and one loss.
        menu(1);
        Statistic st = gm.getStatisticList().getStatisticAt(0);
        assertEquals(1, st.getTotalGame());
        assertEquals(1, st.getLoss());
        menu(4);
        DialogFragment d = dialog("5");
        assertEquals("1", ((TextView) d.getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
        // Reset opens a confirmation dialog ("4"). The pumps let each dialog appear before it is
        // clicked or read.
        d.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        Screens.click(dialog("4"), DialogInterface.BUTTON_POSITIVE, 0);
        Screens.pump(200);
        assertEquals(0, gm.getStatisticList().getStatisticAt(0).getTotalGame());
        // The open statistics dialog shows the reset count without being reopened.
        assertEquals("0", ((TextView) dialog("5").getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
    }

    @Test
    public void savedGameContinuesAfterRecreate() throws Exception {
        start();
        deal(a.getResources().getIntArray(R.array.spiderSeeds0)[0]);
        step("1:1>2");
        String l = layout();
        // The old controller is kept to prove that a new one is built after the relaunch.
        Object before = c;
        // the activity is paused (the game is saved) and closed, another game drops Spider's controller
        c.onPause();
        a.finish();
        Screens.pump(300);
        // Launching entry 5 and closing it runs another game in between, before Spider comes back.
        Screens.select(5);
        Screens.launch().finish();
        Screens.pump(300);
        Screens.select(4);
        a = Screens.launch();
        // The new activity needs new c, gm and gs fields, so attach runs before anything is read.
        attach();
        idle();
        assertNotSame(before, c);
        // Layout, score 499 and move count 1 all come back from the saved game.
        assertEquals(l, layout());
        assertEquals(499, gs.score);
        assertEquals(1, gs.moveCount);
    }

    /** Column 0: 9S face down, then 8S 7H 6H 5H face up. Only a same-suit run to the top moves. */
    @Test
    public void onlyFaceUpSameSuitRunsMove() {
        // A bare GameSpace with no activity: column 0 is filled by hand and the search tools are
        // called directly.
        GameSpace g = new GameSpace();
        g.prepare(false);
        PacksFactory.release();
        PackList l = PacksFactory.getColumnList(g.packs, 0);
        int[] cards = {UCard.getCard(8, UCard.SPADE), UCard.getCard(7, UCard.SPADE), UCard.getCard(6, UCard.HEART),
            UCard.getCard(5, UCard.HEART), UCard.getCard(4, UCard.HEART)};
        int[] packs = new int[5];
        for (int i = 0; i < 5; i++)
            l.set(Integer.valueOf(packs[i] = Pack.setAttr(cards[i], 8192, i > 0)));
        FlyAction fa = new FlyAction();
        fa.fromName = 6;
        // Per the comment above: row 0 is face down, giving 0. Row 1 (8S) lies on 7H, a change of
        // suit, giving 0. Rows 2–4 give 3 (7H 6H 5H), 2 and 1.
        int[] expected = {0, 0, 3, 2, 1};
        for (int i = 0; i < 5; i++) {
            List<Integer> r = new ArrayList<>();
            SearchTools.getSubPacks(g.packs, fa, packs[i], r);
            assertEquals("row " + i, expected[i], r.size());
        }
        // the face-up card above the run is the one dimmed
        List<Integer> dim = new ArrayList<>();
        SearchTools.getSubColumnsCardNDeck(g.packs, 0, dim);
        assertEquals(1, dim.size());
        // The single dimmed card is 8S, the face-up card just above the heart run.
        assertEquals(Pack.getCardNDeck(packs[1]), (int) dim.get(0));
    }
}
