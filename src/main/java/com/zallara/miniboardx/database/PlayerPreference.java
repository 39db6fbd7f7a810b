/*
 * Immutable snapshot of one player's scoreboard toggle and seen times, built by both the database
 * repository and the YAML store and read through its accessors.
 */
package com.zallara.miniboardx.database;

import java.util.UUID;

public final class PlayerPreference {
    private final UUID uuid;
    private final String name;
    private final boolean scoreboardEnabled;
    /**
     * Seen times are System.currentTimeMillis values, or 0 for a YAML entry that lacks them.
     */
    private final long firstSeen;
    private final long lastSeen;

    public PlayerPreference(UUID uuid, String name, boolean scoreboardEnabled, long firstSeen, long lastSeen) {
        this.uuid = uuid;
        this.name = name;
        this.scoreboardEnabled = scoreboardEnabled;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public boolean scoreboardEnabled() { return scoreboardEnabled; }
    public long firstSeen() { return firstSeen; }
    public long lastSeen() { return lastSeen; }
}
