// Stand-in for Minecraft's BakedQuad: one face of a block model with its sprite and whether it takes the biome tint.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public record BakedQuad(MaterialInfo materialInfo) {
    public record MaterialInfo(TextureAtlasSprite sprite, boolean isTinted) {
    }
}
