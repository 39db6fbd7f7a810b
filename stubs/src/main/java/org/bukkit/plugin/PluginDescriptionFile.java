// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.plugin;

/** What a plugin.yml says about its plugin. */
public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.version = pluginVersion;
    }

    public String getVersion() {
        return version;
    }
}
