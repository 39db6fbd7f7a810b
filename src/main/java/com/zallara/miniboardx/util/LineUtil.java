/*
 * Turns raw scoreboard text into lines that fit team prefix and suffix fields. prepare makes one
 * pass over the text. It measures the text, may truncate it, translates hex colors through
 * ColorUtil, and then passes the colored result to splitForTeam. splitForTeam cuts at a code-safe
 * index and carries the prefix's trailing colors into the suffix. Part limits come from a
 * FeatureSupport when one is given, and are otherwise 64 characters each. uniqueEntry builds
 * color-only strings keyed by an index, and stripToVisible removes codes from finished lines.
 */
package com.zallara.miniboardx.util;

import com.zallara.miniboardx.compat.FeatureSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;

public final class LineUtil {
    /**
     * Default character cap for each team part, used whenever no FeatureSupport is passed.
     */
    private static final int MAX_TEAM_PART_LENGTH = 64;
    /**
     * Sixteen colors in their code order. uniqueEntry indexes into this array, so reordering it
     * changes every generated entry string.
     */
    private static final ChatColor[] UNIQUE_COLORS = new ChatColor[]{
            ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA,
            ChatColor.DARK_RED, ChatColor.DARK_PURPLE, ChatColor.GOLD, ChatColor.GRAY,
            ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN, ChatColor.AQUA,
            ChatColor.RED, ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE
    };

    private LineUtil() {}

    /**
     * Same as the six-argument form with no FeatureSupport: hex colors are translated and both
     * parts are capped at 64.
     */
    public static RenderedLine prepare(String raw, int maxVisibleLength, String overflowMode, String suffix, boolean preventStrikethroughLeak) {
        return prepare(raw, maxVisibleLength, overflowMode, suffix, preventStrikethroughLeak, null);
    }

    public static RenderedLine prepare(String raw, int maxVisibleLength, String overflowMode, String suffix, boolean preventStrikethroughLeak, FeatureSupport support) {
        String working = raw == null ? "" : raw;
        // Checked on the caller's text before any safe-formatting change, so the flag reflects the
        // input as supplied.
        boolean strikethroughRisk = ColorUtil.hasStrikethrough(working);
        if (preventStrikethroughLeak) working = ColorUtil.ensureSafeFormatting(working);
        // Measured after the formatting step but before truncation; this is the value reported as
        // originalVisibleLength.
        int originalVisible = ColorUtil.visibleLength(working);
        // A limit of zero or less disables the check entirely.
        boolean overLimit = maxVisibleLength > 0 && originalVisible > maxVisibleLength;
        boolean truncated = false;
        // A null mode acts as "truncate", and ROOT lowercasing lets "TRUNCATE" match in any
        // locale. Any other mode keeps the full text and only sets overLimit.
        String mode = overflowMode == null ? "truncate" : overflowMode.toLowerCase(Locale.ROOT);

        if (overLimit && "truncate".equals(mode)) {
            working = ColorUtil.truncateVisible(working, maxVisibleLength, suffix);
            truncated = true;
        }

        // Hex translation runs after truncation, so the visible limit applies to the untranslated
        // form. A null support is treated as hex-capable.
        String colored = ColorUtil.translateHexColorsSafely(working, support == null || support.hexColors());
        // Recomputed on the translated text; this is the value stored as visibleLength.
        int visible = ColorUtil.visibleLength(colored);
        TeamText parts = splitForTeam(colored, preventStrikethroughLeak,
                support == null ? MAX_TEAM_PART_LENGTH : support.teamPrefixLimit(),
                support == null ? MAX_TEAM_PART_LENGTH : support.teamSuffixLimit());
        // rawText keeps the caller's original argument, which may be null, not the defaulted empty
        // string.
        return new RenderedLine(raw, colored, parts.prefix(), parts.suffix(), originalVisible, visible, overLimit, truncated, strikethroughRisk);
    }

    public static TeamText splitForTeam(String colored, boolean preventStrikethroughLeak) {
        return splitForTeam(colored, preventStrikethroughLeak, MAX_TEAM_PART_LENGTH, MAX_TEAM_PART_LENGTH);
    }

    /**
     * Lengths here count characters, codes included. The limits are clamped to at least 1 and 0,
     * and any text past both parts is dropped. Example with limits 3 and 5: "ab§cd" splits at 2,
     * giving prefix "ab". The suffix becomes the carried colors plus "§cd" and is then cut to 5 at
     * a safe index.
     */
    public static TeamText splitForTeam(String colored, boolean preventStrikethroughLeak, int prefixLimit, int suffixLimit) {
        String safe = colored == null ? "" : colored;
        int prefixMax = Math.max(1, prefixLimit);
        int suffixMax = Math.max(0, suffixLimit);
        // Text that fits in the prefix needs no split and gets an empty suffix.
        if (safe.length() <= prefixMax) return new TeamText(safe, "");
        int split = safeSplitIndex(safe, prefixMax);
        String prefix = safe.substring(0, split);
        String suffix = safe.substring(split);
        // Prepending the prefix's final colors keeps the suffix in the same style. This can push
        // the suffix past its limit, hence the trim below.
        String carry = ColorUtil.lastColors(prefix, preventStrikethroughLeak);
        suffix = carry + suffix;
        if (suffix.length() > suffixMax) {
            int suffixSplit = safeSplitIndex(suffix, suffixMax);
            suffix = suffix.substring(0, suffixSplit);
        }
        return new TeamText(prefix, suffix);
    }

