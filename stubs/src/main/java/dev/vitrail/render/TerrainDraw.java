// Stand-in for Vitrail's TerrainDraw: the pack's terrain programs per pass, compiled when prepared and bound to a pass when drawn.
package dev.vitrail.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;

public final class TerrainDraw {
    /** True while Vitrail's shadow pass draws. */
    private static boolean shadowing;

    private final Map<Pass, TerrainProgram> programs;

    public TerrainDraw(Map<Pass, TerrainProgram> programs) {
        this.programs = Map.copyOf(programs);
    }

    /** Compiles every program; false when any failed. */
    public boolean prepare(GpuDevice device) {
        boolean all = true;
        for (TerrainProgram program : programs.values()) {
            all &= program.compile(device);
        }
        return all;
    }

    public static void bind(RenderPass pass, RenderPipeline pipeline) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
    }

    /** The shadow pass, which draws the far terrain's light casters: the number of indices drawn. */
    public static long shadowPass() {
        shadowing = true;
        try {
            return DistantDraw.shadow();
        } finally {
            shadowing = false;
        }
    }

    public enum Pass {
        SOLID,
        CUTOUT,
        TRANSLUCENT
    }
}
