/*
 * Starts the plugin on the test server under three platform options: --minecraft=1.12.2, --paper
 * and --folia. Each case checks what that platform changes: colour and line fitting on old
 * versions, hidden score numbers on Paper, and the scheduler and the main jobs on Folia.
 */
package com.zallara.miniboardx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin on the stand-in server's options for an older Minecraft version, Paper and Folia. */
class PlatformsTest {
    @TempDir
    Path root;

    @Test
    void belowOneThirteenLinesDropHexColoursAndFitSixteenCharacterTeamParts() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Swaps a line's text for one with two hex colour codes, which a 1.12.2 server cannot
            // show.
            server.editConfig("text: '&a&lPLAYER'", "text: '&#FF8800Orange &#00FF00green line'");
            server.start("--minecraft=1.12.2").run("join Alice");
            assertTrue(server.run("mbx version").contains("Minecraft: 1.12.2"));
            // 25 ticks gives the board time for its first draw, because a board is not there at
            // the moment of joining.
            server.ticks(25);
            // The expected text has 17 visible characters, so it has to survive being fitted into
            // 16-character team parts. The second argument prints the whole board when the
            // assertion fails.
            assertTrue(server.lines("board Alice").contains("Orange green line"), server.run("board Alice"));
        }
    }

    @Test
    void onPaperScoreNumbersAreHiddenUnlessTurnedOff() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.start("--paper").run("join Alice");
            server.ticks(25);
            assertTrue(server.run("mbx debug Alice").contains("Score numbers hidden: true"));
            // The changed setting is checked on Bob, who joins after the reload, so his board is
            // built under the new config.
            server.editConfig("hide-score-numbers: true", "hide-score-numbers: false");
            server.run("mbx reload");
            server.run("join Bob");
            server.ticks(25);
            assertTrue(server.run("mbx debug Bob").contains("Score numbers hidden: false"));
        }
    }

    @Test
    void onFoliaEverythingRunsThroughItsRegionSchedulers() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Both intervals drop to 5 ticks. titles() samples for about 40 ticks (8 looks, 5
            // ticks apart), so an 80-tick animation interval could show only one title in that
            // time.
            server.editConfig("update-interval-ticks: 20", "update-interval-ticks: 5");
            server.editConfig("interval: 80", "interval: 5");
            server.start("--folia").run("join Alice");
            String status = server.run("mbx status");
            assertTrue(status.contains("Platform: Folia") && status.contains("Scheduler: folia"), status);
            server.ticks(25);
            Set<String> titles = server.titles("Alice");
            assertTrue(titles.contains("MiniBoardX") && titles.contains("NOVA V2"), titles.toString());
            // Toggle, reload and a web restart are run here too, to show that each of them works
            // under the Folia scheduler.
            assertTrue(server.run("as Alice mbx toggle").contains("now off"));
            assertEquals("(no sidebar)", server.run("board Alice"));
            assertTrue(server.run("mbx reload").contains("MiniBoardX reloaded."));
            assertTrue(server.run("mbx web restart").contains("Status: online"));
        }
    }
}
