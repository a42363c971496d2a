// Stand-in for Minecraft's SpriteIconButton: a button drawn as a sprite (icon only, or beside its text); the stand-in
// draws nothing, so the sprite and the tooltip are not kept.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    protected SpriteIconButton(int width, int height, Component message, OnPress onPress) {
        super(0, 0, width, height, message, onPress);
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;

        public Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(Identifier sprite, int width, int height) {
            return this;
        }

        /** The message doubles as the tooltip. */
        public Builder withTootip() {
            return this;
        }

        public SpriteIconButton build() {
            return new SpriteIconButton(width, height, message, onPress);
        }
    }
}
