// Stand-in for Fabric API's LevelTerrainRenderContext: the context of the level render events around the terrain.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelTerrainRenderContext(GameRenderer gameRenderer, LevelRenderState levelState) implements LevelRenderContext {
}
