package com.zallara.miniboardx.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Minecraft version read from the server's version string, such as "git-Paper-1 (MC: 1.20.4)"
 * or "1.20.4-R0.1-SNAPSHOT". A string with no version in it gives an unknown version.
 */
public final class ServerVersion {
    private static final Pattern MC = Pattern.compile("\\(MC: (\\d+)\\.(\\d+)(\\.\\d+)?");
    private static final Pattern PLAIN = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?");

    private final boolean known;
    private final int major;
    private final int minor;
    private final String display;

    private ServerVersion(boolean known, int major, int minor, String display) {
        this.known = known;
        this.major = major;
        this.minor = minor;
        this.display = display;
    }

    public static ServerVersion parse(String raw) {
        if (raw != null) {
            Matcher matcher = MC.matcher(raw);
            if (!matcher.find()) {
                matcher = PLAIN.matcher(raw);
                if (!matcher.find()) return unknown();
            }
            String patch = matcher.group(3) == null ? "" : matcher.group(3);
            return new ServerVersion(true, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                    matcher.group(1) + "." + matcher.group(2) + patch);
        }
        return unknown();
    }

    private static ServerVersion unknown() {
        return new ServerVersion(false, 0, 0, "unknown");
    }

    public boolean known() {
        return known;
    }

    public boolean atLeast(int major, int minor) {
        return this.major > major || (this.major == major && this.minor >= minor);
    }

    public String display() {
        return display;
    }
}
