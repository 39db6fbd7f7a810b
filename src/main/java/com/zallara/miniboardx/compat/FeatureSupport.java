/*
 * Immutable record of which scoreboard capabilities the server offers, the team prefix and suffix
 * length limits, and an adapter label of "legacy" or "modern". ScoreboardCompatibility.detect
 * builds the full set from version checks and runtime probes. conservative builds the fallback
 * used before detection. Every field is final and is set once in the constructor.
 */
package com.zallara.miniboardx.compat;

public final class FeatureSupport {
    private final boolean hexColors;
    private final boolean longScoreboardLines;
    private final boolean scoreNumberHiding;
    private final boolean modernTeamApi;
    private final boolean foliaScheduling;
    private final int teamPrefixLimit;
    private final int teamSuffixLimit;
    private final String scoreboardAdapter;

    public FeatureSupport(boolean hexColors,
                          boolean longScoreboardLines,
                          boolean scoreNumberHiding,
                          boolean modernTeamApi,
                          boolean foliaScheduling,
                          int teamPrefixLimit,
                          int teamSuffixLimit,
                          String scoreboardAdapter) {
        this.hexColors = hexColors;
        this.longScoreboardLines = longScoreboardLines;
        this.scoreNumberHiding = scoreNumberHiding;
        this.modernTeamApi = modernTeamApi;
        this.foliaScheduling = foliaScheduling;
        this.teamPrefixLimit = teamPrefixLimit;
        this.teamSuffixLimit = teamSuffixLimit;
        this.scoreboardAdapter = scoreboardAdapter;
    }

    /**
     * Fallback with all four capability flags false, both team part limits at the legacy 16
     * characters, and the "legacy" adapter label; only the Folia flag comes from the caller.
     */
    public static FeatureSupport conservative(boolean folia) {
        return new FeatureSupport(false, false, false, false, folia,
                LegacyScoreboardAdapter.TEAM_PART_LIMIT, LegacyScoreboardAdapter.TEAM_PART_LIMIT, "legacy");
    }

    public boolean hexColors() { return hexColors; }
    public boolean longScoreboardLines() { return longScoreboardLines; }
    public boolean scoreNumberHiding() { return scoreNumberHiding; }
    public boolean modernTeamApi() { return modernTeamApi; }
    public boolean foliaScheduling() { return foliaScheduling; }
    public int teamPrefixLimit() { return teamPrefixLimit; }
    public int teamSuffixLimit() { return teamSuffixLimit; }
    public String scoreboardAdapter() { return scoreboardAdapter; }
}
