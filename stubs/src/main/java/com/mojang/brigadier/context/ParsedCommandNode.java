// Stand-in for Mojang brigadier (not available here): a small working command parser, only the members this project calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser passed on the way to a command. */
public record ParsedCommandNode<S>(CommandNode<S> getNode) {
}
