// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
