package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.belnotra.atlas.android.AndroidConfiguration;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.game.thousand.TPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.environment.GameSpace;
import ru.belnotra.atlas.android.game.thousand.environment.PacksFactory;
import ru.belnotra.atlas.android.game.thousand.search.Search;
import ru.belnotra.atlas.android.statistics.TColumns;
import ru.belnotra.atlas.android.statistics.TDBTools;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.PackList;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.android.widget.PackWrapper;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;

import static org.junit.Assert.*;

/** Thousand from the launcher: the human is seat 0, the computer plays seats 1 and 2. Texts are measured as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThousandTest {
    /** Deals the human a marriage and two aces, the computer no marriage (bids stop at 120). */
    static final int HEARTS = 2, SPADES = 3;
    static final int SEED_STRONG = 1138;
    /** Deals the human a hand worth 13 (< 14, the "redeal" agreement value). */
    static final int SEED_WEAK = 189;

    Activity a;
    ThousandActivityController c;
    TPlayMechanics pm;
    GameSpace gs;
    /** Human's answers: bid the maximum (else pass); accept a redeal; accept the dark game. */
    boolean bidMax = true, redeal, dark;
    /** Ids of the dialogs the human answered. */
    Set<Integer> answered = new HashSet<>();

    /** Agreement values set before the launch (the agreement screen's storage). */
    static void agreement(String key, boolean value) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getPackageName() + AndroidConfiguration.PREFERENCES_SUFFIX_THOUSAND_AGREEMENT, 0)
            .edit().putBoolean(key, value).commit();
    }

    org.robolectric.android.controller.ActivityController<ThousandActivity> screen;

    /** As Screens.launch, keeping the activity's controller to recreate it. */
    void start() throws Exception {
        Screens.select(1);
        screen = Screens.start(3000);
        a = screen.get();
        bind();
    }

    void bind() {
        c = ThousandActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        pm = (TPlayMechanics) c.getGamePlayMechanics();
        gs = pm.gs;
    }

    /** The debug "restart" item: deals again from the given shuffle seed. */
    void restart(int seed) {
        gs.shuffleSeed = seed;
        c.onRestartGameClicked();
        Screens.pump(300);
        // until the new game waits for the human (a dialog or a card)
        waitFor(() -> gs.billetStack.isEmpty() && Screens.parked(pm.getGameThread(), false)
            && faze() != 68 && faze() != 69 && (dialog() != null || gs.billetAfterMove != null), 10);
    }

    @After
    public void finish() {
        if (screen != null) {
            screen.pause().stop().destroy(); // ends the game thread
            Screens.pump(200);
        }
    }

    int faze() {
        return pm.getRunningVisibleFazeId();
    }

    /** The game dialog shown to the human, or null. */
    View dialog() {
        View d = a.findViewById(R.id.gameDialogCont);
        return d.getVisibility() == View.VISIBLE && gs.gameDialog != null && ((ViewGroup) d).getChildCount() > 0 ? d : null;
    }

    int dialogId() {
        return dialog() == null ? 0 : gs.gameDialog.getId();
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    static boolean click(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown() && v.performClick();
    }

    List<Integer> hand(int player) {
        List<Integer> r = new ArrayList<>();
        PackList l = PacksFactory.getPlayerList(gs.packs, player);
        for (int i = 0; i < l.size(); i++)
            if (l.get(i) != -1) r.add(l.get(i));
        return r;
    }

    /** Moves a hand card as the card views do: target -1 = tap, else drag onto that pack. */
    boolean move(int pack, int target) {
        List<FlyAction> fa = new ArrayList<>();
        c.createViewsActionsToMove(pack, target, new ArrayList<View>(), fa);
        if (fa.isEmpty())
            return false;
        c.moveByUser(fa, true);
        return true;
    }

    /**
     * Drags a hand card onto a move slot as a finger does on the screen: down on the card's own strip (the next card
     * covers the rest), held, moved so that the card's centre comes onto the slot's, up.
     */
    void drag(int pack, int slot) throws InterruptedException {
        View hand = a.findViewById(R.id.view_card_players_south);
        // the screen shows the card playable a little after the game awaits it
        waitFor(() -> PackWrapper.getView(hand, pack).isEnabled(), 3);
        Rect from = new Rect(), to = new Rect();
        PackWrapper.getView(hand, pack).getGlobalVisibleRect(from);
        a.findViewById(slot).getGlobalVisibleRect(to);
        View screen = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.left + 2, from.centerY(), 0));
        Thread.sleep(300); // the card listener takes a move after 250 ms (its clock) for a drag, not a tap
        float x = from.left + 2 + to.centerX() - from.centerX(), y = to.centerY();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, y, 0));
        Screens.pump(100);
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y, 0));
        Screens.pump(100);
    }

    static Rect onScreen(View v) {
        int[] p = new int[2];
        v.getLocationOnScreen(p);
        return new Rect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight());
    }

    /** A finger's tap (down, up) at the view's centre on the screen. */
    void tap(View v) {
        Rect r = onScreen(v);
        View screen = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        Screens.pump(50);
    }

    /** Gives away two cards that are no K or Q (the marriage stays): dragged onto the west, then the east slot. */
    void discard() throws InterruptedException {
        for (int n = 10; n > 8; n--) {
            int pack = -1;
            for (int p : hand(0))
                if (UCard.getValue(Pack.getCard(p)) < 11)
                    pack = p;
            drag(pack, n == 10 ? R.id.moveWestCont : R.id.moveEastCont);
            final int left = n - 1;
            waitFor(() -> hand(0).size() == left && (gs.billetAfterMove != null || dialog() != null), 3);
        }
    }

    boolean tapAny() {
        for (int p : hand(0))
            if (move(p, -1))
                return true;
        return false;
    }

    /** Answers one dialog or makes one move as the human would; false when nothing was to do. */
    boolean act() {
        View d = dialog();
        if (d != null) {
            answered.add(gs.gameDialog.getId());
            switch (gs.gameDialog.getId()) {
            case 1:
                if (!bidMax)
                    return click(d, R.id.negativeButton);
                for (int i = 0; i < 20; i++)
                    click(d, R.id.plusButton);
                return click(d, R.id.positiveButton);
            case 6:
            case 11:
                return click(d, (gs.gameDialog.getId() == 6 ? redeal : dark) ? R.id.positiveButton : R.id.negativeButton)
                    || click(d, R.id.positiveButton);
            default:
                return click(d, R.id.positiveButton);
            }
        }
        if (a.findViewById(R.id.tapDialogCont).getTag() != null) {
            c.onSingleTap();
            return true;
        }
        if (gs.billetAfterMove != null && pm.hasOnUiMove() && gs.playerMove == 0)
            return tapAny();
        return false;
    }

    String state() {
        return "faze=" + faze() + " dialog=" + (gs.gameDialog == null ? 0 : gs.gameDialog.getId()) + "/" + dialogId()
            + " move=" + gs.playerMove + " round=" + gs.numRound + " bid=" + gs.valueTender + " widow=" + gs.playerWinWidow
            + " dealer=" + gs.playerDealing + " hand=" + hand(0).size() + " await=" + (gs.billetAfterMove == null ? 0 : gs.billetAfterMove.phaseId);
    }

    interface Cond {
        boolean ok();
    }

    /** Plays on as the human until the condition holds (real time: the game thread thinks in it). */
    void playUntil(Cond cond, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !cond.ok()) {
            if (!act())
                Screens.pump(50);
            Screens.pump(50);
        }
        assertTrue(state(), cond.ok());
    }

    /** Waits without acting. */
    void waitFor(Cond cond, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !cond.ok())
            Screens.pump(50);
        assertTrue(state(), cond.ok());
    }

    /** Plays the strong deal up to the human's discard (the widow taken). */
    void toDiscard() throws Exception {
        agreement("dark1", false);
        agreement("dark4", false);
        start();
        restart(SEED_STRONG);
        playUntil(() -> faze() == 1 && gs.billetAfterMove != null && dialog() == null, 15);
        assertEquals(0, gs.playerWinWidow);
        assertEquals(10, hand(0).size());
    }

    @Test
    public void screenAndDeal() throws Exception {
        start();
        ViewPager pager = c.getPager();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        restart(SEED_STRONG);
        waitFor(() -> faze() >= 2 && faze() != 68 && faze() != 69, 5);
        Set<Integer> cards = new HashSet<>();
        for (int p = 0; p < 3; p++) {
            assertEquals(7, hand(p).size());
            for (int pack : hand(p))
                cards.add(Pack.getCard(pack));
        }
        PackList widow = PacksFactory.getMovesList(gs.packs);
        for (int p = 0; p < 3; p++) {
            widow.setColumn(p);
            cards.add(Pack.getCard(widow.get(0)));
        }
        assertEquals(24, cards.size());
        for (int card : cards)
            assertTrue(UCard.getValue(card) == 0 || UCard.getValue(card) >= 8);
    }

    @Test
    public void biddingDialog() throws Exception {
        agreement("dark1", false);
        agreement("dark4", false);
        start();
        // the human is asked at least once when another seat deals (the dealer opens at 100)
        do
            restart(SEED_STRONG);
        while (gs.playerDealing == 0);
        playUntil(() -> dialogId() == 1, 10);
        View d = dialog();
        int first = Integer.parseInt(text(d, R.id.tenderText));
        assertFalse("the bid is set with the buttons, not typed", d.findViewById(R.id.tenderText).onCheckIsTextEditor());
        tap(d.findViewById(R.id.plusButton));
        assertEquals(first + 5, Integer.parseInt(text(d, R.id.tenderText)));
        EditText field = (EditText) d.findViewById(R.id.tenderText);
        assertTrue("the field shows the whole bid", field.getPaint().measureText(field.getText().toString())
            <= field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight());
        tap(d.findViewById(R.id.minusButton));
        tap(d.findViewById(R.id.minusButton));
        assertEquals(first, Integer.parseInt(text(d, R.id.tenderText)));
        // pass: the computer takes the widow
        click(d, R.id.negativeButton);
        bidMax = false;
        playUntil(() -> faze() == 9 || faze() == 1, 10);
        assertEquals(0, gs.playerValueTender[0]);
        assertNotEquals(0, gs.playerWinWidow);
        // following the computer's lead: only the led suit, else a trump if any, stays playable
        playUntil(() -> faze() == 3 && gs.billetAfterMove != null && gs.playerMove == 0 && gs.playerBeginDrawing != 0, 20);
        int led = UCard.getSuit(Pack.getCard(PacksFactory.getMovesList(gs.packs, gs.playerBeginDrawing).get(gs.rowMove)));
        boolean follows = false, trumps = false;
        for (int p : hand(0)) {
            follows |= UCard.getSuit(Pack.getCard(p)) == led;
            trumps |= UCard.getSuit(Pack.getCard(p)) == gs.suitTrump;
        }
        List<Integer> disabled = new ArrayList<>();
        pm.createDisableCardNDecks(0, disabled);
        for (int p : hand(0)) {
            int suit = UCard.getSuit(Pack.getCard(p));
            assertEquals(follows ? suit != led : trumps && suit != gs.suitTrump, disabled.contains(Pack.getCardNDeck(p)));
        }
    }

    @Test
    public void redealOffer() throws Exception {
        agreement("dark1", false);
        agreement("dark4", false);
        start();
        restart(SEED_WEAK);
        waitFor(() -> dialogId() == 6, 10);
        assertTrue(text(dialog(), R.id.bodyText).contains("fewer than 14 points in the hand"));
        List<Integer> before = hand(0);
        click(dialog(), R.id.positiveButton);
        waitFor(() -> faze() != 5 && !hand(0).equals(before) && hand(0).size() == 7, 5);
        assertNotEquals(SEED_WEAK, gs.shuffleSeed);
    }

    @Test
    public void searchDiscardsOwnCards() throws Exception {
        toDiscard();
        // the computer's discard search (also the hint) names two packs of the hand
        List<Integer> down = Search.downCards(pm, gs.packs, 0);
        assertNotNull(down);
        assertEquals(2, down.size());
        assertTrue(down + " " + hand(0), hand(0).containsAll(down));
    }

    @Test
    public void statisticsRowsNotReused() throws Exception {
        start();
        ArrayMap<Integer, ContentValues> players = new ArrayMap<>();
        for (int p = 0; p < 2; p++) {
            players.put(p, new ContentValues());
            players.get(p).put("string_player_name", "P" + p);
            players.get(p).put("a", 5);
        }
        players.get(0).put("b", 7);
        TStatisticsAdapter ad = new TStatisticsAdapter(a, players, Arrays.asList("a", "b"));
        TStatisticsAdapter.ViewHolder h = ad.onCreateViewHolder(new FrameLayout(a), 0);
        ad.onBindViewHolder(h, 0);
        ad.onBindViewHolder(h, 1); // the holder reused for key "b", which only player 0 has
        ViewGroup table = (ViewGroup) h.itemView.findViewById(R.id.table);
        assertEquals(View.VISIBLE, table.getChildAt(0).getVisibility());
        assertNotEquals(View.VISIBLE, table.getChildAt(1).getVisibility());
    }

    @Test
    public void widowDiscardAndStake() throws Exception {
        toDiscard();
        // the widow taken is shown as the hidden cards
        assertEquals(a.getString(R.string.menu_hidden_card), viewLastTrick());
        discard();
        waitFor(() -> dialogId() == 3, 3);
        // the own hand and won-tricks pile show whole, above the portrait menu bar
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.view_card_players_south), a.findViewById(R.id.trickCardsPlayer_south));
        int bid = gs.valueTender;
        tap(dialog().findViewById(R.id.plusButton));
        click(dialog(), R.id.positiveButton);
        waitFor(() -> faze() == 3, 3);
        assertEquals(bid + 5, gs.valueTender);
        // the game log's last entry names the stake with one verb
        ListView log = (ListView) a.findViewById(R.id.listMessages);
        String last = ((MessageItem) log.getAdapter().getItem(log.getCount() - 1)).text.toString();
        assertTrue(last, last.contains(". plays " + gs.valueTender));
        for (int p = 0; p < 3; p++)
            assertEquals(8, hand(p).size());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void widowDiscardAndStakeOnAPhone() throws Exception {
        widowDiscardAndStake();
    }

    /**
     * Turning the phone (the screen is told, not built again): built upright and turned, nothing of the table lies
     * under the bar at the side and West's and East's cards show; built in landscape (as after a theme change) and
     * turned upright, the table, the opponents' bars with their figures too, lies above the bottom bar.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void turnedBothWays() throws Exception {
        start();
        Screens.turn(screen, true);
        Screens.assertClearOfMenuBar(a, ((ViewGroup) a.findViewById(R.id.view_game_screen)).getChildAt(1));
        for (int id : new int[] {R.id.view_card_players_west, R.id.view_card_players_east}) {
            ViewGroup hand = (ViewGroup) a.findViewById(id);
            assertTrue(hand.getChildCount() > 1); // the blank and the cards
            for (int i = 0; i < hand.getChildCount(); i++)
                assertFalse(id + "/" + i, onScreen(hand.getChildAt(i)).isEmpty());
        }
        a = screen.recreate().get();
        Screens.pump(1500);
        for (int p = 1; p < 3; p++) { // a bid and a total on the opponents' bars: "Vera 0 100 70"
            View bar = a.getWindow().getDecorView().findViewWithTag("tablePlayer_" + p);
            ((TextView) bar.findViewById(R.id.wPlayer)).setText("100");
            bar.findViewById(R.id.wPlayer).setVisibility(View.VISIBLE);
            ((TextView) bar.findViewById(R.id.wordPlayer)).setText("70");
        }
        Screens.turn(screen, false);
        Screens.assertClearOfMenuBar(a, ((ViewGroup) a.findViewById(R.id.view_game_screen)).getChildAt(1));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void turnedBothWaysOnASmallPhone() throws Exception {
        turnedBothWays();
    }

    @Test
    public void distribution() throws Exception {
        agreement("distribute8", true); // distribution also above 120
        toDiscard();
        int bid = gs.valueTender;
        c.appMenuSelected(2000, null);
        waitFor(() -> dialogId() == 10, 3);
        click(dialog(), R.id.positiveButton);
        waitFor(() -> gs.numRound == 1, 5);
        // agreement "distribution" 0: the bidder loses nothing, the others get half the bid
        assertEquals(0, gs.scoreSheet.getScore(0, 0));
        assertTrue(gs.scoreSheet.getScore(0, 1) >= bid / 2 - 5);
        assertEquals(gs.scoreSheet.getScore(0, 1), gs.scoreSheet.getScore(0, 2));
    }

    @Test
    public void tricksMarriageAndScore() throws Exception {
        // beginner: the computer thinks 500 ms a card
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences_thousand", 0).edit()
            .putString(ctx.getString(R.string.configKeyDifficulty), "1").commit();
        toDiscard();
        discard();
        playUntil(() -> faze() == 3 && gs.billetAfterMove != null && gs.playerMove == 0, 10);
        int bid = gs.valueTender;
        // a K of a suit whose Q the human holds: the lead declares that suit trump
        int king = -1;
        for (int p : hand(0))
            for (int q : hand(0))
                if (UCard.getValue(Pack.getCard(p)) == 12 && UCard.getValue(Pack.getCard(q)) == 11
                    && UCard.getSuit(Pack.getCard(p)) == UCard.getSuit(Pack.getCard(q)))
                    king = p;
        assertTrue(king != -1);
        // illegal cards are disabled only on a follow; the leader may play any card
        List<Integer> disabled = new ArrayList<>();
        pm.createDisableCardNDecks(0, disabled);
        assertTrue(disabled.isEmpty());
        drag(king, R.id.moveSouthCont);
        waitFor(() -> gs.suitTrump != -1, 5);
        assertEquals(UCard.getSuit(Pack.getCard(king)), gs.suitTrump);
        assertEquals(0, gs.playerSetTramp);
        // every bar shows its photo, name, figures and icons whole, also with a trump icon and the thinking wheel
        View screen = a.getWindow().getDecorView();
        for (int p = 0; p < 3; p++) {
            View bar = screen.findViewWithTag("tablePlayer_" + p);
            bar.findViewById(R.id.trumpPlayer).setVisibility(View.VISIBLE);
            bar.findViewById(R.id.progressBarPlayer).setVisibility(View.VISIBLE);
        }
        Screens.pump(50);
        for (int p = 0; p < 3; p++) {
            ViewGroup bar = (ViewGroup) screen.findViewWithTag("tablePlayer_" + p);
            Rect b = onScreen(bar);
            assertTrue(p + " " + b, new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(b));
            assertEquals(0, ((TextView) bar.findViewById(R.id.namePlayer)).getLayout().getEllipsisCount(0));
            for (int i = 0; i < bar.getChildCount(); i++)
                if (bar.getChildAt(i).getVisibility() == View.VISIBLE)
                    assertTrue(p + "/" + i + " " + onScreen(bar.getChildAt(i)) + " in " + b, b.contains(onScreen(bar.getChildAt(i))));
        }
        playUntil(() -> gs.numRound == 1, 30);
        // the bidder scores the stake, won or lost
        assertEquals(bid, Math.abs(gs.scoreSheet.getScore(0, 0)));
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.downTable)).getChildCount() > 0, 3);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void tricksMarriageAndScoreOnAPhone() throws Exception {
        tricksMarriageAndScore();
    }

    /** Opens the last-trick item of the action list; the item's title. */
    String viewLastTrick() {
        c.appMenuSelected(2001, a.findViewById(R.id.gameDialogCont));
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem item = popup.getMenu().findItem(R.id.last_trick);
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        Screens.pump(200);
        assertTrue(((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("LastTrickDialog")).getDialog().isShowing());
        return item.getTitle().toString();
    }

    @Test
    public void lastTrickHintUndo() throws Exception {
        toDiscard();
        discard();
        playUntil(() -> faze() == 3 && gs.billetAfterMove != null && gs.playerMove == 0 && gs.rowMove == 1, 15);
        // last trick: the three cards of trick 1, in the viewer of the action list
        assertFalse(pm.getLastTrick().isEmpty());
        assertTrue(pm.getLastTrick().playerWinTrick >= 0);
        assertEquals(a.getString(R.string.menu_last_trick), viewLastTrick());
        // hint: a toast that names the move
        c.appMenuSelected(2002, null);
        waitFor(() -> {
            String t = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
            return t != null && t.length() > 3;
        }, 5);
        // undo takes the human's lead back
        assertTrue(tapAny());
        waitFor(() -> hand(0).size() == 6 || gs.playerMove != 0, 3);
        c.clickUndoRedo(false);
        waitFor(() -> faze() == 3 && gs.billetAfterMove != null && gs.playerMove == 0 && hand(0).size() == 7, 5);
    }

    @Test
    public void savedGameContinues() throws Exception {
        toDiscard();
        List<Integer> before = hand(0);
        a = screen.recreate().get();
        Screens.pump(1500);
        bind();
        waitFor(() -> faze() == 1, 5);
        assertEquals(before, hand(0));
    }

    @Test
    public void allMineClaim() throws Exception {
        toDiscard();
        // the human's ten cards become A 10 K Q J of hearts and spades (the screen is built again for them)
        List<Integer> mine = hand(0);
        for (int i = 0; i < 10; i++) {
            int card = UCard.getCard(new int[] {0, 9, 12, 11, 10}[i % 5], i < 5 ? HEARTS : SPADES), k = 0;
            while (gs.packs[k] == -1 || Pack.getCard(gs.packs[k]) != card) k++;
            int j = gs.packs.length - 1;
            while (gs.packs[j] != mine.get(i)) j--;
            gs.packs[k] = gs.packs[k] & ~Pack.MASK_CARD | Pack.getCard(gs.packs[j]);
            gs.packs[j] = gs.packs[j] & ~Pack.MASK_CARD | card;
            mine = hand(0);
        }
        a = screen.recreate().get();
        Screens.pump(1500);
        bind();
        waitFor(() -> faze() == 1, 5);
        // the jacks go to the opponents; every trick left is sure: the human claims them
        for (int n = 0; n < 2; n++) {
            int jack = -1;
            for (int p : hand(0))
                if (UCard.getValue(Pack.getCard(p)) == 10) jack = p;
            assertTrue(move(jack, n == 0 ? gs.moveBlanks[1] : -1));
            final int left = 9 - n;
            waitFor(() -> hand(0).size() == left && (gs.billetAfterMove != null || dialog() != null), 3);
        }
        waitFor(() -> dialogId() == 3, 3);
        click(dialog(), R.id.positiveButton);
        waitFor(() -> dialogId() == 9, 5);
        int bid = gs.valueTender;
        click(dialog(), R.id.positiveButton);
        waitFor(() -> gs.numRound == 1, 10);
        // every point of the deal is the human's: the stake is made, the opponents score nothing
        assertEquals(bid, gs.scoreSheet.getScore(0, 0));
        assertEquals(0, gs.scoreSheet.getScore(0, 1));
    }

    @Test
    public void darkGameOffer() throws Exception {
        agreement("dark1", false);
        start();
        // the offer goes to the player after the dealer: new deals until the dealer is seat 2
        for (int i = 0; i < 30 && gs.playerDealing != 2; i++)
            restart(SEED_STRONG);
        assertEquals(2, gs.playerDealing);
        // the hand is dealt face down; the human accepts the dark game, then passes
        assertTrue(gs.playerFlags[0].get(GameSpace.PF_HIDDEN_MANUAL_CARDS));
        dark = true;
        bidMax = false;
        playUntil(() -> answered.contains(11) && !gs.playerFlags[0].get(GameSpace.PF_HIDDEN_MANUAL_CARDS), 10);
    }

    @Test
    public void contractChangesNextGame() throws Exception {
        start();
        waitFor(() -> faze() != 68 && faze() != 69, 5);
        assertTrue(gs.flags.get(GameSpace.GF_GOLD)); // the default agreement starts with a gold round
        assertEquals(1, ((TextView) a.findViewById(R.id.text_info1)).getLineCount()); // "Golden" on one line
        // the action list's "contract" item opens this screen
        android.content.Intent intent = new android.content.Intent(a, ru.belnotra.atlas.android.activities.ContentActivity.class)
            .putExtra("FragmentTag", "TContractFragment");
        org.robolectric.android.controller.ActivityController<ru.belnotra.atlas.android.activities.ContentActivity> content =
            org.robolectric.Robolectric.buildActivity(ru.belnotra.atlas.android.activities.ContentActivity.class, intent).setup();
        Screens.pump(200);
        TContractFragment f = (TContractFragment) content.get().getFragmentManager().getFragments().get(0);
        android.preference.CheckBoxPreference dark1 = (android.preference.CheckBoxPreference) f.findPreference("dark1");
        assertTrue(dark1.isChecked());
        // a click: the change listener asks to restart the game, Yes
        if (dark1.getOnPreferenceChangeListener().onPreferenceChange(dark1, false))
            dark1.setChecked(false);
        Screens.pump(100);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(100);
        assertFalse(dark1.isChecked());
        content.pause().stop().destroy();
        // leaving the screen restarts the game under the new rules: no gold round, bidding is open
        assertFalse(c.getAgreement().getBool("dark1"));
        waitFor(() -> !gs.flags.get(GameSpace.GF_GOLD), 5);
        bidMax = false;
        playUntil(() -> faze() == 9 || faze() == 1, 10);
        assertFalse(gs.flags.get(GameSpace.GF_GOLD));
    }

    @Test
    public void statistics() throws Exception {
        start();
        c.showStatisticScreen(-1); // menu "statistics"
        Screens.pump(200);
        android.app.DialogFragment rates = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("5");
        ViewGroup rows = (ViewGroup) rates.getDialog().findViewById(R.id.rate_rows);
        assertEquals(3, rows.getChildCount());
        // reset, confirmed: the table is shown again
        rates.getDialog().findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        android.app.DialogFragment confirm = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("4");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(200);
        rates = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("5");
        for (int i = 0; i < 3; i++)
            assertEquals("0", ((TextView) ((ViewGroup) rates.getDialog().findViewById(R.id.rate_rows)).getChildAt(i)
                .findViewById(R.id.cell2)).getText().toString());
        // switch to the other screen
        rates.getDialog().findViewById(R.id.mode).performClick();
        Screens.pump(200);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("TStatisticsFragment", next.getStringExtra("FragmentTag"));
        android.app.Activity screen2 = org.robolectric.Robolectric.buildActivity(ru.belnotra.atlas.android.activities.ContentActivity.class, next).setup().get();
        Screens.pump(200);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) screen2.findViewById(R.id.recyclerView);
        assertTrue(list.getAdapter().getItemCount() > 0);
        screen2.finish();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void totalStatisticsRightAfterAGameKeepTheEarlierGames() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<Integer, ContentValues> totals =
            ((SparseArray<Map<Integer, ContentValues>>) Screens.field(null,
                TDBTools.class, "sCash")).get(TDBTools.VARIANT_TOTAL_STATS);
        totals.clear();
        TDBTools.updateAndCommit(ctx, null, 1, oneGame());
        // the game is stored once the tasks queued so far have run
        CountDownLatch stored = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(stored::countDown);
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        // the app starts again (no totals in memory) and a second game ends: the screen shows both
        totals.clear();
        TDBTools.updateAndCommit(ctx, null, 1, oneGame());
        Map<Integer, ContentValues> shown = new HashMap<>();
        TDBTools.update(ctx, null, 1, TDBTools.VARIANT_TOTAL_STATS, TColumns.COLUMNS_TOTAL_STATS, shown);
        assertEquals(2, (int) shown.get(0).getAsInteger("sum_game"));
    }

    static Map<Integer, ContentValues> oneGame() {
        ContentValues v = new ContentValues();
        v.put("sum_game", 1);
        Map<Integer, ContentValues> m = new HashMap<>();
        m.put(0, v);
        return m;
    }

    @Test
    public void gameOverDialog() throws Exception {
        start();
        waitFor(() -> faze() != 68 && faze() != 69, 5);
        // the game-over phase (Calc pushes it when a bidder reaches 1000)
        pm.pushBilletToStack(new ru.belnotra.cardsdk.game.Billet(TPlayMechanics.GAME_OVER_PID));
        pm.notifyGameThread();
        waitFor(() -> a.getFragmentManager().findFragmentByTag("dialogExit") != null, 5);
        assertTrue(a.findViewById(R.id.gameArenaGameOverText).isShown());
        android.app.AlertDialog over = (android.app.AlertDialog)
            ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("dialogExit")).getDialog();
        assertTrue(over.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).isShown()); // exit
        // continue: a new game is dealt
        over.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> faze() != 13 && gs.numRound == 0 && hand(0).size() == 7, 5);
    }
}
