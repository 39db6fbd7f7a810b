// Stand-in for a real server: a player connected to the stand-in server (joined from its console).
package com.zallara.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player with fixed stats: health 20 of 20, level 0, no experience, survival mode, standing at
 * 0/64/0 in "world". Every message it is sent is recorded.
 */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final List<String> messages = new ArrayList<String>();
    private volatile boolean online = true;
    private volatile Scoreboard scoreboard;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        this.op = op;
    }

    void goOffline() {
        online = false;
    }

    /** Every message this player was sent, as sent (colour codes kept). */
    public List<String> getReceivedMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    /** The player's latency in milliseconds: always 0 here. */
    public int getPing() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public double getHealth() {
        return 20.0D;
    }

    @Override
    @Deprecated
    public double getMaxHealth() {
        return 20.0D;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public float getExp() {
        return 0.0F;
    }

    @Override
    public Location getLocation() {
        return new Location(getWorld(), 0.0D, 64.0D, 0.0D);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.plugins().hasPermission(node, op);
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) {
            return;
        }
        synchronized (messages) {
            messages.add(message);
        }
        server.deliver(this, message);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
