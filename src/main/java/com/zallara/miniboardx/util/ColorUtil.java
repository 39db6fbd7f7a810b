package com.zallara.miniboardx.util;

/**
 * Colour code handling for '&' codes, '§' codes and "&#RRGGBB" hex colours. Lengths count only
 * the characters a player sees.
 */
public final class ColorUtil {
    private static final char SECTION = '\u00a7';
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String COLORS = "0123456789abcdef";

    private ColorUtil() {}

    /**
     * Translates '&' codes and "&#RRGGBB" hex colours into '§' codes.
     */
    public static String colorize(String text) {
        return translateHexColorsSafely(text, true);
    }

    /**
     * Like colorize, but when the server has no hex colours, "&#RRGGBB" and "§x§R§R§G§G§B§B" are
     * dropped instead of being sent as text the client cannot show.
     */
    public static String translateHexColorsSafely(String text, boolean hexSupported) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isHexAt(text, i)) {
                if (hexSupported) {
                    out.append(SECTION).append('x');
                    for (int j = i + 2; j < i + 8; j++) out.append(SECTION).append(Character.toLowerCase(text.charAt(j)));
                }
                i += 7;
            } else if (!hexSupported && isSectionHexAt(text, i)) {
                i += 13;
            } else if (c == '&' && i + 1 < text.length() && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                out.append(SECTION).append(Character.toLowerCase(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static int visibleLength(String text) {
        if (text == null) return 0;
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            int skip = codeLength(text, i);
            if (skip > 0) i += skip - 1;
            else length++;
        }
        return length;
    }

    /**
     * Keeps every code before the cut and at most max visible characters, the suffix included. A
     * suffix longer than max is left out.
     */
    public static String truncateVisible(String text, int max, String suffix) {
        if (text == null) return "";
        if (visibleLength(text) <= max) return text;
        String end = suffix == null ? "" : suffix;
        int room = max - visibleLength(end);
        if (room < 0) {
            room = Math.max(0, max);
            end = "";
        }
        StringBuilder out = new StringBuilder();
        int visible = 0;
        for (int i = 0; i < text.length(); i++) {
            int skip = codeLength(text, i);
            if (skip > 0) {
                out.append(text, i, i + skip);
                i += skip - 1;
            } else if (visible < room) {
                out.append(text.charAt(i));
                visible++;
            } else {
                break;
            }
        }
        return out.append(end).toString();
    }

    public static String stripColorCodes(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            int skip = codeLength(text, i);
            if (skip > 0) i += skip - 1;
            else out.append(text.charAt(i));
        }
        return out.toString();
    }

    public static boolean hasStrikethrough(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase();
        return lower.contains("&m") || lower.contains(SECTION + "m");
    }

    /**
     * Appends a reset when a strike-through is still active at the end, so it cannot run on past
     * the line.
     */
    public static String ensureSafeFormatting(String text) {
        if (text == null) return "";
        boolean strike = false;
        for (int i = 0; i + 1 < text.length(); i++) {
            if (codeLength(text, i) == 0) continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (code == 'm') strike = true;
            else if (code == 'r' || code == 'x' || code == '#' || COLORS.indexOf(code) >= 0) strike = false;
        }
        return strike ? text + "&r" : text;
    }

    /**
     * The colour and formats still active at the end of a '§'-coded text, as codes to put in
     * front of the text that follows. A strike-through is left out when asked.
     */
    public static String lastColors(String text, boolean preventStrikethroughLeak) {
        if (text == null) return "";
        String color = "";
        StringBuilder formats = new StringBuilder();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != SECTION) continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (isSectionHexAt(text, i)) {
                color = text.substring(i, i + 14);
                formats.setLength(0);
                i += 13;
            } else if (COLORS.indexOf(code) >= 0 || code == 'r') {
                color = code == 'r' ? "" : "" + SECTION + code;
                formats.setLength(0);
                i++;
            } else if ("klmno".indexOf(code) >= 0) {
                if (!(preventStrikethroughLeak && code == 'm')) formats.append(SECTION).append(code);
                i++;
            }
        }
        return color + formats;
    }

    /**
     * How many characters the code starting at index takes, or 0 when no code starts there.
     */
    private static int codeLength(String text, int index) {
        char c = text.charAt(index);
        if (c == SECTION) return index + 1 < text.length() ? 2 : 1;
        if (c != '&' || index + 1 >= text.length()) return 0;
        if (isHexAt(text, index)) return 8;
        return CODES.indexOf(Character.toLowerCase(text.charAt(index + 1))) >= 0 ? 2 : 0;
    }

    private static boolean isHexAt(String text, int index) {
        if (index + 8 > text.length() || text.charAt(index) != '&' || text.charAt(index + 1) != '#') return false;
        for (int i = index + 2; i < index + 8; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) return false;
        }
        return true;
    }

    private static boolean isSectionHexAt(String text, int index) {
        if (index + 14 > text.length() || text.charAt(index) != SECTION || Character.toLowerCase(text.charAt(index + 1)) != 'x') return false;
        for (int i = index + 2; i < index + 14; i += 2) {
            if (text.charAt(i) != SECTION || Character.digit(text.charAt(i + 1), 16) < 0) return false;
        }
        return true;
    }
}
