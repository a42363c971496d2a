// Stand-in for Minecraft's DyeColor: the dye colours, with the ARGB a beacon beam takes through them.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xFFF9FFFE), RED(0xFFB02E26);

    private final int textureDiffuseColor;

    DyeColor(int textureDiffuseColor) {
        this.textureDiffuseColor = textureDiffuseColor;
    }

    public int getTextureDiffuseColor() {
        return textureDiffuseColor;
    }
}
