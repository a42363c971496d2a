package dev.alrarex.dev;

import dev.alrarex.VoxelClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Starts the optional dev tooling when the game runs in the development environment, and leaves a
 * release install untouched.
 *
 * <p>It is best-effort throughout: a tool class that is missing or fails to start logs a warning and
 * is skipped, so a tooling problem never prevents the game from starting.
 */
public final class DevToolLoader {
  /** Index resource listing the tool classes to start, one per line. */
  static final String INDEX = "alrarex-dev-tools.txt";

  /** Static boolean entry point every indexed tool class exposes. */
  static final String ENTRY_POINT = "install";

  private DevToolLoader() {}

  /**
   * Starts the dev tooling, but only in the development environment.
   *
   * @return {@code true} if some started tool's entry point returned {@code true}, {@code false}
   *     otherwise (always {@code false} outside development)
   */
  public static boolean installClientTools() {
    // Outside development nothing is loaded or started, so a release install never reads the
    // index.
    if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
      return false;
    }
    return installAll(DevToolLoader.class.getClassLoader());
  }

  /**
   * Starts each tool named by the dev index on the given class loader.
   *
   * @return {@code true} if some started tool's entry point returned {@code true}
   */
  static boolean installAll(ClassLoader classes) {
    boolean drawsLods = false;
    for (String name : DevIndex.lines(classes, INDEX)) {
      // Non-short-circuit OR, so every indexed tool still starts after one has returned true.
      drawsLods |= start(name, classes);
    }
    return drawsLods;
  }

  /**
   * Looks up one indexed tool by name on the given class loader and invokes its
   * {@link #ENTRY_POINT} reflectively; a missing or failing tool is logged and skipped.
   *
   * @return the entry point's result, or {@code false} if the tool could not be started
   */
  private static boolean start(String name, ClassLoader classes) {
    Class<?> tool;
    try {
      // Loads without initializing; a failing static initializer then surfaces at the invoke as a
      // LinkageError and is logged below.
      tool = Class.forName(name, false, classes);
    } catch (ClassNotFoundException | LinkageError e) {
      VoxelClient.LOGGER.warn("Dev tool {} is named in {} but is not on the class path; skipped", name, INDEX);
      return false;
    }
    try {
      Method entry = tool.getMethod(ENTRY_POINT);
      // A wrong signature is turned into NoSuchMethodException so it takes the same warn-and-skip
      // path; the boolean check also keeps the cast below from failing.
      if (!Modifier.isStatic(entry.getModifiers()) || entry.getReturnType() != boolean.class) {
        throw new NoSuchMethodException(name + "." + ENTRY_POINT + " is not a static boolean method");
      }
      return (boolean) entry.invoke(null);
    } catch (InvocationTargetException e) {
      // Logs the tool's own exception rather than the reflective wrapper.
      VoxelClient.LOGGER.warn("Dev tool {} failed to start", name, e.getCause());
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      VoxelClient.LOGGER.warn("Dev tool {} failed to start", name, e);
    }
    return false;
  }
}
