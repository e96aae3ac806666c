package org.dordarix.neoforge.client.clipmap;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Reflection boundary for Iris internals. Any reflective failure degrades to a null result or an
 * {@link Mode#API_UNAVAILABLE} state instead of propagating.
 */
public final class IrisRenderCompatibility {
  private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
  /**
   * Handles are resolved once when this class initialises; every later call reuses them.
   */
  private static final ApiAccess API = ApiAccess.discover();
  private static final ProjectionAccess PROJECTION = ProjectionAccess.discover();

  private IrisRenderCompatibility() {}

  /** Loads an Iris class from the context class loader first, then from RealScale's own loader. */
  private static Class<?> loadIrisClass(String name) throws ClassNotFoundException {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    if (context != null) {
      try {
        // initialize=false looks the class up without running Iris static initialisers.
        return Class.forName(name, false, context);
      } catch (ClassNotFoundException ignored) {
        // Fall through to RealScale's own classpath.
      }
    }
    return Class.forName(name, false, IrisRenderCompatibility.class.getClassLoader());
  }

  /** Whether NeoForge reports Iris as loaded. */
  private static boolean irisModLoaded() {
    try {
      return ModList.get().isLoaded("iris");
    } catch (RuntimeException | LinkageError unavailable) {
      // Without mod discovery, Iris may still be installed; treat it as present.
      return true;
    }
  }

  public static State current() {
    // NO_IRIS is returned only when discovery reported Iris absent. A present Iris with missing
    // handles reports API_UNAVAILABLE.
    if (!API.present()) return new State(Mode.NO_IRIS, false);
    if (!API.available()) return new State(Mode.API_UNAVAILABLE, false);

    try {
      // A null Boolean result unboxes to NullPointerException, which is caught and reported as
      // API_UNAVAILABLE.
      boolean shaderPackInUse = (Boolean) API.shaderPackInUse().invoke(API.instance());
      // The shadow-pass flag is queried only with a shader pack in use and is otherwise false.
      boolean shadowPass = shaderPackInUse && (Boolean) API.renderingShadowPass().invoke(API.instance());
      return new State(
          shaderPackInUse ? Mode.SHADERPACK_ACTIVE : Mode.IRIS_NO_SHADERPACK,
          shadowPass);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      return new State(Mode.API_UNAVAILABLE, false);
    }
  }

  /** True when Iris's G-buffer projection getter and setter were found. */
  public static boolean hasNativeProjectionBridge() {
    return PROJECTION.available();
  }

  /** Iris's terrain vertex format, or null when it cannot be resolved. */
  public static VertexFormat terrainVertexFormat() {
    try {
      Class<?> formats = loadIrisClass("net.irisshaders.iris.vertices.IrisVertexFormats");
      Object format = formats.getField("TERRAIN").get(null);
      return format instanceof VertexFormat vertexFormat ? vertexFormat : null;
    } catch (ClassNotFoundException absent) {
      return null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return null;
    }
  }

  /**
   * Temporarily replaces Iris's G-buffer projection with a copy of {@code projection}. Returns a
   * scope that restores the previous projection on close, or null when no override was made.
   */
  public static ProjectionScope overrideGbufferProjection(Matrix4f projection) {
    if (projection == null || !PROJECTION.available()) return null;
    try {
      Object previous = PROJECTION.getter().invoke(PROJECTION.instance());
      // A null or non-matrix current value leaves nothing to restore, so no override is made.
      if (!(previous instanceof Matrix4fc matrix)) return null;
      // Both the saved and the installed matrices are copies, so later changes to the caller's or
      // Iris's matrix do not leak into either.
      Matrix4f original = new Matrix4f(matrix);
      PROJECTION.setter().invoke(PROJECTION.instance(), new Matrix4f(projection));
      return new ProjectionScope(PROJECTION.instance(), PROJECTION.setter(), original);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      return null;
    }
  }

  /** Restores the previous Iris projection once, on the first close. */
  public static final class ProjectionScope implements AutoCloseable {
    private final Object instance;
    private final Method setter;
    private final Matrix4f original;
    private boolean closed;

    private ProjectionScope(Object instance, Method setter, Matrix4f original) {
      this.instance = instance;
      this.setter = setter;
      this.original = original;
    }

    @Override
    public void close() {
      // Guards against restoring twice, so a second close cannot overwrite a projection set after
      // the first restore.
      if (closed) return;
      closed = true;
      try {
        setter.invoke(instance, original);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
        // Restore failures are logged instead of thrown, so close never throws.
        System.err.println(
            "[RealScale Iris Clipmap] failed to restore Iris G-buffer projection: "
                + failure.getClass().getSimpleName());
      }
    }
  }

  private record ProjectionAccess(Object instance, Method getter, Method setter) {
    private boolean available() {
      return instance != null && getter != null && setter != null;
    }

    private static ProjectionAccess discover() {
      try {
        Class<?> captured =
            loadIrisClass("net.irisshaders.iris.uniforms.CapturedRenderingState");
        Field instanceField = captured.getField("INSTANCE");
        Object instance = instanceField.get(null);
        Method getter = captured.getMethod("getGbufferProjection");
        Method setter = captured.getMethod("setGbufferProjection", Matrix4f.class);
        return new ProjectionAccess(instance, getter, setter);
      } catch (ClassNotFoundException absent) {
        // Either failure leaves all handles null, so hasNativeProjectionBridge reports false.
        return new ProjectionAccess(null, null, null);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
        return new ProjectionAccess(null, null, null);
      }
    }
  }

  public enum Mode {
    NO_IRIS,
    IRIS_NO_SHADERPACK,
    SHADERPACK_ACTIVE,
    API_UNAVAILABLE
  }

  /**
   * Detected Iris state. The Iris-native renderer is allowed only with an active shader pack; the
   * raw OpenGL renderer only without a shader pack and outside the shadow pass. Neither is allowed
   * when Iris is present but its API could not be reached.
   */
  public record State(Mode mode, boolean shadowPass) {
    public State {
      Objects.requireNonNull(mode, "mode");
    }

    public boolean allowsIrisNativeRenderer() {
      return mode == Mode.SHADERPACK_ACTIVE;
    }

    public boolean allowsRawOpenGlRenderer() {
      return !shadowPass && (mode == Mode.NO_IRIS || mode == Mode.IRIS_NO_SHADERPACK);
    }
  }

  private record ApiAccess(
      boolean present, Object instance, Method shaderPackInUse, Method renderingShadowPass) {
    private boolean available() {
      return instance != null && shaderPackInUse != null && renderingShadowPass != null;
    }

    private static ApiAccess discover() {
      try {
        Class<?> api = loadIrisClass(IRIS_API);
        Object instance = api.getMethod("getInstance").invoke(null);
        Method shaderPackInUse = api.getMethod("isShaderPackInUse");
        Method renderingShadowPass = api.getMethod("isRenderingShadowPass");
        return new ApiAccess(
            true, instance, shaderPackInUse, renderingShadowPass);
      } catch (ClassNotFoundException absent) {
        // The API class is missing; Iris still counts as present if ModList reports it loaded.
        return new ApiAccess(irisModLoaded(), null, null, null);
      } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
        // The class loaded but a member lookup or getInstance failed; Iris counts as present but
        // its API as unavailable.
        return new ApiAccess(true, null, null, null);
      }
    }
  }
}
