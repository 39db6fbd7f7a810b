// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.zallara.standin.StandInSection;

import org.bukkit.configuration.InvalidConfigurationException;

/** A configuration read from and written to a file in UTF-8. */
public abstract class FileConfiguration extends StandInSection {
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
