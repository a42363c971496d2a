// Stand-in for brigadier's CommandNode: a literal word in the command tree, who may use it, what it runs and the words after it.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class CommandNode<S> {
    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** A second node of the same word merges into the first: its children join, its command wins if it has one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.literal);
        if (existing == null) {
            children.put(node.literal, node);
            return;
        }
        CommandNode<S> merged = new CommandNode<>(node.literal, existing.requirement,
                node.command != null ? node.command : existing.command);
        existing.children.values().forEach(merged::addChild);
        node.children.values().forEach(merged::addChild);
        children.put(node.literal, merged);
    }
}
