/*
 * Robolectric tests of the Kozel screen, covering dealing, the trump choice, the last-trump
 * exchange, legal moves by tap and drag, layout on several screen shapes, scoring, settings,
 * statistics and saving. start fixes the deal through gs.shuffleSeed and a restart, and bind
 * caches the controller, play mechanics, game space and contract that the helpers read. The tests
 * act only from the UI side and wait for idle, which holds while the game thread is parked waiting
 * on the player. The waits are bounded in real time. Cards are read from gs.packs: slots 0 to 31
 * are the four eight-card hands, and from 32 on come trick cells, four per trick row. finish
 * releases the app's controller so the next test begins with a new one.
 */
package ru.belnotra.atlas.android.activities.kozel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.DealingToPlayers;
import ru.belnotra.atlas.android.game.kozel.KozelPlayMechanics;
import ru.belnotra.atlas.android.game.kozel.environment.Contract;
import ru.belnotra.atlas.android.game.kozel.environment.GameSpace;
import ru.belnotra.atlas.android.game.kozel.hints.LastTrumpLead1Hint;
import ru.belnotra.atlas.client.configuration.KozelConfig;
import ru.belnotra.cardsdk.aima.environment.Pack;
import ru.belnotra.cardsdk.aima.environment.UCard;
import ru.belnotra.cardsdk.android.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameUtil;
import ru.belnotra.cardsdk.game.RateManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Kozel from the launcher: seat 0 is the player, seat 2 the partner. Seeds give fixed deals
 * (restart mode 2 reuses gs.shuffleSeed); the computer players' search is timed, so the tests
 * check rules and outcomes rather than the computer's cards.
 */
@RunWith(RobolectricTestRunner.class)
public class KozelTest {
    /** The player holds J♣ and deals first. */
    static final int SEED_DEALER = 8;
    /** Dealer 2, trump ♣ (0): the player holds one trump. */
    static final int SEED_EXCHANGE1 = 74;
    /** Dealer 1, trump ♣ (0): the partner holds one trump. */
    static final int SEED_EXCHANGE2 = 26;
    /** Dealer 3, trump ♠: nobody holds a single trump. */
    static final int SEED_PLAIN = 4;
    /** Dealer 3: a hand holds five plain cards of one suit. */
    static final int SEED_FIVE_PLAIN = 19;
    /** Dealer 3 leads; the player holds 7♣, an opponent Q♣. */
    static final int SEED_KOCHERGA = 10;

    /**
     * Robolectric's lifecycle handle; finish pauses, stops and destroys through it, and
     * savedGameContinuesAfterRecreate recreates through it.
     */
    ActivityController<Activity> ac;
    Activity a;
    /**
     * c, pm, gs and k are set only by bind, so they must be fetched again after any recreate or
     * relaunch.
     */
    KozelActivityController c;
    KozelPlayMechanics pm;
    GameSpace gs;
    Contract k;

    /**
     * start writes this into the trick-finish dialog preference. Tests that set it before start
     * then confirm each finished trick with onSingleTap.
     */
    boolean tapAfterTrick;

    /** The game's own settings file (the options screens write it). */
    SharedPreferences prefs() {
        return ((KozelConfig) c.getGameConfig()).getSharedPreferences();
    }

    /**
     * Screens.start yields the activity controller, and bind then fetches the game objects for
     * that activity.
     */
    void launch() throws Exception {
        ac = Screens.start(2000);
        a = ac.get();
        bind();
    }

    void start(int seed) throws Exception {
        Screens.select(7);
        launch();
        // commit writes the preferences synchronously, before the restart below.
        prefs().edit().putString("configKeyDifficulty", "1")
                .putBoolean(a.getString(R.string.config_key_dialog_trick_finish), tapAfterTrick).commit();
        // With seed 0 the test keeps whatever deal launch produced. A positive seed restarts the
        // game once the launch deal has settled, and the restart deals from the planted seed.
        if (seed > 0) {
            waitIdle();
            gs.shuffleSeed = seed;
            c.onRestartGameClicked();
            Screens.pump(100);
            waitIdle();
        }
    }

    void bind() {
        // getInstance pairs the app's controller with this activity, so a new activity needs a new
        // bind.
        c = KozelActivityController.getInstance(App.i().getAppInitializer().getController(), a);
        pm = (KozelPlayMechanics) c.getGamePlayMechanics();
        gs = pm.gs;
        k = pm.getContract();
    }

