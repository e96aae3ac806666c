// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (host API); not RealScale code.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;

    public GameProfile(UUID id, String name) {
        this.id = id;
    }

    public UUID getId() { return id; }
}
