/*
 * Runs the jobs a server owner uses on a fresh test server each time: default files and data,
 * drawing the board, help, reload, toggles, preview, debug, status, the web editor, backups, tab
 * completion, permissions, config migration, and ranks from other plugins. Each test edits
 * config.yml before start, or before a reload, to set up its case. It then drives console lines
 * ("join", "as <player> ...", "board", "tab") and reads their output.
 */
package com.zallara.miniboardx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs a server owner runs from the console and as players, through the stand-in server. */
class PluginJobsTest {
    @TempDir
    Path root;

    @Test
    void enableWritesDefaultsAndDisableSavesData() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // TestServer has already written config.yml, so deleting it makes start write the
            // bundled default.
            Files.delete(server.file("config.yml"));
            server.start();
            assertTrue(Files.exists(server.file("config.yml")));
            assertTrue(Files.exists(server.file("messages.yml")));
            assertTrue(Files.exists(server.file("database.db")));
            assertTrue(server.run("mbx status").contains("Scheduler: bukkit"));
            // data.yml is checked after stopping the server, since that is when disabling saves
            // it.
            server.close();
            assertTrue(Files.exists(server.file("data.yml")));
        }
    }

    @Test
    void joinedPlayerGetsAnimatedBoardWithPlaceholdersAndCutLines() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.editConfig("update-interval-ticks: 20", "update-interval-ticks: 5");
            server.editConfig("interval: 80", "interval: 5");
            // With a 12-character limit, "▪ RANK Pl..." is exactly 12 visible: 1+1+4+1+2 plus the
            // 3-dot suffix. "▪ NAME Alice" is also 12 (1+1+4+1+5), so it stays whole.
            server.editConfig("max-line-length: 30", "max-line-length: 12");
            server.start().run("join Alice");
            // Nothing is drawn at the moment of joining. The board appears only after the ticks
            // below.
            assertEquals("(no sidebar)", server.run("board Alice"));
            server.ticks(25);
            List<String> board = server.lines("board Alice");
            // The first line of "board" output is the title (titles() reads get(0)), so the count
            // of 14 includes it.
            assertEquals(14, board.size());
            assertTrue(board.contains("▪ NAME Alice"), board.toString());
            assertTrue(board.contains("▪ RANK Pl..."), board.toString());
            assertTrue(board.contains("▪ ❤ 20/20"), board.toString());
            assertTrue(board.contains("▪ ONLINE ..."), board.toString());
            Set<String> titles = server.titles("Alice");
            assertTrue(titles.contains("MiniBoardX") && titles.contains("NOVA V2"), titles.toString());
            server.run("quit Alice");
            // Quitting removes the player's board from the active count.
            assertTrue(server.run("mbx status").contains("Active boards: 0"));
        }
    }

    @Test
    void helpForNoWordsUnknownWordsAndHelp() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start();
            // No subcommand, an explicit help and an unknown word under the other alias all lead
            // to the same help text.
            for (String line : new String[]{"mbx", "mbx help", "miniboardx whatever"}) {
                assertTrue(server.run(line).contains("reload - Reload config"), line);
            }
        }
    }

    @Test
    void reloadAnswersFailedForABrokenConfigAndSuccessOnceMended() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start();
            assertTrue(server.run("mbx reload").contains("MiniBoardX reloaded."));
            // An overflow-mode outside truncate, warn and none makes reload report failure.
            // Putting it back lets the next reload succeed.
            server.editConfig("overflow-mode: truncate", "overflow-mode: sideways");
            assertTrue(server.run("mbx reload").contains("Reload failed"));
            server.editConfig("overflow-mode: sideways", "overflow-mode: truncate");
            assertTrue(server.run("mbx reload").contains("MiniBoardX reloaded."));
        }
    }

    @Test
    void toggleOffIsKeptAcrossRestartAndOnBringsTheBoardBack() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Alice");
            server.ticks(25);
            assertTrue(server.run("as Alice mbx toggle").contains("now off"));
            assertEquals("(no sidebar)", server.run("board Alice"));
            assertTrue(server.run("as Alice mbx off").contains("already off"));
            // The console is not a player, so toggle is refused there.
            assertTrue(server.run("mbx toggle").contains("Only players"));
            // The off state must come back from storage after the restart, not from memory.
            server.restart();
            server.run("join Alice");
            server.ticks(25);
            assertEquals("(no sidebar)", server.run("board Alice"));
            assertTrue(server.run("as Alice mbx on").contains("now on"));
            // Turning the board on draws it within 2 ticks, without the 25-tick wait used after a
            // join.
            server.ticks(2);
            assertTrue(server.run("board Alice").contains("▪ NAME Alice"));
        }
    }

    @Test
    void previewDrawsTheBoardWithoutWaitingForTheJoinDelay() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Alice");
            // Preview redraws at once, so 2 ticks are enough where a plain join needs 25.
            assertTrue(server.run("as Alice mbx preview").contains("redrawn"));
            server.ticks(2);
            assertTrue(server.run("board Alice").contains("▪ NAME Alice"));
        }
    }

    @Test
    void debugReportsAPlayerAndRefusesOneWhoIsNotOnline() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Alice");
            server.ticks(25);
            String debug = server.run("mbx debug Alice");
            assertTrue(debug.contains("Player: Alice") && debug.contains("Rank source: Fallback")
                    && debug.contains("Lines truncated: false"), debug);
            assertEquals("That player is not online.", server.run("mbx debug Nobody"));
        }
    }

    @Test
    void statusVersionAndDatabaseStatus() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start();
            String status = server.run("mbx status");
            assertTrue(status.contains("Platform: StandIn") && status.contains("Database: sqlite"), status);
            String version = server.run("mbx version");
            assertTrue(version.contains("Plugin: 1.0.0") && version.contains("Minecraft: 1.20.4"), version);
            String database = server.run("mbx database status");
            assertTrue(database.contains("Type: sqlite") && database.contains("Connected: true"), database);
        }
    }

    @Test
    void webStopStartAndUrl() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start();
            // webPort is the free port that TestServer wrote into config.yml.
            assertTrue(server.run("mbx web").contains("URL: http://localhost:" + server.webPort));
            assertTrue(server.run("mbx web stop").contains("Web editor stopped."));
            assertTrue(server.run("mbx web url").contains("Status: offline"));
            assertTrue(server.run("mbx web start").contains("started on 127.0.0.1:" + server.webPort));
            assertTrue(server.run("mbx web restart").contains("Status: online"));
        }
    }

    @Test
    void backupCreateKeepsOnlyTheNewest() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.editConfig("keep-last: 30", "keep-last: 2");
            server.start();
            for (int i = 0; i < 3; i++) {
                assertTrue(server.run("mbx backup create").contains("Config backup created"));
                // Waiting 1.1 s puts the three creates in different seconds. With keep-last 2,
                // three creates leave two files.
                Thread.sleep(1100);
            }
            File[] backups = server.file("backups").toFile().listFiles();
            assertEquals(2, backups.length);
        }
    }

    @Test
    void tabCompletesSubcommandsActionsAndPlayers() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Alice");
            // Matching ignores case, so "RE" finds reload. Several matches come back one per line,
            // as "start" and "stop" do for "s".
            assertEquals("reload", server.run("tab mbx RE"));
            assertEquals("start\nstop", server.run("tab mbx web s"));
            assertEquals("Alice", server.run("tab mbx debug a"));
            // toggle takes no further argument, so nothing is offered.
            assertEquals("", server.run("tab mbx toggle x"));
        }
    }

    @Test
    void subcommandsNeedTheirNodeOrAdmin() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Bob");
            server.run("join Carol op");
            // Bob is not an operator: he lacks the nodes for reload and backup but may still
            // preview. Carol joins as operator and reaches status.
            assertTrue(server.run("as Bob mbx reload").contains("do not have permission"));
            assertTrue(server.run("as Bob mbx backup create").contains("do not have permission"));
            assertTrue(server.run("as Bob mbx preview").contains("redrawn"));
            assertTrue(server.run("as Carol mbx status").contains("Active boards"));
        }
    }

    @Test
    void oldConfigIsBackedUpAndMigratedToVersionFive() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // An older config-version triggers migration to 5, and the old file is kept as the
            // only backup.
            server.editConfig("config-version: 5", "config-version: 3");
            server.start();
            assertTrue(server.config().contains("config-version: 5"));
            File[] backups = server.file("backups").toFile().listFiles();
            assertEquals(1, backups.length);
            assertTrue(TestServer.read(backups[0].toPath()).contains("config-version: 3"));
            assertTrue(server.run("mbx reload").contains("MiniBoardX reloaded."));
        }
    }

    @Test
    void rankIsTheOperatorRankForOpsWithoutRankPlugins() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start().run("join Carol op");
            server.ticks(25);
            assertTrue(server.lines("board Carol").contains("▪ RANK OP"));
        }
    }

    @Test
    void rankAndTokensComeFromTheLuckPermsVaultAndPlaceholderApiPluginsUntilTurnedOff() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Each row gives a plugin jar built under stubs/plugins/target, a data file in that
            // plugin's folder, and the file's content. Alice's LuckPerms group admin is shown as
            // Boss. Bob's Vault group vip_member is shown as "Vip Member". Carol has neither and
            // is an operator, so she gets OP.
            String[][] files = {{"PlaceholderAPI", "placeholders.yml", "server_motd: Hello\n"},
                    {"LuckPerms", "groups.yml", "players:\n  Alice: admin\ndisplay-names:\n  admin: Boss\n"},
                    {"Vault", "groups.yml", "players:\n  Bob: vip_member\n"}};
            for (String[] file : files) {
                Files.copy(Paths.get("stubs/plugins/target/" + file[0] + ".jar"), root.resolve("plugins/" + file[0] + ".jar"));
                Files.createDirectories(root.resolve("plugins/" + file[0]));
                Files.write(root.resolve("plugins/" + file[0] + "/" + file[1]), file[2].getBytes(StandardCharsets.UTF_8));
            }
            // Adds a PlaceholderAPI token to the rank line, so the test also checks outside
            // placeholders.
            server.editConfig("&eRANK &f%rank%", "&eRANK &f%rank% %server_motd%");
            server.start().run("join Alice");
            server.run("join Bob");
            server.run("join Carol op");
            server.ticks(25);
            assertTrue(server.lines("board Alice").contains("▪ RANK Boss Hello"));
            assertTrue(server.lines("board Bob").contains("▪ RANK Vip Member Hello"));
            assertTrue(server.lines("board Carol").contains("▪ RANK OP Hello"));
            assertTrue(server.run("mbx debug Alice").contains("Rank source: LuckPerms"));
            assertTrue(server.run("mbx debug Bob").contains("Rank source: Vault"));
            assertTrue(server.run("mbx status").contains("PlaceholderAPI: true\nLuckPerms: true\nVault: true"));
            server.editConfig("use-placeholderapi: true", "use-placeholderapi: false");
            // The "rank:" prefix aims the edit at the use-luckperms key inside the rank section.
            server.editConfig("rank:\n  use-luckperms: true", "rank:\n  use-luckperms: false");
            server.run("mbx reload");
            assertTrue(server.run("mbx status").contains("PlaceholderAPI: false\nLuckPerms: false\nVault: true"));
            server.ticks(2);
            // With PlaceholderAPI off, the token stays as literal text. With LuckPerms off, Alice
            // falls back to Player, because the Vault file lists only Bob.
            assertTrue(server.lines("board Alice").contains("▪ RANK Player %server_motd%"));
        }
    }
}
