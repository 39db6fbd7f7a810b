// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit;

public interface World {
    String getName();
}
