// Stand-in for Mojang brigadier's com.mojang.brigadier.tree.CommandNode (host API); not RealScale code.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

/** A literal word of a command, its command if it ends one, and the words that may follow. */
public final class CommandNode<S> {
    private final String name;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, Command<S> command) {
        this.name = name;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Iterable<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }
}
