/*
 * Stand-in for Play Games real-time multiplayer. No online peer exists: creating or joining a room
 * reports a failed status to the room listener, sending a message fails, and the
 * player-picker and waiting-room intents open nothing.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;

public final class RealTimeMultiplayer {
    /** Status for a network operation that failed. */
    private static final int STATUS_FAILED = 6;
    /** Status for a real-time message that could not be sent. */
    private static final int STATUS_SEND_FAILED = 7001;
    /** What sendReliableMessage returns, instead of a token id, when the message was not sent. */
    public static final int REAL_TIME_MESSAGE_FAILED = -1;

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    public void create(GoogleApiClient client, RoomConfig config) {
        config.mListener.onRoomCreated(STATUS_FAILED, null);
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        config.mListener.onJoinedRoom(STATUS_FAILED, null);
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
    }

    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData, String roomId, String recipientParticipantId) {
        return REAL_TIME_MESSAGE_FAILED;
    }

    public int sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
        return STATUS_SEND_FAILED;
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent();
    }

    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent();
    }
}
