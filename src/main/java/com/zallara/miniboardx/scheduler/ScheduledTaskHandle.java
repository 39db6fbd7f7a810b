package com.zallara.miniboardx.scheduler;

/**
 * A repeating task that can be stopped, whichever scheduler runs it.
 */
public interface ScheduledTaskHandle {
    void cancel();
}
