/*
 * Stand-in for Play Games invitations: no peer exists, so loading finds none, the inbox intent opens
 * nothing and the registered invitation listener is only kept (nothing calls it).
 */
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

    private OnInvitationReceivedListener mListener;

    public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        mListener = listener;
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
