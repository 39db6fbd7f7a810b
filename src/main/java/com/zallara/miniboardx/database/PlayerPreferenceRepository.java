/*
 * Stores one row per player in the mbx_players table through connections taken from a
 * DatabaseProvider, writing rows with REPLACE INTO, which SQLite and MySQL both accept.
 * initialize() must run before the other methods so the tables exist. Every write goes through
 * upsert, which reads the existing first_seen and then rewrites the whole row. Each method opens
 * its own connection, so markSeen's read and write use two.
 */
package com.zallara.miniboardx.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayerPreferenceRepository {
    private final DatabaseProvider provider;

    public PlayerPreferenceRepository(DatabaseProvider provider) {
        this.provider = provider;
    }

    public void initialize() throws SQLException {
        try (Connection connection = provider.getConnection()) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS mbx_players (" +
                "uuid VARCHAR(36) PRIMARY KEY," +
                "name VARCHAR(64)," +
                "scoreboard_enabled BOOLEAN NOT NULL," +
                "first_seen BIGINT NOT NULL," +
                "last_seen BIGINT NOT NULL)");
            // `key` is quoted because MySQL and MariaDB reserve the word; SQLite accepts the quotes.
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS mbx_meta (`key` VARCHAR(64) PRIMARY KEY,value TEXT)");
            // ON CONFLICT ... DO UPDATE is SQLite upsert syntax; where it is rejected, as on
            // MySQL, the catch retries with REPLACE INTO. Either way schema_version ends as '1'.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO mbx_meta(`key`, value) VALUES('schema_version', '1') ON CONFLICT(`key`) DO UPDATE SET value=excluded.value")) {
                statement.executeUpdate();
            } catch (SQLException ex) {
                try (PreparedStatement fallbackStatement = connection.prepareStatement("REPLACE INTO mbx_meta(`key`, value) VALUES('schema_version', '1')")) {
                    fallbackStatement.executeUpdate();
                }
            }
        }
    }

    public boolean isScoreboardEnabled(UUID uuid) throws SQLException {
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT scoreboard_enabled FROM mbx_players WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // No row means the player never set a preference, which counts as enabled,
                // matching the YAML default.
                return !result.next() || result.getBoolean(1);
            }
        }
    }

    public void setScoreboardEnabled(UUID uuid, String name, boolean enabled) throws SQLException {
        // The toggle time becomes last_seen.
        upsert(uuid, name, enabled, System.currentTimeMillis());
    }

    public void markSeen(UUID uuid, String name) throws SQLException {
        Boolean existing = getExistingToggle(uuid);
        // An unknown player starts enabled; a known one keeps its stored toggle, so marking seen
        // never resets a disabled scoreboard.
        upsert(uuid, name, existing == null || existing, System.currentTimeMillis());
    }

    /**
     * now is written as last_seen; the migration passes data.yml's last-seen here instead of the
     * clock.
     */
    public void upsert(UUID uuid, String name, boolean enabled, long now) throws SQLException {
        try (Connection connection = provider.getConnection()) {
            // REPLACE deletes and reinserts the row, so first_seen is read first and written back;
            // without this it would reset to now on every update. Example: a row with first_seen
            // 100 upserted at 500 keeps first_seen 100 and gets last_seen 500.
            Long firstSeen = null;
            try (PreparedStatement select = connection.prepareStatement("SELECT first_seen FROM mbx_players WHERE uuid=?")) {
                select.setString(1, uuid.toString());
                try (ResultSet result = select.executeQuery()) {
                    if (result.next()) {
                        firstSeen = result.getLong(1);
                    }
                }
            }
            if (firstSeen == null) {
                firstSeen = now;
            }
            try (PreparedStatement statement = connection.prepareStatement(
                "REPLACE INTO mbx_players(uuid, name, scoreboard_enabled, first_seen, last_seen) VALUES(?, ?, ?, ?, ?)")) {
                statement.setString(1, uuid.toString());
                statement.setString(2, name);
                statement.setBoolean(3, enabled);
                statement.setLong(4, firstSeen);
                statement.setLong(5, now);
                statement.executeUpdate();
            }
        }
    }

    public List<PlayerPreference> list(String search, int limit) throws SQLException {
        List<PlayerPreference> players = new ArrayList<>();
        // A null or empty search gives "%%", which matches every row through the non-null uuid
        // column; % and _ typed in the search act as LIKE wildcards.
        String pattern = "%" + (search == null ? "" : search) + "%";
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT uuid, name, scoreboard_enabled, first_seen, last_seen FROM mbx_players " +
                 "WHERE name LIKE ? OR uuid LIKE ? ORDER BY last_seen DESC LIMIT ?")) {
            statement.setString(1, pattern);
            statement.setString(2, pattern);
            // A limit of 0 or below is raised to 1.
            statement.setInt(3, Math.max(1, limit));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    players.add(new PlayerPreference(
                        UUID.fromString(result.getString(1)),
                        result.getString(2),
                        result.getBoolean(3),
                        result.getLong(4),
                        result.getLong(5)
                    ));
                }
            }
        }
        return players;
    }

    /**
     * Returns null rather than false when no row exists, letting markSeen tell an unknown player
     * from one who turned the scoreboard off.
     */
    private Boolean getExistingToggle(UUID uuid) throws SQLException {
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT scoreboard_enabled FROM mbx_players WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getBoolean(1) : null;
            }
        }
    }
}
