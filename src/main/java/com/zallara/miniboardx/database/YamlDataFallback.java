/*
 * Keeps player preferences in a YAML file under players.<uuid> with name, enabled, first-seen and
 * last-seen keys, serving as the store when the database is off or has failed. Every public method
 * synchronizes on the instance and loads the file on first use if load was not called. Each write
 * changes the in-memory copy and then saves the whole file.
 */
package com.zallara.miniboardx.database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class YamlDataFallback {
    private final File file;
    private YamlConfiguration data;

    public YamlDataFallback(File file) {
        this.file = file;
    }

    public synchronized void load() {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A missing file gives an empty configuration, so the first start works without data.yml.
        data = YamlConfiguration.loadConfiguration(file);
    }

    public synchronized void save() throws IOException {
        ensureLoaded();
        data.save(file);
    }

    public synchronized boolean isEnabled(UUID uuid) {
        ensureLoaded();
        // A player with no entry counts as enabled.
        return data.getBoolean("players." + uuid + ".enabled", true);
    }

    public synchronized void setEnabled(UUID uuid, String name, boolean enabled) throws IOException {
        ensureLoaded();
        String path = "players." + uuid;
        data.set(path + ".name", name);
        data.set(path + ".enabled", enabled);
        long now = System.currentTimeMillis();
        // first-seen is set once and never overwritten, while last-seen moves with every change.
        if (!data.contains(path + ".first-seen")) {
            data.set(path + ".first-seen", now);
        }
        data.set(path + ".last-seen", now);
        save();
    }

    public synchronized void markSeen(UUID uuid, String name) throws IOException {
        ensureLoaded();
        String path = "players." + uuid;
        data.set(path + ".name", name);
        // An existing toggle is kept; only a new player gets the enabled default.
        if (!data.contains(path + ".enabled")) {
            data.set(path + ".enabled", true);
        }
        long now = System.currentTimeMillis();
        if (!data.contains(path + ".first-seen")) {
            data.set(path + ".first-seen", now);
        }
        data.set(path + ".last-seen", now);
        save();
    }

    public synchronized List<PlayerPreference> list(String search, int limit) {
        ensureLoaded();
        List<PlayerPreference> players = new ArrayList<>();
        ConfigurationSection section = data.getConfigurationSection("players");
        if (section == null) {
            return players;
        }
        // Matching is a case-insensitive substring test on the uuid key or the name, and a blank
        // search matches every entry; entries come in file order, not by last-seen as in the
        // database list.
        String needle = search == null ? "" : search.toLowerCase();
        for (String key : section.getKeys(false)) {
            String name = section.getString(key + ".name", "");
            if (!(needle.trim().isEmpty() || key.toLowerCase().contains(needle) || name.toLowerCase().contains(needle))) {
                continue;
            }
            // A key that is not a UUID makes UUID.fromString throw out of list.
            players.add(new PlayerPreference(
                UUID.fromString(key),
                name,
                section.getBoolean(key + ".enabled", true),
                section.getLong(key + ".first-seen", 0L),
                section.getLong(key + ".last-seen", 0L)
            ));
            // The check follows the add, so a limit of 0 or below still returns one matching
            // entry, while a limit of 3 stops after the third.
            if (players.size() >= limit) {
                break;
            }
        }
        return players;
    }

    public File file() { return file; }

    private void ensureLoaded() {
        if (data == null) {
            load();
        }
    }
}
