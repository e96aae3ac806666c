/*
 * Each observe call resolves the Distant Horizons caveCullingEnabled config value and its accessor
 * methods by reflection, then caches them. It derives the wanted culling flag from the visibility
 * mode and writes it only when no API value is set and the value accepts API overrides.
 * ownsOverride and appliedValue record what this class wrote; if the live API value later differs,
 * control is dropped rather than contested. restore removes the override via clearValue or a null
 * setValue, and clearLocalState discards cached handles so resolution starts over. The refusal
 * message prints at most once per process, as does the failure message.
 */
package org.dordarix.neoforge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import net.neoforged.fml.ModList;

/**
 * Applies the Distant Horizons API's optional cave-culling override according to the adaptive visibility mode.
 *
 * <p>DH is an optional dependency, so its API is reached through reflection. A configuration already
 * controlled by another API user is left untouched.
 */
final class DistantHorizonsCaveLodController {
    /**
     * Read once at class initialisation, from the property or a smooth-render performance profile;
     * when false, observe does nothing.
     */
    private static final boolean ENABLED = RealScalePerformanceProfile.undergroundLodEnabled();
    private static final String DH_MOD_ID = "distanthorizons";
    private static final String API_PACKAGE = "com.seibel.distanthorizons.api.";

    /**
     * Null means not yet resolved or deliberately dropped; resolveApi then repeats the whole
     * lookup.
     */
    private static Object caveCullingValue;
    private static Method getApiValue;
    private static Method getCanBeOverrodeByApi;
    private static Method setValueOneArg;
    private static Method setValueTwoArgs;
    private static Method clearValue;
    /**
     * Set only after DH accepted a write from this class.
     */
    private static boolean ownsOverride;
    private static Boolean appliedValue;
    private static boolean loggedRefused;
    private static boolean loggedFailure;

    private DistantHorizonsCaveLodController() { }

    static boolean enabled() { return ENABLED; }