    @After
    public void finish() {
        // ac is null only when launch never ran.
        if (ac != null)
            ac.pause().stop().destroy();
        Screens.pump(100);
        // the app keeps its controllers for the process; each test starts a new one
        App.i().getAppInitializer().getController().release(-1);
    }

    /** The game thread waits for the player (a move or a dialog answer). */
    boolean idle() {
        // Requires an empty billet stack and a parked game thread. On top of that, either a dialog
        // billet is pending, or a move waits on the UI with gs.playerMove 0 in faze 3, 16 or 17.
        // The tests see faze 3 during tricks, and 16 or 17 after the two kinds of last-trump
        // exchange.
        int faze = pm.getRunningVisibleFazeId();
        return gs.billetStack.isEmpty() && Screens.parked(pm.getGameThread(), false) && (!gs.dialogBillets.isEmpty()
                || pm.hasOnUiMove() && gs.playerMove == 0 && (faze == 3 || faze == 16 || faze == 17));
    }

    void waitIdle() {
        waitFor(this::idle);
        // The pump after idle gives the UI thread its turn to act on the parked state.
        Screens.pump(100);
    }

    void waitFor(BooleanSupplier condition) {
        // Real time, not looper time: the game thread runs on its own while the test pumps the
        // looper. On timeout the message lists the faze, stack, dialogs and pending move.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Screens.pump(50);
        assertTrue("waited in faze " + pm.getRunningVisibleFazeId() + " stack " + gs.billetStack
                + " dialogs " + gs.dialogBillets.keySet() + " move " + gs.billetAfterMove, condition.getAsBoolean());
    }

    List<Integer> hand(int player) {
        List<Integer> r = new ArrayList<>();
        // Seat p owns slots p*8 to p*8+7, and -1 marks a slot emptied by a played card; seat 2,
        // for example, reads slots 16 to 23.
        for (int i = 0; i < 8; i++)
            if (gs.packs[player * 8 + i] != -1) r.add(Pack.getCard(gs.packs[player * 8 + i]));
        return r;
    }

    int cell(int player) {
        // Trick row r keeps the four seats' cells at 32+r*4 to 32+r*4+3; seat 3 on row 0 is slot
        // 35.
        return Pack.getCard(gs.packs[32 + gs.rowMove * 4 + player]);
    }

    int pack(int card) {
        // Searches only the hand slots 0 to 31, so a card already on the table yields -1.
        for (int i = 0; i < 32; i++)
            if (gs.packs[i] != -1 && Pack.getCard(gs.packs[i]) == card) return gs.packs[i];
        return -1;
    }

    /** Puts the card into a slot of gs.packs (a hand's or a trick cell); the card there takes its old slot. */
    void place(int card, int slot) {
        // Scans for the card's current slot i, so the card must be somewhere in gs.packs. It then
        // swaps the two packed values, relinking each to the owner of its new slot: i/8 for a hand
        // slot, (slot-32)%4 for a trick cell. In kochergaEndsTheDealAtOnce, slot 35 links Q♣ to
        // seat 3, and the dealer's led card moves to Q♣'s old hand.
        int i = 0, pack;
        while (Pack.getCard(pack = gs.packs[i]) != card) i++;
        gs.packs[i] = Pack.setLinkedPlayer(gs.packs[slot], i / 8);
        gs.packs[slot] = Pack.setLinkedPlayer(pack, slot < 32 ? slot / 8 : (slot - 32) % 4);
    }

    /** The fly actions of moving card to its cell (target -1: tap; the move blank: drag). */
    List<FlyAction> actions(int card, int target) {
        List<FlyAction> fa = new ArrayList<>();
        // An empty list means the rules refuse that move; legal and the rule checks depend on
        // this.
        c.createViewsActionsToMove(pack(card), target, new ArrayList<View>(), fa);
        return fa;
    }

    /** Taps the card's view as a user does: down and up at once. */
    void tap(int card) {
        // Seat 0's card view is matched through the packed value held in its tag.
        ViewGroup hand = c.getCardContainers().getCardLayouts(0, 0);
        View v = null;
        for (int i = 0; i < hand.getChildCount(); i++)
            if (hand.getChildAt(i).getTag() instanceof Integer && Pack.getCard((Integer) hand.getChildAt(i).getTag()) == card)
                v = hand.getChildAt(i);
        Screens.tap(v, 10);
        // The tap counts as done only once the card has left seat 0's hand.
        waitFor(() -> !hand(0).contains(card));
    }

