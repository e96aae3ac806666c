/*
 * Maps a visibility mode to a rendering domain, then turns that domain into fixed integer
 * priorities for kinds of mesh work, an upload multiplier and a cave-culling flag. framePlan
 * resolves the domain once through fromVisibilityMode and feeds it to priority, uploadMultiplier
 * and shouldCullDistantHorizonCaves, bundling the answers into a FramePlan. Every method is static
 * and keeps no state, so callers may use them in any order.
 */
package org.dordarix.neoforge;

/** Pure, bounded domain policy. It selects priorities from measured player state but never loads chunks. */
public final class RealScaleDomainManager
{
    public enum Domain { TRANSITION, SURFACE, UNDERGROUND }

    public enum Work
    {
        PLAYER_VISIBLE,
        NEAR_SURFACE_MESH,
        NEAR_UNDERGROUND_MESH,
        DISTANT_SURFACE_MESH,
        OPTIONAL_HORIZON_LOD,
        BACKGROUND_MAINTENANCE
    }

    private RealScaleDomainManager()
    {
    }

    public static Domain fromVisibilityMode(AdaptiveVisibilityBudget.Mode mode)
    {
        // A null mode is handled the same as the TRANSITION mode.
        if (mode == null)
        {
            return Domain.TRANSITION;
        }
        return switch (mode)
        {
            case OPEN_SURFACE -> Domain.SURFACE;
            case SEALED_CAVE -> Domain.UNDERGROUND;
            case TRANSITION -> Domain.TRANSITION;
        };
    }

    public static int priority(Domain domain, Work work)
    {
        // PLAYER_VISIBLE returns here for every domain, so the PLAYER_VISIBLE arms in the inner
        // switches below only keep those switches exhaustive.
        if (work == Work.PLAYER_VISIBLE)
        {
            return 100;
        }
        // A null domain is scored as TRANSITION. SURFACE lifts surface and horizon work to 75 and
        // drops near underground meshes to 35. UNDERGROUND mirrors that. TRANSITION keeps near and
        // distant meshes level at 65.
        return switch (domain == null ? Domain.TRANSITION : domain)
        {
            case TRANSITION -> switch (work)
            {
                case PLAYER_VISIBLE -> 100;
                case NEAR_SURFACE_MESH, NEAR_UNDERGROUND_MESH -> 65;
                case DISTANT_SURFACE_MESH -> 65;
                case OPTIONAL_HORIZON_LOD -> 40;
                case BACKGROUND_MAINTENANCE -> 20;
            };
            case SURFACE -> switch (work)
            {
                case PLAYER_VISIBLE -> 100;
                case NEAR_SURFACE_MESH, DISTANT_SURFACE_MESH, OPTIONAL_HORIZON_LOD -> 75;
                case NEAR_UNDERGROUND_MESH -> 35;
                case BACKGROUND_MAINTENANCE -> 20;
            };
            case UNDERGROUND -> switch (work)
            {
                case PLAYER_VISIBLE -> 100;
                case NEAR_UNDERGROUND_MESH -> 75;
                case NEAR_SURFACE_MESH, DISTANT_SURFACE_MESH, OPTIONAL_HORIZON_LOD -> 35;
                case BACKGROUND_MAINTENANCE -> 20;
            };
        };
    }

    /**
     * Carries priorities for the five non-visible work kinds only, because PLAYER_VISIBLE is 100
     * in every domain.
     */
    public record FramePlan(
        Domain activeDomain, int uploadMultiplier, boolean cullDistantHorizonCaves,
        int nearSurfacePriority, int nearUndergroundPriority,
        int distantSurfacePriority, int optionalHorizonPriority, int backgroundPriority,
        boolean failOpen)
    {
    }

    public static FramePlan framePlan(AdaptiveVisibilityBudget.Mode mode, int pendingUploads, boolean framePressure)
    {
        Domain domain = fromVisibilityMode(mode);
        // failOpen is true exactly when the domain is TRANSITION, which includes a null mode.
        boolean failOpen = domain == Domain.TRANSITION;
        return new FramePlan(
            domain,
            uploadMultiplier(domain, pendingUploads, framePressure),
            shouldCullDistantHorizonCaves(domain),
            priority(domain, Work.NEAR_SURFACE_MESH),
            priority(domain, Work.NEAR_UNDERGROUND_MESH),
            priority(domain, Work.DISTANT_SURFACE_MESH),
            priority(domain, Work.OPTIONAL_HORIZON_LOD),
            priority(domain, Work.BACKGROUND_MAINTENANCE),
            failOpen);
    }

    public static boolean shouldCullDistantHorizonCaves(Domain domain)
    {
        // Only SURFACE culls distant horizon caves. TRANSITION and UNDERGROUND keep them.
        return domain == Domain.SURFACE;
    }

    public static int uploadMultiplier(Domain domain, int pendingUploads, boolean framePressure)
    {
        // Returns 0 for TRANSITION or null; the number of pending uploads is ignored here.
        if (domain == null || domain == Domain.TRANSITION)
        {
            return 0;
        }
        // Example: UNDERGROUND with 10 pending gives 2. SURFACE with 64 pending becomes max(2, 1)
        // = 2. Frame pressure is checked last and forces 1 in both cases, overriding the backlog
        // bump.
        int multiplier = domain == Domain.UNDERGROUND ? 2 : 1;
        if (pendingUploads >= 64)
        {
            multiplier = Math.max(2, multiplier);
        }
        if (framePressure)
        {
            multiplier = 1;
        }
        return multiplier;
    }
}
