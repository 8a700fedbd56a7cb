/*
 * Stand-in for the host's Brigadier library, holding only what the mod and the
 * server stand-in call.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the registered command trees, runs typed lines against them and completes the
 * argument being typed. Words on a line are separated by single spaces.
 */
public final class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    /**
     * Adds a command tree. A second tree with the same literal is merged into the first.
     * Returns the command's node in the tree.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return root.addChild(command.build());
    }

    /**
     * Parses a line (trimmed first) and runs the command of the last node it matches.
     * Returns that command's result; exceptions it throws propagate.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        StringReader reader = new StringReader(line, 0);
        String first = reader.readToken();
        CommandNode<S> command = null;
        for (CommandNode<S> child : root.getChildren()) {
            if (child.getName().equals(first) && child.canUse(source)) {
                command = child;
                break;
            }
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown command: " + first);
        }
        Result<S> result = descend(command, reader, source, new LinkedHashMap<>());
        if (result instanceof Failure<S> failure) {
            throw new CommandSyntaxException(failure.message());
        }
        Match<S> match = (Match<S>) result;
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /** The outcome of parsing the rest of a line below one node. */
    private sealed interface Result<S> permits Match, Failure {
    }

    /** The node whose command runs, with the arguments parsed on the way to it. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) implements Result<S> {
    }

    /** Why one way through the tree failed, and how far into the line it got. */
    private record Failure<S>(String message, int position) implements Result<S> {
    }

    /** Continues after {@code node} matched the text before the reader's cursor. */
    private Result<S> descend(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                return new Failure<>("Unknown or incomplete command: " + reader.getString(), reader.getCursor());
            }
            return new Match<>(node, arguments);
        }
        reader.skip();
        return parseChildren(node, reader, source, arguments);
    }

    /**
     * Tries each child visible to the source at the reader's cursor, literals first. Returns the
     * first full match; otherwise the failure that got furthest into the line, where an argument
     * that fails to parse beats "Incorrect argument" at the same place.
     */
    private Result<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        String line = reader.getString();
        Failure<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            if (reader.readToken().equals(child.getName())) {
                Result<S> result = descend(child, reader, source, arguments);
                if (result instanceof Failure<S> failure) {
                    best = further(best, failure);
                } else {
                    return result;
                }
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            try {
                value = child.getType().parse(reader, child.getName());
            } catch (CommandSyntaxException e) {
                best = further(best, new Failure<>(e.getMessage(), start));
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') {
                best = further(best, new Failure<>("Incorrect argument for command: " + line.substring(start), start));
                continue;
            }
            Map<String, Object> withValue = new LinkedHashMap<>(arguments);
            withValue.put(child.getName(), value);
            Result<S> result = descend(child, reader, source, withValue);
            if (result instanceof Failure<S> failure) {
                best = further(best, failure);
            } else {
                return result;
            }
        }
        return best != null ? best
                : new Failure<>("Incorrect argument for command: " + line.substring(start), start);
    }

    private static <S> Failure<S> further(Failure<S> best, Failure<S> candidate) {
        return best == null || candidate.position() > best.position() ? candidate : best;
    }

    /**
     * Completes the last, possibly partial, word of the line: literal children whose name starts
     * with what was typed, and arguments through their suggestion provider (none without one).
     * Only nodes visible to the source are offered. The result is sorted and has no duplicates.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = 0;
        while (start < input.length() && Character.isWhitespace(input.charAt(start))) {
            start++;
        }
        List<CompletableFuture<Suggestions>> found = new ArrayList<>();
        complete(root, input, start, source, new LinkedHashMap<>(), found);
        CompletableFuture<?>[] all = found.stream()
                .map(future -> future.handle((suggestions, error) -> suggestions))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(all).thenApply(done -> {
            Map<String, Suggestion> merged = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (CompletableFuture<?> future : all) {
                Suggestions suggestions = (Suggestions) future.join();
                if (suggestions != null) {
                    suggestions.getList().forEach(s -> merged.putIfAbsent(s.getText(), s));
                }
            }
            return new Suggestions(new ArrayList<>(merged.values()));
        });
    }

    private void complete(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
            List<CompletableFuture<Suggestions>> found) {
        String typed = input.substring(cursor);
        boolean lastWord = typed.indexOf(' ') < 0;
        SuggestionsBuilder literals = new SuggestionsBuilder(input, cursor);
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null || !child.canUse(source)) {
                continue;
            }
            if (lastWord) {
                if (child.getName().startsWith(typed)) {
                    literals.suggest(child.getName());
                }
            } else if (typed.substring(0, typed.indexOf(' ')).equals(child.getName())) {
                complete(child, input, cursor + child.getName().length() + 1, source, arguments, found);
            }
        }
        found.add(literals.buildFuture());
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null || !child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input, cursor);
            Object value = null;
            try {
                value = child.getType().parse(reader, child.getName());
            } catch (CommandSyntaxException e) {
                // Not a complete value: it can still be the word being typed.
            }
            if (value != null && reader.canRead() && reader.peek() == ' ') {
                Map<String, Object> withValue = new LinkedHashMap<>(arguments);
                withValue.put(child.getName(), value);
                complete(child, input, reader.getCursor() + 1, source, withValue, found);
            } else if (lastWord || value != null && !reader.canRead()) {
                SuggestionProvider<S> provider = child.getSuggestionProvider();
                if (provider == null) {
                    continue;
                }
                try {
                    CompletableFuture<Suggestions> future = provider.getSuggestions(
                            new CommandContext<>(source, arguments), new SuggestionsBuilder(input, cursor));
                    if (future != null) {
                        found.add(future);
                    }
                } catch (CommandSyntaxException e) {
                    // A provider that cannot suggest here offers nothing.
                }
            }
        }
    }
}
