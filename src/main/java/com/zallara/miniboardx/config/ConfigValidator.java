/*
 * Checks a candidate configuration and collects every problem into a ValidationResult instead of
 * stopping at the first one. Each setting is read with a default, so an absent key is judged by
 * that default and mostly passes; explicitly bad values produce errors. Errors make the result
 * invalid, while warnings and info do not. The scoreboard layout is checked, plus the active
 * preset's layout when one is named. Every line and frame is reported with its index in the path,
 * such as scoreboard.lines[2].frames[0].text.
 */
package com.zallara.miniboardx.config;

import com.zallara.miniboardx.util.JavaCompat;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigValidator {
    /**
     * Highest accepted config-version: lower versions get a migration warning and higher ones an
     * error.
     */
    static final int CURRENT_CONFIG_VERSION = 5;
    /**
     * Allowed overflow modes, compared after lowercasing.
     */
    private static final List<String> OVERFLOW = JavaCompat.list(
            "truncate",
            "warn",
            "none"
    );
    /**
     * Allowed database.type values, compared after lowercasing.
     */
    private static final List<String> DATABASE_TYPES = JavaCompat.list(
            "sqlite",
            "mysql",
            "mariadb",
            "yaml"
    );

    public ValidationResult validate(FileConfiguration candidate) {
        ValidationResult result = new ValidationResult();

        // A missing section is reported but validation carries on, so a single run lists every
        // problem.
        if (!candidate.isConfigurationSection("settings")) {
            result.error("settings", "section is missing");
        }
        if (!candidate.isConfigurationSection("web")) {
            result.error("web", "section is missing");
        }
        if (!candidate.isConfigurationSection("scoreboard")) {
            result.error("scoreboard", "section is missing");
        }

        // An absent config-version counts as 1, which is in range but old, so it yields a warning.
        // For example, 0 or 6 is an error, 3 gives a warning, and 5 passes silently.
        int configVersion = candidate.getInt("config-version", 1);
        if (configVersion < 1 || configVersion > CURRENT_CONFIG_VERSION) {
            result.error("config-version", "must be between 1 and " + CURRENT_CONFIG_VERSION);
        } else if (configVersion < CURRENT_CONFIG_VERSION) {
            result.warning("config-version", "old config will be migrated to version " + CURRENT_CONFIG_VERSION);
        }

        positive(result, candidate, "settings.update-interval-ticks", 20);
        positive(result, candidate, "settings.animation-interval-ticks", 100);
        positive(result, candidate, "animation.title-interval-ticks", 80);
        positive(result, candidate, "animation.line-interval-ticks", 100);

        // Zero is allowed here; only negative lengths are rejected.
        int maxLineLength = candidate.getInt("settings.max-line-length", 30);
        if (maxLineLength < 0) {
            result.error("settings.max-line-length", "cannot be negative");
        }
        if (JavaCompat.isBlank(candidate.getString("rank.operator-rank", "OP"))) {
            result.error("rank.operator-rank", "cannot be blank");
        }
        if (JavaCompat.isBlank(candidate.getString("rank.fallback-rank", "Player"))) {
            result.error("rank.fallback-rank", "cannot be blank");
        }
        boolean compactEnabled = candidate.getBoolean("compact.enabled", false);
        // When compact.max-visible-length is absent, the settings.max-line-length value is checked
        // in its place even with compact disabled. So a max-line-length of 0 or 200 fails here as
        // a compact error.
        int compactLength = candidate.getInt("compact.max-visible-length", candidate.getInt("settings.max-line-length", 30));
        if (compactLength < 1 || compactLength > 128) {
            result.error("compact.max-visible-length", "must be between 1 and 128");
        }
        // Only the overflow mode in force is validated: compact.overflow-mode when compact is
        // enabled, otherwise settings.overflow-mode. The inactive key may hold any value.
        validateOverflow(result, candidate.getString(compactEnabled ? "compact.overflow-mode" : "settings.overflow-mode", "truncate"), compactEnabled ? "compact.overflow-mode" : "settings.overflow-mode");

        int port = candidate.getInt("web.port", 6756);
        if (port < 1 || port > 65535) {
            result.error("web.port", "must be between 1 and 65535");
        }
        if (JavaCompat.isBlank(candidate.getString("web.bind-address", "0.0.0.0"))) {
            result.error("web.bind-address", "cannot be empty");
        }
        // The default here is empty, so an absent username is an error, unlike bind-address, whose
        // default passes.
        if (JavaCompat.isBlank(candidate.getString("web.username", ""))) {
            result.error("web.username", "cannot be blank");
        }
        // Either a password or a password-hash satisfies the login requirement; with require-login
        // false, neither is needed.
        if (candidate.getBoolean("web.require-login", true) && JavaCompat.isBlank(candidate.getString("web.password", "")) && JavaCompat.isBlank(candidate.getString("web.password-hash", ""))) {
            result.error("web.password", "cannot be blank when login is required");
        }
        // The default-password warning is skipped only in sha256 mode with a hash set.
        boolean hashPasswordMode = "sha256".equalsIgnoreCase(candidate.getString("web.password-mode", "plain")) && !JavaCompat.isBlank(candidate.getString("web.password-hash", ""));
        if (!hashPasswordMode && "123456".equals(candidate.getString("web.password", ""))) {
            result.warning("web.password", "default password 123456 is active; change it before exposing the web editor");
        }
        positive(result, candidate, "web.session-timeout-minutes", 60);
        positive(result, candidate, "web.max-login-attempts", 5);
        positive(result, candidate, "web.login-lockout-minutes", 10);
        positive(result, candidate, "web.max-request-body-kb", 512);

        validateLayout(result, candidate, "scoreboard");

        // Lowercased before the check, so "MySQL" is accepted.
        String databaseType = candidate.getString("database.type", "sqlite").toLowerCase(Locale.ROOT);
        if (!DATABASE_TYPES.contains(databaseType)) {
            result.error("database.type", "must be sqlite, mysql, mariadb, or yaml");
        }
        // The SQLite file name is required only when the database is enabled and the type is
        // sqlite.
        if (candidate.getBoolean("database.enabled", true) && "sqlite".equals(databaseType) && JavaCompat.isBlank(candidate.getString("database.sqlite.file", "database.db"))) {
            result.error("database.sqlite.file", "cannot be blank");
        }

        if (candidate.getInt("backups.keep-last", 30) < 1) {
            result.error("backups.keep-last", "must be at least 1");
        }

        // A blank active preset skips the preset checks. A named preset that is not a section is
        // an error, and its layout is then not validated.
        String activePreset = candidate.getString("presets.active", "");
        if (!JavaCompat.isBlank(activePreset) && !candidate.isConfigurationSection("presets." + activePreset)) {
            result.error("presets.active", "active preset '" + activePreset + "' does not exist");
        } else if (!JavaCompat.isBlank(activePreset)) {
            validateLayout(result, candidate, "presets." + activePreset);
        }

        // Always added as info, so it never affects validity.
        result.info("compatibility", "MiniBoardX will use conservative fallbacks when a server feature is unavailable");
        return result;
    }

    /**
     * Reports the path when the value, or the fallback if the key is absent, is below 1. Every
     * fallback passed in is positive, so a missing key never fails.
     */
    private void positive(ValidationResult result, FileConfiguration candidate, String path, int fallback) {
        if (candidate.getInt(path, fallback) < 1) {
            result.error(path, "must be at least 1");
        }
    }

    /**
     * A null mode becomes empty and fails; lowercasing makes the comparison case-insensitive.
     */
    private void validateOverflow(ValidationResult result, String mode, String path) {
        String normalized = mode == null ? "" : mode.toLowerCase(Locale.ROOT);
        if (!OVERFLOW.contains(normalized)) {
            result.error(path, "must be truncate, warn, or none");
        }
    }

    /**
     * A missing frame list or line list reads as empty and is an error. More than 15 lines is only
     * a warning, and every line is still validated with its index in the path.
     */
    private void validateLayout(ValidationResult result, FileConfiguration candidate, String pathPrefix) {
        List<String> titleFrames = candidate.getStringList(pathPrefix + ".title.frames");
        if (titleFrames.isEmpty()) {
            result.error(pathPrefix + ".title.frames", "must contain at least one frame");
        }
        List<Map<?, ?>> lines = candidate.getMapList(pathPrefix + ".lines");
        if (lines.isEmpty()) {
            result.error(pathPrefix + ".lines", "must contain at least one line");
        }
        if (lines.size() > 15) {
            result.warning(pathPrefix + ".lines", "Minecraft sidebars show at most 15 lines; extra lines are ignored");
        }
        for (int i = 0; i < lines.size(); i++) {
            validateLine(result, lines.get(i), pathPrefix + ".lines[" + i + "]");
        }
    }

    private void validateLine(ValidationResult result, Map<?, ?> line, String path) {
        // A line without a type key is treated as static. The value is stringified and lowercased,
        // so "Animated" matches, while a null value becomes "null" and fails.
        String type = String.valueOf(line.containsKey("type") ? line.get("type") : "static").toLowerCase(Locale.ROOT);
        if ("animated".equals(type)) {
            Object frames = line.get("frames");
            if (!(frames instanceof List) || ((List<?>) frames).isEmpty()) {
                result.error(path + ".frames", "animated lines must contain frames");
            }
            // An unparsable interval falls back to 1 and passes; only a parsed value below 1, such
            // as "0" or -5, is an error.
            if (line.containsKey("interval") && asInt(line.get("interval"), 1) < 1) {
                result.error(path + ".interval", "must be positive");
            }
            // Frames are still walked after a missing-frames error; validateFrames returns at once
            // for a non-list.
            validateFrames(result, frames, path);
        } else if ("static".equals(type)) {
            // Only the presence of the text key is checked, so an empty or null text passes.
            if (!line.containsKey("text")) {
                result.error(path + ".text", "static lines must contain text");
            }
        } else {
            result.error(path + ".type", "must be static or animated");
        }
    }

    private void validateFrames(ValidationResult result, Object frames, String path) {
        if (!(frames instanceof List)) return;
        List<?> frameList = (List<?>) frames;
        for (int frameIndex = 0; frameIndex < frameList.size(); frameIndex++) {
            Object frame = frameList.get(frameIndex);
            // Plain string frames are skipped; only map frames need a text key and may carry a
            // duration.
            if (!(frame instanceof Map)) continue;
            Map<?, ?> frameMap = (Map<?, ?>) frame;
            if (!frameMap.containsKey("text")) {
                result.error(path + ".frames[" + frameIndex + "].text", "frame maps must contain text");
            }
            // duration takes precedence over visible-ticks when both are present. The error is
            // filed under duration even when the value came from visible-ticks.
            Object duration = frameMap.containsKey("duration") ? frameMap.get("duration") : frameMap.get("visible-ticks");
            if (duration != null && asInt(duration, 1) < 1) {
                result.error(path + ".frames[" + frameIndex + "].duration", "must be positive");
            }
        }
    }

    /**
     * Numbers are truncated by intValue, so 0.5 becomes 0 and fails the positive check, and 2.7
     * becomes 2. Other values are parsed from their string form, and null or unparsable input
     * returns the fallback.
     */
    private int asInt(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
