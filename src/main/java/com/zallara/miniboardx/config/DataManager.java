/*
 * Keeps per-player scoreboard on/off flags, names and first and last seen times. When the plugin
 * has a database manager, every read and write is forwarded to it. Otherwise the data sits in
 * data.yml under players.<uuid>, is loaded lazily on first use, and is rewritten after each
 * change. All public methods are synchronized on the instance, so YAML reads and writes do not
 * interleave.
 */
package com.zallara.miniboardx.config;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.database.PlayerPreference;
import com.zallara.miniboardx.util.JavaCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player preferences, stored in data.yml unless a database manager is available.
 */
public final class DataManager {
    private final MiniBoardXPlugin plugin;
    /**
     * Resolved once, at construction, against the plugin's data folder.
     */
    private final File dataFile;
    /**
     * Null until load runs; ensureLoaded and save both check for this.
     */
    private YamlConfiguration data;

    public DataManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Creates the folder and an empty file when absent so later saves have a target. A creation
     * failure is only logged, and loading still proceeds.
     */
    public synchronized void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not create data.yml: " + ex.getMessage());
            }
        }
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    public synchronized void save() {
        // Saving before any load does nothing. With a database manager, its YAML fallback owns
        // data.yml and writes every change, so this stale copy must not overwrite it.
        if (data == null || plugin.getDatabaseManager() != null) return;
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save data.yml: " + ex.getMessage());
        }
    }

    /**
     * A player with no stored entry defaults to enabled.
     */
    public synchronized boolean isScoreboardEnabled(UUID uuid) {
        if (plugin.getDatabaseManager() != null) {
            return plugin.getDatabaseManager().isScoreboardEnabled(uuid);
        }
        ensureLoaded();
        return data.getBoolean("players." + uuid + ".enabled", true);
    }

    /**
     * Passes an empty name, which the overload below skips, so any stored name stays unchanged.
     */
    public synchronized void setScoreboardEnabled(UUID uuid, boolean enabled) {
        setScoreboardEnabled(uuid, "", enabled);
    }

    public synchronized void setScoreboardEnabled(UUID uuid, String name, boolean enabled) {
        if (plugin.getDatabaseManager() != null) {
            plugin.getDatabaseManager().setScoreboardEnabled(uuid, name, enabled);
            return;
        }
        ensureLoaded();
        // Only a non-blank name overwrites the stored one.
        if (name != null && !name.trim().isEmpty()) data.set("players." + uuid + ".name", name);
        data.set("players." + uuid + ".enabled", enabled);
        long now = System.currentTimeMillis();
        // first-seen is written once and then kept; last-seen is refreshed on every call.
        if (!data.contains("players." + uuid + ".first-seen")) data.set("players." + uuid + ".first-seen", now);
        data.set("players." + uuid + ".last-seen", now);
        save();
    }

    public synchronized void markSeen(UUID uuid, String name) {
        if (plugin.getDatabaseManager() != null) {
            plugin.getDatabaseManager().markSeen(uuid, name);
            return;
        }
        ensureLoaded();
        String path = "players." + uuid;
        data.set(path + ".name", name);
        // A new player starts enabled and an existing choice is left alone. Unlike
        // setScoreboardEnabled, this writes the name unconditionally.
        if (!data.contains(path + ".enabled")) data.set(path + ".enabled", true);
        long now = System.currentTimeMillis();
        if (!data.contains(path + ".first-seen")) data.set(path + ".first-seen", now);
        data.set(path + ".last-seen", now);
        save();
    }

    /**
     * Without a database, the search and limit are ignored and an empty list is returned.
     */
    public synchronized List<PlayerPreference> listPlayers(String search, int limit) {
        if (plugin.getDatabaseManager() != null) {
            return plugin.getDatabaseManager().listPlayers(search, limit);
        }
        return JavaCompat.list();
    }

    /**
     * Called only from synchronized methods; load is synchronized too, and Java monitors are
     * reentrant, so this call does not block.
     */
    private void ensureLoaded() {
        if (data == null) load();
    }
}
