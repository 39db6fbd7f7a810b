/*
 * Contract for a database backend: initialize once, then hand out JDBC connections and report type
 * and status; close throws no checked exception.
 */
package com.zallara.miniboardx.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseProvider extends AutoCloseable {
    void initialize() throws SQLException, ClassNotFoundException;
    Connection getConnection() throws SQLException;
    String type();
    String status();
    @Override
    void close();
}
