/* Stand-in for a multiplayer invitation (no peer exists, so none ever arrives). */
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();

    int getVariant();

    Participant getInviter();

    boolean isDataValid();

    Invitation freeze();
}
