// Stand-in for Sodium's DefaultChunkRenderer: binds a terrain pipeline and the section times to a pass (no chunk geometry is held here).
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class DefaultChunkRenderer {
    public void render(RenderPass pass, RenderPipeline pipeline, UniformBufferManager uniforms) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        pass.setUniform("u_SectionTimeInfo", uniforms.getSectionTimeInfo());
    }
}
