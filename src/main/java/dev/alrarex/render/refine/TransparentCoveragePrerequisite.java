/*
 * When block refinement is on and the requested program is stored under a SOLID or CUTOUT enum
 * key, compiles the program stored under TRANSLUCENT first by reflectively calling its
 * compile(GpuDevice). The Method is looked up once and cached. Reflective and linkage failures are
 * caught and logged once per distinct message.
 */
package dev.alrarex.render.refine;

import com.mojang.renderpearl.api.device.GpuDevice;

import dev.alrarex.VoxelClient;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * When block refinement is enabled and an opaque terrain program (SOLID or CUTOUT) is
 * requested, compiles the TRANSLUCENT program first. A failure is logged once per reason.
 */
public final class TransparentCoveragePrerequisite {
    /**
     * Two threads may both resolve this on first use; each stores the same public method.
     */
    private static volatile Method compile;
    /**
     * Keys are failure.toString(), so a failure whose text differs logs again.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private TransparentCoveragePrerequisite() {}

    public static void prepare(Map<?, ?> programs, Object requested, GpuDevice device) {
        if (!RefinementUniforms.enabled()) return;
        boolean countsOpaqueBoundary = false;
        Object transparent = null;
        for (Map.Entry<?, ?> entry : programs.entrySet()) {
            // Non-enum keys are skipped; passes are matched by constant name, not by enum type.
            if (!(entry.getKey() instanceof Enum<?> pass)) continue;
            // The requested program is matched by identity, so it must be the very object stored
            // in the map.
            if ((pass.name().equals("SOLID") || pass.name().equals("CUTOUT"))
                    && entry.getValue() == requested) countsOpaqueBoundary = true;
            if (pass.name().equals("TRANSLUCENT")) transparent = entry.getValue();
        }
        if (!countsOpaqueBoundary || transparent == null) return;
        try {
            Method method = compile;
            if (method == null) {
                method = Class.forName("dev.vitrail.render.TerrainProgram").getMethod("compile", GpuDevice.class);
                compile = method;
            }
            // An exception thrown inside compile arrives as InvocationTargetException, which the
            // catch below takes.
            method.invoke(transparent, device);
        } catch (ReflectiveOperationException | LinkageError failure) {
            String message = failure.toString();
            if (WARNED.add(message)) VoxelClient.LOGGER.warn(
                "Block refinement: transparent coverage preflight unavailable; opaque shaders keep their coverage: {}", message);
        }
    }
}
