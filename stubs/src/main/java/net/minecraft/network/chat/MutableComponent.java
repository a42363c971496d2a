// Stand-in for Minecraft's MutableComponent: a component whose formatting can be added to.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(Set.of(formats));
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents);
        copy.style.addAll(style);
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }
}
