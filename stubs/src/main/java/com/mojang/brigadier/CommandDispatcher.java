// Stand-in for Mojang brigadier (not available here): a small working command parser, only the members this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses a line down the tree and runs the command it ends on. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader reader, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, reader.getString());
        Attempt<S> best = parseNodes(root, reader, context);
        return new ParseResults<>(best.context, best.reader, best.error);
    }

    private record Attempt<S>(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {}

    /** Tries every child that the source may use; keeps the attempt that read furthest without error. */
    private Attempt<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Attempt<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getRelevantChildren(original)) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContextBuilder<S> childContext = context.copy();
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.error(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                continue;
            }
            childContext.withNode(child);
            Attempt<S> attempt;
            if (reader.canRead(2)) {
                reader.skip();
                // A redirect is simply followed here, whereas Brigadier also applies the node's
                // redirect modifier and forks when the command runs.
                attempt = child.getRedirect() != null
                        ? parseNodes(child.getRedirect(), reader, childContext)
                        : parseNodes(child, reader, childContext);
            } else {
                attempt = new Attempt<>(childContext, reader, null);
            }
            if (best == null || better(attempt, best)) best = attempt;
        }
        if (best != null) return best;
        CommandSyntaxException error = firstError;
        if (error == null && original.canRead()) {
            error = CommandSyntaxException.error(original, node == root ? "Unknown command" : "Incorrect argument for command");
        }
        return new Attempt<>(context, original, error);
    }

    private boolean better(Attempt<S> a, Attempt<S> b) {
        if ((a.error == null) != (b.error == null)) return a.error == null;
        return a.reader.getCursor() > b.reader.getCursor();
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            // This stub throws the first failing child's error even when several children failed,
            // whereas Brigadier throws a collected error only when there is exactly one and
            // otherwise an unknown-command or unknown-argument error.
            if (parse.getError() != null) throw parse.getError();
            throw CommandSyntaxException.error(parse.getReader(), "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build();
        Command<S> command = context.getCommand();
        if (command == null) {
            throw CommandSyntaxException.error(parse.getReader(), "Unknown or incomplete command");
        }
        return command.run(context);
    }

    /** Suggestions for the word under the end of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        // Suggestions here start after the last space of the whole input, unlike Brigadier, which
        // finds the node from the parsed nodes at the cursor, so a quoted argument holding a space
        // is completed from its middle.
        int start = input.lastIndexOf(' ') + 1;
        StringReader reader = new StringReader(input.substring(0, Math.max(0, start - 1)));
        CommandContextBuilder<S> context = new CommandContextBuilder<>(parse.getContext().getSource(), input);
        Attempt<S> prefix = start == 0 ? new Attempt<>(context, reader, null) : parseNodes(root, reader, context);
        CommandNode<S> parent = prefix.context.getNodes().isEmpty() ? root
                : prefix.context.getNodes().get(prefix.context.getNodes().size() - 1).getNode();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            futures.add(child.listSuggestions(prefix.context.build(), new SuggestionsBuilder(input, start)));
        }
        List<Suggestions> all = futures.stream().map(CompletableFuture::join).toList();
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }
}
