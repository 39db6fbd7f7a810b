// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The running server. */
public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    ScoreboardManager getScoreboardManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    /** A command declared in a plugin.yml, by name or alias; null when there is none. */
    PluginCommand getPluginCommand(String name);
}
