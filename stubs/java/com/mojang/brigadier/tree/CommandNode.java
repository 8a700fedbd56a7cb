/*
 * Stand-in for the host's Brigadier library, holding only what the mod and the
 * server stand-in call.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * One node of the command tree: a literal word when {@link #getType()} is null, otherwise a
 * named argument. The dispatcher's root is a literal node with an empty name.
 */
public final class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
            SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    /** The argument type, or null for a literal. */
    public ArgumentType<?> getType() {
        return type;
    }

    /** Whether the node is visible to this source. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The command run when a line ends here, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** The argument's suggestion provider, or null. */
    public SuggestionProvider<S> getSuggestionProvider() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Adds a child. A child of the same name and kind that is already there absorbs the new
     * one's command (if it has one) and children instead. Returns the node now in the tree.
     */
    public CommandNode<S> addChild(CommandNode<S> node) {
        for (CommandNode<S> existing : children) {
            if (existing.name.equals(node.name) && (existing.type == null) == (node.type == null)) {
                if (node.command != null) {
                    existing.command = node.command;
                }
                for (CommandNode<S> child : node.children) {
                    existing.addChild(child);
                }
                return existing;
            }
        }
        children.add(node);
        return node;
    }
}
