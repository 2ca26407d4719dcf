/* Stand-in for Play Games invitations: no peer exists, so loading finds none and the inbox intent opens nothing. */
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

public final class Invitations {
    public interface LoadInvitationsResult extends Result {
        InvitationBuffer getInvitations();
    }

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        return new Intent();
    }

    public PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient client) {
        return new PendingResult<LoadInvitationsResult>(new LoadInvitationsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public InvitationBuffer getInvitations() {
                return new InvitationBuffer();
            }
        });
    }
}
