// Stand-in for brigadier's CommandDispatcher: the command tree, and running a typed line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getLiteral());
    }

    /**
     * Follows the line's words down the tree, through nodes the source may use, and runs the last one's command.
     *
     * @return the command's result
     * @throws CommandSyntaxException when a word matches no usable node or the last node runs nothing
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        for (String word : input.trim().split(" +")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = child;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
