/*
 * Formats the current moment in the JVM's default time zone as a date, a time or a backup stamp,
 * reading the clock on each call.
 */
package com.zallara.miniboardx.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeUtil {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Uses only digits and hyphens, so the stamp can be placed in a file name.
     */
    private static final DateTimeFormatter BACKUP = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private TimeUtil() {}
    public static String date() { return DATE.format(Instant.now().atZone(ZoneId.systemDefault())); }
    public static String time() { return TIME.format(Instant.now().atZone(ZoneId.systemDefault())); }
    public static String backupStamp() { return BACKUP.format(Instant.now().atZone(ZoneId.systemDefault())); }
}
