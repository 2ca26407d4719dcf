/*
 * Exercises online play under Robolectric: each test resets the app's singletons and launches a
 * game screen through start. It then drives the controller's online manager with menu clicks,
 * activity results, or raw messages built with ArgsStreaming or ArgsOutputStream, and checks
 * dialogs, modes and the bytes sent back. Peer subclasses the real manager so outgoing bytes and
 * texts are recorded rather than sent, and installs itself on the controller. Calls that wait for
 * a reply run on a separate thread while the test thread pumps the main looper and answers them.
 */
package ru.belnotra.atlas.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.GameLoaderActivity;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.ArgsStreaming;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Online play of Thousand and Durak on the Play Games stand-ins, and GMSOnlineManager's wire format. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /** The online manager with a stand-in peer's side: what this side sends is kept, not sent. */
    public static class Peer extends GMSOnlineManager {
        /**
         * Appended from whichever thread sends and polled by the test thread (serve waits on its
         * size), hence a copy-on-write list; entries keep send order, so the first reply is
         * sent.get(0).
         */
        public final List<byte[]> sent = new CopyOnWriteArrayList<>();
        public final List<String> texts = new CopyOnWriteArrayList<>();

        public Peer(AndroidMpActivityController c) {
            super(c);
            // Replaces the controller's online manager by reflection, so the controller's sends go
            // through this instance's write.
            ReflectionHelpers.setField(c, "mOnlineManager", this);
        }

        @Override
        public void write(String participantId, byte[] out) {
            // The participant id is ignored: every message, to any recipient, lands in one list.
            sent.add(out);
        }

        @Override
        public synchronized void sendTextMessageToAll(String text) {
            texts.add(text);
        }

        /** Hands bytes to the message reader as they arrive from the room. */
        public void receive(String sender, boolean reliable, byte[] data) {
            // Enters through the same callback the room uses, so the manager's whole message
            // parsing runs.
            onRealTimeMessageReceived(message(sender, reliable, data));
        }
    }

    static RealTimeMessage message(String sender, boolean reliable, byte[] data) {
        return new RealTimeMessage() {
            public boolean isReliable() { return reliable; }
            public byte[] getMessageData() { return data; }
            public String getSenderParticipantId() { return sender; }
        };
    }

    private Activity activity;
    private AndroidMpActivityController gsc;

    /**
     * Screens.select clears the process-wide controller and configuration first, so each test
     * begins from a fresh controller and configuration.
     */
    private void start(int game) throws Exception {
        Screens.select(game);
        activity = Screens.launch();
        gsc = (AndroidMpActivityController) ((IActivity) activity).getActivityController(activity);
    }

    @After
    public void tearDown() {
        // The pump lets the game thread wind down before the next test resets the singletons.
        Screens.finish(activity, 300);
    }

    private AlertDialog shownAfter(Runnable action) {
        // Clearing the shadow's dialog record makes getLatestAlertDialog return null unless the
        // action, or the 200 ms pumped after it, shows a dialog.
        ShadowDialog.reset();
        action.run();
        Screens.pump(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Expects the game-problem dialog, dismisses it with its neutral button, and only then checks
     * that online play has ended, the controller is neither server nor client, and the local game
     * still runs.
     */
    private void assertGameError(AlertDialog dialog) {
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.gms_game_problem), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(gsc.getOnlineManager().isOnlineGameInProgress());
        assertFalse(gsc.isMPServer() || gsc.isMPClient());
        assertTrue(gsc.getGamePlayMechanics().isGameInProgress());
    }

    private ListView modeList() {
        // Needs a signed-in player and no version floor above the app; otherwise the mode dialog
        // is absent and findFragmentByTag returns null.
        gsc.appMenuSelected(AndroidMpActivityController.MENU_MULTIPLAYER_ID, null);
        Screens.pump(200);
        DialogFragment modes = (DialogFragment) activity.getFragmentManager().findFragmentByTag("menuMultiplayerDialog");
        return modes.getDialog().findViewById(android.R.id.list);
    }

    /**
     * getVariant returns the given number and the id is fixed; the inviter is null.
     */
    private static Invitation invitation(int variant) {
        return new Invitation() {
            public String getInvitationId() { return "inv"; }
            public int getVariant() { return variant; }
            public Participant getInviter() { return null; }
            public boolean isDataValid() { return true; }
            public Invitation freeze() { return this; }
            public int describeContents() { return 0; }
            public void writeToParcel(Parcel dest, int flags) {}
        };
    }

    @Test
    public void multiplayerItemSignsInRefusesAnOldAppAndEachCommandFails() throws Exception {
        start(1);
        assertFalse(gsc.isSignedIn());
        // The first pick only signs the player in; the mode dialog stays closed.
        gsc.appMenuSelected(AndroidMpActivityController.MENU_MULTIPLAYER_ID, null);
        Screens.pump(200);
        assertTrue(gsc.isSignedIn());
        assertNull(activity.getFragmentManager().findFragmentByTag("menuMultiplayerDialog"));

        // A floor one above the app's own version marks the app as too old: the update dialog
        // shows in place of the modes, and the floor is put back to 0 so the later picks pass.
        gsc.getController().minMPVersion = gsc.getController().getCustomization().getVersion() + 1;
        gsc.appMenuSelected(AndroidMpActivityController.MENU_MULTIPLAYER_ID, null);
        Screens.pump(200);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialogNeedUpdate"));
        assertNull(activity.getFragmentManager().findFragmentByTag("menuMultiplayerDialog"));
        gsc.getController().minMPVersion = 0;

        ListView modes = modeList();
        // Rows 0, 1 and 2 are quick match, invite and inbox, used in that order below.
        assertEquals(3, modes.getAdapter().getCount());
        // quick match: the room is created and the stand-in reports failure
        assertGameError(shownAfter(() -> modes.performItemClick(modes.getChildAt(0), 0, 0)));

        // invite: the player picker returns one invitee, then the room fails
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        // The picker was started for a result; answering it with one player id lets the invite go
        // on to room creation.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("friend")));
        assertGameError(shownAfter(() -> shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)));

        // inbox: an accepted invitation is joined, and joining fails
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        Intent inbox = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The accepted invitation, variant 1, travels under Multiplayer.EXTRA_INVITATION.
        Intent accepted = new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation(1));
        assertGameError(shownAfter(() -> shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK, accepted)));
    }

    @Test
    public void invitationDuringPlayOpensTheInvitedGame() throws Exception {
        start(3);
        gsc.onSignInButtonClicked();
        // Signing in registers the online manager as the invitation listener; the test reads it
        // from the mListener field.
        Object listener = ReflectionHelpers.getField(Games.Invitations, "mListener");
        assertSame(gsc.getOnlineManager(), listener);

        ((GMSOnlineManager) listener).onInvitationReceived(invitation(1));
        // An invitation with variant 1 arriving while game 3 runs ends this screen, selects game 1
        // and restarts through the loader.
        assertTrue(activity.isFinishing());
        assertEquals(1, gsc.getController().getConfiguration().getSelectedGame());
        assertEquals(GameLoaderActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static ProfileManager.Profile profile(AndroidMpActivityController c, int player, String name) {
        // Sets first_name on the profile getProfile returns for the seat and hands back that same
        // object.
        ProfileManager.Profile p = c.getProfile(player);
        p.fields.put("first_name", name);
        return p;
    }

    @Test
    public void callFromTheServerRunsHereAndIsAnswered() throws Exception {
        start(1);
        Peer peer = new Peer(gsc);
        peer.setMyId("me");
        peer.setMpUserMode(2); // joined a room by invitation
        // The call is only encoded, never sent: its bytes are fed in as if from the server. Method
        // id 0 with arguments "srv", 2 and 3; call.id comes from the shared counter and must come
        // back in the reply.
        ArgsStreaming call = new ArgsStreaming(peer, "me", OnlineManager.RMI_AND_WAIT, 0);
        call.writeUTF("srv");
        call.writeByte(2);
        call.writeByte(3);
        peer.receive("srv", true, call.toByteArray());
        Screens.pump(500);
        // After the pump the incoming call has run on this side: the server id is set and the
        // controller acts as client.
        assertEquals("srv", peer.getServerId());
        assertTrue(gsc.isMPClient());
        // Reads the one reply in order: type RMI_RESPONSE, the call's id, the app version, the
        // byte 1, then a Profile object.
        ArgsInputStream reply = new ArgsInputStream(new ByteArrayInputStream(peer.sent.get(0)));
        assertEquals(OnlineManager.RMI_RESPONSE, reply.readByte());
        assertEquals(call.id, reply.readInt());
        assertEquals(gsc.getController().getCustomization().getVersion(), reply.readInt());
        assertEquals(1, reply.readByte());
        assertTrue(reply.readStreaming() instanceof ProfileManager.Profile);

        // a call without reply: the server's seat map replaces the profiles here
        Map<Integer, ProfileManager.Profile> seats = new HashMap<>();
        // The map keys decide placement: seat 1's profile object goes in under key 0, and keys 0
        // and 2 are then read back from the controller.
        seats.put(0, profile(gsc, 1, "Server"));
        seats.put(2, profile(gsc, 2, "Me"));
        // Plain RMI with method id 5 expects no answer, so sent stays at the one earlier reply.
        ArgsStreaming push = new ArgsStreaming(peer, "me", OnlineManager.RMI, 5);
        push.writeStreamingMap(seats);
        peer.receive("srv", true, push.toByteArray());
        assertEquals("Server", gsc.getProfile(0).fields.get("first_name"));
        assertEquals("Me", gsc.getProfile(2).fields.get("first_name"));
        assertEquals(1, peer.sent.size());
    }

    @Test
    public void failedSendShowsTheConnectionErrorAndGoesBackOffline() throws Exception {
        start(1);
        // The unmodified manager this time, so the reply goes to the real write, which has no room
        // to send through.
        GMSOnlineManager om = (GMSOnlineManager) gsc.getOnlineManager();
        om.setMyId("me"); // as connecting to a room sets it
        om.setMpUserMode(2);
        ArgsStreaming call = new ArgsStreaming(om, "me", OnlineManager.RMI_AND_WAIT, 0);
        call.writeUTF("srv");
        call.writeByte(1);
        call.writeByte(3);
        // the call runs, and its reply cannot be sent: the stand-in has no room
        om.onRealTimeMessageReceived(message("srv", true, call.toByteArray()));
        Screens.pump(500);
        // The failed send shows the connection error, ends online play, sets the mode to 0 and
        // drops client status.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("mpDialogConnectionError"));
        assertFalse(om.isOnlineGameInProgress());
        assertEquals(0, om.getMpUserMode());
        assertFalse(gsc.isMPClient());
        // Polled rather than asserted at once, since the local game comes back only after further
        // pumping.
        Screens.waitFor(() -> gsc.getGamePlayMechanics().isGameInProgress());
    }

    /** A room created by "srv", which every participant has joined. */
    private static Room room() {
        // Participants are empty and every status reads as joined; the creator is "srv".
        return new Room() {
            public String getRoomId() { return "room"; }
            public ArrayList<Participant> getParticipants() { return new ArrayList<>(); }
            public String getCreatorId() { return "srv"; }
            public int getParticipantStatus(String id) { return Participant.STATUS_JOINED; }
            public boolean isDataValid() { return true; }
        };
    }

    @Test
    public void invitedClientKeepsTheCreatorAsServerOnceConnected() throws Exception {
        start(1);
        GMSOnlineManager om = (GMSOnlineManager) gsc.getOnlineManager();
        // This side's id is never set, so it is not the creator; joining then connecting is
        // expected to make the creator "srv" the server and the mode 2.
        om.onJoinedRoom(GamesStatusCodes.STATUS_OK, room());
        om.onConnectedToRoom(room());
        assertEquals("srv", om.getServerId());
        assertEquals(2, om.getMpUserMode());
    }

    /** Runs the server's call to a new client on a game thread and answers it as the client would. */
    private boolean serve(Peer peer, int version, int gameId) throws Exception {
        // Registers p2 as a client session and turns online play on in mode 1, so
        // prepareRemoteClient has a client to call; serve redoes this each time, since a refused
        // client clears the sessions and stops play.
        OnlineManager.Session client = new OnlineManager.Session();
        client.participantId = "p2";
        peer.getSessions().put("p2", client);
        peer.setMpUserMode(1);
        peer.setOnlineGameInProgress(true);
        // Cleared so the wait below counts only this call's message across repeated serve calls.
        peer.sent.clear();
        boolean[] result = new boolean[1];
        // prepareRemoteClient blocks until its reply arrives, so it runs off the test thread,
        // which pumps and answers; the one-element array carries its return value back.
        Thread server = new Thread(() -> result[0] = gsc.prepareRemoteClient(), "atlasGameThread");
        server.start();
        Screens.waitFor(() -> peer.sent.size() == 1 && client.responseS.size() == 1);
        // The single pending entry's key is the call id that the reply must echo.
        int callId = client.responseS.keyAt(0);

        // A client's reply in the layout the client side writes: RMI_RESPONSE, the call id, the
        // client's version, its game id and its profile.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArgsOutputStream reply = new ArgsOutputStream(bytes);
        reply.writeByte(OnlineManager.RMI_RESPONSE);
        reply.writeInt(callId);
        reply.writeInt(version);
        reply.writeByte(gameId);
        reply.writeStreaming(profile(gsc, 1, "Peer"));
        peer.receive("p2", true, bytes.toByteArray());
        // A call left waiting keeps the thread alive past 5 s and fails the assertion instead of
        // hanging the test.
        server.join(5000);
        assertFalse(server.isAlive());
        return result[0];
    }

    @Test
    public void replyFinishesTheServersCallAndTheClientIsChecked() throws Exception {
        start(3);
        Peer peer = new Peer(gsc);
        peer.setMyId("me");
        int version = gsc.getController().getCustomization().getVersion();

        // A matching version and the selected game id 3 are accepted: p2 gets a seat above 0 and
        // its profile is stored under that seat.
        assertTrue(serve(peer, version, 3));
        int seat = peer.getSessions().get("p2").playerId;
        assertTrue(seat > 0);
        assertEquals("Peer", peer.getRemoteProfiles().get(seat).fields.get("first_name"));
        assertTrue(gsc.isMPServer());

        // wrong game id: the session is stopped
        serve(peer, version, 1);
        // Game id 1 differs from the selected game 3, so the session is dropped and online play
        // ends.
        assertFalse(peer.isOnlineGameInProgress());
        assertTrue(peer.getSessions().isEmpty());

        // older client, exact version required while no floor is known
        assertFalse(serve(peer, version - 1, 3));
        Screens.pump(200);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialogNeedUpdate"));
        // with a floor, a client below it is refused and one at it is served
        gsc.getController().minMPVersion = version;
        assertFalse(serve(peer, version - 1, 3));
        assertTrue(serve(peer, version, 3));
        gsc.getController().minMPVersion = 0;
    }

    @Test
    public void textMessageBecomesAChatLine() throws Exception {
        start(7);
        Peer peer = new Peer(gsc);
        // Unreliable plain bytes from p2 become an incoming chat line at level 1.
        peer.receive("p2", false, "hello".getBytes());
        // The same kind of text behind SERVER_SYMBOL becomes a level 2 line; the test reads the
        // last two rows.
        peer.receive("p2", false, (AndroidMpActivityController.SERVER_SYMBOL + "deal").getBytes());
        Screens.pump(200);
        ListView rows = activity.findViewById(R.id.listMessages);
        int n = rows.getAdapter().getCount();
        ru.belnotra.cardsdk.android.socialnetwork.MessageItem user =
            (ru.belnotra.cardsdk.android.socialnetwork.MessageItem) rows.getAdapter().getItem(n - 2);
        ru.belnotra.cardsdk.android.socialnetwork.MessageItem system =
            (ru.belnotra.cardsdk.android.socialnetwork.MessageItem) rows.getAdapter().getItem(n - 1);
        assertEquals(1, user.level);
        assertTrue(user.incoming && user.text.toString().contains("hello"));
        assertEquals(2, system.level);
        assertTrue(system.text.toString().contains("deal"));
    }
}
