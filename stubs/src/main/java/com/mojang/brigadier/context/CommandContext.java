// Stand-in for Mojang brigadier's com.mojang.brigadier.context.CommandContext (host API); not RealScale code.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
    private final S source;

    public CommandContext(S source, String input) {
        this.source = source;
    }

    public S getSource() { return source; }
}
