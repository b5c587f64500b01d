// Stand-in for Mojang brigadier (not available here): a small working command parser, only the members this project calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) { this.suggestions = suggestions; }

    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /**
     * Brigadier widens merged suggestions to a common range and sorts them, while this stub only
     * drops duplicates and keeps the first-seen order.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions suggestions : input) {
            for (Suggestion suggestion : suggestions.getList()) {
                if (!all.contains(suggestion)) all.add(suggestion);
            }
        }
        return new Suggestions(all);
    }
}
