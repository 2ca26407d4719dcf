/*
 * Drives FreeCell through the launcher under Robolectric and checks the deal, legal and illegal
 * moves, free cells, auto-move, undo and redo, scoring, the game-over dialog, statistics, settings
 * and restoring a saved game. Each UI test calls start, which resets shared state and writes the
 * preferences before launching game 5. It then calls attach, which looks up the controller, the
 * game manager and the manager's GameSpace, and every helper reads or changes that GameSpace
 * directly. Each action handed to the game thread is followed by idle, so assertions only see a
 * settled game. finish pauses the controller before tearing the activity down.
 */
package ru.belnotra.atlas.android.game.freecell;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivityController;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameManager;

import static org.junit.Assert.*;
import static ru.belnotra.atlas.android.Screens.str;

/** FreeCell from the launcher (game 5): deal, moves, free cells, auto-move, undo, game over, settings. */
@RunWith(RobolectricTestRunner.class)
public class FreeCellTest {
    /** A win of R.array.freeCellSeeds[0], found by a search under the game's rules: "cI:k>cJ" moves the
     *  top k cards of column I onto column J, "s" is a free cell, "h" a foundation. */
    static final String WIN = "c1:1>s0 c0:1>h c4:1>h c4:1>s1 c5:1>h c4:1>h c6:1>h c6:1>c4 c6:1>h c0:1>s2 c0:1>h "
        + "c6:1>s3 s1>c0 c1:2>c0 c1:1>c6 c1:1>h c1:1>s1 c7:1>c0 c7:1>c5 s1>c7 c4:2>c1 c3:1>s1 c3:1>c6 s1>c3 s2>c6 "
        + "c1:3>c6 c7:2>c1 c7:1>s1 c7:1>h c2:1>h c0:1>h c6:1>h c2:1>s2 c2:1>h c4:1>h c4:1>c7 c2:1>c4 c2:1>h c0:1>h "
        + "c0:1>h c2:1>h c2:1>h c6:1>h c0:1>h c6:1>h c0:1>h c6:1>h c6:1>h c0:1>c4 s0>c2 c6:2>c2 s2>c6 c0:1>c7 s1>c0 "
        + "c3:2>c7 c3:1>h c0:1>h c3:1>s0 c3:1>s1 c1:1>c4 c1:1>h s0>c1 c3:1>c5 s3>c3 c0:1>c3 s1>c0 c7:5>c0 c0:1>c7 "
        + "c0:1>h c6:1>s0 c6:1>h c5:3>c6 c5:1>h c5:1>h c5:1>h c7:1>h s0>h c0:1>h c0:1>h c5:1>h c0:1>h c0:1>h c6:1>h "
        + "c2:1>h c4:1>h c3:1>h c1:1>h c6:1>h c2:1>h c4:1>h c3:1>h c6:1>h c2:1>h c4:1>h";

    ActivityController<Activity> ctl;
    Activity a;
    FreeCellActivityController c;
    /**
     * gm and gs are replaced by attach, so they must be fetched again whenever a new activity or
     * controller appears, as savedGameContinuesAfterRecreate does.
     */
    FreeCellGameManager gm;
    /**
     * GameSpace is read from GameManager's field "gf"; helpers inspect its packs, blanks, score,
     * flags and billetStack directly.
     */
    GameSpace gs;

    static SharedPreferences prefs() {
        // The FreeCell preference file; tests write to it before start, or before menu(1) when a
        // setting must apply to the next game.
        return Screens.prefs("_preferences_freecell");
    }

    /** Launches with the given auto-move setting (WIN plays every foundation move itself). */
    void start(boolean autoMove) throws Exception {
        Screens.reset();
        // Zero animation durations let a move finish within one settle. commit writes
        // synchronously, so the values are stored before the activity reads them.
        prefs().edit().putString(str(R.string.config_key_anim_move), "0").putString(str(R.string.config_key_anim_dealing), "0")
            .putBoolean(str(R.string.config_key_auto_move), autoMove).commit();
        Screens.select(5);
        // ctl is kept so showsEveryPileWholeAfterATurnUpright can rotate the activity.
        a = (ctl = Screens.start(3000)).get();
        attach();
        idle();
    }

    void attach() throws Exception {
        // Must run after the activity exists, because the controller instance is looked up for
        // that activity.
        c = FreeCellActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        gm = (FreeCellGameManager) c.getGamePlayMechanics();
        gs = Screens.field(gm, GameManager.class, "gf");
    }

