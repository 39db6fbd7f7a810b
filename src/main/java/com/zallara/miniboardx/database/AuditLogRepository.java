package com.zallara.miniboardx.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method borrows its own connection from the provider and closes it before returning. The
 * id is the previous highest plus one, because SQLite and MySQL spell auto-increment differently.
 */
public final class AuditLogRepository {
    private final DatabaseProvider provider;

    public AuditLogRepository(DatabaseProvider provider) {
        this.provider = provider;
    }

    public void initialize() throws SQLException {
        try (Connection connection = provider.getConnection()) {
            connection.createStatement().execute("CREATE TABLE IF NOT EXISTS mbx_audit_log (" +
                "id BIGINT PRIMARY KEY," +
                "created_at BIGINT NOT NULL," +
                "actor VARCHAR(64)," +
                "action VARCHAR(64) NOT NULL," +
                "ip VARCHAR(64)," +
                "details TEXT)");
        }
    }

    public void log(String actor, String action, String ip, String details) throws SQLException {
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "INSERT INTO mbx_audit_log(id, created_at, actor, action, ip, details) " +
                 "SELECT COALESCE(MAX(id), 0) + 1, ?, ?, ?, ?, ? FROM mbx_audit_log")) {
            statement.setLong(1, System.currentTimeMillis());
            statement.setString(2, actor);
            statement.setString(3, action);
            statement.setString(4, ip);
            statement.setString(5, details);
            statement.executeUpdate();
        }
    }

    /**
     * Newest first. A limit of 0 or below returns at most one entry.
     */
    public List<AuditLogEntry> list(int limit) throws SQLException {
        List<AuditLogEntry> entries = new ArrayList<>();
        try (Connection connection = provider.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT id, created_at, actor, action, ip, details FROM mbx_audit_log ORDER BY id DESC LIMIT ?")) {
            statement.setInt(1, Math.max(1, limit));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    entries.add(new AuditLogEntry(result.getLong(1), result.getLong(2), result.getString(3),
                        result.getString(4), result.getString(5), result.getString(6)));
                }
            }
        }
        return entries;
    }
}
