package com.zallara.miniboardx.message;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.util.ColorUtil;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml, written from the bundled default on first load. A key missing from
 * the file is sent as the key itself.
 */
public final class MessageManager {
    private final MiniBoardXPlugin plugin;
    private YamlConfiguration messages = new YamlConfiguration();

    public MessageManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String color(String text) {
        return ColorUtil.colorize(text);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.<String, String>emptyMap());
    }

    /**
     * Each {name} in the message is replaced by the placeholder of that name.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = messages.getString(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sender.sendMessage(color(messages.getString("prefix", "") + text));
    }
}
