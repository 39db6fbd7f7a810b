package com.zallara.miniboardx.scheduler;

import org.bukkit.entity.Player;

/**
 * Runs the plugin's tasks on the thread that owns the server state: the main thread on Bukkit,
 * the global region or the player's own region on Folia. Delays and periods are in ticks.
 */
public interface SchedulerAdapter {
    void runTask(Runnable task);

    void runTaskLater(Runnable task, long delayTicks);

    ScheduledTaskHandle runTaskTimer(Runnable task, long delayTicks, long periodTicks);

    void runPlayerTask(Player player, Runnable task);

    void runPlayerTaskLater(Player player, Runnable task, long delayTicks);

    boolean isPrimaryThread();

    void cancelAll();

    /**
     * The adapter in use, "bukkit" or "folia".
     */
    String mode();
}
