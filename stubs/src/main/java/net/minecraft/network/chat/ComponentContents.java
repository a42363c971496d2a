// Stand-in for Minecraft's ComponentContents: what a component says, before styling.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The contents as text in the current language. */
    String text();
}