    /** Drags the card onto the move blank (the drop the drag listener makes). */
    void drag(int card) {
        // The non-empty check stops a refused card before moveByUser performs the drop.
        List<FlyAction> fa = actions(card, gs.moveBlank);
        assertFalse(fa.isEmpty());
        c.moveByUser(fa, true);
        waitFor(() -> !hand(0).contains(card));
    }

    int legal() {
        // Takes the first card in hand order that has a tap move, or returns -1 when none does.
        for (int card : hand(0))
            if (!actions(card, -1).isEmpty()) return card;
        return -1;
    }

    View gameDialog() {
        View d = a.findViewById(R.id.gameDialogCont);
        // A container that exists but is hidden counts as no dialog.
        return d.getVisibility() == View.VISIBLE ? d : null;
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    AlertDialog dialog(String tag) {
        Fragment f = a.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has that tag; otherwise returns the fragment's dialog,
        // which may not be showing yet.
        return f == null ? null : (AlertDialog) ((DialogFragment) f).getDialog();
    }

    /** Answers what the game asks until the deal's round dialog shows. */
    AlertDialog playDeal() {
        // The branch order matters. The round dialog ends the loop, and an idle game dialog is
        // declined with its negative button. Set flag 21 gets a single tap, as in
        // tapAfterEachTrick, and a waiting move gets the first legal card. All of this runs within
        // 40 s of real time.
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            AlertDialog d = dialog("RoundFinishDialog");
            if (d != null && d.isShowing()) return d;
            View g = gameDialog();
            if (g != null && idle())
                g.findViewById(R.id.negativeButton).performClick();
            else if (gs.flags.get(21))
                c.onSingleTap();
            else if (pm.hasOnUiMove() && idle()) {
                waitIdle(); // the UI thread unlocks the cards
                tap(legal());
            }
            Screens.pump(50);
        }
        fail("the deal did not end");
        return null;
    }

    // ---- jobs

    @Test
    public void opensWithChatAndGamePagesAndDeals() throws Exception {
        start(SEED_PLAIN);
        KozelActivity activity = (KozelActivity) a;
        // Two pages, chat and game, with the game page current at index 1.
        assertEquals(2, c.getPager().getAdapter().getCount());
        assertEquals(1, c.getPager().getCurrentItem());
        // every seat holds 8 cards, only the player's face up; the dealer holds J♣
        for (int o = 0; o < 4; o++) {
            assertEquals(8, hand(o).size() + (cell(o) == -1 ? 0 : 1));
            assertEquals(o == 0, Pack.isFlag(gs.packs[o * 8], 8192));
        }
        assertEquals(3, gs.playerDealing);
        // With SEED_PLAIN seat 3 deals and holds UCard.getCard(10, 0), the J♣.
        assertTrue(hand(3).contains(UCard.getCard(10, 0)));
        assertEquals(3, gs.suitTrump);
    }

    @Test
    public void dealerChoosesTrump() throws Exception {
        start(SEED_DEALER);
        assertEquals(0, gs.playerDealing);
        // SEED_DEALER makes seat 0 the dealer, so the suit choice is put to the player.
        View d = gameDialog();
        assertNotNull("choose-suit dialog", d);
        // Suit buttons are found by tag. Tag "1" must set gs.suitTrump to 1, after which seat 0's
        // bar shows the trump mark.
        d.findViewWithTag("1").performClick();
        Screens.pump(200);
        waitIdle();
        assertEquals(1, gs.suitTrump);
        View bar = a.getWindow().getDecorView().findViewWithTag("tablePlayer_0");
        assertEquals(View.VISIBLE, bar.findViewById(R.id.trumpPlayer).getVisibility());
    }

