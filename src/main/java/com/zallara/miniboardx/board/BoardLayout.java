/*
 * Reads the scoreboard config into a layout with title frames and board lines. It uses the section
 * of the active preset when that section exists and the "scoreboard" section otherwise. The title
 * frame is chosen from the render tick.
 */
package com.zallara.miniboardx.board;

import com.zallara.miniboardx.util.JavaCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public final class BoardLayout {

    private final boolean enabled;
    private final int titleIntervalTicks;
    private final List<String> titleFrames;
    private final List<BoardLine> lines;

    public BoardLayout(boolean enabled, int titleIntervalTicks, List<String> titleFrames, List<BoardLine> lines) {
        this.enabled = enabled;
        this.titleIntervalTicks = Math.max(1, titleIntervalTicks);
        // With no title frames configured, a built-in default title is used.
        this.titleFrames = titleFrames == null || titleFrames.isEmpty()
                ? JavaCompat.list("&a&lMini&e&lBoard&6&lX")
                : JavaCompat.copyList(titleFrames);
        this.lines = lines == null ? JavaCompat.list() : JavaCompat.copyList(lines);
    }

    public static BoardLayout fromConfig(FileConfiguration config) {
        boolean enabled = config.getBoolean("scoreboard.enabled", true);
        // Fallback chain for the line interval: animation.line-interval-ticks, then
        // settings.animation-interval-ticks, then 100.
        int defaultInterval = config.getInt("animation.line-interval-ticks", config.getInt("settings.animation-interval-ticks", 100));
        String activePreset = config.getString("presets.active", "");
        // A preset is used only if its name is non-blank and its section exists; presets.active
        // "night" with no presets.night section falls back to "scoreboard".
        String layoutPath = JavaCompat.isBlank(activePreset) || !config.isConfigurationSection("presets." + activePreset)
                ? "scoreboard" : "presets." + activePreset;
        // Fallback chain for the title interval: the layout's title.interval, then
        // animation.title-interval-ticks, then the line default.
        int titleInterval = config.getInt(layoutPath + ".title.interval", config.getInt("animation.title-interval-ticks", defaultInterval));
        List<String> titleFrames = config.getStringList(layoutPath + ".title.frames");
        List<BoardLine> boardLines = new ArrayList<BoardLine>();
        for (Map<?, ?> map : config.getMapList(layoutPath + ".lines")) {
            // A missing type means static, and matching ignores case; any value other than
            // "animated" is built as a static line.
            String type = String.valueOf(map.containsKey("type") ? map.get("type") : "static").toLowerCase(Locale.ROOT);
            boolean lineEnabled = asBoolean(map.get("enabled"), true);
            if ("animated".equals(type)) {
                int interval = asInt(map.get("interval"), defaultInterval);
                List<AnimationFrame> frames = new ArrayList<AnimationFrame>();
                Object rawFrames = map.get("frames");
                if (rawFrames instanceof List) {
                    for (Object rawFrame : (List<?>) rawFrames) {
                        if (rawFrame instanceof Map) {
                            Map<?, ?> frameMap = (Map<?, ?>) rawFrame;
                            // "duration" wins over "visible-ticks"; if neither parses as a number
                            // the frame gets 0, which means it has no fixed duration.
                            Object duration = frameMap.containsKey("duration") ? frameMap.get("duration") : frameMap.get("visible-ticks");
                            frames.add(new AnimationFrame(String.valueOf(frameMap.containsKey("text") ? frameMap.get("text") : ""), asInt(duration, 0)));
                        } else {
                            // Frames written as plain strings get duration 0.
                            frames.add(new AnimationFrame(String.valueOf(rawFrame)));
                        }
                    }
                }
                // If "frames" is missing or not a list, the empty list becomes one blank frame
                // inside AnimatedBoardLine.
                boardLines.add(new AnimatedBoardLine(lineEnabled, interval, frames));
            } else {
                boardLines.add(new StaticBoardLine(lineEnabled, String.valueOf(map.containsKey("text") ? map.get("text") : "")));
            }
        }
        return new BoardLayout(enabled, titleInterval, titleFrames, boardLines);
    }

    public String renderTitle(RenderContext context) {
        return titleFrames.get(currentTitleFrameIndex(context));
    }

    public int currentTitleFrameIndex(RenderContext context) {
        // Example: interval 40 with 3 frames at tick 130 gives 130/40 = 3, and 3 mod 3 = 0, the
        // first frame. floorMod keeps the index valid even if the tick goes negative.
        return Math.floorMod(context.tick() / titleIntervalTicks, titleFrames.size());
    }

    public boolean enabled() {
        return enabled;
    }

    public int titleIntervalTicks() {
        return titleIntervalTicks;
    }

    public List<String> titleFrames() {
        return titleFrames;
    }

    public List<BoardLine> lines() {
        return lines;
    }

    /**
     * Numbers are truncated by intValue (2.7 becomes 2), other values go through Integer.parseInt,
     * and null or unparsable input returns the fallback.
     */
    private static int asInt(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A non-null non-Boolean uses parseBoolean, so "yes" yields false, not the fallback; the
     * fallback applies only to null.
     */
    private static boolean asBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return fallback;
    }
}
