/*
 * Robolectric tests that open the Nine card game from the launcher and drive it as a user would,
 * with taps, drags, menu items and dialog buttons, on a fixed shuffle seed. start writes the
 * game's preferences, calls launch to build the activity and pick up the controller, game manager
 * and game space into shared fields, then restarts the deal on SEED. Every check runs on the main
 * looper, which waitFor and playUntil pump until settled reports that the game thread sleeps in
 * its own loop waiting for the user. playUntil plays the human's side by tapping the first
 * playable card and accepting round dialogs, while the other players move on the game thread. end
 * tears down whatever the last launch left open.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.game.nine.GameSpace;
import ru.belnotra.atlas.android.game.nine.NineGameManager;
import ru.belnotra.atlas.android.game.nine.PacksFactory;
import ru.belnotra.atlas.android.game.nine.SearchTools;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.RateManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Nine from the launcher: each job of the game, driven as a user does, on a fixed deal. */
@RunWith(RobolectricTestRunner.class)
public class NineTest {
    /**
     * Shuffle seed placed in the game space before a restart, so every test gets the same deal;
     * start checks that the restart keeps it, and newGameAndRestart checks that New game replaces
     * it.
     */
    static final int SEED = 4297;
    /**
     * Stake per player as the tests expect it: with credit 100, three antes give a bank of 3 × 10
     * = 30 and leave each player 90, and every pass pays a whole multiple of it.
     */
    static final int RATE = 10;

    /**
     * Controller of the running activity; a new launch or a theme restart replaces it, and end
     * uses it to destroy the screen.
     */
    ActivityController<? extends Activity> ctl;
    Activity a;
    /**
     * Game screen controller bound to the activity; gm and gs are read through it and must be read
     * again after every launch.
     */
    NineActivityController c;
    NineGameManager gm;
    /**
     * Live game state (packs, scores, bank, flags, move log) that the game thread changes, so the
     * helpers read it fresh on each call.
     */
    GameSpace gs;
    /** The screen is turned to landscape once the game is dealt. */
    boolean turnToLandscape;

    /** Launches Nine (credit as given, no animation), then restarts on the fixed deal. */
    void start(int credit) throws Exception {
        // The preferences are written with commit, which returns only after they are stored, so
        // the game reads them when launch builds it; the credit is stored as a string, e.g. "100".
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences_nine", 0).edit()
            .putString("config_key_anim_move", "0").putString("config_key_anim_dealing", "0")
            .putString(app.getString(R.string.config_key_credit), String.valueOf(credit)).commit();
        // Entry 0 is chosen here and launch starts entry 0 after resetting Screens.
        Screens.select(0);
        launch();
        // The seed has to be in the game space before the restart item, since the restart deals
        // from it.
        gs.shuffleSeed = SEED;
        c.appMenuSelected(GameScreenController.MENU_RESTART_ID, null);
        // The deal counts as done only when all three antes are in the bank (30 with RATE 10) and
        // the game thread waits for the user.
        assertTrue(waitFor(() -> gs.bank == 3 * RATE && settled(), 5000));
        assertEquals(SEED, gs.shuffleSeed);
    }

    /** Starts the app process afresh and opens the selected game from the launcher. */
    void launch() throws Exception {
        Screens.reset();
        ctl = Screens.start(0);
        a = ctl.get();
        assertTrue(a instanceof NineActivity);
        // The controller is looked up for this very activity, so after a fresh process it is a new
        // instance (savedGameContinuesAfterRecreate asserts this).
        c = NineActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        gm = c.mGameManager;
        // The manager's field named gs is read through Screens.field, so tests see the same object
        // that the game thread changes.
        gs = Screens.field(gm, NineGameManager.class, "gs");
        // launch returns only once the loaded or dealt game waits for the user, so callers may
        // read the hands right away.
        assertTrue(waitFor(this::settled, 5000));
    }

    @After
    public void end() {
        // A screen that is already finishing (after an Exit button or finish()) is not driven
        // through pause, stop and destroy a second time.
        if (ctl != null && !a.isFinishing())
            ctl.pause().stop().destroy();
        // The game thread is cancelled so it does not go on running into the next test.
        if (gm != null)
            gm.cancelGameThread();
    }

    /** Pumps the main looper until cond holds, for at most ms of real time. */
    boolean waitFor(BooleanSupplier cond, int ms) {
        // Each pass pumps 50 ms of the main looper; the condition is read once more after the
        // loop, so a condition that turns true exactly at the deadline still counts.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end; )
            Screens.pump(50);
        return cond.getAsBoolean();
    }

