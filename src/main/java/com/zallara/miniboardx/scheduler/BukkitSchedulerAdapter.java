package com.zallara.miniboardx.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything runs on the main thread, player tasks included.
 */
final class BukkitSchedulerAdapter implements SchedulerAdapter {
    private final Plugin plugin;

    BukkitSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runTask(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public void runTaskLater(Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTaskHandle runTaskTimer(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    @Override
    public void runPlayerTask(Player player, Runnable task) {
        runTask(task);
    }

    @Override
    public void runPlayerTaskLater(Player player, Runnable task, long delayTicks) {
        runTaskLater(task, delayTicks);
    }

    @Override
    public boolean isPrimaryThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void cancelAll() {
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    @Override
    public String mode() {
        return "bukkit";
    }
}
