// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

/** A player who is (or was) connected. */
public interface Player extends OfflinePlayer, CommandSender {
    @Override
    String getName();

    String getDisplayName();

    @Override
    UUID getUniqueId();

    double getHealth();

    @Deprecated
    double getMaxHealth();

    int getLevel();

    float getExp();

    Location getLocation();

    World getWorld();

    GameMode getGameMode();

    boolean isOp();

    @Override
    boolean isOnline();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

    @Override
    boolean hasPermission(String name);

    @Override
    void sendMessage(String message);
}
