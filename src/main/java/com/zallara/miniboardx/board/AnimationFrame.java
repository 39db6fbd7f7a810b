/*
 * Immutable frame text plus the ticks it stays visible; a duration of 0 or less leaves timing to
 * the line's interval.
 */
package com.zallara.miniboardx.board;

public final class AnimationFrame {

    private final String text;
    private final int visibleTicks;

    public AnimationFrame(String text) {
        this(text, 0);
    }

    public AnimationFrame(String text, int visibleTicks) {
        this.text = text;
        this.visibleTicks = visibleTicks;
    }

    public String text() {
        return text;
    }

    public int visibleTicks() {
        return visibleTicks;
    }
}
