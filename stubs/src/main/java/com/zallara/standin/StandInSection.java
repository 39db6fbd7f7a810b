// Stand-in server: the configuration section behind the stand-in API's YamlConfiguration.
package com.zallara.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/** A section over an ordered map: a Map or section that is set becomes a nested section (copied); lists are kept as given. */
public class StandInSection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    /** Replaces every value with the entries of a parsed map (null for none). */
    protected void replaceWith(Map<?, ?> values) {
        map.clear();
        putAll(values);
    }

    private void putAll(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                if (entry.getValue() != null) {
                    map.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
                }
            }
        }
    }

    private static Object toStored(Object value) {
        if (!(value instanceof Map || value instanceof StandInSection)) {
            return value;
        }
        StandInSection section = new StandInSection();
        section.putAll(value instanceof Map ? (Map<?, ?>) value : ((StandInSection) value).map);
        return section;
    }

    /** A copy as plain maps and lists, ready to be written as YAML. */
    protected Map<String, Object> toPlainMap() {
        return toPlain(map);
    }

    private static Map<String, Object> toPlain(Map<?, ?> values) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            out.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
        }
        return out;
    }

    private static Object toPlain(Object value) {
        if (value instanceof StandInSection) {
            return toPlain(((StandInSection) value).map);
        }
        if (value instanceof Map) {
            return toPlain((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                out.add(toPlain(item));
            }
            return out;
        }
        boolean plain = value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date;
        return plain ? value : String.valueOf(value);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof StandInSection) {
                for (String sub : ((StandInSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // A null path throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        }
        StandInSection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof StandInSection)) {
                return null;
            }
            section = (StandInSection) child;
        }
        // No defaults section is consulted, so a missing path gives null and the getters and
        // contains built on it give their own fallback; Bukkit's sections use the default
        // configuration's value, such as one set from a plugin's bundled config.yml.
        return section.map.get(keys[keys.length - 1]);
    }

    @Override
    public void set(String path, Object value) {
        StandInSection section = this;
        String[] keys = path.split("\\.", -1);
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.map.get(keys[i]);
            if (!(child instanceof StandInSection)) {
                if (value == null) {
                    return;
                }
                child = new StandInSection();
                section.map.put(keys[i], child);
            }
            section = (StandInSection) child;
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], toStored(value));
        }
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                // Bukkit's getStringList keeps only Strings and primitive wrappers, so a
                // BigInteger or BigDecimal item that Bukkit skips is turned into text here.
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<Map<?, ?>>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map) {
                    out.add((Map<?, ?>) item);
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String toString() {
        return "StandInSection" + map;
    }
}
