/* Stand-in for the participant helpers: no participant carries a player here, so none matches. */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public final class ParticipantUtils {
    public static String getParticipantId(ArrayList<Participant> participants, String playerId) {
        return null;
    }
}
