/* Stand-in for a real-time room (none is ever created or joined here). */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {
    String getRoomId();

    ArrayList<Participant> getParticipants();

    String getCreatorId();

    int getParticipantStatus(String participantId);

    boolean isDataValid();
}
