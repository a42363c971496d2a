// Stand-in for Minecraft's SpriteIconButton: a button drawn as a sprite (icon only, or beside its text).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    protected final Identifier sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    protected SpriteIconButton(int width, int height, Component message, OnPress onPress,
            Identifier sprite, int spriteWidth, int spriteHeight) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        private boolean tooltip;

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
            this.sprite = sprite;
            this.spriteWidth = width;
            this.spriteHeight = height;
            return this;
        }

        /** The message doubles as the tooltip. */
        public Builder withTootip() {
            this.tooltip = true;
            return this;
        }

        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(width, height, message, onPress, sprite, spriteWidth, spriteHeight);
            if (tooltip) button.setTooltip(Tooltip.create(message));
            return button;
        }
    }
}
