// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the main thread, counted in ticks (20 a second). */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException;

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;

    void cancelTasks(Plugin plugin);
}