    boolean dialogShown() {
        // Round dialogs are shown in this in-layout container rather than as a window, so
        // visibility is the test.
        return a.findViewById(R.id.gameDialogCont).getVisibility() == View.VISIBLE;
    }

    boolean humanTurn() {
        // It is the human's turn when game-end flag 4 is clear, player 0 is to move, the manager
        // holds a UI move for them and no round dialog covers the table.
        return !gs.flags.get(4) && gs.playerIdMove == 0 && gm.hasOnUiMove() && !dialogShown();
    }

    /** The game thread waits for the user: their move, a dialog or the game's end. */
    boolean settled() {
        // settled also needs an empty billet stack, so a move still being carried out is not taken
        // for a wait; without the idle check a test could read the state in the middle of a phase.
        return idle() && gm.getBilletStack().isEmpty() && (humanTurn() || dialogShown() || gs.flags.get(4));
    }

    /** The game thread sleeps in its loop, with no phase running. */
    boolean idle() {
        Thread t = gm.getGameThread();
        // A running or blocked thread is still at work, so only WAITING and TIMED_WAITING states
        // count as asleep.
        if (t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING)
            return false;
        // Frames are read from the top of the stack; the first frame outside java.* classes
        // decides. If it is GameThread.run the thread sleeps in its loop; if it is any other
        // method, such as a phase that waits, it does not.
        for (StackTraceElement e : t.getStackTrace())
            if (!e.getClassName().startsWith("java."))
                return e.getClassName().endsWith(".GameThread") && e.getMethodName().equals("run");
        return false;
    }

    /**
     * Cards in the player's list in slot order; slots holding -1 are empty and are skipped, and
     * each pack is turned into its card.
     */
    List<Integer> hand(int player) {
        List<Integer> r = new ArrayList<>();
        PackList l = PacksFactory.getPlayerList(gs.packs, player);
        for (int i = 0; i < l.size(); i++)
            if (l.get(i) != -1) r.add(Pack.getCard(l.get(i)));
        return r;
    }

    int tableCount() {
        int n = 0;
        // Table slots follow all players' slots (MAX_PLAYER × MAX_PLAYER_ROWS of them); every slot
        // not holding -1 counts as a card on the table.
        for (int i = PacksFactory.MAX_PLAYER * PacksFactory.MAX_PLAYER_ROWS; i < gs.packs.length; i++)
            if (gs.packs[i] != -1) n++;
        return n;
    }

    /** The human's card views, with the pack in each tag. */
    List<View> handViews() {
        // The south card layout holds the human's hand; each view's tag is an Integer pack.
        CardLayout l = (CardLayout) a.findViewById(R.id.view_card_players_south);
        List<View> r = new ArrayList<>();
        for (int i = 0; i < l.getCardViewsCount(); i++)
            r.add(l.getCardViewAt(i));
        return r;
    }

    /** The packs drawn in the human's hand and on the table, each card view with a size. */
    List<Object> drawn() {
        // handViews returns a new list, so appending the table's views to it changes no state;
        // every child of the centre is taken to be a CardLayout.
        List<View> views = handViews();
        ViewGroup center = (ViewGroup) a.findViewById(R.id.view_card_center);
        for (int i = 0; i < center.getChildCount(); i++) {
            CardLayout l = (CardLayout) center.getChildAt(i);
            for (int j = 0; j < l.getCardViewsCount(); j++)
                views.add(l.getCardViewAt(j));
        }
        List<Object> packs = new ArrayList<>();
        for (View v : views) {
            // Each view must have a size, so a card that was left out of layout fails here rather
            // than passing as drawn.
            assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
            // Tags are collected in view order, so two results are equal only when the same packs
            // are drawn in the same order.
            packs.add(v.getTag());
        }
        return packs;
    }

    boolean playable(int pack) {
        // A pack is playable when SearchTools.checkLead accepts it for any of the four values of
        // k, with -1 as its last argument.
        for (int k = 0; k < 4; k++)
            if (SearchTools.checkLead(gs, pack, k, -1))
                return true;
        return false;
    }

    View firstPlayableView() {
        for (View v : handViews())
            if (playable((Integer) v.getTag()))
                return v;
        return null;
    }

    /** The human's first playable heart. */
    View playableHeart() {
        for (View v : handViews())
            if (playable((Integer) v.getTag()) && UCard.getSuit(Pack.getCard((Integer) v.getTag())) == UCard.HEART)
                return v;
        return null;
    }