    @Test
    public void lastTrumpExchange() throws Exception {
        start(SEED_EXCHANGE1);
        // the player holds a single trump: asked, says yes, lays it; the partner answers with a plain card
        View d = gameDialog();
        assertNotNull(d);
        assertEquals(a.getString(R.string.kozel_dialog_last_trump_exchange1), text(d, R.id.bodyText));
        d.findViewById(R.id.positiveButton).performClick();
        Screens.pump(200);
        waitIdle();
        // After agreeing, faze 16 runs, and the loop below checks that only the single trump may
        // move.
        assertEquals(16, pm.getRunningVisibleFazeId());
        int trump = -1;
        for (int card : hand(0))
            if (k.isTrump(card, gs.suitTrump)) trump = card;
            else assertTrue(actions(card, -1).isEmpty());
        // Both hands are copied before the tap, so the exchanged cards can be found afterwards by
        // difference.
        List<Integer> partner = hand(2), mine = hand(0);
        tap(trump);
        waitIdle();
        assertTrue(hand(2).contains(trump));
        int given = -1;
        for (int card : hand(0))
            if (!mine.contains(card)) given = card;
        // The card received came from the partner's earlier hand and is not a trump.
        assertTrue(partner.contains(given) && !k.isTrump(given, gs.suitTrump));

        // the partner holds a single trump: the player is asked and gives a plain card
        gs.shuffleSeed = SEED_EXCHANGE2;
        c.onRestartGameClicked();
        Screens.pump(100);
        waitIdle();
        d = gameDialog();
        assertNotNull(d);
        assertEquals("Your partner wants to exchange the last trump. Agree?", text(d, R.id.bodyText));
        d.findViewById(R.id.positiveButton).performClick();
        Screens.pump(200);
        waitIdle();
        // Now faze 17 runs: only plain cards may move, and the player's plain card is dragged
        // rather than tapped.
        assertEquals(17, pm.getRunningVisibleFazeId());
        mine = hand(0);
        int plain = -1;
        for (int card : mine)
            if (!k.isTrump(card, gs.suitTrump)) plain = card;
            else assertTrue(actions(card, -1).isEmpty());
        drag(plain);
        waitIdle();
        assertTrue(hand(2).contains(plain));
        int got = -1;
        for (int card : hand(0))
            if (!mine.contains(card)) got = card;
        // In return seat 0 receives a trump.
        assertTrue(k.isTrump(got, gs.suitTrump));
    }

    /**
     * The table lies whole in the room the open menu bar leaves it, and the side columns and the trick
     * hold cards of full size.
     */
    void assertTableWhole() {
        // The parent of the your-move text stands for the table, and south's blank card height is
        // the reference card size.
        Screens.assertClearOfMenuBar(a, (View) a.findViewById(R.id.text_your_move).getParent());
        int card = ((CardLayout) a.findViewById(R.id.view_card_players_south)).getBlankView().getHeight();
        for (int id : new int[] {R.id.view_card_players_west, R.id.view_card_players_east, R.id.moveCardLayout}) {
            ViewGroup cards = a.findViewById(id);
            // The last child of each side column and of the trick layout must have that same
            // height.
            assertEquals(card, cards.getChildAt(cards.getChildCount() - 1).getHeight());
        }
    }

