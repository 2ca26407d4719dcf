/* Stand-in for a real-time message from a peer (no peer exists, so none arrives). */
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessage {
    boolean isReliable();

    byte[] getMessageData();

    String getSenderParticipantId();
}
