package org.dordarix.neoforge;

/**
 * Pure, lightweight visibility policy for cave rendering work.
 *
 * <p>Only a confident open-surface scene culls distant horizon caves; uncertain
 * observations always fall back to TRANSITION.
 */
public final class AdaptiveVisibilityBudget {
    /**
     * Number of identical non-TRANSITION classifications in a row that the Tracker needs before it
     * promotes its mode.
     */
    public static final int REQUIRED_CONFIDENT_SAMPLES = 3;

    private AdaptiveVisibilityBudget() {}

    public enum Mode { TRANSITION, OPEN_SURFACE, SEALED_CAVE }

    public enum Task {
        VISIBLE_OR_PLAYER_CHANGED,
        NEAR_CAVE_MESH,
        DISTANT_SURFACE_MESH,
        OPTIONAL_HORIZON_LOD,
        BACKGROUND_MAINTENANCE
    }

    public record Observation(
            boolean known,
            boolean skyAtCamera,
            boolean nearbySkyAccess,
            boolean solidRoofEvidence,
            boolean openingOrRavine,
            boolean rapidlyMoving,
            boolean exteriorSightline) {
        /**
         * Use this form when there is no sightline data. exteriorSightline defaults to false, so
         * it never forces TRANSITION on its own.
         */
        public Observation(boolean known, boolean skyAtCamera,
                           boolean nearbySkyAccess, boolean solidRoofEvidence,
                           boolean openingOrRavine, boolean rapidlyMoving) {
            this(known, skyAtCamera, nearbySkyAccess, solidRoofEvidence,
                    openingOrRavine, rapidlyMoving, false);
        }
    }

    /**
     * A null or unknown observation, an opening, rapid movement or an exterior sightline all give
     * TRANSITION. Mixed sky and roof signals also end in TRANSITION.
     */
    public static Mode classify(Observation o) {
        if (o == null || !o.known() || o.openingOrRavine() || o.rapidlyMoving()
                || o.exteriorSightline())
            return Mode.TRANSITION;
        // Open surface and sealed cave each need all three sky/roof signals to agree.
        if (o.skyAtCamera() && o.nearbySkyAccess() && !o.solidRoofEvidence())
            return Mode.OPEN_SURFACE;
        if (!o.skyAtCamera() && !o.nearbySkyAccess() && o.solidRoofEvidence())
            return Mode.SEALED_CAVE;
        return Mode.TRANSITION;
    }

    /** Distant horizon caves are culled only in a confident open-surface scene. */
    public static boolean shouldCullDistantHorizonCaves(Mode mode) {
        return mode == Mode.OPEN_SURFACE;
    }

    public static int priority(Mode mode, Task task) {
        // Visibility changes and player-edit responsiveness are never delayed.
        if (task == Task.VISIBLE_OR_PLAYER_CHANGED) return 100;
        // The inner VISIBLE_OR_PLAYER_CHANGED cases can't be reached after the early return. They
        // are still required because each switch must cover every value.
        return switch (mode) {
            case TRANSITION -> switch (task) {
                case NEAR_CAVE_MESH, DISTANT_SURFACE_MESH -> 65;
                case OPTIONAL_HORIZON_LOD -> 40;
                case BACKGROUND_MAINTENANCE -> 20;
                case VISIBLE_OR_PLAYER_CHANGED -> 100;
            };
            // Open-surface scenes favour distant surface work over nearby cave meshes.
            case OPEN_SURFACE -> switch (task) {
                case DISTANT_SURFACE_MESH, OPTIONAL_HORIZON_LOD -> 75;
                case NEAR_CAVE_MESH -> 35;
                case BACKGROUND_MAINTENANCE -> 20;
                case VISIBLE_OR_PLAYER_CHANGED -> 100;
            };
            // Cave scenes favour nearby cave meshes over distant surface work.
            case SEALED_CAVE -> switch (task) {
                case NEAR_CAVE_MESH -> 75;
                case DISTANT_SURFACE_MESH, OPTIONAL_HORIZON_LOD -> 35;
                case BACKGROUND_MAINTENANCE -> 20;
                case VISIBLE_OR_PLAYER_CHANGED -> 100;
            };
        };
    }

    /** Slow sampling in stable scenes; sample every ten ticks otherwise. */
    public static int samplingIntervalTicks(Mode mode, double squaredBlockDisplacement) {
        // 16 is a squared distance, so moving more than 4 blocks between samples drops to the
        // ten-tick rate.
        return mode != Mode.TRANSITION && !(squaredBlockDisplacement > 16.0) ? 40 : 10;
    }

    /** Twenty ticks in a stable, confident scene; ten ticks on any doubtful input. */
    public static int distantHorizonSamplingIntervalTicks(Mode mode, double squaredBlockDisplacement) {
        // This uses the same 4-block threshold. A null mode, a NaN, infinite or negative
        // displacement also give ten ticks.
        return mode == null || mode == Mode.TRANSITION || !Double.isFinite(squaredBlockDisplacement)
                || squaredBlockDisplacement < 0.0 || squaredBlockDisplacement > 16.0 ? 10 : 20;
    }

    /** A sample is reusable only in the same world, not submerged, and within 24 blocks of the camera. */
    public static boolean freshForUpload(boolean sameWorld, boolean sampled,
                                         boolean supportedDimension,
                                         boolean submerged,
                                         double dx, double dy, double dz) {
        if (!sameWorld || !sampled || !supportedDimension
                || submerged || !Double.isFinite(dx)
                || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
        // 576 is 24 squared. The horizontal test is a radius of 24 and the vertical test is a
        // separate band of plus or minus 24, so the reusable region is a cylinder.
        return Math.abs(dy) <= 24.0 && dx * dx + dz * dz <= 576.0;
    }

    /** Debounced finite-state tracker. Uncertain frames enter TRANSITION immediately. */
    public static final class Tracker {
        private Mode mode = Mode.TRANSITION;
        private Mode candidate = Mode.TRANSITION;
        private int consecutive;
        private long samples;
        private long transitions;

        public Mode mode() { return mode; }
        public long samples() { return samples; }
        public long transitions() { return transitions; }

        public Mode observe(Observation observation) {
            samples++;
            Mode next = AdaptiveVisibilityBudget.classify(observation);
            if (next == Mode.TRANSITION) {
                if (mode != Mode.TRANSITION) transitions++;
                mode = Mode.TRANSITION;
                candidate = Mode.TRANSITION;
                consecutive = 0;
                return mode;
            }
            // Example: mode is OPEN_SURFACE and a SEALED_CAVE sample arrives. Mode drops to
            // TRANSITION at once and the candidate count is 1. Two more SEALED_CAVE samples then
            // promote it.
            if (next != candidate) {
                candidate = next;
                consecutive = 1;
                // Demote known open/cave certainty as soon as evidence changes;
                // promotion still requires three consecutive samples.
                if (mode != next && mode != Mode.TRANSITION) {
                    mode = Mode.TRANSITION;
                    transitions++;
                }
            } else if (consecutive < REQUIRED_CONFIDENT_SAMPLES) {
                consecutive++;
            }
            // When the candidate already equals the mode, no transition is counted.
            if (consecutive >= REQUIRED_CONFIDENT_SAMPLES && mode != next) {
                mode = next;
                transitions++;
            }
            return mode;
        }

        public void reset() {
            mode = Mode.TRANSITION;
            candidate = Mode.TRANSITION;
            consecutive = 0;
            samples = 0;
            transitions = 0;
        }
    }
}
