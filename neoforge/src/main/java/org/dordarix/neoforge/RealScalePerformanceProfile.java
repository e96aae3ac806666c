/*
 * Fixes one performance profile and three boolean switches when the class loads. It reads
 * config/realscale-performance.json with regex lookups, then lets JVM system properties override
 * each value. Public queries expose the result: worker cache sizes shrink under the low-memory
 * profiles, and the client upload features form a chain in which mode-aware upload needs the
 * upload budget and adaptive or predictive upload need mode-aware upload. The first public
 * cacheSlots call can print a one-time footprint estimate. Settings stay frozen, but the upload
 * and LOD checks also read some properties on every call.
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Central pre-world performance policy for RealScale's experimental paths. */
public final class RealScalePerformanceProfile {
  public enum Profile {
    BALANCED,
    LOW_MEMORY,
    SMOOTH_RENDER,
    LOW_MEMORY_SMOOTH_RENDER
  }

  /**
   * SETTINGS must stay above ACTIVE, because static initializers run in textual order and ACTIVE
   * reads SETTINGS.
   */
  private static final Settings SETTINGS = loadSettings();
  private static final Profile ACTIVE = SETTINGS.profile();
  /**
   * Guards reportIfRequested so that only the first caller prints, even when threads call
   * concurrently.
   */
  private static final AtomicBoolean REPORTED = new AtomicBoolean();
  private static final int SKY_ISLAND_SITE_SLOTS = 5;

  private record Settings(
      Profile profile,
      boolean diagnostics,
      boolean predictiveUpload,
      boolean worldgenDiagnostics) {}

  private RealScalePerformanceProfile() {}

  /**
   * A missing file keeps the defaults. A read or parse failure logs a message and keeps any values
   * not yet read. Property overrides run afterwards, so they apply even when the file fails. The
   * relative path resolves against the working directory.
   */
  private static Settings loadSettings() {
    Profile profile = Profile.BALANCED;
    boolean diagnostics = false;
    boolean predictiveUpload = false;
    boolean worldgenDiagnostics = false;
    Path config = Path.of("config", "realscale-performance.json");
    try {
      if (Files.isRegularFile(config)) {
        String json = Files.readString(config);
        profile = parseProfile(stringSetting(json, "profile", "balanced"));
        diagnostics = booleanSetting(json, "diagnostics", false);
        predictiveUpload = booleanSetting(json, "predictiveUpload", false);
        worldgenDiagnostics = booleanSetting(json, "worldgenDiagnostics", false);
      }
    } catch (IOException | RuntimeException e) {
      System.err.println(
          "[RealScale performance] Could not read config/realscale-performance.json; using balanced defaults: "
              + e.getClass().getSimpleName());
    }
    // A profile property that is set but empty still replaces the file value, and it maps to
    // BALANCED.
    String override = System.getProperty("realscale.performance.profile");
    if (override != null) {
      profile = parseProfile(override);
    }
    // A property that is set but is not "true" in any case, such as "yes", forces false even when
    // the file said true.
    diagnostics = booleanOverride("realscale.performance.diagnostics", diagnostics);
    predictiveUpload =
        booleanOverride(
            "realscale.experimental.client.uploadbudget.predictive", predictiveUpload);
    worldgenDiagnostics =
        booleanOverride("realscale.performance.worldgen_diagnostics", worldgenDiagnostics);
    return new Settings(profile, diagnostics, predictiveUpload, worldgenDiagnostics);
  }

