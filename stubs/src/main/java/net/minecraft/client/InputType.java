// Stand-in for Minecraft's InputType: how the player last moved the focus, which decides whether focus is drawn.
package net.minecraft.client;

public enum InputType {
    KEYBOARD_TAB
}
