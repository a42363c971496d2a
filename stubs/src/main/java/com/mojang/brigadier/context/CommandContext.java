// Stand-in for brigadier's CommandContext: the source running a command.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
