// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