    @After
    public void finish() {
        // as the activity's onPause does: the game is saved and its thread ends
        if (a != null)
            c.onPause();
        Screens.finish(a, 200);
    }

    void idle() {
        Screens.settle(this::waiting);
    }

    /** The game thread has ended, or waits for billets in its loop with none queued and the cards unlocked. */
    boolean waiting() {
        Thread t = gm.getGameThread();
        // A null thread counts as not settled here, unlike Pyramid's waiting. A live thread must
        // have lock flag 6 clear, no queued billets and be parked.
        return t != null && (!t.isAlive() || !gm.getLockUiFlag(6) && gs.billetStack.isEmpty() && Screens.parked(t, false));
    }

    void menu(int id) {
        c.appMenuSelected(id, null);
        idle();
    }

    void deal(int seed) {
        // Setting shuffleSeed before menu 2 makes the new deal come from that seed;
        // restartAndWinningDeal relies on menu 2 reproducing the same layout.
        gs.shuffleSeed = seed;
        menu(2);
    }

    PackList col(int x) {
        return PacksFactory.getColumnList(gs.packs, x);
    }

    int top(int x) {
        PackList l = col(x);
        int n = l.getPackCount();
        // An empty column returns its blank, so a drop target always exists. For example,
        // "c4:2>c1" onto an emptied column 1 targets gs.columnBlanks[1].
        return n == 0 ? gs.columnBlanks[x] : l.get(n - 1);
    }

    int cell(int x) {
        // Slot 0 of free cell x's list, which is what a move out of the cell drags.
        return PacksFactory.getStoreList(gs.packs, x).get(0);
    }

    int home() {
        // Index -1 counts the cards on all foundations together; the game-over test expects 52
        // here.
        return PacksFactory.getHomeList(gs.packs, -1).getPackCount();
    }

    /** The foundation pack a card may be dropped on, or -1. */
    int homeFor(int pack) {
        int card = Pack.getCard(pack);
        for (int h = 0; h < 4; h++) {
            PackList l = PacksFactory.getHomeList(gs.packs, h);
            int n = l.getPackCount();
            // An empty foundation takes value 0 (an ace). A non-empty one takes the same suit with
            // value equal to its card count, so a foundation holding two cards accepts value 2.
            // The first matching foundation wins, and its blank or top pack becomes the drop
            // target.
            if (n == 0 ? UCard.getValue(card) == 0 : UCard.compareSuit(card, Pack.getCard(l.get(n - 1))) && n == UCard.getValue(card))
                return n == 0 ? gs.homeBlanks[h] : l.get(n - 1);
        }
        return -1;
    }

    String layout() {
        StringBuilder sb = new StringBuilder();
        // The comma-joined pack values serve as a snapshot for comparing whole positions.
        for (int i = 0; i < gs.packs.length; i++)
            sb.append(gs.packs[i]).append(',');
        return sb.toString();
    }

    boolean drag(int pack, int target) {
        List<View> views = new ArrayList<>();
        List<FlyAction> fa = new ArrayList<>();
        // The controller fills fa only for a legal move, so an empty list means a rejected drop
        // and nothing is sent to the game thread.
        c.createViewsActionsToMove(pack, target, views, fa);
        if (fa.isEmpty())
            return false;
        c.moveByUser(fa, true);
        idle();
        return true;
    }

    /** One step of WIN. */
    void step(String m) {
        // Example "c7:5>c0": from is "c7:5" and x is 7, so pack is the fifth card from the top of
        // column 7, the bottom of the moved run, and target is top(0). "s1>c0" takes cell(1)
        // instead. Indices are read as one digit.
        String from = m.substring(0, m.indexOf('>')), to = m.substring(m.indexOf('>') + 1);
        int x = from.charAt(1) - '0';
        int pack = from.charAt(0) == 's' ? cell(x)
            : col(x).get(x, col(x).getPackCount() - Integer.parseInt(from.substring(3)));
        int target = to.equals("h") ? homeFor(pack) : to.charAt(0) == 's' ? gs.storeBlanks[to.charAt(1) - '0'] : top(to.charAt(1) - '0');
        assertTrue(m, drag(pack, target));
    }

