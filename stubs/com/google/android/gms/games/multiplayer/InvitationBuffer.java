/* Stand-in for a buffer of loaded invitations; here always empty. */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.Iterator;

public final class InvitationBuffer implements Iterable<Invitation> {
    private final ArrayList<Invitation> mInvitations = new ArrayList<>();

    @Override
    public Iterator<Invitation> iterator() {
        return mInvitations.iterator();
    }

    public void release() {}
}
