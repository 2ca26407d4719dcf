/* Stand-in for a saved-game metadata change; only the empty change is used. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
