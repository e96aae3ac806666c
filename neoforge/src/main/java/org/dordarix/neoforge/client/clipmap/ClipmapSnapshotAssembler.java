/*
 * Gathers the tiles of one clipmap snapshot level by level and publishes them as an immutable map
 * that is only ever replaced whole, never edited in place. accept checks each tile's metadata and
 * builds a SnapshotKey from it. Tiles are staged in pending under that key, and the longest
 * gap-free run of levels starting at 0 becomes the active map. promotePendingForCamera can publish
 * that staged run early once the camera leaves the active snapshot's area. Requests with an id
 * lower than the active one are refused.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Client-local assembly buffer that makes clipmap snapshots visible atomically. */
public final class ClipmapSnapshotAssembler<T> {
    /**
     * Two tiles belong to the same snapshot only when all seven fields match; the centre is
     * computed per tile from its own origin, so every level of one snapshot yields an equal key.
     */
    public record SnapshotKey(
            long requestId,
            String dimension,
            int nearChunks,
            int gridCells,
            int baseSpacing,
            long centerX,
            long centerZ
    ) {}

    private final int levelCount;
    /**
     * Staging area keyed by level number; it only ever holds tiles for pendingKey.
     */
    private final Map<Integer, T> pending = new HashMap<>();
    private SnapshotKey pendingKey;
    /**
     * Always an immutable map whose keys run 0..n-1 without gaps, so readers can keep a returned
     * reference safely across later calls.
     */
    private Map<Integer, T> active = Map.of();
    private SnapshotKey activeKey;

    public ClipmapSnapshotAssembler(int levelCount) {
        if (levelCount < 2 || levelCount > 8) {
            throw new IllegalArgumentException("level count must be 2..8");
        }
        this.levelCount = levelCount;
    }

    /** Offer one validated tile level, publishing the largest contiguous 0..n prefix when possible. */
    public boolean accept(long requestId, int level, int gridCells, int cellSpacing, long originX,
                          long originZ, int nearChunks, String dimension, T tile) {
        Objects.requireNonNull(tile, "tile");
        if (requestId <= 0L || level < 0 || level >= levelCount || gridCells < 16
                || (gridCells & (gridCells - 1)) != 0 || cellSpacing <= 0
                || nearChunks < 2 || nearChunks > 64 || dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("invalid clipmap snapshot metadata");
        }
        // Recovers the level-0 spacing, e.g. level 2 with cellSpacing 32 gives 8, which shifts
        // back to 32 and is a power of two; cellSpacing 24 at level 2 gives 6, which fails the
        // power-of-two test.
        int baseSpacing = cellSpacing >> level;
        if (baseSpacing < 1 || (baseSpacing << level) != cellSpacing || (baseSpacing & (baseSpacing - 1)) != 0) {
            throw new IllegalArgumentException("clipmap spacing must double at each level");
        }
        // With gridCells 64 and cellSpacing 32 the offset is 1024 blocks; addExact throws instead
        // of wrapping when the centre overflows.
        long centreOffset = ((long) gridCells / 2L) * cellSpacing;
        SnapshotKey key = new SnapshotKey(requestId, dimension, nearChunks, gridCells, baseSpacing,
                Math.addExact(originX, centreOffset), Math.addExact(originZ, centreOffset));
        // Only older requests are dropped here; an equal id falls through so more levels of the
        // current snapshot can arrive.
        if (activeKey != null && requestId < activeKey.requestId()) return false;
        // A complete active snapshot cannot improve, so repeated tiles for it are ignored.
        if (key.equals(activeKey) && active.size() == levelCount) return false;
        // A tile with a different key discards every staged tile of the previous snapshot.
        if (!key.equals(pendingKey)) {
            pending.clear();
            pendingKey = key;
        }
        // The first tile for a level wins; a duplicate for the same level changes nothing.
        if (pending.putIfAbsent(level, tile) != null) return false;

        // Counts contiguous levels from 0, e.g. staged levels 0, 1 and 3 give a prefix of 2.
        int prefix = 0;
        while (pending.containsKey(prefix)) prefix++;
        if (prefix == 0) return false;
        if (activeKey != null && !key.equals(activeKey) && active.size() == levelCount && prefix != levelCount) {
            // A new snapshot may be staged beside the complete active one, but must not replace it
            // with a partial prefix.
            return false;
        }
        // Republishing is skipped unless the prefix adds levels beyond those already active.
        if (key.equals(activeKey) && prefix <= active.size()) {
            return false;
        }

        // A new map is built each time, so an earlier active map handed out to a caller never
        // changes.
        Map<Integer, T> ready = new HashMap<>();
        for (int i = 0; i < prefix; i++) ready.put(i, pending.get(i));
        active = Map.copyOf(ready);
        activeKey = key;
        // Once every level is present the staging area is emptied; a partial prefix stays staged
        // so later levels can extend it.
        if (prefix == levelCount) {
            pending.clear();
            pendingKey = null;
        }
        return true;
    }

    /**
     * Promotes the staged prefix when the camera has left the active snapshot but lies inside the
     * staged one, rather than waiting for all levels.
     */
    public boolean promotePendingForCamera(double x, double z) {
        // Promotion happens only while the camera lies outside the active snapshot and inside the
        // staged one.
        if (pendingKey == null || activeKey == null || pendingKey.equals(activeKey)
                || covers(activeKey, x, z) || !covers(pendingKey, x, z)) {
            return false;
        }
        int prefix = 0;
        while (pending.containsKey(prefix)) prefix++;
        // pending is left intact after promotion, so later accept calls with this key keep
        // extending the prefix, and the check on active.size() prevents republishing the same
        // levels.
        if (prefix == 0) return false;
        Map<Integer, T> ready = new HashMap<>();
        for (int i = 0; i < prefix; i++) ready.put(i, pending.get(i));
        active = Map.copyOf(ready);
        activeKey = pendingKey;
        return true;
    }

    private static boolean covers(SnapshotKey key, double x, double z) {
        // Uses the level-0 spacing, e.g. gridCells 64 and baseSpacing 4 cover 128 blocks on each
        // side of the centre.
        double halfExtent = (double) key.gridCells() * key.baseSpacing() / 2.0D;
        return Math.abs(x - key.centerX()) <= halfExtent
                && Math.abs(z - key.centerZ()) <= halfExtent;
    }

    public Map<Integer, T> activeTiles() {
        return active;
    }

    public SnapshotKey activeKey() {
        return activeKey;
    }

    public int pendingLevelCount() {
        return pending.size();
    }

    public int pendingLevelMask() {
        int mask = 0;
        // Sets bit i for each staged level, e.g. levels 0 and 2 give 0b101; the limit of 8 levels
        // keeps this within the low byte.
        for (int level : pending.keySet()) mask |= 1 << level;
        return mask;
    }

    public void clear() {
        pending.clear();
        pendingKey = null;
        active = Map.of();
        activeKey = null;
    }
}
