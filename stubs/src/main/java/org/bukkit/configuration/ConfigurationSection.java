// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keys in insertion order, values reached by dotted paths ("a.b.c"); a nested map is a section. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
