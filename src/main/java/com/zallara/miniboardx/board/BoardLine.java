/*
 * Contract for one scoreboard line: an enabled flag, per-player text, and the active frame index.
 */
package com.zallara.miniboardx.board;

import org.bukkit.entity.Player;

public interface BoardLine {

    boolean isEnabled();

    String render(Player player, RenderContext context);

    int currentFrameIndex(RenderContext context);
}
