/*
 * Holds the 64-character team prefix and suffix limit, chosen when the version supports long
 * scoreboard lines (1.13 or newer).
 */
package com.zallara.miniboardx.compat;

public final class ModernScoreboardAdapter {
    public static final int TEAM_PART_LIMIT = 64;

    private ModernScoreboardAdapter() {}
}