    void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled once dispatched because it
        // came from the MotionEvent pool.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick tap on a card: the touch listener plays it to the first place the game takes. */
    void tap(View card) {
        // Down and up at (5,5) inside the card with no move in between, which the card's touch
        // listener takes as a tap.
        touch(card, MotionEvent.ACTION_DOWN, 5, 5);
        touch(card, MotionEvent.ACTION_UP, 5, 5);
    }

    /** Drags a card over the target view and lets it go there. */
    void drag(View card, View target) throws InterruptedException {
        int[] from = new int[2], to = new int[2];
        // Touch coordinates are local to the card, so the target's screen offset is added: a card
        // at (100,800) and a target at (300,200) give a move and release at (205,-595).
        card.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        touch(card, MotionEvent.ACTION_DOWN, 5, 5);
        // 300 ms of real time pass between down and move, unlike tap, which sends no move.
        Thread.sleep(300);
        touch(card, MotionEvent.ACTION_MOVE, 5 + to[0] - from[0], 5 + to[1] - from[1]);
        // The looper is pumped after the move and after the release, so the drag feedback and then
        // the drop are handled before the next step.
        Screens.pump(100);
        touch(card, MotionEvent.ACTION_UP, 5 + to[0] - from[0], 5 + to[1] - from[1]);
        Screens.pump(100);
    }

