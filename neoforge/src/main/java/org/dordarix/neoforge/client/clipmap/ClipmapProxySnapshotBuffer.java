package org.dordarix.neoforge.client.clipmap;

import java.util.Objects;

/**
 * Pairs a proxy payload with the height snapshot of the same request, dimension and center. Only a
 * payload matching the current height snapshot is active; others stay staged or are dropped.
 */
public final class ClipmapProxySnapshotBuffer<T> {
    /**
     * A slot matches a key only if request id, dimension and both center coordinates are all
     * equal. A null key never matches.
     */
    private record Slot<T>(long requestId, String dimension, long centerX, long centerZ, T value) {
        private boolean matches(ClipmapSnapshotAssembler.SnapshotKey key) {
            return key != null
                    && requestId == key.requestId()
                    && dimension.equals(key.dimension())
                    && centerX == key.centerX()
                    && centerZ == key.centerZ();
        }
    }

    /**
     * Holds at most one staged and one active payload. A newer staged payload replaces the older
     * one.
     */
    private Slot<T> staged;
    private Slot<T> active;

    public void accept(long requestId, String dimension, long centerX, long centerZ, T value,
            ClipmapSnapshotAssembler.SnapshotKey completedHeightGeneration) {
        if (requestId <= 0L || dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("invalid proxy snapshot identifier");
        }
        Slot<T> candidate = new Slot<>(requestId, dimension, centerX, centerZ, Objects.requireNonNull(value, "value"));
        // A payload that arrives after its height snapshot becomes active at once and discards any
        // staged one.
        if (candidate.matches(completedHeightGeneration)) {
            active = candidate;
            staged = null;
        } else {
            staged = candidate;
        }
    }

    /**
     * Promotes a staged payload that matches the new height snapshot; otherwise drops an active
     * payload that no longer matches.
     */
    public void onHeightSnapshot(ClipmapSnapshotAssembler.SnapshotKey heightGeneration) {
        // Promotion runs before the drop step. An active payload that still matches the new
        // snapshot is kept.
        if (staged != null && staged.matches(heightGeneration)) {
            active = staged;
            staged = null;
        } else if (active == null || !active.matches(heightGeneration)) {
            active = null;
        }
        // A staged payload from a different request is dropped.
        if (staged != null && heightGeneration != null && staged.requestId() != heightGeneration.requestId()) {
            staged = null;
        }
    }

    public T activeFor(ClipmapSnapshotAssembler.SnapshotKey heightGeneration) {
        // Returns null unless the active payload matches this exact snapshot.
        return active != null && active.matches(heightGeneration) ? active.value() : null;
    }

    public void clear() {
        staged = null;
        active = null;
    }
}
