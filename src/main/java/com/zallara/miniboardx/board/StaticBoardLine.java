/*
 * A board line with fixed text, returned unchanged for every player and tick; a null text is
 * stored as an empty string, so render never returns null.
 */
package com.zallara.miniboardx.board;

import org.bukkit.entity.Player;

/**
 * Simple static scoreboard line.
 */
public final class StaticBoardLine implements BoardLine {
    private final boolean enabled;
    private final String text;

    public StaticBoardLine(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text == null ? "" : text;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String render(Player player, RenderContext context) {
        return text;
    }

    @Override
    public int currentFrameIndex(RenderContext context) {
        // The text never changes, so the frame index stays 0 for every tick.
        return 0;
    }

    public String text() {
        return text;
    }
}
