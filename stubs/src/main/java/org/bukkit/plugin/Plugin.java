// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin as the server sees it. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
