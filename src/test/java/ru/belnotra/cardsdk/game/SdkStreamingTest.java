/*
 * Checks the SDK's Streaming format and move log on a real Klondike game. startSolitaire launches
 * entry 2, fixes the shuffle seed and restarts, and moveOnce makes legal moves through the
 * controller, waiting until the log grows and the action bar unlocks. bytes and read round-trip
 * any Streaming through ArgsOutputStream and ArgsInputStream. The tests compare a saved game with
 * its read-back copy, read a remote call's bytes field by field, and undo every move before
 * redoing them all.
 */
package ru.belnotra.cardsdk.game;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.belnotra.atlas.android.Screens;
import ru.belnotra.atlas.android.game.solitaire.GameSpace;
import ru.belnotra.cardsdk.android.widget.animation.FlyAction;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;
import ru.belnotra.cardsdk.util.Streaming;

import static org.junit.Assert.*;

/** The SDK's save/network format and move log, run on a Klondike game as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class SdkStreamingTest {

    private Activity activity;
    private GameScreenController gsc;
    private GameFields gf;

    /** Starts Klondike from the launcher on a fixed deal (restart with a set shuffle seed). */
    private void startSolitaire() throws Exception {
        Screens.select(2);
        activity = Screens.launch();
        gsc = (GameScreenController) ((IActivity) activity).getActivityController(activity);
        gf = ((GameManager) gsc.getGamePlayMechanics()).gf;
        gf.shuffleSeed = 256595;
        gsc.getGamePlayMechanics().startGame(2);
        // Moves begin only once packs[0] holds the checked value and the action-bar lock is off.
        Screens.waitFor(() -> gf.packs[0] == 12315 && !gsc.isLockUi(GameFields.GF_LOCK_ACTION_BAR));
    }

    @After
    public void tearDown() {
        Screens.finish(activity, 300);
    }

    /** Makes the first legal move found, as a tap on the source then the target card does. */
    private void moveOnce() {
        int logged = gf.moveLog.size();
        // Both loops walk copies taken at the start, so packs changing meanwhile cannot shift the
        // pairs being tried. Negative packs and same-pack pairs are skipped.
        for (int p1 : gf.packs.clone())
            for (int p2 : gf.packs.clone()) {
                if (p1 < 0 || p2 < 0 || p1 == p2)
                    continue;
                List<View> views = new ArrayList<>();
                List<FlyAction> actions = new ArrayList<>();
                gsc.createViewsActionsToMove(p1, p2, views, actions);
                if (!actions.isEmpty()) {
                    gsc.moveByUser(actions, false);
                    // The wait needs a new log entry, not just an unlock, so it cannot end before
                    // the move is applied.
                    Screens.waitFor(() -> gf.moveLog.size() > logged && !gsc.isLockUi(GameFields.GF_LOCK_ACTION_BAR));
                    return;
                }
            }
        fail("no legal move");
    }

    private static byte[] bytes(Streaming s) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ArgsOutputStream out = new ArgsOutputStream(baos);
        out.writeStreaming(s);
        // The writer is closed before toByteArray so everything it still holds reaches the buffer.
        out.close();
        return baos.toByteArray();
    }

    private static Streaming read(byte[] b) throws Exception {
        return new ArgsInputStream(new ByteArrayInputStream(b)).readStreaming();
    }

    @Test
    public void gameInProgressReadsBackEqual() throws Exception {
        startSolitaire();
        moveOnce();
        moveOnce();
        gsc.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
        // After one undo the log has entries on both sides, which the read-back copy must keep.
        Screens.waitFor(() -> gf.moveLog.isRedo() && !gsc.isLockUi(GameFields.GF_LOCK_ACTION_BAR));
        // A queued billet with a nested Streaming value and a dialog billet are added so they are
        // written too. They are taken off right after saving, leaving the live game as it was.
        gf.billetStack.push(new Billet(5).put(Billet.INT_VAL, 42).put(Billet.STREAMING_VAL, new Billet(7)));
        gf.dialogBillets.put(Billet.BILLET_BUTTON_POSITIVE, new Billet(9).put(Billet.INT_VAL + 1, -3));
        byte[] saved = bytes(gf);
        gf.billetStack.pop();
        gf.dialogBillets.clear();

        GameSpace back = (GameSpace) read(saved);
        assertArrayEquals(gf.packs, back.packs);
        assertEquals(gf.shuffleSeed, back.shuffleSeed);
        assertEquals(gf.flags, back.flags);
        assertEquals(gf.stopwatch.getTime(Stopwatch.TOTAL_TIME), back.stopwatch.getTime(Stopwatch.TOTAL_TIME));
        assertEquals(gf.moveLog.size(), back.moveLog.size());
        assertTrue(back.moveLog.isUndo() && back.moveLog.isRedo());
        Billet billet = back.billetStack.peek();
        assertEquals(5, billet.phaseId);
        assertEquals(42, billet.getInt(Billet.INT_VAL));
        assertEquals(7, ((Billet) billet.get(Billet.STREAMING_VAL)).phaseId);
        assertEquals(-3, back.dialogBillets.get(Billet.BILLET_BUTTON_POSITIVE).getInt(Billet.INT_VAL + 1));
        // everything else: written again, the copy gives the same bytes
        assertArrayEquals(saved, bytes(back));
    }

    @Test
    public void remoteCallReadsBack() throws Exception {
        ArgsStreaming call = new ArgsStreaming(null, "p2", OnlineManager.RMI_AND_WAIT, 11);
        call.writeUTF("owner");
        call.writeIntArray(new int[] {3, -1, 4096});
        call.writeStreaming(new Billet(12).put(Billet.INT_VAL, 7));
        ArgsStreaming next = new ArgsStreaming(null, null, OnlineManager.RMI, 5);
        // Each new call gets the next id, so ids count up one by one.
        assertEquals(call.id + 1, next.id);

        ArgsInputStream in = new ArgsInputStream(new ByteArrayInputStream(call.toByteArray()));
        // The byte layout is read in order: type byte, id, the last constructor argument 11, then
        // the written values.
        assertEquals(OnlineManager.RMI_AND_WAIT, in.readByte());
        assertEquals(call.id, in.readInt());
        assertEquals(11, in.readInt());
        assertEquals("owner", in.readUTF());
        assertArrayEquals(new int[] {3, -1, 4096}, in.readIntArray());
        Billet billet = (Billet) in.readStreaming();
        assertEquals(12, billet.phaseId);
        assertEquals(7, billet.getInt(Billet.INT_VAL));
        // -1 shows that nothing follows the last value.
        assertEquals(-1, in.read());
        assertEquals(OnlineManager.RMI, next.toByteArray()[0]);
    }

    @Test
    public void undoThenRedoGivesBackTheSamePacks() throws Exception {
        startSolitaire();
        int[] start = gf.packs.clone();
        moveOnce();
        moveOnce();
        int[] end = gf.packs.clone();
        List<int[]> states = new ArrayList<>();
        // Undoes until the log has nothing left, however many entries the two moves made.
        while (gf.moveLog.isUndo()) {
            int[] before = gf.packs.clone();
            gsc.appMenuSelected(GameScreenController.MENU_UNDO_ID, null);
            Screens.waitFor(() -> !Arrays.equals(before, gf.packs) && !gsc.isLockUi(GameFields.GF_LOCK_ACTION_BAR));
            // Each state seen before an undo goes to the front of the list, so the list ends in
            // forward order. For start→s1→s2 the undos record s2 then s1, giving [s1, s2].
            states.add(0, before);
        }
        assertArrayEquals(start, gf.packs);
        for (int[] state : states) {
            gsc.appMenuSelected(GameScreenController.MENU_REDO_ID, null);
            // Each redo must reach exactly the next recorded state before the following redo is
            // sent.
            Screens.waitFor(() -> Arrays.equals(state, gf.packs) && !gsc.isLockUi(GameFields.GF_LOCK_ACTION_BAR));
        }
        assertArrayEquals(end, gf.packs);
        assertFalse(gf.moveLog.isRedo());
    }
}
