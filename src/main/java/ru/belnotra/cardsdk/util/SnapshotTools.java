/*
 * Turns the result of opening a Google Play Games saved game into a usable Snapshot, returning
 * null on failure. A conflict is settled by keeping the more recently modified copy, sending it
 * back through resolveConflict and feeding that result into the same method recursively. Because
 * resolveConflict is waited on with await, callers must run this off the UI thread.
 */
package ru.belnotra.cardsdk.util;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import ru.belnotra.cardsdk.client.controller.Controller;

public class SnapshotTools {

  /** Tag for logging. */
  private static final String TAG = "SnapshotTools";
  
  /**
   * Read once when the class loads, so Controller.application must already be set before this
   * class is first touched.
   */
  private static final boolean DEBUG = Controller.application.isDebug();

  /**
   * Maximum number of retries for resolving a conflict between the states of a
   * saved game.
   */
  private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

  public static Snapshot processSnapshotOpenResult(GoogleApiClient googleApiClient, Snapshots.OpenSnapshotResult result, int retryCount) {
    Snapshot mResolvedSnapshot = null;

    int status = result.getStatus().getStatusCode();
    if (DEBUG) {
      Log.i(TAG, "Save Result status: " + status);
    }

    // Any status other than the three handled here falls through and returns null.
    if (status == GamesStatusCodes.STATUS_OK) {
      mResolvedSnapshot = result.getSnapshot();
    } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
      mResolvedSnapshot = result.getSnapshot();
    } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
      // This is data conflict and we have to search manually the most useful data
      Snapshot snapshot = result.getSnapshot();
      Snapshot conflictSnapshot = result.getConflictingSnapshot();
      // The conflicting copy wins only when it is strictly newer; on equal timestamps the snapshot
      // from the original result is kept.
      Snapshot resolvedSnapshot =
          snapshot.getMetadata().getLastModifiedTimestamp()
              < conflictSnapshot.getMetadata().getLastModifiedTimestamp()
              ? conflictSnapshot : snapshot;
      Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(
          googleApiClient, result.getConflictId(), resolvedSnapshot).await();

      // retryCount counts resolves: starting at 0, the first and second conflicts recurse, while
      // on the third the resolve still runs but its result is dropped and null is returned.
      if (++retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
        // Recursively attempt again
        return processSnapshotOpenResult(googleApiClient, resolveResult, retryCount);
      } else {
        // Failed, log error
        String message = "Could not resolve snapshot conflicts";
        Log.e(TAG, message);
      }
    }

    // Null on failure.
    return mResolvedSnapshot;
  }
  
}
