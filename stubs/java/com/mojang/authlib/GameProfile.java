/*
 * Stand-in for authlib (the host's account library): only what Weather Tracker and the server
 * stand-in call.
 */
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
