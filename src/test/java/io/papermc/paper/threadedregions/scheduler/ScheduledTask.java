// A test stand-in for Folia's scheduled task API: only the method the plugin calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