    /**
     * Text measured as on a device (NATIVE): the own hand, every bar, the side columns and the trick
     * show whole, above the menu bar; turned to landscape, the whole table lies beside it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tricksByTapAndDragWithLegalMoves() throws Exception {
        start(SEED_PLAIN);
        for (int trick = 0; trick < 2; trick++) {
            // Loops until a move waits on the UI, since computer players may lead or play first.
            while (!(pm.hasOnUiMove() && idle()))
                waitIdle();
            assertEquals(3, pm.getRunningVisibleFazeId());
            // a card the rules refuse does not move
            int lead = gs.numCardDrawing == 0 ? -1 : cell(gs.playerBeginDrawing);
            for (int card : hand(0)) {
                // A trump lead is followed only by a trump, and a plain lead only by a non-trump
                // card of its suit. With ♠ trump and a ♥ lead, K♥ follows but J♥ does not, since
                // jacks are trumps.
                boolean follows = lead == -1 || (k.isTrump(lead, gs.suitTrump) ? k.isTrump(card, gs.suitTrump)
                        : UCard.getSuit(card) == UCard.getSuit(lead) && !k.isTrump(card, gs.suitTrump));
                boolean canFollow = false;
                for (int h : hand(0))
                    canFollow |= lead != -1 && (k.isTrump(lead, gs.suitTrump) ? k.isTrump(h, gs.suitTrump)
                            : UCard.getSuit(h) == UCard.getSuit(lead) && !k.isTrump(h, gs.suitTrump));
                // A card must be legal exactly when it follows or when nothing in hand can follow;
                // with no lead, nothing is checked.
                if (lead != -1)
                    assertEquals(follows || !canFollow, !actions(card, -1).isEmpty());
            }
            int card = legal();
            int row = gs.rowMove;
            // The first trick is played by tap and the second by drag, so both input paths are
            // covered.
            if (trick == 0) tap(card); else drag(card);
            assertFalse(hand(0).contains(card));
            // The card lands in seat 0's cell of the trick row that was current before the move.
            assertEquals(card, Pack.getCard(gs.packs[32 + row * 4]));
        }
        View root = a.getWindow().getDecorView();
        // the own won-tricks pile shows a whole card, as the hand does
        View pile = ((CardLayout) a.findViewById(R.id.trickCardsPlayer_south)).getBlankView();
        assertEquals(((CardLayout) a.findViewById(R.id.view_card_players_south)).getBlankView().getHeight(), pile.getHeight());
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.view_card_players_south), a.findViewById(R.id.trickCardsPlayer_south), root.findViewWithTag("tablePlayer_0"),
                root.findViewWithTag("tablePlayer_1"), root.findViewWithTag("tablePlayer_2"), root.findViewWithTag("tablePlayer_3"),
                a.findViewById(R.id.view_card_players_west), a.findViewById(R.id.view_card_players_east), a.findViewById(R.id.moveCardLayout));
        // After turning, the whole table must still fit beside the menu bar.
        Screens.turn(ac, true);
        assertTableWhole();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void tricksOnAPhoneSizedScreen() throws Exception {
        // Repeats the same checks on a 411 by 891 dp screen.
        tricksByTapAndDragWithLegalMoves();
    }

    /**
     * Built in landscape: the trick's four cards, each side bar and column show whole beside the bar;
     * turned upright, the own hand lies above the bar and the side columns inside the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w891dp-h411dp-land")
    public void landscapeTableThenTurnedUpright() throws Exception {
        // With tapAfterTrick the finished trick stays on the table until a tap, so its cards can
        // be counted.
        tapAfterTrick = true;
        start(SEED_PLAIN);
        tap(legal());
        waitFor(() -> gs.flags.get(21));
        waitIdle();
        View trick = a.findViewById(R.id.moveCardLayout), root = a.getWindow().getDecorView();
        assertEquals(5, ((ViewGroup) trick).getChildCount()); // four cards and the blank
        assertTableWhole();
        // Turned upright, the south hand, its pile, the trick and the side seats must stay clear
        // of the menu bar.
        Screens.turn(ac, false);
        Screens.assertClearOfMenuBar(a, a.findViewById(R.id.view_card_players_south), a.findViewById(R.id.trickCardsPlayer_south), trick,
                root.findViewWithTag("tablePlayer_1"), a.findViewById(R.id.view_card_players_west), root.findViewWithTag("tablePlayer_3"), a.findViewById(R.id.view_card_players_east));
    }

    @Test
    public void dealEndsWithScoreboardThenGameOverAtTwelve() throws Exception {
        tapAfterTrick = true;
        start(SEED_PLAIN);
        // Both teams start at 10 game points, so any non-zero award reaches 12 and ends the game.
        gs.playerGameScore[0] = gs.playerGameScore[1] = 10;
        AlertDialog d = playDeal();
        // A full deal is eight tricks, so the last trick row is 7.
        assertEquals(8, gs.rowMove + 1);
        int s0 = gs.playerScore[0], s1 = gs.playerScore[1];
        assertEquals(120, s0 + s1);
        int loser = s0 < s1 ? 0 : 1, low = Math.min(s0, s1);
        // The team with fewer card points gets game points: 6 with none, 4 below 30, otherwise 2,
        // and a 60:60 tie gives none. With 95 and 25, team 1 loses with 25 and goes from 10 to 14.
        int points = s0 == s1 ? 0 : low <= 0 ? 6 : low < 30 ? 4 : 2;
        assertEquals(10 + points, gs.playerGameScore[loser]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A tie adds nothing, so no game-over dialog follows.
        if (points == 0)
            return;
        waitFor(() -> dialog("dialogExit") != null && dialog("dialogExit").isShowing());
        View over = a.findViewById(R.id.gameArenaGameOverText);
        assertEquals(View.VISIBLE, over.getVisibility());
        dialog("dialogExit").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        // Confirming the exit dialog starts a new game with both scores and the round count at
        // zero.
        assertEquals(0, gs.playerGameScore[0] + gs.playerGameScore[1]);
        assertEquals(0, gs.numRound);
    }

    @Test
    public void kochergaEndsTheDealAtOnce() throws Exception {
        start(SEED_KOCHERGA);
        // the dealer's lead becomes Q♣ (the led card takes its place in the opponent's hand)
        place(UCard.getCard(11, 0), 32 + 3);
        // the player's 7♣ meets it (dragged: the cards were greyed for the old lead): the trick is worth the deal
        drag(UCard.getCard(6, 0));
        playDeal();
        // The deal stops after the first trick, so the trick row stays 0 and seat 0's team takes
        // all 120 points.
        assertEquals(0, gs.rowMove);
        assertEquals(120, gs.playerScore[0]);
        assertEquals(0, gs.playerScore[1]);
    }

    @Test
    public void tapAfterEachTrick() throws Exception {
        tapAfterTrick = true;
        start(SEED_PLAIN);
        tap(legal());
        waitFor(() -> gs.flags.get(21));
        waitIdle();
        View prompt = a.findViewById(R.id.tapDialogCont);
        // While the game waits for the tap, the prompt holds a tag and the trick row has not
        // advanced. The tap moves play to row 1 and clears the tag.
        assertNotNull(prompt.getTag());
        assertEquals(0, gs.rowMove);
        c.onSingleTap();
        waitFor(() -> gs.rowMove == 1);
        assertNull(prompt.getTag());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lastTrickAndHint() throws Exception {
        start(SEED_PLAIN);
        waitFor(() -> pm.hasOnUiMove() && idle());
        // the hint names a card the player may play
        c.appMenuSelected(KozelActivityController.MENU_HINT_ID, null);
        // Names of every card with a legal tap move, gathered before the hint toast is read.
        List<String> names = new ArrayList<>();
        for (int card : hand(0))
            if (!actions(card, -1).isEmpty()) names.add(ActivityControllerTools.getCardDisplayNameShort(a, card).toString());
        String prefix = a.getString(R.string.t_game_hint_lead) + " ";
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        // The toast text after the prefix must be one of those names.
        assertTrue(names.contains(ShadowToast.getTextOfLatestToast().toString().substring(prefix.length())));
        // after a trick the popup shows its four cards
        tap(legal());
        waitFor(() -> gs.rowMove >= 1 && idle());
        // The action menu is opened, and its last-trick item is run through the shadow's listener
        // as a click would run it.
        c.appMenuSelected(KozelActivityController.MENU_ACTION_LIST_ID, a.findViewById(R.id.view_game_screen));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.last_trick));
        Screens.pump(200);
        AlertDialog d = dialog("LastTrickDialog");
        assertTrue(d.isShowing());
        ViewGroup cards = (ViewGroup) d.findViewById(R.id.moveCardLayout);
        int n = 0;
        for (int i = 0; i < cards.getChildCount(); i++)
            if (cards.getChildAt(i).getTag() instanceof Integer && Pack.getCard((Integer) cards.getChildAt(i).getTag()) >= 0) n++;
        assertEquals(4, n);
        // laid out as a cross inside the dialog: each card shown whole, West's wholly left of East's
        View root = d.getWindow().getDecorView(), west = null, east = null;
        Rect seen = new Rect();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View v = cards.getChildAt(i);
            if (!(v.getTag() instanceof Integer)) continue;
            // A card counts as whole when its visible rect has its full size and lies inside the
            // dialog's decor view.
            boolean whole = v.isShown() && v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
            assertTrue("card " + i + " seen " + seen, whole && new Rect(0, 0, root.getWidth(), root.getHeight()).contains(seen));
            if (Pack.getLinkedPlayer((Integer) v.getTag()) == 1) west = v;
            if (Pack.getLinkedPlayer((Integer) v.getTag()) == 3) east = v;
        }
        // West is the card linked to seat 1 and East the card linked to seat 3.
        assertTrue(west.getRight() <= east.getLeft());
    }

    @Test
    public void statisticsAndReset() throws Exception {
        start(0);
        RateManager rm = pm.getRateManager();
        // A rate with three games is stored so the statistics dialog has a row to show.
        RateManager.Rate rate = new RateManager.Rate(0);
        rate.totalGame = 3;
        rm.putRate(rate);
        c.appMenuSelected(GameScreenController.MENU_STATS_ID, null);
        Screens.pump(200);
        // The statistics dialog has the fragment tag "5" and the reset confirmation the tag "4".
        AlertDialog d = dialog("5");
        ViewGroup rows = (ViewGroup) d.findViewById(R.id.rate_rows);
        boolean three = false;
        for (int i = 0; i < rows.getChildCount(); i++)
            three |= (text(rows.getChildAt(i), R.id.cell2) + " " + text(rows.getChildAt(i), R.id.cell3)).equals("Games: 3 Kozel: 0");
        assertTrue(three);
        d.findViewById(R.id.reset_button).performClick();
        Screens.pump(200);
        dialog("4").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(200);
        // After confirming, every stored rate has zero games.
        for (RateManager.Rate r : pm.getRateManager().getRatesAll())
            assertEquals(0, r.totalGame);
    }

    @Test
    public void contractSettingsChangeTheNextGame() throws Exception {
        start(16);
        // Before any change, seed 16 deals from seat 3.
        assertEquals(3, gs.playerDealing);
        c.appMenuSelected(GameScreenController.MENU_SETTINGS_ID, null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // EXTRA_SHOW_FRAGMENT makes the preference activity open straight on the contract
        // fragment.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, KozelContractFragment.class.getName());
        ActivityController<KozelPreferenceWithHeaders> sc = Robolectric.buildActivity(KozelPreferenceWithHeaders.class, intent).setup();
        Screens.pump(200);
        KozelContractFragment f = null;
        for (Fragment x : sc.get().getFragmentManager().getFragments())
            if (x instanceof KozelContractFragment) f = (KozelContractFragment) x;
        ListPreference trump1 = (ListPreference) f.findPreference("trump1");
        assertEquals("Hearts", trump1.getEntries()[trump1.findIndexOfValue(String.valueOf(UCard.HEART))]);
        Preference general3 = f.findPreference("general3");
        // The listener refuses the direct change. The confirmation dialog that follows is what
        // sets general3 to 1 in the contract.
        assertFalse(general3.getOnPreferenceChangeListener().onPreferenceChange(general3, "1"));
        Screens.pump(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pump(100);
        assertEquals(1, pm.getContract().getGeneral3());
        sc.pause().stop().destroy();
        Screens.pump(200);
        // Once the settings screen is destroyed and the game is idle again, seat 0 deals.
        waitIdle();
        // the holder of A♦ deals, chooses the trump and must lead A♦
        assertEquals(0, gs.playerDealing);
        gameDialog().findViewWithTag("1").performClick();
        waitFor(() -> pm.hasOnUiMove() && idle());
        for (int card : hand(0))
            assertEquals(card == UCard.getCard(0, 1), !actions(card, -1).isEmpty());
        // a dealer who gave A♦ away in the last-trump exchange leads freely
        place(UCard.getCard(0, 1), 16);
        // Slot 16 is seat 2's first hand slot, so A♦ leaves seat 0's hand, and some other card
        // becomes legal.
        assertNotEquals(-1, legal());
    }

    @Test
    public void savedGameContinuesAfterRecreate() throws Exception {
        start(SEED_EXCHANGE1);
        // Agreeing to the exchange leads to faze 16 with the player to move.
        gameDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> pm.getRunningVisibleFazeId() == 16 && idle());
        // The copy preserves the card layout as it was, whether or not gs stays the same object.
        int[] packs = gs.packs.clone();
        GameSpace before = gs;
        ac.recreate();
        Screens.pump(2000);
        a = ac.get();
        bind();
        waitIdle();
        // Recreating the activity keeps the card layout.
        assertArrayEquals(packs, gs.packs);
        // the process ends too: the game is read back from its save
        finish();
        launch();
        // A different GameSpace object shows the state was rebuilt from the save rather than kept
        // in memory.
        assertNotSame(before, gs);
        waitIdle();
        assertArrayEquals(packs, gs.packs);
        assertEquals(16, pm.getRunningVisibleFazeId());
        // The saved hint comes back along with the cards and the faze.
        assertTrue(gs.gameHint instanceof LastTrumpLead1Hint);
    }

    // ---- rules

    /** The deal as the seed alone gives it, before any redeal. */
    int[][] firstShuffle(int seed) {
        // Keeps the card ids 0 to 51 whose value is in k.deckValues, which binarySearch needs
        // sorted, and shuffles them with the seed. DealingToPlayers then fills the hands, with
        // onDeal receiving the deck index, seat and hand row.
        byte[] cards = new byte[32];
        int j = 0;
        for (byte p = 0; p < 52; p++)
            if (Arrays.binarySearch(k.deckValues(), UCard.getValue(p)) >= 0) cards[j++] = p;
        GameUtil.shuffle(seed, cards);
        int[][] hands = new int[4][8];
        new DealingToPlayers() {
            @Override
            protected void onDeal(int ind, int o, int r) {
                hands[o][r] = cards[ind];
            }
        }.start(4, 32);
        return hands;
    }