    /** Plays on (tapping the first playable card, taking each round's bank) until cond holds. */
    boolean playUntil(BooleanSupplier cond, int ms) {
        // The same deadline loop as waitFor, with the condition checked again after each pump so
        // that no extra move is made once it holds.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Screens.pump(50);
            if (cond.getAsBoolean())
                break;
            // Nothing is clicked or tapped while the game thread is busy, so the other players'
            // moves simply run on.
            if (!settled())
                continue;
            // A round dialog with gs.gameDialog set is accepted with its positive button, which
            // starts the next deal; otherwise, on the human's turn, the first playable card is
            // tapped.
            if (dialogShown() && gs.gameDialog != null)
                a.findViewById(R.id.positiveButton).performClick();
            else if (humanTurn() && firstPlayableView() != null)
                tap(firstPlayableView());
        }
        return cond.getAsBoolean();
    }

    AlertDialog dialog(String tag) {
        // Menu dialogs are DialogFragments found by tag; null means that dialog is not open.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The switcher's text, kept in its tag (Robolectric's ViewAnimator shadow shows the wrong child). */
    Object yourMoveText() {
        return a.findViewById(R.id.text_your_move).getTag();
    }

    @Test
    public void dealGivesTwelveCardsEachAndNineOfDiamondsOpens() throws Exception {
        start(100);
        Set<Integer> all = new HashSet<>();
        // All cards from the three hands and from the table slots are gathered in one set, so a
        // duplicated card would leave it short of 36.
        int nineDiamonds = UCard.getCard(UCard.NINE, UCard.DIAMOND);
        for (int p = 0; p < 3; p++)
            all.addAll(hand(p));
        for (int i = 36; i < gs.packs.length; i++)
            if (gs.packs[i] != -1) all.add(Pack.getCard(gs.packs[i]));
        assertEquals(36, all.size());
        // No card is below six, which fits a 36-card deck.
        for (int card : all)
            assertTrue(UCard.getValueQKA(card) >= UCard.SIX);
        // Money is conserved: credit 100 for each of three players gives 300, spread over the
        // scores and the bank, with 90, 90, 90 and a bank of 30 after the antes.
        assertEquals(300, gs.playerScore[0] + gs.playerScore[1] + gs.playerScore[2] + gs.bank);
        assertArrayEquals(new short[] {90, 90, 90}, gs.playerScore);
        // The bank view keeps its text as a tag, read here as "$30".
        assertEquals("$30", a.findViewById(R.id.bankScore).getTag());
        // The holder of 9♦ opens with it: either it is on its column, or it is the human's only move.
        if (gs.numMove == 0) {
            assertTrue(hand(0).contains(nineDiamonds));
            for (View v : handViews())
                assertEquals(Pack.getCard((Integer) v.getTag()) == nineDiamonds, v.isEnabled());
        } else {
            PackList col = PacksFactory.getMoveList(gs.packs, NineCContainers.getBindMoveSuitOfColumn(UCard.DIAMOND));
            assertEquals(nineDiamonds, Pack.getCard(col.get(SearchTools.calculateMoveRow(UCard.NINE))));
        }
        // Hands and table together still hold the whole 36-card deck.
        assertEquals(36, hand(0).size() + hand(1).size() + hand(2).size() + tableCount());
    }

    /** Text measured as on a device (NATIVE) narrows the centre between the players' bars. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardsArePlayedByTapAndByDragOntoTheirColumn() throws Exception {
        start(100);
        // Only cardsArePlayedAfterTurningToLandscape sets turnToLandscape; turning after the deal
        // exercises the table when it is laid out again.
        if (turnToLandscape)
            Screens.turn(ctl, true);
        // Play goes on until at least one card is down and it is the human's turn, so some of
        // their cards are greyed.
        assertTrue(playUntil(() -> humanTurn() && gs.numMove > 0, 5000));
        // A greyed card takes no tap.
        int before = hand(0).size();
        // Only the first disabled card is tapped; the hand's size must stay the same after the
        // looper has run.
        for (View v : handViews())
            if (!v.isEnabled()) {
                tap(v);
                break;
            }
        Screens.pump(200);
        assertEquals(before, hand(0).size());
        // Tap: the card goes to its suit column next to its neighbour.
        View card = firstPlayableView();
        int pack = (Integer) card.getTag();
        tap(card);
        // The card leaves the hand once the game thread has handled the tap, so the check waits
        // for it rather than asserting at once.
        assertTrue(waitFor(() -> !hand(0).contains(Pack.getCard(pack)), 2000));
        PackList col = PacksFactory.getMoveList(gs.packs, NineCContainers.getBindMoveSuitOfColumn(UCard.getSuit(Pack.getCard(pack))));
        // The card's column is the one bound to its suit, and its row is calculateMoveRow of its
        // value, so a seven of clubs lands on the clubs column at the seven's row.
        assertEquals(Pack.getCard(pack), Pack.getCard(col.get(SearchTools.calculateMoveRow(UCard.getValueQKA(Pack.getCard(pack))))));
        // Drag: a heart onto the target view the game offers for it in the hearts column.
        assertTrue(playUntil(() -> settled() && humanTurn() && playableHeart() != null, 8000));
        Screens.pump(50);
        View card2 = playableHeart();
        int pack2 = (Integer) card2.getTag();
        View target = null;
        // Of the views the controller offers as targets for this pack, the last one for which it
        // builds fly actions is kept; a target that yields none would not move the card.
        for (View t : c.getTargetViews(pack2)) {
            List<FlyAction> fa = new ArrayList<>();
            c.createViewsActionsToMove(pack2, (Integer) t.getTag(), new ArrayList<View>(), fa);
            if (!fa.isEmpty())
                target = t;
        }
        assertNotNull(target);
        drag(card2, target);
        assertTrue(waitFor(() -> !hand(0).contains(Pack.getCard(pack2)), 2000));
        col = PacksFactory.getMoveList(gs.packs, NineCContainers.getBindMoveSuitOfColumn(UCard.getSuit(Pack.getCard(pack2))));
        assertEquals(Pack.getCard(pack2), Pack.getCard(col.get(SearchTools.calculateMoveRow(UCard.getValueQKA(Pack.getCard(pack2))))));
        // Each of the four suit rows is as wide as the centre, has room for a whole card, and its
        // cards show; upright it lies below the one before, in landscape the rows share the
        // centre's height, each showing at least a third of its cards.
        View blank = ((CardLayout) a.findViewById(R.id.view_card_players_south)).getBlankView();
        ViewGroup center = a.findViewById(R.id.view_card_center);
        boolean upright = a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The four children of the centre are the suit rows; the blank card view of the hand gives
        // the size of one whole card.
        for (int k = 0; k < 4; k++) {
            CardLayout line = (CardLayout) center.getChildAt(k);
            assertTrue(line.getWidth() == center.getWidth() && line.getWidth() >= blank.getWidth() && line.getHeight() >= blank.getHeight());
            // Upright, each row starts below the previous row's bottom; in landscape the rows may
            // overlap, but each starts at least a third of its height below the previous row's
            // top.
            assertTrue(k == 0 || line.getTop() >= (upright ? center.getChildAt(k - 1).getBottom() : center.getChildAt(k - 1).getTop() + line.getHeight() / 3));
            for (int i = 0; i < line.getCardViewsCount(); i++)
                assertTrue(line.getCardViewAt(i).getGlobalVisibleRect(new Rect()));
        }
        // The own hand ends above the menu bar; West's and East's bars (photo to money), card
        // columns and the suit rows lie whole inside the screen, not clipped.
        View root = a.getWindow().getDecorView();
        // Hand, the West and East bars and card columns, and the suit rows must all lie inside the
        // screen and clear of the menu bar.
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.view_card_players_south), root.findViewWithTag("tablePlayer_1"),
            root.findViewWithTag("tablePlayer_2"), a.findViewById(R.id.view_card_players_west), a.findViewById(R.id.view_card_players_east), center);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void cardsArePlayedOnAPhoneSizedScreen() throws Exception {
        // Reuses the whole tap-and-drag test on a 411 × 891 dp portrait screen.
        cardsArePlayedByTapAndByDragOntoTheirColumn();
    }

    /** Built in landscape at 891x411: the four suit rows share the centre's height and a heart goes to the fourth. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w891dp-h411dp-land")
    public void cardsArePlayedInLandscape() throws Exception {
        // Same test when the activity is built directly in landscape.
        cardsArePlayedByTapAndByDragOntoTheirColumn();
    }

    /** Built upright and turned to landscape: as when built there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void cardsArePlayedAfterTurningToLandscape() throws Exception {
        // The flag makes the shared test turn the screen after the deal.
        turnToLandscape = true;
        cardsArePlayedByTapAndByDragOntoTheirColumn();
    }

    /** Built in landscape at 470x320, turned upright and back: the whole table keeps clear of the open menu bar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w470dp-h320dp-land")
    public void tableKeepsClearOfTheMenuBarAsThePhoneIsTurned() throws Exception {
        start(100);
        // The view two levels above the West player's container is checked as the whole table.
        View table = (View) a.findViewById(R.id.playerWestCont).getParent().getParent();
        Screens.assertClearOfMenuBar(a, table);
        // First upright, then back to landscape; the landscape menu container must be shown only
        // while in landscape.
        for (boolean landscape : new boolean[] {false, true}) {
            Screens.turn(ctl, landscape);
            assertEquals(landscape, a.findViewById(R.id.landscapeScreenMenuCont).isShown());
            Screens.assertClearOfMenuBar(a, table);
        }
    }

    @Test
    public void passPaysTheRateIntoTheBank() throws Exception {
        start(100);
        // Plays until the human has no card to play: the game passes for them and they pay.
        short[] score = new short[1];
        assertTrue(playUntil(() -> {
            // The human's toast container becomes visible when the game passes for them.
            boolean pass = a.findViewById(R.id.tostPlayerCont_0).getVisibility() == View.VISIBLE;
            // read only while the game thread waits for the human, never while it is paying a pass
            if (settled() && humanTurn() && !pass)
                score[0] = gs.playerScore[0];
            return pass;
        }, 8000));
        assertEquals("Pass", ((TextView) a.findViewById(R.id.tostPlayerCont_0).findViewById(R.id.tostTextPlayer)).getText().toString());
        // The pass took a positive whole number of stakes out of the human's score.
        int paid = score[0] - gs.playerScore[0];
        assertTrue(paid > 0 && paid % RATE == 0);
        // the bar shows the score once the game waits again (it may have played on meanwhile)
        assertTrue(waitFor(this::settled, 3000));
        Screens.pump(50);
        assertEquals("$" + gs.playerScore[0], ((TextView) a.getWindow().getDecorView().findViewWithTag("tablePlayer_0").findViewById(R.id.scorePlayer)).getText().toString());
        assertEquals(300, gs.playerScore[0] + gs.playerScore[1] + gs.playerScore[2] + gs.bank);
    }

    @Test
    public void bankIsMineDialogThenNextDeal() throws Exception {
        start(100);
        // Play goes on until a round dialog appears; the winner whose name it shows has emptied
        // their hand.
        assertTrue(playUntil(() -> dialogShown(), 8000));
        int winner = gs.playerWonRound;
        assertTrue(hand(winner).isEmpty());
        assertEquals(c.getPlayerNameById(winner), text(R.id.title));
        assertEquals("The bank is mine.", text(R.id.bodyText));
        short[] scores = gs.playerScore.clone();
        // Accepting the dialog deals again: the winner gets cards, the deck is whole again, and
        // each player has paid at least one new ante.
        a.findViewById(R.id.positiveButton).performClick();
        assertTrue(waitFor(() -> !hand(winner).isEmpty() && settled(), 3000));
        assertEquals(36, hand(0).size() + hand(1).size() + hand(2).size() + tableCount());
        for (int p = 0; p < 3; p++)
            assertTrue(gs.playerScore[p] <= scores[p] - RATE);
    }

    @Test
    public void gameOverDialogShowsProfitAndLossThenContinueOrExit() throws Exception {
        // Credit 50 makes the game end sooner than with 100.
        start(50);
        assertTrue(playUntil(() -> dialog("dialogExit") != null, 9000));
        AlertDialog d = dialog("dialogExit");
        ViewGroup rows = (ViewGroup) d.findViewById(R.id.gameOverCont);
        // The banner (shown when the manual player is the highlighted one) has its text; the rows
        // take the dialog's width.
        TextView won = d.findViewById(R.id.gameOverYuoWon);
        assertEquals("You won!", won.getText().toString());
        assertTrue(won.getVisibility() != View.VISIBLE || won.getWidth() > 0);
        View box = (View) rows.getParent();
        // The result rows fill the box's width between its paddings.
        assertEquals(box.getWidth() - box.getPaddingLeft() - box.getPaddingRight(), rows.getWidth());
        int sum = 0;
        for (int p = 0; p < 3; p++) {
            // The last three children of the container are the players' rows, in player order.
            View row = rows.getChildAt(rows.getChildCount() - 3 + p);
            int profit = Integer.parseInt(((TextView) row.findViewById(R.id.score)).getText().toString());
            // The figure shown equals the player's score in gs at game end; the three figures must
            // add up to zero, and positive ones read "Profit".
            assertEquals(gs.playerScore[p], profit);
            assertEquals(rows.getWidth(), row.getWidth());
            TextView name = row.findViewById(R.id.nameText), title = row.findViewById(R.id.titleScore);
            assertEquals(profit > 0 ? "Profit" : "Loss", title.getText().toString());
            // The name's text ends before the result's begins: they read apart.
            assertTrue(name.getLeft() + name.getTotalPaddingLeft() + name.getLayout().getLineRight(0) < title.getLeft() + title.getTotalPaddingLeft());
            sum += profit;
        }
        assertEquals(0, sum);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gameArenaGameOverText).getVisibility());
        // Continue starts a new game with fresh credit.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Continue clears the game-end flag, takes new antes and restores credit 50 for each
        // player, so the total is 3 × 50 = 150.
        assertTrue(waitFor(() -> !gs.flags.get(4) && gs.bank >= 3 * RATE && settled(), 3000));
        assertEquals(View.GONE, a.findViewById(R.id.gameArenaGameOverText).getVisibility());
        assertEquals(150, gs.playerScore[0] + gs.playerScore[1] + gs.playerScore[2] + gs.bank);
        // Exit at the end of the next game leaves the screen.
        assertTrue(playUntil(() -> dialog("dialogExit") != null && gs.flags.get(4), 9000));
        // The neutral button of the game-over dialog closes the activity.
        dialog("dialogExit").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.pump(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newGameAndRestart() throws Exception {
        start(100);
        // The deal for SEED is kept so that Restart can be checked to give back the same hand.
        List<Integer> dealt = hand(0);
        assertTrue(playUntil(() -> hand(0).size() < dealt.size() && humanTurn(), 5000));
        c.appMenuSelected(GameScreenController.MENU_RESTART_ID, null);
        // Restart deals the same seed again, so the human's hand returns to the dealt one in order
        // and the money total is 300 again.
        assertTrue(waitFor(() -> settled() && dealt.equals(hand(0)), 3000));
        assertEquals(300, gs.playerScore[0] + gs.playerScore[1] + gs.playerScore[2] + gs.bank);
        c.appMenuSelected(GameScreenController.MENU_NEW_GAME_ID, null);
        // New game picks another seed, so the hand differs while the total stays 300.
        assertTrue(waitFor(() -> gs.shuffleSeed != SEED && settled(), 3000));
        assertNotEquals(dealt, hand(0));
        assertEquals(300, gs.playerScore[0] + gs.playerScore[1] + gs.playerScore[2] + gs.bank);
    }

    @Test
    public void undoAndRedoStepOverTheHumansMove() throws Exception {
        start(100);
        // A turn with at least one earlier move and a playable card, so Undo has the human's move
        // to remove.
        assertTrue(playUntil(() -> settled() && humanTurn() && gs.numMove > 0 && firstPlayableView() != null, 5000));
        Screens.pump(50);
        List<Integer> handBefore = hand(0);
        int tableBefore = tableCount();
        short[] scoresBefore = gs.playerScore.clone();
        tap(firstPlayableView());
        assertTrue(waitFor(() -> humanTurn() && hand(0).size() < handBefore.size(), 3000));
        List<Integer> handAfter = hand(0);
        int tableAfter = tableCount();
        // Undo is enabled only after the tap; undoing puts back the same cards (compared as sets,
        // the order may differ), the table count and the scores.
        assertTrue(c.getActionBarItem(GameScreenController.MENU_UNDO_ID).isEnable());
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        assertTrue(waitFor(() -> humanTurn() && hand(0).size() == handBefore.size(), 3000));
        assertEquals(new HashSet<>(handBefore), new HashSet<>(hand(0)));
        assertEquals(tableBefore, tableCount());
        assertArrayEquals(scoresBefore, gs.playerScore);
        // Redo then plays the move again, leaving the table and hand as they were after the tap.
        assertTrue(c.getActionBarItem(GameScreenController.MENU_REDO_ID).isEnable());
        c.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
        assertTrue(waitFor(() -> humanTurn() && tableCount() == tableAfter, 3000));
        assertEquals(new HashSet<>(handAfter), new HashSet<>(hand(0)));
    }

    @Test
    public void redoEndingOnAPassShowsYourMove() throws Exception {
        start(100);
        // Play goes on until the latest logged move has no moveActions, the case the test name
        // calls a pass, and Undo is possible.
        assertTrue(playUntil(() -> humanTurn() && gs.moveLog.isUndo() && gs.moveLog.getCurrentMove().moveActions == null, 9000));
        c.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        assertTrue(waitFor(() -> settled() && gs.moveLog.isRedo(), 3000));
        c.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
        // After Redo nothing is left to redo, and the switcher must say "Your move" again.
        assertTrue(waitFor(() -> settled() && !gs.moveLog.isRedo(), 3000));
        Screens.pump(100);
        assertEquals("Your move", yourMoveText());
    }

    @Test
    public void unplayableCardsAreGreyedAndYourMoveIsShown() throws Exception {
        start(100);
        // On the human's turn the switcher shows "Your move", and each card is enabled exactly
        // when playable says so.
        assertTrue(playUntil(() -> humanTurn() && gs.numMove > 0, 5000));
        Screens.pump(100);
        assertEquals("Your move", yourMoveText());
        for (View v : handViews())
            assertEquals(playable((Integer) v.getTag()), v.isEnabled());
        tap(firstPlayableView());
        assertTrue(waitFor(() -> !gm.hasOnUiMove() || humanTurn(), 3000));
        // Once play has gone to another player, the switcher's tag is cleared.
        if (!humanTurn())
            assertNull(yourMoveText());
    }

    @Test
    public void statisticsShowTotalsAndReset() throws Exception {
        // A short game of credit 50 leaves results in the statistics; the game-over dialog is
        // dismissed so the statistics dialog can be opened.
        start(50);
        assertTrue(playUntil(() -> dialog("dialogExit") != null, 9000));
        dialog("dialogExit").dismiss();
        RateManager rm = gm.getRateManager();
        c.appMenuSelected(GameScreenController.MENU_STATS_ID, null);
        Screens.pump(100);
        // The statistics dialog is the fragment tagged "5"; rows without cell1 are skipped, and
        // each row reads as name and "$total".
        AlertDialog d = dialog("5");
        ViewGroup table = (ViewGroup) d.findViewById(R.id.rate_rows);
        Set<String> shown = new HashSet<>(), expected = new HashSet<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (row.findViewById(R.id.cell1) != null)
                shown.add(((TextView) row.findViewById(R.id.cell1)).getText() + " " + ((TextView) row.findViewById(R.id.cell2)).getText());
        }
        for (int p = 0; p < 3; p++)
            expected.add(c.getPlayerNameById(p) + " $" + rm.getRate(p, null).totalScore);
        assertEquals(expected, shown);
        d.findViewById(R.id.reset_button).performClick();
        Screens.pump(100);
        // Reset opens a confirmation fragment tagged "4"; accepting it clears every player's
        // total.
        dialog("4").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pump(100);
        for (int p = 0; p < 3; p++)
            assertEquals(0, gm.getRateManager().getRate(p, null).totalScore);
        // A new RateManager loaded from storage also reads zero, so the reset was saved and not
        // just made in memory; the statistics dialog stays open.
        RateManager stored = new RateManager(a, 0, 0, 3);
        stored.load();
        assertEquals(0, stored.getRate(0, null).totalScore);
        assertNotNull(dialog("5"));
    }

    @Test
    public void settingsTakeEffectInTheNextGame() throws Exception {
        start(100);
        c.appMenuSelected(GameScreenController.MENU_SETTINGS_ID, null);
        // The settings item starts the preferences activity, which is built from the captured
        // intent here.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(NinePreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
        ActivityController<NinePreferenceWithHeaders> sc = Robolectric.buildActivity(NinePreferenceWithHeaders.class, intent).setup();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        sc.get().onBuildHeaders(headers);
        assertEquals(3, headers.size());
        assertEquals(NineGameOptionsFragment.class.getName(), headers.get(0).fragment);
        // Headers two and three are each opened as their own page to check that each shows its
        // named fragment first.
        for (PreferenceActivity.Header h : headers.subList(1, 3)) {
            Intent page = new Intent(intent).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, h.fragment);
            ActivityController<NinePreferenceWithHeaders> pc = Robolectric.buildActivity(NinePreferenceWithHeaders.class, page).setup();
            assertEquals(h.fragment, pc.get().getFragmentManager().getFragments().get(0).getClass().getName());
            pc.pause().stop().destroy();
        }
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, NineGameOptionsFragment.class.getName());
        sc = Robolectric.buildActivity(NinePreferenceWithHeaders.class, intent).setup();
        Screens.pump(100);
        PreferenceFragment f = (PreferenceFragment) sc.get().getFragmentManager().getFragments().get(0);
        ListPreference credit = (ListPreference) f.findPreference(a.getString(R.string.config_key_credit));
        ListPreference level = (ListPreference) f.findPreference(a.getString(R.string.config_key_difficulty_level));
        // Changing the credit to 200 is not applied by the listener itself (it returns false); it
        // opens an alert whose positive button applies it.
        assertFalse(credit.getOnPreferenceChangeListener().onPreferenceChange(credit, "200"));
        Screens.pump(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pump(100);
        // The difficulty change is accepted directly by its listener.
        assertTrue(level.getOnPreferenceChangeListener().onPreferenceChange(level, "3"));
        sc.pause().stop().destroy();
        // Closing settings starts the next game with credit 200, so each player has 200 − 10 = 190
        // after the ante, and the difficulty is 3.
        assertTrue(waitFor(() -> gs.playerScore[0] == 190 && settled(), 3000));
        assertEquals(3, c.getGameConfig().getDifficultyLevel());
        assertArrayEquals(new short[] {190, 190, 190}, gs.playerScore);
    }

    @Test
    public void savedGameContinuesAfterRecreate() throws Exception {
        start(100);
        // More than two moves are made, so a position far from the deal is saved.
        assertTrue(playUntil(() -> humanTurn() && gs.numMove > 2, 5000));
        List<Integer> h0 = hand(0), h1 = hand(1);
        int[] packs = gs.packs.clone();
        short[] scores = gs.playerScore.clone();
        // recreate gives a new activity instance, so a is read again; hands, scores and drawn
        // cards must come back as they were.
        ctl.recreate();
        a = ctl.get();
        assertTrue(waitFor(() -> settled() && humanTurn(), 3000));
        assertEquals(h0, hand(0));
        assertEquals(h1, hand(1));
        assertArrayEquals(scores, gs.playerScore);
        assertEquals(h0.size(), handViews().size());
        assertEquals("Your move", yourMoveText());
        // A theme change (Settings → Appearance) recreates the screen through the app's own path.
        List<Object> drawn = drawn();
        // Setting the light theme and then pausing and resuming makes the app finish this
        // activity; Screens.restarted gives the controller of its replacement.
        App.i().getAppInitializer().getController().getConfiguration().setTheme(a.getString(R.string.settings_themes_light));
        ActivityController<? extends Activity> themed = ctl.pause().resume();
        assertTrue(a.isFinishing());
        ctl = Screens.restarted(a);
        themed.stop().destroy();
        a = ctl.get();
        assertTrue(waitFor(() -> settled() && humanTurn(), 3000));
        // The new screen must draw the same packs, in the same order, as before the theme change.
        assertEquals(drawn, drawn());
        // Leaving the game saves it to its file; a new process opens it where it was.
        a.finish();
        ctl.pause().stop().destroy();
        gm.getGameThread().join(3000);
        NineActivityController old = c;
        launch();
        assertNotSame(old, c);
        assertTrue(waitFor(() -> settled() && humanTurn(), 3000));
        // The new process loads the saved game: the same packs and scores, with the hand drawn in
        // full.
        assertArrayEquals(packs, gs.packs);
        assertArrayEquals(scores, gs.playerScore);
        assertEquals(h0.size(), handViews().size());
    }
}