  /**
   * Finds the first "key": "value" pair anywhere in the text, at any nesting depth, so this is not
   * a JSON parser. The value stops at the first double quote. Pattern.quote makes regex characters
   * in the key literal.
   */
  private static String stringSetting(String json, String key, String defaultValue) {
    String quoted = java.util.regex.Pattern.quote("\"" + key + "\"");
    var matcher =
        java.util.regex.Pattern.compile(quoted + "\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return matcher.find() ? matcher.group(1) : defaultValue;
  }

  /**
   * Matching ignores case, so TRUE is accepted. A quoted "true" does not match, so the default is
   * returned.
   */
  private static boolean booleanSetting(String json, String key, boolean defaultValue) {
    String quoted = java.util.regex.Pattern.quote("\"" + key + "\"");
    var matcher =
        java.util.regex.Pattern.compile(
                quoted + "\\s*:\\s*(true|false)", java.util.regex.Pattern.CASE_INSENSITIVE)
            .matcher(json);
    return matcher.find() ? Boolean.parseBoolean(matcher.group(1)) : defaultValue;
  }

  private static boolean booleanOverride(String property, boolean defaultValue) {
    String value = System.getProperty(property);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static Profile activeProfile() {
    return ACTIVE;
  }

  /**
   * Normalizes by trimming, lowercasing and turning hyphens into underscores, so " Low-Memory "
   * becomes LOW_MEMORY. Null selects balanced, and unknown names log a message and fall back to
   * BALANCED.
   */
  static Profile parseProfile(String value) {
    String normalized =
        (value == null ? "balanced" : value).trim().toLowerCase(Locale.ROOT).replace('-', '_');
    return switch (normalized) {
      case "", "balanced", "default" -> Profile.BALANCED;
      case "low_memory" -> Profile.LOW_MEMORY;
      case "smooth_render", "render_smooth" -> Profile.SMOOTH_RENDER;
      case "low_memory_smooth_render", "compact_smooth_render" -> Profile.LOW_MEMORY_SMOOTH_RENDER;
      default -> {
        System.err.println(
            "[RealScale performance] Unknown profile '"
                + value
                + "'; using balanced defaults");
        yield Profile.BALANCED;
      }
    };
  }

  static boolean usesLowMemory(Profile profile) {
    return profile == Profile.LOW_MEMORY || profile == Profile.LOW_MEMORY_SMOOTH_RENDER;
  }

  static boolean usesSmoothRender(Profile profile) {
    return profile == Profile.SMOOTH_RENDER || profile == Profile.LOW_MEMORY_SMOOTH_RENDER;
  }

  /**
   * A power of two has exactly one bit set, so for 4096, 4096 & 4095 is 0. Low-memory profiles
   * quarter the count with a floor of 16: 4096 becomes 1024, and 64 or 32 become 16. The result
   * therefore stays a power of two.
   */
  static int cacheSlots(Profile profile, String cacheName, int defaultSlots) {
    if (defaultSlots < 16 || (defaultSlots & (defaultSlots - 1)) != 0) {
      throw new IllegalArgumentException("Cache capacity must be a power of two >= 16: " + cacheName);
    }
    return usesLowMemory(profile) ? Math.max(16, defaultSlots >>> 2) : defaultSlots;
  }

  /** Returns the active-profile power-of-two slot count for one worker cache. */
  public static int cacheSlots(String cacheName, int defaultSlots) {
    // Validation runs first, so an invalid capacity throws before any report is printed.
    int selected = cacheSlots(ACTIVE, cacheName, defaultSlots);
    reportIfRequested();
    return selected;
  }

  static long estimatedCacheArrayBytesOneSet(Profile profile) {
    int realDem = cacheSlots(profile, "real_dem_column", 4096);
    int horizontal = cacheSlots(profile, "measured_horizontal", 8192);
    int biomeBase = cacheSlots(profile, "biome_base", 8192);
    int biome = cacheSlots(profile, "biome_result", 2048);
    int relief = cacheSlots(profile, "mountain_relief", 64);
    int sky = cacheSlots(profile, "sky_island", 256);
    int archetypeHorizontal = cacheSlots(profile, "archetype_horizontal", 1024);
    int archetypeVolcanic = cacheSlots(profile, "archetype_volcanic", 1024);
    int archetypeKarst = cacheSlots(profile, "archetype_karst", 1024);

    // Each cache has a per-slot byte weight plus a half-byte term. Each horizontal slot weighs two
    // ints, a double and a byte, which is 17 bytes. For BALANCED, realDem gives 4096 × 20 = 81920
    // bytes. Under low memory it gives 1024 × 20 = 20480 bytes.
    long bytes =
        realDem * 20L
            + (long) horizontal * (2 * Integer.BYTES + Double.BYTES + Byte.BYTES) + (horizontal / 2L)
            + biomeBase * 16L + (biomeBase / 2L)
            + biome * 16L + (biome / 2L)
            + (long) relief * Double.BYTES + (relief / 2L)
            + sky * 48L
            + (sky / 2L)
            + 3L * archetypeHorizontal * 33L
            + archetypeVolcanic * 17L
            + archetypeKarst * 25L;
    return bytes + 96L;
  }

  /** Approx NaturalAutomateDensity array footprint for one terrain/biome worker, excluding Java object headers. */
  public static long estimatedCacheArrayBytesOneSet() {
    return estimatedCacheArrayBytesOneSet(ACTIVE);
  }

  public static boolean diagnosticsEnabled() {
    return SETTINGS.diagnostics();
  }

  public static boolean worldgenDiagnosticsEnabled() {
    return SETTINGS.worldgenDiagnostics();
  }

  /**
   * Reads the property on every call, so setting it after the class loads still takes effect.
   */
  public static boolean clientUploadBudgetEnabled() {
    return Boolean.getBoolean("realscale.experimental.client.uploadbudget")
        || usesSmoothRender(ACTIVE);
  }

  public static boolean modeAwareUploadEnabled() {
    return clientUploadBudgetEnabled()
        && (Boolean.getBoolean("realscale.experimental.client.uploadbudget.modeaware")
            || usesSmoothRender(ACTIVE));
  }

  public static boolean adaptiveUploadEnabled() {
    return modeAwareUploadEnabled()
        && (Boolean.getBoolean("realscale.experimental.client.uploadbudget.adaptive")
            || usesSmoothRender(ACTIVE));
  }

  /**
   * Unlike the adaptive check, a smooth-render profile alone does not enable predictive upload.
   * Mode-aware upload must also be on.
   */
  public static boolean predictiveUploadEnabled() {
    return modeAwareUploadEnabled()
        && (SETTINGS.predictiveUpload()
            || Boolean.getBoolean("realscale.experimental.client.uploadbudget.predictive"));
  }

  public static boolean undergroundLodEnabled() {
    return Boolean.getBoolean("realscale.experimental.client.underground_lod_culling")
        || usesSmoothRender(ACTIVE);
  }

  private static void reportIfRequested() {
    // Prints only when the report property is set or diagnostics are enabled. The diagnostics flag
    // comes from the file or its override property.
    if (!Boolean.getBoolean("realscale.performance.report") && !SETTINGS.diagnostics()) return;
    if (!REPORTED.compareAndSet(false, true)) return;
    long bytes = estimatedCacheArrayBytesOneSet(ACTIVE);
    // MiB is bytes divided by 1048576, printed with three decimals. Locale.ROOT keeps a dot as the
    // decimal separator.
    System.err.println(
        "[RealScale performance] profile="
            + ACTIVE.name().toLowerCase(Locale.ROOT)
            + " natural_automate_cache_array_bytes_one_worker="
            + bytes
            + " natural_automate_cache_array_mib_one_worker="
            + String.format(Locale.ROOT, "%.3f", bytes / (1024.0 * 1024.0))
            + " note=approximate_arrays_only_excludes_jvm_objects_density_instances_and_other_mods");
  }
}
