/*
 * Identifies the server software from class presence and from the Bukkit name and version strings.
 * Folia is recognised by its region scheduler class, and the others by substrings checked in a
 * fixed order so that more specific names win over the ones they contain.
 */
package com.zallara.miniboardx.compat;

import com.zallara.miniboardx.util.JavaCompat;

import java.util.Locale;

import org.bukkit.Bukkit;

public final class PlatformDetector {
    private PlatformDetector() {}

    public static String detectPlatform() {
        String name = Bukkit.getName();
        String version = Bukkit.getVersion();
        String combined = (name + " " + version).toLowerCase(Locale.ROOT);
        // Checked before any string test, so a server that has the region scheduler class reports
        // Folia even if its strings contain "purpur" or "paper".
        if (hasClass("io.papermc.paper.threadedregions.scheduler.RegionScheduler")) return "Folia";
        // Order matters: a string containing both "purpur" and "paper" resolves to Purpur, and one
        // containing both "paper" and "spigot" resolves to Paper.
        if (combined.contains("purpur")) return "Purpur";
        if (combined.contains("paper")) return "Paper";
        if (combined.contains("spigot")) return "Spigot";
        if (combined.contains("bukkit") || name.toLowerCase(Locale.ROOT).contains("craftbukkit")) return "Bukkit";
        // An unrecognised server reports its raw Bukkit name, or "Unknown" when that name is
        // blank.
        return JavaCompat.isBlank(name) ? "Unknown" : name;
    }

    /**
     * Runs the full detection again on every call instead of reusing an earlier result.
     */
    public static boolean isPaperLike() {
        String platform = detectPlatform();
        return platform.equals("Paper") || platform.equals("Purpur") || platform.equals("Folia");
    }

    public static boolean isFolia() {
        return hasClass("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
    }

    /**
     * Catches Throwable rather than only ClassNotFoundException, so linkage or initialisation
     * errors while loading also count as the class being absent.
     */
    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
