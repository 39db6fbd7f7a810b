package com.zallara.miniboardx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A MySQL or MariaDB server reached with the MySQL driver the server ships, loaded by name.
 */
public final class MySQLProvider implements DatabaseProvider {
    private final String type;
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final boolean useSsl;

    public MySQLProvider(String type, String host, int port, String database, String username, String password, boolean useSsl) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.useSsl = useSsl;
    }

    @Override
    public void initialize() throws SQLException, ClassNotFoundException {
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            // Older servers ship the driver under its former name.
            Class.forName("com.mysql.jdbc.Driver");
        }
        getConnection().close();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl, username, password);
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String status() {
        return type + " connected (" + host + ":" + port + "/" + database + ")";
    }

    @Override
    public void close() {
    }
}
