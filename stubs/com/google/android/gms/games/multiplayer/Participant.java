/* Stand-in for a room participant (no room is ever joined here, so none exists). */
package com.google.android.gms.games.multiplayer;

public interface Participant {
    int STATUS_JOINED = 2;
    int STATUS_LEFT = 4;

    String getParticipantId();

    int getStatus();

    String getDisplayName();
}
