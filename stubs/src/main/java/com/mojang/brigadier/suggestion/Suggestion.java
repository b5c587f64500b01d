// Stand-in for Mojang brigadier (not available here): a small working command parser, only the members this project calls.
package com.mojang.brigadier.suggestion;

/** One proposed text, replacing the input from start on. */
public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