    DialogFragment dialog(String tag) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    int seed0() {
        // The first listed seed, which is the deal WIN solves.
        return a.getResources().getIntArray(R.array.freeCellSeeds)[0];
    }

    @Test
    public void dealsAll52CardsAndScoreStartsAt500() throws Exception {
        start(true);
        boolean[] seen = new boolean[52];
        // The first four columns hold 7 cards and the other four hold 6, so 4*7+4*6 = 52 slots.
        // Since every one of the 52 card ids is then seen, no card is dealt twice.
        for (int x = 0; x < 8; x++) {
            PackList l = col(x);
            assertEquals(x < 4 ? 7 : 6, l.getPackCount());
            for (int y = 0; y < l.getPackCount(); y++)
                seen[Pack.getCard(l.get(x, y))] = true;
        }
        for (boolean s : seen)
            assertTrue(s);
        assertEquals(0, home());
        assertEquals(500, gs.score);
        assertTrue(((TextView) a.findViewById(R.id.score_text)).getText().toString().contains("500"));
    }

    /** Built in landscape and turned upright, every cell, foundation and column lies whole inside the screen. */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsEveryPileWholeAfterATurnUpright() throws Exception {
        start(false);
        Screens.turn(ctl, false);
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.table_cells), a.findViewById(R.id.table_cards));
    }

    @Test
    public void restartAndWinningDeal() throws Exception {
        start(false);
        deal(987);
        String first = layout();
        // One move changes layout and score, so comparing after menu 2 proves the restart reset
        // both.
        step("c1:1>s0");
        menu(2);
        assertEquals(first, layout());
        assertEquals(500, gs.score);
        menu(1);
        assertNotEquals(first, layout());
        // The seed chosen by menu 8 must be one of freeCellSeeds, and flag 3 must be set
        // afterwards.
        menu(8);
        boolean listed = false;
        for (int s : a.getResources().getIntArray(R.array.freeCellSeeds))
            listed |= s == gs.shuffleSeed;
        assertTrue(listed);
        assertTrue(gs.flags.get(3));
    }

    @Test
    public void playsTheWinningDealToTheGameOverDialog() throws Exception {
        start(false);
        deal(seed0());
        String[] win = WIN.split(" ");
        int i = 0;
        // the game offers to finish once every card can go home: answer yes
        while (dialog("6") == null && i < win.length)
            step(win[i++]);
        // The score and the number of cards still out are taken before finishing, because each
        // card finished costs 1 and earns 10. For example, 10 cards left raise the score by 90.
        int score = gs.score, left = 52 - home();
        // No confirmation is clicked when no cards are left.
        if (left > 0) {
            Screens.click(dialog("6"), DialogInterface.BUTTON_POSITIVE, 0);
            idle();
        }
        assertEquals(52, home());
        assertEquals(score + 9 * left, gs.score);
        assertTrue(gs.flags.get(4));
        DialogFragment over = dialog("dialogExit");
        assertEquals(String.valueOf(gs.score), ((TextView) over.getDialog().findViewById(R.id.score)).getText().toString());
        assertEquals(1, gm.getStatistic().getWinning());
        // Accepting the game-over dialog starts a fresh deal: empty foundations and a score of
        // 500.
        Screens.click(over, DialogInterface.BUTTON_POSITIVE, 0);
        idle();
        assertEquals(0, home());
        assertEquals(500, gs.score);
    }

    @Test
    public void autoMoveSendsSafeCardsHome() throws Exception {
        start(true);
        deal(seed0());
        // WIN starts "c1:1>s0 c0:1>h": with auto-move the ace on column 0 goes home by itself
        int ace = top(0);
        step("c1:1>s0");
        assertTrue(home() > 0);
        assertEquals(ace, homeTopOf(ace));
        // the move to the cell costs 1, each card sent home earns 10 and costs 1
        assertEquals(499 + 9 * home(), gs.score);
    }

    int homeTopOf(int pack) {
        // Matches by getCardNDeck on any position of any foundation and returns the argument
        // itself, or -1 when the card is not home.
        for (int h = 0; h < 4; h++) {
            PackList l = PacksFactory.getHomeList(gs.packs, h);
            for (int y = 0; y < l.getPackCount(); y++)
                if (Pack.getCardNDeck(l.get(h, y)) == Pack.getCardNDeck(pack))
                    return pack;
        }
        return -1;
    }

    @Test
    public void dragCellsAndMultiCardMoves() throws Exception {
        start(false);
        deal(seed0());
        int p = top(1);
        assertTrue(drag(p, gs.storeBlanks[0]));
        assertEquals(Pack.getCardNDeck(p), Pack.getCardNDeck(cell(0)));
        // A move to a free cell costs 1 point and counts as one move.
        assertEquals(499, gs.score);
        assertEquals(1, gs.moveCount);
        // an occupied cell takes nothing; a column takes only the other colour one lower
        assertFalse(drag(top(2), gs.storeBlanks[0]));
        // Only illegal pairs are attempted, so the layout does not change and tops stay valid
        // across iterations.
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                if (x != y) {
                    int f = Pack.getCard(top(x)), t = Pack.getCard(top(y));
                    boolean legal = UCard.getColor(f) != UCard.getColor(t) && UCard.getValue(t) - UCard.getValue(f) == 1;
                    if (!legal)
                        assertFalse(drag(top(x), top(y)));
                }
        // WIN's runs of several cards move while free cells and empty columns allow them
        String[] win = WIN.split(" ");
        // win[0] was already played by the drag above, so replay starts at win[1]. The loop stops
        // right after the step starting "c7:5" has run, because the check looks at win[i - 1].
        for (int i = 1; i < win.length && !win[i - 1].startsWith("c7:5"); i++)
            step(win[i]);
    }

    /** Column 0 holds K Q J 10 9 8 of alternate colours, every other column one card. */
    @Test
    public void runLengthIsLimitedByFreeCellsAndEmptyColumns() {
        GameSpace g = new GameSpace();
        g.prepare(false);
        PacksFactory.release();
        PackList l = PacksFactory.getColumnList(g.packs, 0);
        // v from 12 down to 7 gives K, Q, J, 10, 9, 8, with spades on even values and hearts on
        // odd ones, so the colours alternate.
        for (int v = 12; v >= 7; v--)
            l.set(Integer.valueOf(UCard.getCard(v, v % 2 == 0 ? UCard.SPADE : UCard.HEART)));
        for (int x = 1; x < 8; x++)
            PacksFactory.getColumnList(g.packs, x).set(Integer.valueOf(UCard.getCard(x - 1, UCard.CLUB)));
        FlyAction fa = new FlyAction();
        fa.fromName = 6;
        fa.fromX = 0;
        int king = UCard.getCard(12, UCard.SPADE), queen = UCard.getCard(11, UCard.HEART), jack = UCard.getCard(10, UCard.SPADE);
        // four free cells: five cards move, six do not
        assertEquals(0, sub(g, fa, king));
        // The queen heads a five-card run and is allowed, while the king's six cards are not.
        // After one cell is filled, five cards are refused and the jack's four are allowed.
        assertEquals(5, sub(g, fa, queen));
        PacksFactory.getStoreList(g.packs, 0).set(0, UCard.getCard(0, UCard.DIAMOND));
        assertEquals(0, sub(g, fa, queen));
        assertEquals(4, sub(g, fa, jack));
        // an empty column counts as a free cell
        PacksFactory.getColumnList(g.packs, 7).clear();
        assertEquals(5, sub(g, fa, queen));
        // a break in colour or rank stops the run
        PacksFactory.getColumnList(g.packs, 0).set(5, UCard.getCard(7, UCard.DIAMOND) - 1);
        assertEquals(0, sub(g, fa, queen));
    }

    static int sub(GameSpace g, FlyAction fa, int pack) {
        // getSubPacks lists the cards that would move, so 0 means the move from that card is
        // refused.
        List<Integer> r = new ArrayList<>();
        SearchTools.getSubPacks(g.packs, fa, pack, r);
        return r.size();
    }

    @Test
    public void tapSelectsThenTapMoves() throws Exception {
        // Written before start so the launch already reads tap-only moving.
        prefs().edit().putBoolean(str(R.string.config_key_move_by_click_only), true).commit();
        start(false);
        deal(seed0());
        int p = top(1);
        c.getCardContainers().findViewByPack(p).performClick();
        assertEquals(Pack.getCardNDeck(p), c.getLastSelectCard());
        // The first click selects the card and the click on the empty cell's blank moves it there.
        c.getCardContainers().findViewByPack(gs.storeBlanks[0]).performClick();
        idle();
        assertEquals(Pack.getCardNDeck(p), Pack.getCardNDeck(cell(0)));
    }

    @Test
    public void shortTapMovesHomeFirst() throws Exception {
        start(false);
        deal(seed0());
        step("c1:1>s0");
        // column 0 ends with an ace: a short tap sends it home
        int p = top(0);
        View v = c.getCardContainers().findViewByPack(p);
        Screens.tap(v, 50);
        idle();
        assertEquals(1, home());
        assertEquals(p, homeTopOf(p));
    }

    @Test
    public void movableCardsAreHighlighted() throws Exception {
        start(false);
        deal(seed0());
        for (int x = 0; x < 8; x++) {
            PackList l = col(x);
            // run counts cards from the top of the column that alternate colour and descend by
            // one, capped at 5 by run <= 4. For example, when only the top two cards form such a
            // pair, run is 2 and the last two rows must be enabled.
            int n = l.getPackCount(), run = 1;
            while (run < n && run <= 4 && UCard.getColor(Pack.getCard(l.get(x, n - run - 1))) != UCard.getColor(Pack.getCard(l.get(x, n - run)))
                    && UCard.getValue(Pack.getCard(l.get(x, n - run - 1))) - UCard.getValue(Pack.getCard(l.get(x, n - run))) == 1)
                run++;
            for (int y = 0; y < n; y++)
                assertEquals("col " + x + " row " + y, y >= n - run, c.getCardContainers().findViewByPack(l.get(x, y)).isEnabled());
        }
    }

    @Test
    public void undoAndRedo() throws Exception {
        start(false);
        deal(seed0());
        String first = layout();
        step("c1:1>s0");
        step("c0:1>h");
        String second = layout();
        // 508 = 500, minus 1 for the cell move, minus 1 and plus 10 for the card sent home.
        assertEquals(508, gs.score);
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        idle();
        // Two undos reverse both moves and two redos replay them in order.
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        idle();
        assertEquals(first, layout());
        c.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
        idle();
        c.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
        idle();
        assertEquals(second, layout());
    }

    @Test
    public void statisticsCountALossAndReset() throws Exception {
        start(false);
        // Leaving a dealt game through menu 1 counts as one game played and one loss.
        menu(1);
        assertEquals(1, gm.getStatistic().getTotalGame());
        assertEquals(1, gm.getStatistic().getLoss());
        menu(4);
        DialogFragment d = dialog("5");
        assertEquals("1", ((TextView) d.getDialog().findViewById(R.id.solit_stats_total_game)).getText().toString());
        TextView streak = (TextView) d.getDialog().findViewById(R.id.solit_stats_max_loss);
        // Joins the label beside the value with its text so that both are checked.
        assertEquals("Losses in a row 1", ((TextView) ((ViewGroup) streak.getParent()).getChildAt(0)).getText() + " " + streak.getText());
        d.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        // The reset button opens confirmation dialog "4"; only its positive button clears the
        // statistics.
        Screens.click(dialog("4"), DialogInterface.BUTTON_POSITIVE, 0);
        Screens.pump(200);
        assertEquals(0, gm.getStatistic().getTotalGame());
    }

    @Test
    public void illuminationSettingTakesEffectInTheNextGame() throws Exception {
        start(false);
        deal(seed0());
        // The change is made mid-game and menu 1 starts the next one, after which every column
        // card is enabled, unlike in movableCardsAreHighlighted.
        prefs().edit().putBoolean("configKeyIlluminationMoves", false).commit();
        menu(1);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < col(x).getPackCount(); y++)
                assertTrue(c.getCardContainers().findViewByPack(col(x).get(x, y)).isEnabled());
    }

    @Test
    public void savedGameContinuesAfterRecreate() throws Exception {
        start(false);
        deal(seed0());
        step("c1:1>s0");
        String l = layout();
        Object before = c;
        c.onPause();
        a.finish();
        Screens.pump(300);
        // The saved state must survive launching and closing game 4 in between.
        Screens.select(4);
        Screens.launch().finish();
        Screens.pump(300);
        Screens.select(5);
        a = Screens.launch();
        // A new controller instance serves the new activity, so fields are fetched again and the
        // old one is compared with assertNotSame.
        attach();
        idle();
        assertNotSame(before, c);
        assertEquals(l, layout());
        assertEquals(499, gs.score);
        assertEquals(1, gs.moveCount);
    }
}
