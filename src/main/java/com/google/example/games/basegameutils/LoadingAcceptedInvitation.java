/*
 * Fetches the player's pending game invitations and passes the caller's callback a frozen copy of
 * the first one whose inviter has joined, or null. The answer arrives later, when the pending
 * result completes.
 */
package com.google.example.games.basegameutils;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Participant;

public class LoadingAcceptedInvitation {
	private final static String TAG = "LoadingAcceptedInvi";

	public interface LoadAcceptedInvitationsResult {
		void onResult(Invitation invitation);
	}

	public static void loadInvitation(GoogleApiClient apiClient, LoadAcceptedInvitationsResult callback) {
		PendingResult<Invitations.LoadInvitationsResult> loadResult = Games.Invitations.loadInvitations(apiClient);
		loadResult.setResultCallback(new ResultCallback<Invitations.LoadInvitationsResult>() {
			@Override
			public void onResult(Invitations.LoadInvitationsResult loadInvitationsResult) {
				Log.d(TAG, "onResult");
				Invitation invitationResult = null;
				if (loadInvitationsResult.getStatus().isSuccess()) {
					InvitationBuffer invites = loadInvitationsResult.getInvitations();
					for (Invitation invitation : invites) {
						Log.d(TAG, "invitation id=" + invitation.getInvitationId() + " valid=" + invitation.isDataValid());
						Log.d(TAG, "Inviter status=" + invitation.getInviter().getStatus());
						if (invitation.getInviter().getStatus() == Participant.STATUS_JOINED) {
							// freeze() takes a copy that stays usable after the buffer is released
							// below.
							invitationResult = invitation.freeze();
							break;
						}
					}
					// Reached only on a successful status; the frozen copy is the only thing kept
					// past this point.
					invites.release();
				}
				// Runs on every outcome, so the caller always gets exactly one answer; null means
				// the load failed or no invitation matched.
				callback.onResult(invitationResult);
			}
		});
	}
}
