/*
 * Robolectric tests of the chat page shared by three card games. Each test launches a game's
 * screen through start, which selects the game and reaches its AndroidMpActivityController. The
 * tests then read the page's rows straight from the message list's adapter. Log lines arrive from
 * the game after launch, so they are awaited in bounded loops of Screens.pump. Messages from other
 * players are injected through OnlineTest.Peer. The tests cover the log of a new game, sending and
 * storing typed text, the level filter, history across recreation, and the notification that leads
 * back to the chat page.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.OnlineTest;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.client.controller.IActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat page of Thousand, Durak and Kozel. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Activity activity;
    private AndroidMpActivityController gsc;

    /**
     * Selects the game both through Screens and in the app configuration before launching, so the
     * launched screen and its controller belong to that game. Each call replaces activity and gsc,
     * which typedMessageIsSentAndStored relies on when it starts a second time.
     */
    private void start(int game) throws Exception {
        Screens.select(game);
        App.i().getAppInitializer().getController().getConfiguration().setSelectedGame(game);
        activity = Screens.launch();
        gsc = (AndroidMpActivityController) ((IActivity) activity).getActivityController(activity);
    }

    @After
    public void tearDown() {
        // The pump after finish lets the activity's teardown run before the next test starts.
        if (activity != null) {
            activity.finish();
            Screens.pump(300);
        }
    }

    /**
     * Copies the adapter's current items, so after a filter change the list holds only the rows
     * that filter shows.
     */
    private List<MessageItem> rows() {
        ListView list = activity.findViewById(R.id.listMessages);
        List<MessageItem> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((MessageItem) list.getAdapter().getItem(i));
        return rows;
    }

    private List<MessageItem> waitForLog() {
        // Runs at most 100 rounds of 50; if no row arrives by then it returns an empty list and
        // leaves the caller's assertions to fail.
        for (int i = 0; i < 100 && rows().isEmpty(); i++)
            Screens.pump(50);
        return rows();
    }

    /** A new game's log lines come from the game's MessageFactory as system lines of the chat page. */
    private void assertGameLog(int game, int line) throws Exception {
        start(game);
        // Counting the rows first lets the new game's lines be picked out later as the tail of the
        // list.
        int before = waitForLog().size();
        gsc.appMenuSelected(AndroidMpActivityController.MENU_NEW_GAME_ID, null);
        // the new game starts after the phase running now, e.g. a computer player's search
        // (real time, ~0.5 s a move): so the wait is bounded in real time, not looper time
        for (long end = System.currentTimeMillis() + 8000;
             rows().size() <= before && System.currentTimeMillis() < end; )
            Screens.pump(50);
        // Everything past the old count came in after the new-game command; each such row must be
        // a level 2 system row carrying SERVER_SYMBOL.
        List<MessageItem> added = rows().subList(before, rows().size());
        assertFalse(added.isEmpty());
        for (MessageItem m : added)
            assertTrue(m.level == 2 && m.text.toString().contains(AndroidMpActivityController.SERVER_SYMBOL));
        String first = added.get(0).text.toString();
        // The row's text is the assertion message, so a failure shows what was logged instead.
        assertTrue(first, first.contains(activity.getString(line)) && !first.contains(".."));
    }

    @Test
    public void thousandGameLog() throws Exception {
        assertGameLog(1, R.string.game_log_beginning_offline_game);
    }

    @Test
    public void durakGameLog() throws Exception {
        assertGameLog(3, R.string.game_log_beginning_offline_game);
    }

    @Test
    public void kozelGameLog() throws Exception {
        assertGameLog(7, R.string.game_log_beginning_offline_game);
    }

    @Test
    public void typedMessageIsSentAndStored() throws Exception {
        start(3);
        // The Peer, bound to the controller, records in its texts list what the page sends; "me"
        // becomes the local id.
        OnlineTest.Peer peer = new OnlineTest.Peer(gsc);
        peer.setMyId("me");
        // The test enables text input itself before typing.
        gsc.getChatFragmentController().enableInputText(true);
        Screens.pump(100);
        EditText text = activity.findViewById(R.id.sendText);
        text.setText("good game");
        activity.findViewById(R.id.send).performClick();
        Screens.pump(100);
        // One send must yield exactly one outgoing text. The field must then be empty, and the
        // newest row must be the player's own, not incoming.
        assertEquals(List.of("good game"), peer.texts);
        assertEquals("", text.getText().toString());
        MessageItem mine = rows().get(rows().size() - 1);
        assertFalse(mine.incoming);
        assertTrue(mine.text.toString().contains("good game"));

        activity.finish(); // the game thread ends and stores the chat
        Screens.pump(300);
        // Starting game 3 again must load the stored chat, so the typed line appears among the
        // loaded rows.
        start(3);
        assertTrue(waitForLog().stream().anyMatch(m -> m.text.toString().contains("good game")));
    }

    @Test
    public void filterShowsAllUserOrSystemMessages() throws Exception {
        start(7);
        waitForLog();
        // A single incoming user message from "p2" joins the system log, so rows of two levels are
        // present.
        new OnlineTest.Peer(gsc).receive("p2", false, "hello".getBytes());
        Spinner filter = activity.findViewById(R.id.spinner);
        // Selection 0 must show two distinct levels. Selections 1 and 2 must each show a single
        // level equal to the selection.
        for (int level : new int[] {1, 2, 0}) {
            filter.setSelection(level);
            Screens.pump(100);
            List<MessageItem> shown = rows();
            assertEquals(level == 0 ? 2 : 1, shown.stream().map(m -> m.level).distinct().count());
            for (MessageItem m : shown)
                assertTrue(level == 0 || m.level == level);
        }
    }

    @Test
    public void historyComesBackAfterRecreate() throws Exception {
        start(1);
        new OnlineTest.Peer(gsc).receive("p2", false, "hello".getBytes());
        Screens.pump(100);
        // The snapshot is taken after the log has arrived, so it also holds the injected "hello".
        List<String> before = waitForLog().stream().map(m -> m.text.toString()).toList();
        Activity old = activity;
        activity.recreate();
        Screens.pump(1000);
        // The controller outlives the activity, so the rebuilt activity is read from it rather
        // than from the old reference.
        activity = (Activity) gsc.getActivity();
        assertNotSame(old, activity);
        List<String> after = rows().stream().map(m -> m.text.toString()).toList();
        assertTrue(before.stream().anyMatch(t -> t.contains("hello")));
        // The rebuilt page must show every earlier row, not merely some of them.
        assertTrue(after.containsAll(before));
    }

    @Test
    public void messageOnAnotherPageRaisesNotificationBackToChat() throws Exception {
        start(3);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager starts on a page other than chat; the test expects an incoming message to
        // raise a notification in that state.
        assertNotEquals(gsc.getChatFragmentId(), pager.getCurrentItem());
        new OnlineTest.Peer(gsc).receive("p2", false, "your move".getBytes());
        Screens.pump(100);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(ChatFragmentController.NOTIFICATION_NEW_MESSAGE);
        assertNotNull(n);
        // The notification's content intent must reopen this same activity class.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), back.getComponent().getClassName());
        // Delivering that intent as a new intent must switch both the pager and the controller's
        // page record to the chat page.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, back);
        Screens.pump(100);
        assertEquals(gsc.getChatFragmentId(), pager.getCurrentItem());
        assertEquals(gsc.getChatFragmentId(), gsc.getCurrentItemPage());
    }
}
