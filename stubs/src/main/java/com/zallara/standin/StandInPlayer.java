// Stand-in server: a player joined from the console, with fixed stats (health 20/20, level 0, survival, at 0/64/0).
package com.zallara.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    volatile boolean online = true;
    private volatile Scoreboard scoreboard;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    /** Latency in milliseconds, which the plugin reads by reflection: always 0 here. */
    public int getPing() {
        return 0;
    }

    /** Folia's scheduler for this player, which the plugin reaches by reflection on a --folia server. */
    public EntityScheduler getScheduler() {
        return server.scheduler.entity(this);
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
        // Always 20, whatever happens to the player, where a Bukkit player reports its current
        // health.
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
        // A new location at 0/64/0 on every call, where a Bukkit player gives its current
        // position.
        return new Location(getWorld(), 0.0D, 64.0D, 0.0D);
    }

    @Override
    public World getWorld() {
        return server.world;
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
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.plugins.hasPermission(node, op);
    }

    @Override
    public void sendMessage(String message) {
        server.deliver(this, message);
    }
}
