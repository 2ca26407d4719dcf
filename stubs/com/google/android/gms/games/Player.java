/* Stand-in for a Play Games player: an id and a name, no icon. */
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
