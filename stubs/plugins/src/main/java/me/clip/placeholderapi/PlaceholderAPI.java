// Stand-in for PlaceholderAPI's entry point (no registry serves it), in the stand-in PlaceholderAPI plugin:
// only the call MiniBoardX makes. It fills the %name% tokens that plugins/PlaceholderAPI/placeholders.yml
// lists (token name: text) and leaves every other token as it is.
package me.clip.placeholderapi;

import java.util.Collections;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    /** Token name to its text, read by the stand-in plugin when it enables. */
    static volatile Map<String, String> tokens = Collections.emptyMap();

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        String out = text;
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            out = out.replace("%" + token.getKey() + "%", token.getValue());
        }
        return out;
    }
}
