/*
 * Holds the 16-character team prefix and suffix limit used when the server lacks long scoreboard
 * lines.
 */
package com.zallara.miniboardx.compat;

public final class LegacyScoreboardAdapter {
    public static final int TEAM_PART_LIMIT = 16;

    private LegacyScoreboardAdapter() {}
}