    /**
     * Uses ColorUtil.colorize instead of hex translation, and always applies the 64-character
     * defaults with the strikethrough option on.
     */
    public static TeamText splitForScoreboard(String input) {
        return splitForTeam(ColorUtil.colorize(input), true);
    }

    public static TeamText splitForTeamPrefixSuffix(String input, FeatureSupport support) {
        String colored = ColorUtil.translateHexColorsSafely(input, support == null || support.hexColors());
        return splitForTeam(colored, true,
                support == null ? MAX_TEAM_PART_LENGTH : support.teamPrefixLimit(),
                support == null ? MAX_TEAM_PART_LENGTH : support.teamSuffixLimit());
    }

    /**
     * Indexes 0 to 15 give one color code. Higher indexes combine index % 16 and (index / 16) %
     * 16: 16 gives BLACK then DARK_BLUE, and 33 gives DARK_BLUE then DARK_GREEN. Every index from
     * 0 to 255 yields a different string.
     */
    public static String uniqueEntry(int index) {
        if (index < UNIQUE_COLORS.length) return UNIQUE_COLORS[index].toString();
        int first = index % UNIQUE_COLORS.length;
        int second = (index / UNIQUE_COLORS.length) % UNIQUE_COLORS.length;
        return UNIQUE_COLORS[first].toString() + UNIQUE_COLORS[second];
    }

    public static String createUniqueEntry(int lineIndex) {
        return uniqueEntry(lineIndex);
    }

    /**
     * Returns a new list in the same order, holding each line's coloredText with its codes removed
     * by ColorUtil.
     */
    public static List<String> stripToVisible(List<RenderedLine> lines) {
        List<String> visible = new ArrayList<>();
        for (RenderedLine line : lines) visible.add(ColorUtil.stripColorCodes(line.coloredText()));
        return visible;
    }

    /**
     * Returns a split point at or below max that never separates a '§' from its code character. It
     * also never ends a part on "§x", the start of a hex sequence. Example: with max 3, "ab§cd"
     * would end on '§', so the split moves to 2 and the prefix is "ab".
     */
    private static int safeSplitIndex(String input, int max) {
        if (input.length() <= max) return input.length();
        int split = max;
        if (split > 0 && input.charAt(split - 1) == '\u00a7') split--;
        // Example with max 4: "ab§xYZ" has '§' then 'x' just before the cut, so the split falls to
        // 2.
        if (split >= 2 && input.charAt(split - 2) == '\u00a7' && input.charAt(split - 1) == 'x') split -= 2;
        return Math.max(0, split);
    }

    /**
     * Immutable pair returned by every split method; the suffix is empty when the text fit in the
     * prefix.
     */
    public static final class TeamText {
        private final String prefix;
        private final String suffix;
        public TeamText(String prefix, String suffix) { this.prefix = prefix; this.suffix = suffix; }
        public String prefix() { return prefix; }
        public String suffix() { return suffix; }
    }

    /**
     * Immutable result of prepare. The three flags record whether the text exceeded the limit,
     * whether it was cut, and whether strikethrough was found before formatting.
     */
    public static final class RenderedLine {
        private final String rawText;
        private final String coloredText;
        private final String prefix;
        private final String suffix;
        private final int originalVisibleLength;
        private final int visibleLength;
        private final boolean overLimit;
        private final boolean truncated;
        private final boolean strikethroughRisk;

        public RenderedLine(String rawText, String coloredText, String prefix, String suffix, int originalVisibleLength, int visibleLength, boolean overLimit, boolean truncated, boolean strikethroughRisk) {
            this.rawText = rawText;
            this.coloredText = coloredText;
            this.prefix = prefix;
            this.suffix = suffix;
            this.originalVisibleLength = originalVisibleLength;
            this.visibleLength = visibleLength;
            this.overLimit = overLimit;
            this.truncated = truncated;
            this.strikethroughRisk = strikethroughRisk;
        }

        public String rawText() { return rawText; }
        public String coloredText() { return coloredText; }
        public String prefix() { return prefix; }
        public String suffix() { return suffix; }
        public int originalVisibleLength() { return originalVisibleLength; }
        public int visibleLength() { return visibleLength; }
        public boolean overLimit() { return overLimit; }
        public boolean truncated() { return truncated; }
        public boolean strikethroughRisk() { return strikethroughRisk; }
    }
}
