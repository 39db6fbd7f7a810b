// Stand-in for Folia's scheduled task API, cut to what MiniBoardX uses; plugins see it on a --folia server.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
