// Stand-in for Fabric API's level render context: what a level render event hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    GameRenderer gameRenderer();

    LevelRenderState levelState();
}
