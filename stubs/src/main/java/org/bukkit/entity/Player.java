// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Bukkit's Player also extends HumanEntity and more, but here it extends only OfflinePlayer and
 * CommandSender.
 */
public interface Player extends OfflinePlayer, CommandSender {
    String getDisplayName();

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

    boolean isOnline();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;
}
