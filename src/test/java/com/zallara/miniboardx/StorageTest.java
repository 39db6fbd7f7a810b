/*
 * Stores each player's board toggle and checks where it ends up. That is SQLite by default,
 * data.yml when the database is off or cannot be reached, or MariaDB. It also checks that players
 * already in data.yml are copied into the database on start. Rows are read directly over JDBC by
 * the UUID the plugin uses for each name.
 */
package com.zallara.miniboardx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player preferences in SQLite, in data.yml, and the copy from one to the other. */
class StorageTest {
    @TempDir
    Path root;

    /**
     * The rows are looked up by this name-based UUID of "OfflinePlayer:" plus the name, so it has
     * to match the UUID the plugin stores for that player.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Boolean storedToggle(TestServer server, String name) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + server.file("database.db"));
             ResultSet result = connection.createStatement().executeQuery(
                     "SELECT scoreboard_enabled FROM mbx_players WHERE uuid='" + uuid(name) + "'")) {
            // null means there is no row, which keeps a missing player apart from one stored as
            // false.
            return result.next() ? result.getBoolean(1) : null;
        }
    }

    @Test
    void sqliteStoresTheToggle() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Alice");
            server.run("as Alice mbx off");
            // The toggle is written at once, so it shows up without a restart or disable.
            assertEquals(Boolean.FALSE, storedToggle(server, "Alice"));
            server.run("as Alice mbx on");
            assertEquals(Boolean.TRUE, storedToggle(server, "Alice"));
        }
    }

    @Test
    void disabledDatabaseKeepsTheToggleInDataYmlAcrossRestart() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // With the database off, storage is data.yml, which database status reports as yaml.
            server.editConfig("database:\n  enabled: true", "database:\n  enabled: false");
            server.start().run("join Alice");
            assertTrue(server.run("mbx database status").contains("Type: yaml"));
            server.run("as Alice mbx off");
            server.restart();
            // The restart saves data.yml, and after rejoining, the toggle is still off.
            assertTrue(TestServer.read(server.file("data.yml")).contains("enabled: false"));
            server.run("join Alice");
            assertTrue(server.run("as Alice mbx off").contains("already off"));
        }
    }

    /** Needs the MariaDB that .ci/run installs: database miniboardx, user mbx, password mbx. */
    @Test
    void mariadbStoresTheToggle() throws Exception {
        try (TestServer server = new TestServer(root);
             Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/miniboardx", "mbx", "mbx")) {
            // Dropping the three tables makes each run start from an empty schema that the plugin
            // has to create.
            connection.createStatement().execute("DROP TABLE IF EXISTS mbx_players, mbx_meta, mbx_audit_log");
            server.editConfig("type: sqlite", "type: mariadb");
            server.editConfig("username: root\n    password: ''", "username: mbx\n    password: mbx");
            server.start().run("join Alice");
            assertTrue(server.run("mbx database status").contains("Connected: true"));
            server.run("as Alice mbx off");
            try (ResultSet result = connection.createStatement().executeQuery(
                    "SELECT scoreboard_enabled FROM mbx_players WHERE uuid='" + uuid("Alice") + "'")) {
                assertTrue(result.next() && !result.getBoolean(1));
            }
        }
    }

    @Test
    void unreachableMysqlFallsBackToDataYml() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.editConfig("type: sqlite", "type: mysql");
            // Port 1 gives the plugin no database to reach, so it has to fall back and report why.
            server.editConfig("port: 3306", "port: 1");
            server.start().run("join Alice");
            String status = server.run("mbx database status");
            assertTrue(status.contains("Type: yaml") && status.contains("Connected: false")
                    && status.contains("YAML fallback after database failure"), status);
            server.run("as Alice mbx off");
            assertTrue(TestServer.read(server.file("data.yml")).contains("enabled: false"));
        }
    }

    @Test
    void dataYmlPlayersAreCopiedIntoTheDatabase() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // data.yml is written before start with Dave turned off, so the first start has
            // something to migrate.
            Files.write(server.file("data.yml"), ("players:\n  " + uuid("Dave") + ":\n    name: Dave\n    enabled: false\n")
                    .getBytes(StandardCharsets.UTF_8));
            server.start();
            // After copying, the old data.yml is kept under a new name, and Dave's off state is in
            // SQLite.
            assertTrue(Files.exists(server.file("data.yml.migrated.bak")));
            assertEquals(Boolean.FALSE, storedToggle(server, "Dave"));
            server.run("join Dave");
            server.ticks(25);
            assertEquals("(no sidebar)", server.run("board Dave"));
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + server.file("database.db"));
                 ResultSet audit = connection.createStatement().executeQuery("SELECT action FROM mbx_audit_log")) {
                // The migration leaves a database_migration row in the audit log.
                assertTrue(audit.next() && audit.getString(1).equals("database_migration"));
            }
            server.run("as Dave mbx on");
            // After migration, changes go to the database and survive a restart.
            server.restart();
            assertEquals(Boolean.TRUE, storedToggle(server, "Dave"));
        }
    }
}
