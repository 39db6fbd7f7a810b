// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zallara.standin.StandInSection;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/** A configuration that is read from and written to a file (UTF-8). */
public abstract class FileConfiguration implements ConfigurationSection {
    private final StandInSection root = new StandInSection();

    public FileConfiguration() {
    }

    /** The top-level section that holds the values; for the subclass that parses and writes them. */
    StandInSection root() {
        return root;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        byte[] bytes = saveToString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = Files.newOutputStream(file.toPath());
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        loadFromString(new String(bytes, StandardCharsets.UTF_8));
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    @Override
    public Set<String> getKeys(boolean deep) {
        return root.getKeys(deep);
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        return root.getValues(deep);
    }

    @Override
    public boolean contains(String path) {
        return root.contains(path);
    }

    @Override
    public Object get(String path) {
        return path.isEmpty() ? this : root.get(path);
    }

    @Override
    public Object get(String path, Object def) {
        return path.isEmpty() ? this : root.get(path, def);
    }

    @Override
    public void set(String path, Object value) {
        root.set(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return root.createSection(path);
    }

    @Override
    public String getString(String path) {
        return root.getString(path);
    }

    @Override
    public String getString(String path, String def) {
        return root.getString(path, def);
    }

    @Override
    public int getInt(String path) {
        return root.getInt(path);
    }

    @Override
    public int getInt(String path, int def) {
        return root.getInt(path, def);
    }

    @Override
    public long getLong(String path, long def) {
        return root.getLong(path, def);
    }

    @Override
    public boolean getBoolean(String path) {
        return root.getBoolean(path);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return root.getBoolean(path, def);
    }

    @Override
    public List<?> getList(String path) {
        return root.getList(path);
    }

    @Override
    public List<String> getStringList(String path) {
        return root.getStringList(path);
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        return root.getMapList(path);
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return root.isConfigurationSection(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return root.getConfigurationSection(path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + root.getValues(false);
    }
}
