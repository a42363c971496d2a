// Stand-in for Minecraft's TextureAtlasSprite: a sprite of the block atlas.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(SpriteContents contents) {
}
