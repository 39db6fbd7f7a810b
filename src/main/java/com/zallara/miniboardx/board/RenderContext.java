package com.zallara.miniboardx.board;

/**
 * Small rendering context passed to board lines: the current animation tick and the fallback
 * interval for tick-based animations.
 */
public final class RenderContext {
    /**
     * Current frame tick and the default interval that tick-based animations use when they set
     * none of their own.
     */
    private final int tick;
    private final int defaultAnimationIntervalTicks;

    public RenderContext(int tick, int defaultAnimationIntervalTicks) {
        this.tick = tick;
        this.defaultAnimationIntervalTicks = defaultAnimationIntervalTicks;
    }

    public int tick() {
        return tick;
    }

    public int defaultAnimationIntervalTicks() {
        return defaultAnimationIntervalTicks;
    }
}
