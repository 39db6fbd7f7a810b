package com.zallara.miniboardx.board;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.compat.LegacyScoreboardAdapter;
import com.zallara.miniboardx.compat.ScoreboardCompatibility;
import com.zallara.miniboardx.util.ColorUtil;
import com.zallara.miniboardx.util.JavaCompat;
import com.zallara.miniboardx.util.LineUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Per-player scoreboard state and rendering logic.
 *
 * <p>This class uses Bukkit's basic scoreboard API and reaches newer server features through
 * reflection.</p>
 */
public final class PlayerBoard {

    /**
     * The sidebar shows at most this many rows; updateLines stops collecting rendered lines once
     * this count is reached.
     */
    private static final int MAX_SIDEBAR_LINES = 15;

    private final MiniBoardXPlugin plugin;
    private final UUID playerId;

    private Scoreboard scoreboard;
    private Objective objective;
    private String lastTitle = "";
    /**
     * Keyed by row index from the top. Each row owns one team named "mbx_<index>" and one entry,
     * reused across ticks until the row disappears.
     */
    private final Map<Integer, LineState> lineStates = new HashMap<>();
    private final List<LineUtil.RenderedLine> lastRenderedLines = new ArrayList<>();
    /**
     * Set only when the objective is created, so it reflects whether blank number formatting was
     * applied to the current objective.
     */
    private boolean scoreNumbersHidden;

    /**
     * Create a board for a player. The scoreboard is assigned immediately so the player sees MiniBoardX
     * without delay after join.
     *
     * @param plugin plugin runtime
     * @param player target player
     */
    public PlayerBoard(MiniBoardXPlugin plugin, Player player) {
        this.plugin = plugin;
        this.playerId = player.getUniqueId();
        create(player);
    }

    /**
     * Apply one rendering tick.
     *
     * @param tick current frame tick
     * @param force true to refresh the title and every line even if the rendered text is unchanged
     */
    public void update(int tick, boolean force) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        // create can leave the scoreboard or objective null, for example when there is no
        // scoreboard manager. Each tick retries, and the second check skips rendering while either
        // is still null.
        if (scoreboard == null || objective == null) {
            create(player);
        }
        if (scoreboard == null || objective == null) {
            return;
        }

        BoardLayout layout = plugin.getConfigManager().getLayout();
        RenderContext context = new RenderContext(tick, plugin.getConfigManager().getAnimationIntervalTicks());

        updateTitle(player, layout, context, force);
        updateLines(player, layout, context, force);

