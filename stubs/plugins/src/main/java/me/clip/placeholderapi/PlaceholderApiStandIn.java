// Stand-in for the PlaceholderAPI plugin, for the stand-in server: on enable it reads the tokens of
// plugins/PlaceholderAPI/placeholders.yml (token name: text) for PlaceholderAPI.setPlaceholders.
package me.clip.placeholderapi;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "placeholders.yml"));
        Map<String, String> tokens = new HashMap<String, String>();
        for (String name : file.getKeys(false)) {
            tokens.put(name, file.getString(name, ""));
        }
        PlaceholderAPI.tokens = tokens;
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.tokens = Collections.emptyMap();
    }
}
