/* Stand-in for a room configuration: only its room listener is kept (to report the outcome). */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
    final RoomUpdateListener mListener;

    private RoomConfig(RoomUpdateListener listener) {
        mListener = listener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    /**
     * Returns an empty bundle; Play Games puts the three criteria in it.
     */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        return new Bundle();
    }

    public static final class Builder {
        private final RoomUpdateListener mListener;

        private Builder(RoomUpdateListener listener) {
            mListener = listener;
        }

        /**
         * Like the setters below, ignores its argument; Play Games keeps it.
         */
        public Builder setInvitationIdToAccept(String invitationId) {
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            return this;
        }

        public Builder setVariant(int variant) {
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(mListener);
        }
    }
}