        // Reassign only when the player's scoreboard differs, so a board replaced elsewhere is
        // restored on the next tick.
        if (player.getScoreboard() != scoreboard) {
            player.setScoreboard(scoreboard);
        }
    }

    /**
     * Destroy all scoreboard teams and objective owned by MiniBoardX.
     *
     * @param resetPlayerScoreboard when true, give the player Bukkit's main scoreboard back
     */
    public void destroy(boolean resetPlayerScoreboard) {
        Player player = Bukkit.getPlayer(playerId);
        for (LineState state : lineStates.values()) {
            if (scoreboard != null) {
                // Reset the score before unregistering the team so the row's entry also leaves the
                // sidebar.
                scoreboard.resetScores(state.entry());
            }
            try {
                state.team().unregister();
            } catch (IllegalStateException ignored) {
                // Already unregistered or scoreboard data is no longer valid.
            }
        }
        lineStates.clear();

        if (objective != null) {
            try {
                objective.unregister();
            } catch (IllegalStateException ignored) {
                // Already unregistered.
            }
        }
        // Clearing both fields makes a later update() build a fresh board through create().
        objective = null;
        scoreboard = null;
        // create() shows its default title, so the configured one must be sent again after it.
        lastTitle = "";

        if (player != null && player.isOnline() && resetPlayerScoreboard) {
            try {
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            } catch (Throwable ignored) {
                // The player might already have lost the scoreboard object.
            }
        }
    }

    /**
     * Return the longest visual line length observed in the latest render.
     */
    public int getLongestVisibleLength() {
        int longest = 0;
        for (LineUtil.RenderedLine line : lastRenderedLines) {
            longest = Math.max(longest, line.originalVisibleLength());
        }
        return longest;
    }

    /**
     * @return true if at least one visible line required truncation in the latest render
     */
    public boolean wasAnyLineTruncated() {
        for (LineUtil.RenderedLine line : lastRenderedLines) {
            if (line.truncated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if at least one visible line had a strike-through edge risk in the latest render
     */
    public boolean hasStrikethroughRisk() {
        for (LineUtil.RenderedLine line : lastRenderedLines) {
            if (line.strikethroughRisk()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return copy of the latest rendered lines
     */
    public List<LineUtil.RenderedLine> getLastRenderedLines() {
        return JavaCompat.copyList(lastRenderedLines);
    }

    public boolean areScoreNumbersHidden() {
        return scoreNumbersHidden;
    }

    private void create(Player player) {
        // Without a manager no board can be built. The fields stay as they were, and update()
        // tries again each tick.
        if (Bukkit.getScoreboardManager() == null) {
            plugin.getLogger().warning("Scoreboard manager is unavailable; MiniBoardX cannot create a board for " + player.getName());
            return;
        }
        scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();

        // Start with a fixed default title; the configured title is applied on the next update.
        String title = ColorUtil.colorize("&a&lMini&e&lBoard&6&lX");
        // Each player gets a new scoreboard, so the fixed objective name cannot clash with another
        // player's board.
        objective = registerObjective(scoreboard, "miniboardx", "dummy", title);
        if (objective == null) {
            plugin.getLogger().warning("This server's scoreboard API could not create an objective for " + player.getName());
            return;
        }
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        scoreNumbersHidden = tryHideScoreNumbers(objective);
        player.setScoreboard(scoreboard);
    }

    @SuppressWarnings("deprecation")
    private Objective registerObjective(Scoreboard board, String name, String criteria, String displayName) {
        // Any failure here, including a missing three-argument method, falls through to the
        // two-argument form.
        try {
            // Three-argument signature with display name.
            Method modern = board.getClass().getMethod("registerNewObjective", String.class, String.class, String.class);
            return (Objective) modern.invoke(board, name, criteria, displayName);
        } catch (Throwable ignored) {
            try {
                // Two-argument fallback; the display name is set afterwards.
                Method legacy = board.getClass().getMethod("registerNewObjective", String.class, String.class);
                Objective created = (Objective) legacy.invoke(board, name, criteria);
                created.setDisplayName(displayName);
                return created;
            } catch (Throwable ex) {
                // Null tells create() to log the problem and leave the board unbuilt.
                return null;
            }
        }
    }

    private void updateTitle(Player player, BoardLayout layout, RenderContext context, boolean force) {
        String rawTitle = layout.renderTitle(context);
        String resolved = plugin.getPlaceholderManager().apply(player, rawTitle);
        // Visible length is capped at 32 before color codes are expanded. The catch below handles
        // servers that still reject the result.
        resolved = ColorUtil.truncateVisible(resolved, 32, "");
        String title = ColorUtil.colorize(resolved);
        // Resend only on change or force, so unchanged titles cost nothing per tick.
        if (force || !title.equals(lastTitle)) {
            try {
                objective.setDisplayName(title);
                lastTitle = title;
            } catch (IllegalArgumentException ex) {
                String fallback = ChatColor.GREEN + "Mini" + ChatColor.YELLOW + "Board" + ChatColor.GOLD + "X";
                objective.setDisplayName(fallback);
                lastTitle = fallback;
                plugin.getLogger().warning("Scoreboard title was too long for this server API and was replaced with a fallback.");
            }
        }
    }

    private void updateLines(Player player,
                             BoardLayout layout,
                             RenderContext context,
                             boolean force) {
        List<LineUtil.RenderedLine> rendered = new ArrayList<>();
        for (BoardLine line : layout.lines()) {
            if (!line.isEnabled()) {
                continue;
            }
            String raw = plugin.getPlaceholderManager().apply(player, line.render(player, context));
            // Trimming first means a line holding only spaces and color codes counts as empty and
            // is skipped.
            if (plugin.getConfigManager().isTrimEmptyLines() && ColorUtil.visibleLength(raw.trim()) == 0) {
                continue;
            }
            LineUtil.RenderedLine prepared = LineUtil.prepare(
                    raw,
                    plugin.getConfigManager().getMaxLineLength(),
                    plugin.getConfigManager().getOverflowMode(),
                    plugin.getConfigManager().getOverflowSuffix(),
                    plugin.getConfigManager().preventStrikethroughLeak(),
                    plugin.getCompatibilityManager().features()
            );
            // Only the "warn" overflow mode reports a line that is over the limit but was left
            // untruncated.
            if (prepared.overLimit() && !prepared.truncated() && "warn".equals(plugin.getConfigManager().getOverflowMode())) {
                plugin.getBoardManager().warnLongLine(player, prepared);
            }
            rendered.add(prepared);
            // Disabled and trimmed lines are skipped before this count, so they never use up one
            // of the 15 rows.
            if (rendered.size() >= MAX_SIDEBAR_LINES) {
                break;
            }
        }

        // The first rendered row should be the top row. Minecraft/Bukkit sidebars sort by score, so
        // assigning descending scores preserves the configured top-to-bottom order.
        for (int i = 0; i < rendered.size(); i++) {
            // Scores run from the row count down to 1. With three rows, index 0 gets 3, index 1
            // gets 2 and index 2 gets 1.
            applyLine(i, rendered.size() - i, rendered.get(i), force);
        }
        // Rows past the new count are dropped. Going from 5 rows to 3 removes indexes 3 and 4.
        removeObsoleteLines(rendered.size());
        lastRenderedLines.clear();
        lastRenderedLines.addAll(rendered);
    }

    private void applyLine(int index, int score, LineUtil.RenderedLine rendered, boolean force) {
        // The team and entry are created on first use of an index and reused afterwards.
        LineState state = lineStates.computeIfAbsent(index, this::createLineState);
        // The comparison uses the full colored text, so a change that only moves the prefix/suffix
        // split is not resent.
        if (force || !rendered.coloredText().equals(state.lastText())) {
            try {
                state.team().setPrefix(rendered.prefix());
                state.team().setSuffix(rendered.suffix());
            } catch (IllegalArgumentException ex) {
                // The server rejected the prefix/suffix length; fall back to a 16-character prefix only
                // rather than crashing the plugin.
                String fallback = rawLimit(rendered.coloredText(), LegacyScoreboardAdapter.TEAM_PART_LIMIT);
                state.team().setPrefix(fallback);
                state.team().setSuffix("");
            }
            // Recorded even after the fallback, so rejected text is not retried until it changes
            // or a forced update comes.
            state.lastText(rendered.coloredText());
        }
        // Set on every tick because a row's score depends on how many rows are shown.
        objective.getScore(state.entry()).setScore(score);
    }

    private LineState createLineState(int index) {
        String name = "mbx_" + index;
        // Reuse a team of this name if the scoreboard already has one.
        Team team = scoreboard.getTeam(name);
        if (team == null) {
            team = scoreboard.registerNewTeam(name);
        }
        // The entry is the score holder the sidebar lists; the row's visible text comes from the
        // team's prefix and suffix.
        String entry = LineUtil.uniqueEntry(index);
        if (!ScoreboardCompatibility.hasEntry(team, entry)) {
            ScoreboardCompatibility.registerEntry(team, entry);
        }
        return new LineState(team, entry, "");
    }

    private void removeObsoleteLines(int fromIndex) {
        // Keys are collected first because removing from the HashMap while iterating its entry set
        // would throw.
        List<Integer> remove = new ArrayList<>();
        for (Map.Entry<Integer, LineState> entry : lineStates.entrySet()) {
            if (entry.getKey() >= fromIndex) {
                LineState state = entry.getValue();
                scoreboard.resetScores(state.entry());
                try {
                    state.team().unregister();
                } catch (IllegalStateException ignored) {
                    // Team is already gone.
                }
                remove.add(entry.getKey());
            }
        }
        for (Integer index : remove) {
            lineStates.remove(index);
        }
    }

    /**
     * Hide scoreboard numbers when supported by the server, through
     * {@code Objective#numberFormat(NumberFormat.blank())} found by reflection.
     */
    private boolean tryHideScoreNumbers(Objective objective) {
        // Both the config option and the detected server feature must allow hiding.
        if (!plugin.getConfigManager().hideScoreNumbers() || !plugin.getCompatibilityManager().features().scoreNumberHiding()) {
            return false;
        }
        try {
            Class<?> numberFormat = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            Object blank = numberFormat.getMethod("blank").invoke(null);
            // Accepts either method name, as long as its single parameter can take a NumberFormat.
            for (Method method : objective.getClass().getMethods()) {
                if ((method.getName().equals("numberFormat") || method.getName().equals("setNumberFormat"))
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(numberFormat)) {
                    method.invoke(objective, blank);
                    return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    private String rawLimit(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        int split = max;
        // Avoids leaving a lone section sign at the cut. Example: "ab§cd" with max 3 would end in
        // '§', so it becomes "ab".
        if (split > 0 && value.charAt(split - 1) == '\u00a7') {
            split--;
        }
        return value.substring(0, Math.max(0, split));
    }

    private static final class LineState {
        private final Team team;
        private final String entry;
        /**
         * A one-element array lets the last text change while every field stays final.
         */
        private final String[] textHolder;

        private LineState(Team team, String entry, String text) {
            this.team = team;
            this.entry = entry;
            this.textHolder = new String[]{text};
        }

        private Team team() {
            return team;
        }

        private String entry() {
            return entry;
        }

        private String lastText() {
            return textHolder[0];
        }

        private void lastText(String value) {
            textHolder[0] = value;
        }
    }
}
