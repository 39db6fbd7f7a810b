// Stand-in for the server API, cut to what MiniBoardX and the stand-in plugins use.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
