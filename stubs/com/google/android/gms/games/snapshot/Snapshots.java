/*
 * Stand-in for Play Games saved games (cloud saves): snapshots are kept by name for the running
 * process. Opening always succeeds (creating an empty one), there is never a conflict, and a
 * commit stores the bytes. Nothing stays open, so a discard has nothing to do.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Snapshots {
    private final Map<String, Snapshot> mSaved = new HashMap<>();

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    private static final class Done implements OpenSnapshotResult, CommitSnapshotResult {
        private final Snapshot mSnapshot;

        Done(Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
        }
    }

    /**
     * Ignores createIfNotFound: a missing name yields an empty snapshot, where Play Games fails
     * when the flag is false.
     */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        Snapshot saved = mSaved.get(name);
        byte[] data = saved == null ? new byte[0] : saved.mData;
        long time = saved == null ? System.currentTimeMillis() : saved.getLastModifiedTimestamp();
        return new PendingResult<OpenSnapshotResult>(new Done(new Snapshot(name, data.clone(), time)));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        Snapshot saved = new Snapshot(snapshot.mName, snapshot.mData.clone(), System.currentTimeMillis());
        mSaved.put(saved.mName, saved);
        return new PendingResult<CommitSnapshotResult>(new Done(saved));
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /**
     * Discards the given snapshot's bytes and reopens the stored one; Play Games keeps the given
     * snapshot as the resolution.
     */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return open(client, snapshot.mName, true);
    }
}
