/*
 * Connects the card game's online layer to Google Play Games real-time multiplayer by creating or
 * joining rooms, showing the waiting room and building one session per joined peer once the game
 * starts. Outgoing bytes go out as reliable messages with up to three tries. Incoming reliable
 * messages carry a type byte and an int id and are dispatched to the controller's method
 * invocation; request replies are written back to the sender, and responses are stored in the
 * sender's session before threads waiting on this object are woken. Room and peer callbacks funnel
 * into updateRoom, which fails the session when the server or a session peer is gone. User mode 1
 * sends to every session, while mode 2 sends to the server id.
 */
package ru.belnotra.atlas.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantUtils;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.GameLoaderActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.OnlineManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.ArgsOutputStream;
import ru.belnotra.cardsdk.util.Response;
import ru.belnotra.cardsdk.util.Utilites;

public class GMSOnlineManager extends OnlineManager
        implements RealTimeMessageReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback,
        RoomStatusUpdateListener, RoomUpdateListener, OnInvitationReceivedListener {

    /**
     * Read once from the App instance when the class initializes; every log call below except
     * errors and warnings is gated on it.
     */
    private static final boolean DEBUG = App.i().DEBUG;
    static final String TAG = "GMSOnlineManager";

    // Request codes for the UIs that we show with startActivityForResult:
    final static int RC_SELECT_PLAYERS = 10000;
    /**
     * These codes are matched in onActivityResult to route each launched UI's result to its
     * handler.
     */
    final static int RC_INVITATION_INBOX = 10001;
    final static int RC_WAITING_ROOM = 10002;

    private AndroidMpActivityController mGsc;
    private Controller mController;

    // The currently active room; null if we're not in one.
    Room mRoom;
    String mIncomingInvitationId = null;

    // If true, the result of the waiting room UI is ignored.
    boolean mWaitRoomDismissedFromCode = false;

    /**
     * Participant list from the latest room callback; null until onConnectedToRoom or updateRoom
     * runs, and both initServerSession and onPeerLeft iterate it.
     */
    ArrayList<Participant> mParticipants = null;

    /**
     * Created lazily on first use and then reused, so it stays bound to the activity that was
     * current at that first call.
     */
    ProgressDialog mProgressDialog = null;

    // Room ID where the currently active game is taking place; null if we're
    // not playing.
    String mRoomId = null;

    public GMSOnlineManager(AndroidMpActivityController gameScreenController) {
        super(gameScreenController);
        mGsc = gameScreenController;
        // The Controller is fetched once here; all later calls to getGameHelper go through this
        // cached reference.
        mController = mGsc.getController();
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public void prepareMPClient() {
        mGsc.openMenu(false);
        dismissProgressDialog();
    }

    @Override
    public void write(String participantId, byte[] out) {

        if (DEBUG)
            Log.d(TAG, "write 1 participantId=" + participantId);

        // A null participant means "default target": mode 1 fans the message out to every session,
        // and any other mode routes it to the server id.
        if (participantId == null) {

            if (getMpUserMode() == 1) {

                for (Session serverSession : getSessions().values()) {
                    sendReliableRealTimeMessage(this, out, mRoomId, serverSession.participantId);
                }

                return;
            }

            // Without a known server id nothing is sent and the whole session is failed with a
            // null participant.
            if ((participantId = getServerId()) == null) {
                sessionFailed(null);
                return;
            }
        }

        if (DEBUG)
            Log.d(TAG, "write 2 participantId=" + participantId);
        sendReliableRealTimeMessage(this, out, mRoomId, participantId);
    }

    private void sendReliableRealTimeMessage(RealTimeMultiplayer.ReliableMessageSentCallback listener,
                                       byte[] messageData,
                                       String roomId,
                                       String recipientParticipantId) {

        // Messages addressed to this player are dropped without failing; getMyId must already be
        // set by onConnectedToRoom, since equals is called on it.
        if (getMyId().equals(recipientParticipantId)) {
            if (DEBUG)
                Log.w(TAG, "Send message toName self. RecipientParticipantId=" + recipientParticipantId);
            return;
        }

        if (DEBUG)
            Log.d(TAG, "RecipientParticipantId=" + recipientParticipantId
                    + " myId=" + getMyId()
                    + "messageData rowSize=" + messageData.length);

        boolean sendFailed = false;
        int i = 0;
        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();

        // Up to 3 attempts while sending reports a failure (REAL_TIME_MESSAGE_FAILED). Any other
        // result is the sent message's token id.
        for (i = 0; i < 3; i++) {

            int result = Games.RealTimeMultiplayer.sendReliableMessage(
                    apiClient, listener, messageData, roomId, recipientParticipantId);

            if (DEBUG)
                Log.d(TAG, "result=" + result);

            // sendFailed is recomputed on each try, so only the last attempt decides; for example,
            // fail, fail, then a token id leaves sendFailed false after the third pass.
            if (result == RealTimeMultiplayer.REAL_TIME_MESSAGE_FAILED) {
                sendFailed = true;
            } else
                sendFailed = false;

            if (!sendFailed)
                break;
        }

        // Reached only when all three tries returned REAL_TIME_MESSAGE_FAILED, leaving i at 3;
        // only the recipient's session is failed.
        if (sendFailed) {
            if (DEBUG)
                Log.d(TAG, "sendReliableRealTimeMessage STATUS_REAL_TIME_MESSAGE_FAILED counter=" + i);
            sessionFailed(recipientParticipantId);
        }
    }

    @Override
    public synchronized void sendTextMessageToAll(String textMessage) {
        try {
            GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
            int i;
            for (i = 0; i < 3; i++) {
                // The text is encoded with the platform default charset, matching the new String
                // decoding in onUnreliableRealTimeMessageReceived.
                int result = Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(
                        apiClient, textMessage.getBytes(), mRoomId);
                if (DEBUG)
                    Log.d(TAG, "result=" + result);

                // The loop repeats only while the call returns 7001; any other result stops it on
                // that try.
                if (result != 7001)
                    break;
            }

            // i reaches 3 only if no break happened, meaning all three tries returned 7001;
            // exceptions here are logged and swallowed rather than failing the session.
            if (i >= 3) {
                if (DEBUG)
                    Log.d(TAG, "sendReliableRealTimeMessage STATUS_REAL_TIME_MESSAGE_FAILED counter=" + i);
                sessionFailed(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "sendTextMessageToAll error ", e);
        }


    }

    @Override
    public synchronized void sendMessage(byte[] messageData, String recipientParticipantId) {
        // These overrides add nothing but synchronization on this around the inherited send.
        super.sendMessage(messageData, recipientParticipantId);
    }

    @Override
    public synchronized void sendMessage(byte[] messageData, List<String> recipientParticipantId) {
        super.sendMessage(messageData, recipientParticipantId);
    }

	@Override
	public Session setupBluetoothService(int num) {
		// Returns null for any num.
		return null;
	}

    @Override
    public void onSignInSucceeded() {
        if (DEBUG)
            Log.d(TAG, "Sign-in succeeded.");
        // Registering this object makes onInvitationReceived fire for invitations that arrive
        // while signed in.
        Games.Invitations.registerInvitationListener(mController.getGameHelper().getApiClient(), this);

        // When the game helper already holds an invitation id, it is accepted at once instead of
        // waiting for the menu.
        if (mController.getGameHelper().getInvitationId() != null) {
            acceptInviteToRoom(mController.getGameHelper().getInvitationId());
            return;
        }
    }

    // Accept the given invitation.
    void acceptInviteToRoom(String invId) {
        if (DEBUG)
            Log.d(TAG, "Accepting invitation: " + invId);
        // No variant is set here; the joined room keeps the variant chosen by its creator.
        RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this);
        roomConfigBuilder.setInvitationIdToAccept(invId)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
        showProgressDialog();

        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
        // The outcome arrives asynchronously in onJoinedRoom, which sets client mode and shows the
        // waiting room.
        Games.RealTimeMultiplayer.join(apiClient, roomConfigBuilder.build());

    }

    // Handle the results of the "Select players", invitation inbox and "Waiting room" UIs.
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (DEBUG)
            Log.d(TAG, "onActivityResult. requestCode= " + requestCode +
                    " resultCode=" + resultCode);
        // The select-players and inbox UIs are both launched right after showProgressDialog, so
        // the dialog is dismissed before any result is handled.
        dismissProgressDialog();
        switch (requestCode) {
            case RC_SELECT_PLAYERS:
                handleSelectPlayersResult(resultCode, data);
                break;
            case RC_INVITATION_INBOX:
                handleInvitationInboxResult(resultCode, data);
                break;
            case RC_WAITING_ROOM:
            	// The flag is reset to false by each showWaitingRoom; when it is true, the waiting
            	// room result is dropped without leaving the room.
            	if (!mWaitRoomDismissedFromCode) {
	                if (resultCode == Activity.RESULT_OK) {
	
	                    if (DEBUG)
	                        Log.d(TAG, "Starting game because user requested via waiting room UI. MpUserMode=" + getMpUserMode());

                        mGsc.dismissSelectUserMode();
	                    // A mode-2 player does not start from this result; any other mode builds
	                    // sessions from mParticipants, marks the game online and starts gaming
	                    // with 0. The inherited mRndPlayers collection is cleared first.
	                    if (getMpUserMode() != 2) {
                            mRndPlayers.clear();
                            initServerSession();
	                        setOnlineGameInProgress(true);
	                        mGsc.startGaming(0);
                            dismissProgressDialog();
	                    }
	                } else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
	                    leaveRoom();
	                } else if (resultCode == Activity.RESULT_CANCELED) {
	                    // Waiting room was dismissed with the back button:
	                    // leave the room.
	                    leaveRoom();
	                }
            	}
            	
                break;
        }
    }

    @Override
    public void onCommandSelected(int value) {
        Activity activity = mGsc.getActivity();
        GameHelper gameHelper = mController.getGameHelper();
        // Without a network connection only an error dialog is shown and no mode is set.
        if (!Utilites.isNetworkConnected(activity)) {
            gameHelper.makeSimpleDialog(activity.getString(R.string.dialog_connection_error)).show();
        } else {
            GoogleApiClient  apiClient = gameHelper.getApiClient();
            switch (value) {
                case 0: {
                    // Instant play with automatch.
                    setMpUserMode(1);
                    startQuickGame();
                    break;
                }
                case 1: {
                    // Invite friends.
                    setMpUserMode(1);
                    // The local player counts toward the configured size, so a 4-player game lets
                    // the picker select 1 to 3 opponents.
                    int maxPlayers = mGsc.getGameConfig().getPlayersSize() - 1;
                    Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(apiClient, 1, maxPlayers);
                    showProgressDialog();
                    activity.startActivityForResult(intent, RC_SELECT_PLAYERS);
                    break;
                }
                case 2: {
                    // See invitations.
                    Intent intent = Games.Invitations.getInvitationInboxIntent(apiClient);
                    showProgressDialog();
                    activity.startActivityForResult(intent, RC_INVITATION_INBOX);
                    break;
                }
            }
        }

    }
    // Called from onCommandSelected() when we're trying to start an instant play game.
    void startQuickGame() {
        // auto-match criteria to invite one random automatch opponent.
        // The random role (1 or 2) is the exclusive bit mask, so players are
        // matched with the opposite role; it then becomes our user mode.
        Random rnd = new Random();
        // Utilites.rnd is called with bounds 1 and 2, and the result is passed below as the
        // exclusive bit mask with both automatch bounds at 1.
        int role = Utilites.rnd(rnd, 1, 2);
        Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, role);

        // build the room config:
        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        // The game id is used as the room variant, which an invitee's onInvitationReceived reads
        // back to select the same game.
        rtmConfigBuilder.setVariant(mGsc.getGameId());
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        rtmConfigBuilder.setAutoMatchCriteria(am);

        // create room:
        showProgressDialog();
        
        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
        Games.RealTimeMultiplayer.create(apiClient, rtmConfigBuilder.build());

        // The mode is set after the create request, so a player drawing role 2 takes the mode-2
        // paths in write and in the waiting room result even though it created the room.
        setMpUserMode(role);
    }

    /**
     * Rebuilds the session map from mParticipants: the map is cleared, then one session is added
     * per other participant whose status is STATUS_JOINED. With this player, one joined peer and
     * one declined peer, exactly one session results.
     */
    private void initServerSession() {

        Map<String, Session> sessions = getSessions();
        sessions.clear();

        for (Participant p : mParticipants) {
            String participantId = p.getParticipantId();
            if (participantId.equals(getMyId()))
                continue;
            if (p.getStatus() != Participant.STATUS_JOINED)
                continue;
            Session session = new Session();
            session.participantId = participantId;
            sessions.put(participantId, session);
        }
    }

    // Create a room with the players we selected in the "Select players" UI.
    private void handleSelectPlayersResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {
            Log.w(TAG, "*** select players UI cancelled, " + response);
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "Select players UI succeeded.");
        }

        // get the invitee list
        ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        if (DEBUG) {
            Log.d(TAG, "Invitee count: " + invitees.size());
        }

        // get the automatch criteria
        Bundle autoMatchCriteria = null;
        int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
        int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
        // Automatch criteria are added only if either bound is positive, with exclusive mask 1L;
        // for example, min 0 and max 0 creates an invite-only room.
        if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                    maxAutoMatchPlayers, 1L);
            if (DEBUG) {
                Log.d(TAG, "Automatch criteria: " + autoMatchCriteria);
            }
        }

        // create the room
        if (DEBUG)
            Log.d(TAG, "Creating room...");

        RoomConfig.Builder rtmConfigBuilder = RoomConfig.builder(this);
        rtmConfigBuilder.setVariant(mGsc.getGameId());
        rtmConfigBuilder.addPlayersToInvite(invitees);
        rtmConfigBuilder.setMessageReceivedListener(this);
        rtmConfigBuilder.setRoomStatusUpdateListener(this);
        if (autoMatchCriteria != null) {
            rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }

        showProgressDialog();

        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
        // The room arrives asynchronously in onRoomCreated, which stores its id and opens the
        // waiting room.
        Games.RealTimeMultiplayer.create(apiClient, rtmConfigBuilder.build());
        if (DEBUG)
            Log.d(TAG, "Room created, waiting for it toName be ready...");
    }

    // Handle the result of the invitation inbox UI, where the player can pick
    // an invitation to accept. We react by accepting the selected invitation.
    private void handleInvitationInboxResult(int response, Intent data) {
        if (response != Activity.RESULT_OK) {
            Log.w(TAG, "*** invitation inbox UI cancelled, " + response);
            return;
        }

        if (DEBUG)
            Log.d(TAG, "Invitation inbox UI succeeded.");
        // The chosen Invitation is read as a parcelable from the result extras, and its id is
        // passed to acceptInviteToRoom.
        Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

        // accept invitation
        acceptInviteToRoom(inv.getInvitationId());
    }

    @Override
    public void leaveRoom() {
        if (DEBUG)
            Log.d(TAG, "Leaving room.");
        // Does nothing without a room id; the id is cleared right after the leave call without
        // waiting for onLeftRoom, while mRoom is only cleared in onDisconnectedFromRoom.
        if (mRoomId != null) {
            GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
            Games.RealTimeMultiplayer.leave(apiClient, this, mRoomId);
            mRoomId = null;
            if (DEBUG)
                Log.d(TAG, "Leaving room 2");
        }
    }

    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    private void showWaitingRoom(Room room) {
        if (DEBUG)
            Log.d(TAG, "showWaitingRoom");
        dismissProgressDialog();
        // Resetting the flag makes onActivityResult act on this waiting room's result.
        mWaitRoomDismissedFromCode = false;

        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
        // The 2 is the minimum participant count the Play Games waiting room requires before it
        // offers to start.
        Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(apiClient, room, 2);

        // show waiting room UI
        mGsc.getActivity().startActivityForResult(i, RC_WAITING_ROOM);
    }

    /**
     * Used by the room callbacks on a non-OK status; the progress dialog is closed before the
     * error dialog appears.
     */
    private void showGameError() {
        dismissProgressDialog();
        mController.getGameHelper().makeSimpleDialog(mGsc.getActivity()
                .getString(R.string.gms_error),
                mGsc.getActivity().getString(R.string.gms_game_problem)).show();
    }

    private void showProgressDialog() {
        if (DEBUG)
            Log.d(TAG, "showProgressDialog()");

        try {
            // Errors thrown by creating or showing the dialog are logged instead of propagated, so
            // a failed dialog never aborts the caller.
            if (mProgressDialog == null)
                mProgressDialog = new ProgressDialog(mGsc.getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        } catch (Exception e){
            Log.e(TAG, "showProgressDialog error ", e );
        }
    }

    private void dismissProgressDialog() {
        if (DEBUG)
            Log.d(TAG, "dismissProgressDialog()");
        try {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        } catch (Exception e){
            Log.e(TAG, "showProgressDialog error ", e );
        }
    }

    // On an inbound invitation, restart the game loader with the invited game's variant.
    @Override
    public void onInvitationReceived(Invitation invitation) {
        if (DEBUG)
            Log.d(TAG, "onInvitationReceived");
        // The current activity is finished and GameLoaderActivity is started with the invitation's
        // variant as the selected game; the invitation itself is not accepted here.
        mGsc.getActivity().finish();
        mController.getConfiguration().setSelectedGame(invitation.getVariant());
        mGsc.getActivity().startActivity(new Intent(mGsc.getActivity(), GameLoaderActivity.class));
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    @Override
	public void onConnectedToRoom(Room room) {
        if (DEBUG)
            Log.d(TAG, "onConnectedToRoom.");

        //get participants and my ID:
        mRoom = room;
        mRoomId = room.getRoomId();
        mParticipants = room.getParticipants();
        GoogleApiClient  apiClient = mController.getGameHelper().getApiClient();
        // ParticipantUtils maps the signed-in player's id to this room's participant id, which
        // sendReliableRealTimeMessage compares against each recipient.
        setMyId(ParticipantUtils.getParticipantId(mParticipants, Games.Players.getCurrentPlayerId(apiClient)));
        // A client that joined by invitation keeps the room creator, set in onJoinedRoom, as its
        // server; any other server id is from an earlier room.
        if (getServerId() != null && !getServerId().equals(room.getCreatorId()))
            setServerId(null);
        if (DEBUG)
            Log.d(TAG, "Room ID: " + mRoomId);
        if (DEBUG)
            Log.d(TAG, "My ID " + getMyId());
        if (DEBUG)
            Log.d(TAG, "<< CONNECTED TO ROOM>>");
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        if (DEBUG)
            Log.d(TAG, "onDisconnectedFromRoom.");
        // Sends after this point use a null room id until a new room is created or connected.
        mRoomId = null;
        mRoom = null;
    }

    @Override
	public void onPeerDeclined(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeerDeclined.");
        updateRoom(room);
    }

    @Override
	public void onPeerInvitedToRoom(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeerInvitedToRoom.");
        updateRoom(room);
    }

    @Override
	public void onPeerJoined(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeerJoined.");
        updateRoom(room);
    }

    @Override
	public void onPeerLeft(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeerLeft.");
        updateRoom(room);

		// Names come from the refreshed participant list, so every participant with STATUS_LEFT is
		// reported, including earlier leavers; peers only sizes the list.
		ArrayList<String> userDisplayNames = new ArrayList<String>(peers.size());
		for (Participant p: mParticipants) {
			if (p.getStatus() == Participant.STATUS_LEFT) {
                userDisplayNames.add(p.getDisplayName());
			}
		}
		
		mGsc.onPeerLeft(userDisplayNames);
        
    }

    @Override
	public void onPeersConnected(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeersConnected.");
        updateRoom(room);
    }

    @Override
	public void onPeersDisconnected(Room room, List<String> peers) {
        if (DEBUG)
            Log.d(TAG, "onPeersDisconnected.");
        updateRoom(room);
    }

    // We treat most of the room update callbacks in the same way: we update our list of
    // participants and check the connection state.

    @Override
	public void onRoomAutoMatching(Room room) {
        if (DEBUG)
            Log.d(TAG, "onRoomAutoMatching.");
        updateRoom(room);
    }

    @Override
	public void onRoomConnecting(Room room) {
        if (DEBUG)
            Log.d(TAG, "onRoomConnecting.");
        updateRoom(room);
    }

    /**
     * Only logs; connection changes are checked on disconnect and through the room callbacks.
     */
    @Override
    public void onP2PConnected(String participantId) {
        if (DEBUG)
            Log.d(TAG, "onP2PConnected.");
        if (DEBUG)
            Log.d(TAG, "myId = " + getMyId() + " participantId = " + participantId);
    }

    @Override
    public void onP2PDisconnected(String participantId) {
        if (DEBUG)
            Log.d(TAG, "onP2PDisconnected.");
        if (DEBUG)
            Log.d(TAG, "myId = " + getMyId() + " participantId = " + participantId);

        // The callback carries no Room, so the last stored room is rechecked, and only while its
        // data is still valid.
        if (mRoom != null && mRoom.isDataValid())
            updateRoom(mRoom);
    }

    @Override
	public void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId) {
    }

    /**
     * Each reliable frame starts with a type byte and an int id; type 0 and 1 then carry an int
     * method id, while type 3 carries the response body.
     */
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage message) {

        if (!message.isReliable()) {
            onUnreliableRealTimeMessageReceived(message);
            return;
        }
        byte[] buf = message.getMessageData();
        String sender = message.getSenderParticipantId();

        try {

            ArgsInputStream is = new ArgsInputStream(new ByteArrayInputStream(buf));

            int requestMessage = is.readByte();
            int id = is.readInt();

            switch (requestMessage) {

                // request awaiting a response
                case 0: {

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ArgsOutputStream os = new ArgsOutputStream(baos);
                    // The reply echoes type 3 with the same id, so the requester's case 3 finds
                    // its pending Response under that key.
                    os.writeByte(3);
                    os.writeInt(id);

                    int mId = is.readInt();

                    // The invoked method writes its result into os after the header, and the
                    // finished buffer is then sent straight back to the sender.
                    mGsc.methodInvocation(sender, mId, is, os);

                    write(sender, baos.toByteArray());

                    // The stream is closed only after its bytes were copied out by toByteArray, so
                    // the reply is already complete.
                    os.close();

                    break;
                }

                // push without a response
                case 1: {

                    int mId = is.readInt();

                    // Passing a null output stream means the invoked method produces no reply.
                    mGsc.methodInvocation(sender, mId, is, null);

                    break;
                }

                // response to an earlier request
                case 3: {

                    // An id of 0 is never matched to a pending response and is ignored.
                    if (id == 0)
                        break;

                    // A sender with no session, or an id with no pending response, throws here and
                    // ends in sessionFailed(sender) below.
                    Session session = getSessions().get(sender);

                    Response response = session.responseS.get(id);

                    response.read(is);

                    // valid is set after read has filled the response, then notifyAll on this
                    // wakes every thread waiting on this monitor.
                    response.valid = true;

                    synchronized (this) {
                        notifyAll();
                    }

                    break;
                }

                default: {
                    Log.e(TAG, "Error unkown requestMessage  " + requestMessage);
                }
            }

            is.close();
        } catch (Throwable e) {
            Log.e(TAG, "MESSAGE_READ error", e);
            sessionFailed(sender);
        }

    }

    /**
     * Unreliable messages carry plain text decoded with the default charset; errors are logged and
     * never fail a session.
     */
    public void onUnreliableRealTimeMessageReceived(RealTimeMessage message) {
        if (DEBUG)
            Log.d(TAG, "onUnreliableRealTimeMessageReceived");
        try {
            mGsc.onTextMessageReceived(message.getSenderParticipantId(),
                    new String(message.getMessageData()));
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "onUnreliableRealTimeMessageReceived error ", e);
        } catch (Exception e) {
            Log.e(TAG, "onUnreliableRealTimeMessageReceived error ", e);
        }
    }


    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        if (DEBUG)
            Log.d(TAG, "onJoinedRoom(" + statusCode + ", " + room + ")");
        // On success the joiner becomes mode 2 with the room creator as its server id, which
        // onConnectedToRoom keeps because the ids match.
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
            showGameError();
            return;
        }
        setMpUserMode(2);
        setServerId(room.getCreatorId());
        // show the waiting room UI
        showWaitingRoom(room);
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        if (DEBUG)
            Log.d(TAG, "onLeftRoom, code " + statusCode);
    }

    @Override
    public void onRoomConnected(int statusCode, Room room) {
        if (DEBUG)
            Log.d(TAG, "onRoomConnected(" + statusCode + ", " + room + ")");
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
            showGameError();
            return;
        }
        // A connected room is rechecked through updateRoom, which can fail the session if the
        // server or a peer has already left.
        updateRoom(room);
    }

    @Override
    public void onRoomCreated(int statusCode, Room room) {
        if (DEBUG)
            Log.d(TAG, "onRoomCreated(" + statusCode + ", " + room + ")");
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
            showGameError();
            return;
        }
        // Storing the id here lets leaveRoom release the room even before onConnectedToRoom
        // arrives.
        if (room != null)
            mRoomId = room.getRoomId();
        // show the waiting room UI
        showWaitingRoom(room);
    }

    @Override
    public void stopService(String participantId) {
    	// The base cleanup runs first; then the room is left, sessions are cleared, and mode 0 and
    	// offline state are restored.
    	super.stopService(participantId);
    	if (DEBUG)
	    	Log.d(TAG, "stopService");
        leaveRoom();

        getSessions().clear();
        
        setMpUserMode(0);
        setOnlineGameInProgress(false);
        setRemoteProfiles(null);
    }

    @Override
    public void sessionFailed(String participantId) {
		if (DEBUG)
			Log.d(TAG, "sessionFailed");
		super.sessionFailed(participantId);
        // The controller is told of a connection error with null after the base handling,
        // whichever participant failed.
        mGsc.connectionError(null);
    }

	@Override
	public Participant getParticipant(String id) {
		
        // Searches the current room's participants by id; returns null when there is no room or no
        // match.
        if (mRoom != null)
			for (Participant participant: mRoom.getParticipants())
				if (participant.getParticipantId().equals(id))
					return participant;
		
		return null;
	}

    void updateRoom(Room room) {

        // Replaces the stored list, so later initServerSession and onPeerLeft calls see this
        // room's statuses.
        mParticipants = room.getParticipants();

        for (Participant p :mParticipants) {
            if (DEBUG)
                Log.d(TAG, "status " + p.getStatus() + " ParticipantId=" + p.getParticipantId());
        }

        String serverId = getServerId();

        // As a client, fail the session when the server has left.
        if (serverId != null && getMpUserMode() == 2) {

            // Defaults to STATUS_LEFT, so a server id unknown to the room, which makes
            // getParticipantStatus throw IllegalStateException, counts as the server having left.
            int statusServer = Participant.STATUS_LEFT;

            try {
                 statusServer = room.getParticipantStatus(serverId);
            } catch (IllegalStateException e) {
            }

            if (statusServer == Participant.STATUS_LEFT) {
                if (DEBUG)
                    Log.d(TAG, "updateRoom connectionError server left");
                sessionFailed(null);
                return;
            }
        }

        // As the server, fail when any session participant is no longer joined.
        if (getMpUserMode() == 1)
            for (Participant p: mParticipants)
                if (getSessions().containsKey(p.getParticipantId()))
                    if (p.getStatus() != Participant.STATUS_JOINED) {
                        // Returns at the first non-joined session peer, so sessionFailed runs at
                        // most once per update.
                        sessionFailed(null);
                        return;
                    }
    }
}
