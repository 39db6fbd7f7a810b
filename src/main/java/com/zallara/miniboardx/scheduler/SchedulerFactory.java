package com.zallara.miniboardx.scheduler;

import com.zallara.miniboardx.compat.FoliaDetector;

import org.bukkit.plugin.Plugin;

public final class SchedulerFactory {
    private SchedulerFactory() {}

    /**
     * Folia has no Bukkit scheduler, so its region schedulers are used whenever they exist.
     */
    public static SchedulerAdapter create(Plugin plugin) {
        return FoliaDetector.detected() ? new FoliaSchedulerAdapter(plugin) : new BukkitSchedulerAdapter(plugin);
    }
}