    static void observe(AdaptiveVisibilityBudget.Mode mode) {
        if (!ENABLED) return;
        if (!ModList.get().isLoaded(DH_MOD_ID)) {
            // With nothing owned, restore only clears cached state.
            restore();
            return;
        }
        // An unresolved API just skips this call; the next call tries again because
        // caveCullingValue is still null.
        if (!resolveApi()) return;
        boolean target = AdaptiveVisibilityBudget.shouldCullDistantHorizonCaves(mode);
        try {
            Object currentApiValue = getApiValue.invoke(caveCullingValue);
            if (ownsOverride) {
                // The live value no longer matches ours, so another API user changed it. Ownership
                // is dropped, and the value is re-resolved on the next call, where a set API value
                // causes the refusal path.
                if (!Objects.equals(currentApiValue, appliedValue)) {
                    ownsOverride = false;
                    appliedValue = null;
                    caveCullingValue = null;
                    if (!loggedRefused) {
                        loggedRefused = true;
                        System.err.println("[RealScale DH cave LOD] another API override changed; relinquishing control");
                    }
                    return;
                }
                // Already applied, so no redundant write or log line.
                if (Objects.equals(appliedValue, target)) return;
            } else if (currentApiValue != null || !Boolean.TRUE.equals(getCanBeOverrodeByApi.invoke(caveCullingValue))) {
                if (!loggedRefused) {
                    loggedRefused = true;
                    System.err.println("[RealScale DH cave LOD] config is already API-controlled or not overridable; leaving it unchanged");
                }
                return;
            }

            // DH's boolean result decides ownership; a false result leaves nothing owned.
            boolean changed = setValue(target);
            if (changed) {
                ownsOverride = true;
                appliedValue = target;
                // Unlike refusals, each accepted change is logged.
                System.err.println("[RealScale DH cave LOD] caveCullingEnabled=" + target + " mode=" + mode
                    + " (DH distant LOD only; vanilla sections unchanged)");
            } else if (!loggedRefused) {
                loggedRefused = true;
                System.err.println("[RealScale DH cave LOD] DH refused the optional config override; leaving its setting unchanged");
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            failOnce("Could not update DH cave LOD visibility: " + ex.getClass().getSimpleName());
            // After an exception, restore tries to release any override this class still owns.
            restore();
        }
    }

    static void restore() {
        // Nothing owned, or no handle to act on, so only local state is reset.
        if (!ownsOverride || caveCullingValue == null) {
            clearLocalState();
            return;
        }
        try {
            Object currentApiValue = getApiValue.invoke(caveCullingValue);
            if (!Objects.equals(currentApiValue, appliedValue)) {
                // If another controller now owns the override, removing ours is not safe.
                clearLocalState();
                return;
            }
            boolean cleared = false;
            // Release attempts run in order: clearValue, setValue(null), then setValue(null,
            // reason). Each later attempt runs only while the earlier ones returned no true.
            if (clearValue != null) cleared = Boolean.TRUE.equals(clearValue.invoke(caveCullingValue));
            if (!cleared && setValueOneArg != null)
                cleared = Boolean.TRUE.equals(setValueOneArg.invoke(caveCullingValue, new Object[] { null }));
            if (!cleared && setValueTwoArgs != null)
                cleared = Boolean.TRUE.equals(setValueTwoArgs.invoke(caveCullingValue, null,
                    "RealScale adaptive cave visibility"));
            if (cleared) {
                clearLocalState();
            } else {
                // Keep ownership while DH still retains our override so a later call can retry.
                failOnce("DH did not release the cave culling override; will retry restoration");
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            failOnce("Could not restore DH cave culling config: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Drops the method handles too, so the next observe repeats the full lookup.
     */
    private static void clearLocalState() {
        caveCullingValue = null;
        getApiValue = null;
        getCanBeOverrodeByApi = null;
        setValueOneArg = null;
        setValueTwoArgs = null;
        clearValue = null;
        ownsOverride = false;
        appliedValue = null;
    }

    private static boolean resolveApi() {
        if (caveCullingValue != null) return true;
        try {
            ClassLoader loader = DistantHorizonsCaveLodController.class.getClassLoader();
            // initialize is false, so the lookup does not run the class's static initialisers.
            Class<?> delayed = Class.forName(API_PACKAGE + "DhApi$Delayed", false, loader);
            Field configsField = delayed.getField("configs");
            Object configs = configsField.get(null);
            // A null configs object returns false without logging, so later calls keep retrying
            // until DH provides it.
            if (configs == null) return false;

            Class<?> configApi = Class.forName(API_PACKAGE + "interfaces.config.IDhApiConfig", false, loader);
            Object graphics = configApi.getMethod("graphics").invoke(configs);
            if (graphics == null) return false;
            Class<?> graphicsApi = Class.forName(API_PACKAGE + "interfaces.config.client.IDhApiGraphicsConfig", false, loader);
            Object value = graphicsApi.getMethod("caveCullingEnabled").invoke(graphics);
            if (value == null) return false;

            Class<?> valueApi = Class.forName(API_PACKAGE + "interfaces.config.IDhApiConfigValue", false, loader);
            getApiValue = valueApi.getMethod("getApiValue");
            getCanBeOverrodeByApi = valueApi.getMethod("getCanBeOverrodeByApi");
            clearValue = find(valueApi, "clearValue", 0);
            setValueOneArg = find(valueApi, "setValue", 1);
            setValueTwoArgs = find(valueApi, "setValue", 2);
            // clearValue is optional, but at least one setter is required or the value cannot be
            // written.
            if (setValueOneArg == null && setValueTwoArgs == null) return false;
            // Assigned last, so any earlier return or exception leaves the value unresolved.
            caveCullingValue = value;
            return true;
        } catch (ClassNotFoundException ex) {
            // Shares failOnce's single flag, so only the first failure of any kind is printed.
            failOnce("Distant Horizons API is unavailable; adaptive cave LOD culling is inactive");
            return false;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            failOnce("Distant Horizons API could not be resolved: " + ex.getClass().getSimpleName());
            return false;
        }
    }

    private static Method find(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) return method;
        return null;
    }

    private static boolean setValue(boolean value) throws ReflectiveOperationException {
        // resolveApi guarantees at least one setter, so the two-argument fallback has a handle
        // when the one-argument form is absent.
        if (setValueOneArg != null)
            return Boolean.TRUE.equals(setValueOneArg.invoke(caveCullingValue, value));
        return Boolean.TRUE.equals(setValueTwoArgs.invoke(caveCullingValue, value,
            "RealScale adaptive cave visibility"));
    }

    private static void failOnce(String message) {
        // A single flag covers every failure message.
        if (loggedFailure) return;
        loggedFailure = true;
        System.err.println("[RealScale DH cave LOD] " + message);
    }
}
