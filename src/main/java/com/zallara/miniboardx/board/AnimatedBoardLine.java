/*
 * Chooses which frame of an animated scoreboard line to show from the render tick. When any frame
 * has a positive duration, the frames play back to back for those durations; otherwise each frame
 * lasts a fixed interval.
 */
package com.zallara.miniboardx.board;

import com.zallara.miniboardx.util.JavaCompat;

import java.util.List;

import org.bukkit.entity.Player;

public final class AnimatedBoardLine implements BoardLine {

    private final boolean enabled;
    private final int intervalTicks;
    private final List<AnimationFrame> frames;

    public AnimatedBoardLine(boolean enabled, int intervalTicks, List<AnimationFrame> frames) {
        this.enabled = enabled;
        this.intervalTicks = Math.max(1, intervalTicks);
        // A null or empty frame list becomes one blank frame, so get() always finds an index.
        this.frames = frames == null || frames.isEmpty()
                ? JavaCompat.list(new AnimationFrame(""))
                : JavaCompat.copyList(frames);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String render(Player player, RenderContext context) {
        return frames.get(currentFrameIndex(context)).text();
    }

    /**
     * Example of timed mode: durations 20, 0 and 40 give a 60-tick cycle; at tick 90 the position
     * is 30, past frame 0 (ends at 20) and the zero-length frame 1, so frame 2 is chosen. In
     * interval mode with interval 20 and 3 frames, tick 65 gives 65/20 = 3, and 3 mod 3 = 0.
     */
    @Override
    public int currentFrameIndex(RenderContext context) {
        int cycleTicks = 0;
        for (AnimationFrame frame : frames) {
            cycleTicks += Math.max(0, frame.visibleTicks());
        }
        if (cycleTicks > 0) {
            int position = Math.floorMod(context.tick(), cycleTicks);
            int elapsed = 0;
            for (int i = 0; i < frames.size(); i++) {
                elapsed += Math.max(0, frames.get(i).visibleTicks());
                if (position < elapsed) {
                    return i;
                }
            }
            return frames.size() - 1;
        }
        int interval = this.intervalTicks > 0 ? this.intervalTicks : Math.max(1, context.defaultAnimationIntervalTicks());
        return Math.floorMod(context.tick() / interval, frames.size());
    }

    public int intervalTicks() {
        return intervalTicks;
    }

    public List<AnimationFrame> frames() {
        return frames;
    }
}
