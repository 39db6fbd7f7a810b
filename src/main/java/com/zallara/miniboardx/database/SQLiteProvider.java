package com.zallara.miniboardx.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A SQLite file in the plugin folder. The driver ships with the server and is loaded by name.
 */
public final class SQLiteProvider implements DatabaseProvider {
    private final File file;

    public SQLiteProvider(File file) {
        this.file = file;
    }

    @Override
    public void initialize() throws SQLException, ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opening one connection creates the file and shows a broken path at start.
        getConnection().close();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    public String type() {
        return "sqlite";
    }

    @Override
    public String status() {
        return "SQLite connected (" + file.getName() + ")";
    }

    /**
     * Connections are closed by each caller, so nothing stays open here.
     */
    @Override
    public void close() {
    }
}
