// Stand-in for Minecraft's MutableComponent: a component whose formatting can be added to.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** Styles the text; text is shown plain here, so the formats are not kept. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(contents);
    }

    @Override
    public String toString() {
        return getString();
    }
}
