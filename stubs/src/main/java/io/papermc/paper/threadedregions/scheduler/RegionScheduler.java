// Stand-in for Folia's region scheduler API; plugins see it on a --folia server. MiniBoardX only looks for
// this type to tell Folia apart and calls none of its members.
package io.papermc.paper.threadedregions.scheduler;

public interface RegionScheduler {
}
