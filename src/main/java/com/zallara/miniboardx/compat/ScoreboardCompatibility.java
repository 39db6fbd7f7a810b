/*
 * Derives the scoreboard feature set from the server version and from reflective probes, and wraps
 * team membership calls so they work across API generations. detect combines version thresholds
 * (1.13 for long lines, 1.16 for hex colours) with checks for Team.addEntry and for the
 * number-format API. registerEntry and hasEntry try the entry-based Team methods first and fall
 * back to the player-based ones when those methods are missing at runtime.
 */
package com.zallara.miniboardx.compat;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Team;

public final class ScoreboardCompatibility {
    private ScoreboardCompatibility() {}

    public static FeatureSupport detect(ServerVersion version, boolean folia) {
        // An unparsable version turns off both version-gated features, so unknown servers stay on
        // the legacy 16-character limit.
        boolean hex = version.known() && version.atLeast(1, 16);
        boolean longLines = version.known() && version.atLeast(1, 13);
        boolean modernTeamApi = hasMethod(Team.class, "addEntry", String.class);
        // Number hiding needs both the NumberFormat class and an Objective method named
        // numberFormat or setNumberFormat.
        boolean numberHiding = PlatformDetector.hasClass("io.papermc.paper.scoreboard.numbers.NumberFormat") && hasAnyObjectiveMethod("numberFormat", "setNumberFormat");
        // Prefix and suffix share a single limit: 64 on 1.13+ servers, otherwise 16.
        int partLimit = longLines ? ModernScoreboardAdapter.TEAM_PART_LIMIT : LegacyScoreboardAdapter.TEAM_PART_LIMIT;
        String adapter = longLines ? "modern" : "legacy";
        return new FeatureSupport(hex, longLines, numberHiding, modernTeamApi, folia, partLimit, partLimit, adapter);
    }

    /**
     * A NoSuchMethodError means an older API without addEntry; the entry is then treated as a
     * player name and added through addPlayer. Any other failure returns false instead of
     * throwing.
     */
    @SuppressWarnings("deprecation")
    public static boolean registerEntry(Team team, String entry) {
        try {
            team.addEntry(entry);
            return true;
        } catch (NoSuchMethodError ignored) {
            try {
                team.addPlayer(Bukkit.getOfflinePlayer(entry));
                return true;
            } catch (Throwable ignoredToo) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the same fallback as registerEntry, but only NoSuchMethodError is caught here; any
     * other exception from hasEntry reaches the caller.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasEntry(Team team, String entry) {
        try {
            return team.hasEntry(entry);
        } catch (NoSuchMethodError ignored) {
            try {
                return team.hasPlayer(Bukkit.getOfflinePlayer(entry));
            } catch (Throwable ignoredToo) {
                return false;
            }
        }
    }

    private static boolean hasMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            type.getMethod(name, parameters);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches on method name only and ignores parameter types, so any overload with either name
     * counts.
     */
    private static boolean hasAnyObjectiveMethod(String... names) {
        for (Method method : Objective.class.getMethods()) {
            for (String name : names) {
                if (method.getName().equals(name)) return true;
            }
        }
        return false;
    }
}