    @Test
    public void dealingRedealsWeakHandsAndFivePlainCards() throws Exception {
        start(0);
        // Both seeds give first deals that the dealing rules must reject.
        for (int seed : new int[] {5, SEED_FIVE_PLAIN}) {
            waitIdle();
            gs.shuffleSeed = seed;
            c.onRestartGameClicked();
            Screens.pump(100);
            waitIdle();
            int[][] first = firstShuffle(seed);
            boolean same = true;
            for (int o = 0; o < 4; o++) {
                List<Integer> cards = hand(o);
                if (cell(o) != -1)
                    cards.add(cell(o)); // led already by a computer player
                int points = 0, queens = 0;
                for (int card : cards) {
                    points += k.getCardPoint(card);
                    queens += UCard.getValue(card) == 11 ? 1 : 0;
                }
                // Each final hand must hold at least k.getRetake1() card points, fewer than four
                // queens, and fewer than five plain cards in any suit.
                assertTrue(points >= k.getRetake1());
                assertTrue(queens < 4);
                for (int s = 0; s < 4; s++) {
                    int plain = 0;
                    for (int card : cards)
                        plain += UCard.getSuit(card) == s && !k.isTrump(card, gs.suitTrump) ? 1 : 0;
                    assertTrue(plain < 5);
                }
                // same stays true only if every card of each seed-only hand is still in that hand;
                // a redeal must break this.
                for (int card : first[o])
                    same &= cards.contains(card);
            }
            assertFalse("seed " + seed + " is dealt again", same);
        }
    }

