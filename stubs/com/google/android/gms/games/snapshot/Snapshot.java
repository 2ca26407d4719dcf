/*
 * Stand-in for an opened Play Games saved game: a name and a copy of its bytes. It serves as its
 * own metadata and contents; Snapshots.commitAndClose stores the bytes for the running process.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class Snapshot {
    final String mName;
    byte[] mData;
    private final long mLastModified;

    Snapshot(String name, byte[] data, long lastModified) {
        mName = name;
        mData = data;
        mLastModified = lastModified;
    }

    public Snapshot getMetadata() {
        return this;
    }

    public Snapshot getSnapshotContents() {
        return this;
    }

    public long getLastModifiedTimestamp() {
        return mLastModified;
    }

    public byte[] readFully() throws IOException {
        return mData.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
