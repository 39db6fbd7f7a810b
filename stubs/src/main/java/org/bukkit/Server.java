// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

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
}