    @Test
    public void cardRanksAndPoints() throws Exception {
        start(0);
        int points = 0, trumps = 0;
        // With trump suit 3, the 32 deck cards hold 120 points and 15 trumps: 7♣, four queens,
        // four jacks and the other six cards of the trump suit.
        for (int card = 0; card < 52; card++)
            if (Arrays.binarySearch(k.deckValues(), UCard.getValue(card)) >= 0) {
                points += k.getCardPoint(card);
                trumps += k.isTrump(card, 3) ? 1 : 0;
            }
        assertEquals(120, points);
        assertEquals(15, trumps);
        // 7♣, Q♣ Q♠ Q♥ Q♦, J♣ J♠ J♥ J♦, then the trump suit A 10 K 9 8 7; plain cards A 10 K 9 8 7
        int[] order = {UCard.getCard(6, 0), UCard.getCard(11, 0), UCard.getCard(11, 3), UCard.getCard(11, 2),
                UCard.getCard(11, 1), UCard.getCard(10, 0), UCard.getCard(10, 3), UCard.getCard(10, 2),
                UCard.getCard(10, 1), UCard.getCard(0, 3), UCard.getCard(9, 3), UCard.getCard(12, 3),
                UCard.getCard(8, 3), UCard.getCard(7, 3), UCard.getCard(6, 3), UCard.getCard(0, 2),
                UCard.getCard(9, 2), UCard.getCard(12, 2), UCard.getCard(8, 2), UCard.getCard(7, 2), UCard.getCard(6, 2)};
        // Each card in the order must weigh strictly more than the next when suit 3 is trump.
        for (int i = 1; i < order.length; i++)
            assertTrue(k.getCardWeight(order[i - 1], 3) > k.getCardWeight(order[i], 3));
        // Seat 0's partner is seat 2, and play passes from 0 to 1 and wraps from 3 back to 0.
        assertEquals(2, k.nextTeamPlayer(0));
        assertEquals(1, k.nextPlayer(0));
        assertEquals(0, k.nextPlayer(3));
    }
}
