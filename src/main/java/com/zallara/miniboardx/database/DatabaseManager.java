/*
 * Routes player scoreboard preferences and audit entries to a SQL database when one is configured
 * and reachable, and to data.yml otherwise. initialize() must run first: it always loads the YAML
 * store, then builds a provider and the two repositories, and on success copies newer data.yml
 * entries into the database. Each player accessor tries the repository while connected and, on an
 * SQLException, calls failToYaml and then serves the same request from YAML. The connected flag,
 * provider and repositories are shared state that failToYaml and closeProviderOnly reset together,
 * so later calls go straight to YAML.
 */
package com.zallara.miniboardx.database;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.util.JavaCompat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DatabaseManager {
    private final MiniBoardXPlugin plugin;
    private DatabaseProvider provider;
    private PlayerPreferenceRepository playerRepository;
    private AuditLogRepository auditRepository;
    private YamlDataFallback fallback;
    /**
     * True only between a successful initialize and the next failure switch or close; every
     * accessor checks it together with the repository field.
     */
    private boolean connected;
    /**
     * Shown by status(); initialize and failToYaml overwrite it, while close leaves the last value
     * in place.
     */
    private String status = "not initialized";

    public DatabaseManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void initialize() {
        // Releasing any earlier provider first lets initialize run again without leaving the
        // previous provider open.
        close();
        // The YAML store is loaded even when a database is used, because the player methods fall
        // back to it after a database failure.
        fallback = new YamlDataFallback(new File(plugin.getDataFolder(), "data.yml"));
        fallback.load();
        if (!plugin.getConfigManager().databaseEnabled()) {
            status = "YAML fallback (database disabled)";
            connected = false;
            return;
        }
        try {
            provider = createProvider();
            provider.initialize();
            playerRepository = new PlayerPreferenceRepository(provider);
            auditRepository = new AuditLogRepository(provider);
            playerRepository.initialize();
            auditRepository.initialize();
            connected = true;
            status = provider.status();
            migrateYamlIfNeeded();
            plugin.getLogger().info("MiniBoardX database connected: " + status);
        } catch (Exception ex) {
            connected = false;
            closeProviderOnly();
            status = "YAML fallback after database failure: " + ex.getMessage();
            plugin.getLogger().warning("MiniBoardX database failed. Using YAML fallback: " + ex.getMessage());
        }
    }

    public synchronized void close() {
        closeProviderOnly();
        connected = false;
    }

    public boolean isScoreboardEnabled(UUID uuid) {
        if (connected && playerRepository != null) {
            try {
                return playerRepository.isScoreboardEnabled(uuid);
            } catch (SQLException ex) {
                failToYaml(ex);
            }
        }
        return fallback.isEnabled(uuid);
    }

    /**
     * A successful database write returns early; data.yml is written only when not connected or
     * after the database write failed.
     */
    public void setScoreboardEnabled(UUID uuid, String name, boolean enabled) {
        if (connected && playerRepository != null) {
            try {
                playerRepository.setScoreboardEnabled(uuid, name, enabled);
                return;
            } catch (SQLException ex) {
                failToYaml(ex);
            }
        }
        try {
            fallback.setEnabled(uuid, name, enabled);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save YAML player preference: " + ex.getMessage());
        }
    }

    public void markSeen(UUID uuid, String name) {
        if (connected && playerRepository != null) {
            try {
                playerRepository.markSeen(uuid, name);
                return;
            } catch (SQLException ex) {
                failToYaml(ex);
            }
        }
        try {
            fallback.markSeen(uuid, name);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not update YAML player seen data: " + ex.getMessage());
        }
    }

    public List<PlayerPreference> listPlayers(String search, int limit) {
        if (connected && playerRepository != null) {
            try {
                return playerRepository.list(search, limit);
            } catch (SQLException ex) {
                failToYaml(ex);
            }
        }
        return fallback.list(search, limit);
    }

    /**
     * Audit entries live only in the database: when the audit option is off or the manager is on
     * YAML the entry is dropped, and a write error is logged without switching to YAML.
     */
    public void audit(String actor, String action, String ip, String details) {
        if (!plugin.getConfigManager().webAuditLog()) {
            return;
        }
        if (connected && auditRepository != null) {
            try {
                auditRepository.log(actor, action, ip, details);
            } catch (SQLException ex) {
                plugin.getLogger().warning("Could not write audit log: " + ex.getMessage());
            }
        }
    }

    /**
     * Unlike the player methods, a read error is only logged and does not call failToYaml.
     */
    public List<AuditLogEntry> listAudit(int limit) {
        if (connected && auditRepository != null) {
            try {
                return auditRepository.list(limit);
            } catch (SQLException ex) {
                plugin.getLogger().warning("Could not read audit log: " + ex.getMessage());
            }
        }
        return JavaCompat.list();
    }

    public boolean connected() { return connected; }
    /**
     * Reports "yaml" whenever not connected, even if a database type is configured.
     */
    public String type() { return connected && provider != null ? provider.type() : "yaml"; }
    public String status() { return status; }

    private DatabaseProvider createProvider() {
        // Lower-casing with Locale.ROOT makes "MySQL" or "MARIADB" match; every other value,
        // unknown ones included, selects SQLite.
        String type = plugin.getConfigManager().databaseType().toLowerCase(Locale.ROOT);
        if ("mysql".equals(type) || "mariadb".equals(type)) {
            return new MySQLProvider(
                type,
                plugin.getConfigManager().mysqlHost(),
                plugin.getConfigManager().mysqlPort(),
                plugin.getConfigManager().mysqlDatabase(),
                plugin.getConfigManager().mysqlUsername(),
                plugin.getConfigManager().mysqlPassword(),
                plugin.getConfigManager().mysqlUseSsl()
            );
        }
        // The SQLite file name from the config is placed inside the plugin data folder.
        File sqlite = new File(plugin.getDataFolder(), plugin.getConfigManager().sqliteFile());
        return new SQLiteProvider(sqlite);
    }

    /**
     * data.yml is copied, not removed, so this runs on every connected start. An entry is copied
     * only when its last-seen is newer than the player's row, so a change made in the database
     * since is kept; upsert keeps an existing row's first_seen and takes last_seen from data.yml.
     */
    private void migrateYamlIfNeeded() {
        File file = fallback.file();
        // There is nothing to migrate when data.yml is absent or empty, or when the repository was
        // not built.
        if (!file.exists() || file.length() == 0L || playerRepository == null) {
            return;
        }
        // The file is read again from disk rather than through the fallback's in-memory copy.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null || section.getKeys(false).isEmpty()) {
            return;
        }
        int migrated = 0;
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String name = section.getString(key + ".name", "");
                boolean enabled = section.getBoolean(key + ".enabled", true);
                // A missing last-seen reads as 0, so against an existing row with a non-negative
                // last_seen the entry is skipped.
                long lastSeen = section.getLong(key + ".last-seen", 0L);
                // Searching by the whole uuid finds only that player's row.
                List<PlayerPreference> stored = playerRepository.list(uuid.toString(), 1);
                // Example: a data.yml last-seen of 2000 against a row at 1500 is copied; against a
                // row at 2000 or 2500 it is skipped.
                if (!stored.isEmpty() && stored.get(0).lastSeen() >= lastSeen) continue;
                playerRepository.upsert(uuid, name, enabled, lastSeen);
                migrated++;
            } catch (Exception ex) {
                plugin.getLogger().warning("Skipping invalid data.yml player entry " + key + ": " + ex.getMessage());
            }
        }
        if (migrated > 0) {
            try {
                // The backup is written only when at least one entry was copied, and it replaces
                // any earlier backup.
                File backup = new File(plugin.getDataFolder(), "data.yml.migrated.bak");
                Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // This entry is recorded only when the audit option is on, since audit() checks it
                // first.
                audit("system", "database_migration", "local", "Migrated " + migrated + " player preference(s) from data.yml");
                plugin.getLogger().info("Migrated " + migrated + " MiniBoardX player preference(s) from data.yml to database.");
            } catch (IOException ex) {
                plugin.getLogger().warning("Migrated data.yml but could not create backup: " + ex.getMessage());
            }
        }
    }

    /**
     * Switching is controlled by databaseFallbackToYaml: when on, connected, provider and
     * repositories are cleared at once and the manager stays on YAML until initialize runs again;
     * when off, connected stays true and the next call tries the database again.
     */
    private void failToYaml(SQLException ex) {
        if (plugin.getConfigManager().databaseFallbackToYaml()) {
            plugin.getLogger().warning("Database operation failed; switching to YAML fallback: " + ex.getMessage());
            connected = false;
            closeProviderOnly();
            status = "YAML fallback after database failure: " + ex.getMessage();
        } else {
            plugin.getLogger().warning("Database operation failed: " + ex.getMessage());
        }
    }

    /**
     * Clearing the repositories along with the provider keeps the accessor guards from reaching a
     * closed provider.
     */
    private void closeProviderOnly() {
        if (provider != null) {
            provider.close();
        }
        provider = null;
        playerRepository = null;
        auditRepository = null;
    }
}
