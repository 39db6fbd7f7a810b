/*
 * Holds the server's detected platform name, parsed Minecraft version and scoreboard feature set,
 * and reports them for logging and status output. Until detect runs, the fields keep placeholder
 * values: platform "Unknown", a version parsed from "unknown", and a conservative legacy feature
 * set without Folia scheduling. detect fills all three in order, because the feature set is
 * derived from the parsed version. The getters and snapshot then read whatever the last detect
 * stored.
 */
package com.zallara.miniboardx.compat;

import com.zallara.miniboardx.MiniBoardXPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;

public final class CompatibilityManager {
    private final MiniBoardXPlugin plugin;
    private String platform = "Unknown";
    private ServerVersion serverVersion = ServerVersion.parse("unknown");
    private FeatureSupport featureSupport = FeatureSupport.conservative(false);

    public CompatibilityManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Version parsing must come before feature detection, since ScoreboardCompatibility decides
     * hex and long-line support from the parsed version.
     */
    public void detect() {
        platform = PlatformDetector.detectPlatform();
        serverVersion = ServerVersion.parse(Bukkit.getVersion());
        featureSupport = ScoreboardCompatibility.detect(serverVersion, PlatformDetector.isFolia());
        plugin.getLogger().info("Compatibility mode: platform=" + platform
                + ", minecraft=" + serverVersion.display()
                + ", scoreboard=" + featureSupport.scoreboardAdapter()
                + ", hexColors=" + featureSupport.hexColors());
    }

    public String platform() {
        return platform;
    }

    public ServerVersion serverVersion() {
        return serverVersion;
    }

    public FeatureSupport features() {
        return featureSupport;
    }

    /**
     * Uses an insertion-ordered map so the keys come out in this fixed order when listed.
     * serverVersion and bukkitVersion are read live from Bukkit; the other values come from the
     * last detect call.
     */
    public Map<String, Object> snapshot() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("platform", platform);
        map.put("serverVersion", Bukkit.getVersion());
        map.put("minecraftVersion", serverVersion.display());
        map.put("bukkitVersion", Bukkit.getBukkitVersion());
        map.put("javaVersion", System.getProperty("java.version"));
        map.put("scoreboardAdapter", featureSupport.scoreboardAdapter());
        // The scheduler adapter may not exist yet when this runs, so a null adapter is reported as
        // "unknown" instead of being dereferenced.
        map.put("schedulerAdapter", plugin.getSchedulerAdapter() == null ? "unknown" : plugin.getSchedulerAdapter().mode());
        map.put("foliaDetected", featureSupport.foliaScheduling());
        map.put("hexColors", featureSupport.hexColors());
        map.put("longScoreboardLines", featureSupport.longScoreboardLines());
        map.put("scoreNumberHiding", featureSupport.scoreNumberHiding());
        map.put("modernTeamApi", featureSupport.modernTeamApi());
        map.put("teamPrefixLimit", featureSupport.teamPrefixLimit());
        map.put("teamSuffixLimit", featureSupport.teamSuffixLimit());
        return map;
    }
}
