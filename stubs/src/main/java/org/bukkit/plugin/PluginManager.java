// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Loaded plugins and event listeners. */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);

    Plugin getPlugin(String name);
}
