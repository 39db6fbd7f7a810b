/*
 * Expands %token% placeholders in scoreboard text for one player. replaceBuiltIns substitutes a
 * fixed set of tokens first, and apply then passes the result through PlaceholderAPI when it is
 * hooked. hook() must run before any plugin-backed values appear, because it detects
 * PlaceholderAPI, LuckPerms and Vault from the config and the enabled plugins. Ranks come from
 * LuckPerms, then Vault, then the config's operator or fallback rank, and the winning source is
 * recorded per UUID for rankSource. Every integration is reached through reflection, so the class
 * loads without them, and any failure falls back to empty strings or defaults.
 */
package com.zallara.miniboardx.placeholder;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.util.TimeUtil;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class PlaceholderManager {
    /**
     * The "0.#" pattern prints at most one fractional digit and drops a trailing zero, so 20.0
     * becomes "20" and 17.26 becomes "17.3".
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.#");

    private final MiniBoardXPlugin plugin;
    private boolean placeholderApiHooked;
    private boolean luckPermsHooked;
    private boolean vaultHooked;
    /**
     * Limits PlaceholderAPI failure logging to a single warning. A successful rehook resets it so
     * that a new failure is reported again.
     */
    private boolean placeholderWarned;

    /**
     * Cached reflective handle for the static setPlaceholders(Player, String). It is null whenever
     * placeholderApiHooked is false.
     */
    private Method placeholderApiMethod;
    private Object luckPerms;
    private Object vaultPermission;

    /**
     * Written by resolveRank on each call and read by rankSource. It is a concurrent map, so reads
     * from another thread see the latest source.
     */
    private final Map<UUID, String> lastRankSource = new ConcurrentHashMap<>();

    public PlaceholderManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each hook method clears its own flag and handle first. Calling hook() again therefore drops
     * an integration that has since been disabled in the config or removed.
     */
    public void hook() {
        hookPlaceholderApi();
        hookLuckPerms();
        hookVault();
    }

    public String apply(Player player, String text) {
        // Null text is treated as empty. Built-in tokens are expanded before PlaceholderAPI runs,
        // so a token name they share takes the built-in value.
        String out = replaceBuiltIns(player, text == null ? "" : text);
        if (player != null && placeholderApiHooked) {
            try {
                // The target is null because setPlaceholders is static. A non-String result is
                // ignored, which keeps the built-in output.
                Object result = placeholderApiMethod.invoke(null, player, out);
                if (result instanceof String) {
                    out = (String) result;
                }
            } catch (Throwable throwable) {
                // When PlaceholderAPI throws, the built-in expansion is still returned. Only the
                // first failure since the last hook is logged.
                if (!placeholderWarned) {
                    placeholderWarned = true;
                    plugin.getLogger().warning("PlaceholderAPI failed while rendering a scoreboard. Future errors are suppressed: "
                            + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
                }
            }
        }
        return out;
    }

    public String replaceBuiltIns(Player player, String text) {
        if (text == null) return "";
        String out = text;
        // With no player, the text comes back unchanged and no token is substituted.
        if (player == null) return out;

        Location loc = player.getLocation();

        // Each replace swaps every occurrence, in the order listed. A value that contains a later
        // token, such as a display name holding "%rank%", gets that token expanded as well.
        out = out.replace("%player_name%", player.getName());
        out = out.replace("%player_displayname%", player.getDisplayName());
        out = out.replace("%player_uuid%", player.getUniqueId().toString());
        // Negative health is clamped to 0 before formatting.
        out = out.replace("%health%", ONE_DECIMAL.format(Math.max(0.0, player.getHealth())));
        out = out.replace("%max_health%", ONE_DECIMAL.format(getMaxHealth(player)));
        out = out.replace("%level%", String.valueOf(player.getLevel()));
        // getExp is the progress toward the next level as a fraction, so 0.456 is shown as "46".
        out = out.replace("%exp%", String.valueOf(Math.round(player.getExp() * 100.0F)));
        out = out.replace("%ping%", String.valueOf(getPing(player)));
        out = out.replace("%world%", player.getWorld().getName());
        out = out.replace("%gamemode%", pretty(player.getGameMode().name()));
        out = out.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
        out = out.replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()));
        out = out.replace("%server_name%", Bukkit.getName());
        // The argument is evaluated whether or not the text contains %rank%. Every render with a
        // player therefore runs resolveRank and updates lastRankSource.
        out = out.replace("%rank%", resolveRank(player));

        out = out.replace("%server_version%", Bukkit.getVersion());
        out = out.replace("%java_version%", System.getProperty("java.version"));
        // If the compatibility manager is not yet set, the platform is reported as "Bukkit".
        out = out.replace("%platform%", plugin.getCompatibilityManager() == null ? "Bukkit" : plugin.getCompatibilityManager().platform());
        out = out.replace("%tps%", getTps());
        Runtime runtime = Runtime.getRuntime();
        // Used heap is shown in whole MiB with integer division. A total of 512 MiB with 200 MiB
        // free gives "312".
        out = out.replace("%memory_used%", String.valueOf((runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L));
        out = out.replace("%memory_max%", String.valueOf(runtime.maxMemory() / 1024L / 1024L));
        out = out.replace("%x%", String.valueOf(loc.getBlockX()));
        out = out.replace("%y%", String.valueOf(loc.getBlockY()));
        out = out.replace("%z%", String.valueOf(loc.getBlockZ()));
        out = out.replace("%time%", TimeUtil.time());
        out = out.replace("%date%", TimeUtil.date());

        return out;
    }

    public String resolveRank(Player player) {
        if (player == null) return plugin.getConfigManager().fallbackRank();

        // formatRank runs before the emptiness check. A whitespace-only group name therefore
        // counts as empty and falls through to Vault.
        String luckPermsRank = formatRank(resolveLuckPermsRank(player.getUniqueId()));
        if (!luckPermsRank.trim().isEmpty()) {
            lastRankSource.put(player.getUniqueId(), "LuckPerms");
            return luckPermsRank;
        }

        String vaultRank = formatRank(resolveVaultRank(player));
        if (!vaultRank.trim().isEmpty()) {
            lastRankSource.put(player.getUniqueId(), "Vault");
            return vaultRank;
        }

        // Operators get the configured operator rank only when neither permission plugin produced
        // a name.
        if (player.isOp()) {
            lastRankSource.put(player.getUniqueId(), "Operator");
            return plugin.getConfigManager().operatorRank();
        }
        lastRankSource.put(player.getUniqueId(), "Fallback");
        return plugin.getConfigManager().fallbackRank();
    }

    public String rankSource(Player player) {
        if (player == null) return "Fallback";
        // A null player reports "Fallback". A player for whom resolveRank has never run reports
        // "Unknown".
        return lastRankSource.getOrDefault(player.getUniqueId(), "Unknown");
    }

    public boolean isPlaceholderApiHooked() {
        return placeholderApiHooked;
    }

    public boolean isLuckPermsHooked() {
        return luckPermsHooked;
    }

    public boolean isVaultHooked() {
        return vaultHooked;
    }

    private void hookPlaceholderApi() {
        placeholderApiHooked = false;
        placeholderApiMethod = null;
        // The config switch is checked before plugin presence, so a disabled option keeps the hook
        // off even when the plugin is installed.
        if (!plugin.getConfigManager().usePlaceholderApi()) return;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) return;

        try {
            Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            placeholderApiMethod = placeholderApi.getMethod("setPlaceholders", Player.class, String.class);
            placeholderApiHooked = true;
            // Clearing the flag lets the next failure after a rehook be logged.
            placeholderWarned = false;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("PlaceholderAPI is installed but could not be hooked: " + throwable.getMessage());
        }
    }

    private void hookLuckPerms() {
        luckPermsHooked = false;
        luckPerms = null;
        if (!plugin.getConfigManager().rankUseLuckPerms()) return;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms")) return;

        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            Method getter = provider.getMethod("get");
            // LuckPermsProvider.get is static. If it throws, luckPermsHooked stays false and only
            // a warning is logged.
            luckPerms = getter.invoke(null);
            luckPermsHooked = luckPerms != null;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("LuckPerms is installed but could not be hooked: " + throwable.getMessage());
        }
    }

    private void hookVault() {
        vaultHooked = false;
        vaultPermission = null;
        if (!plugin.getConfigManager().rankUseVault()) return;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) return;

        try {
            Class<?> permissionClass = Class.forName("net.milkbowl.vault.permission.Permission");
            // The provider is looked up by the permission class loaded at runtime. A null
            // registration means no permission provider is registered, which leaves vaultHooked
            // false without a warning.
            RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(permissionClass);
            if (registration == null) return;
            vaultPermission = registration.getProvider();
            vaultHooked = vaultPermission != null;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Vault is installed but permissions could not be hooked: " + throwable.getMessage());
        }
    }

    private String resolveLuckPermsRank(UUID uuid) {
        if (!luckPermsHooked || luckPerms == null) return "";

        try {
            // Methods are looked up on the runtime classes on every call. Any reflective failure
            // yields an empty rank, which lets resolveRank move on to Vault.
            Method getUserManager = luckPerms.getClass().getMethod("getUserManager");
            Object userManager = getUserManager.invoke(luckPerms);
            Method getUser = userManager.getClass().getMethod("getUser", UUID.class);
            Object user = getUser.invoke(userManager, uuid);
            if (user == null) return "";

            Method getPrimaryGroup = user.getClass().getMethod("getPrimaryGroup");
            Object primaryGroup = getPrimaryGroup.invoke(user);
            String groupName = primaryGroup == null ? "" : String.valueOf(primaryGroup);

            String display = resolveLuckPermsGroupDisplayName(groupName);
            // The group's display name is preferred, and the raw primary group name is used when
            // the display name is blank or missing.
            return display.trim().isEmpty() ? groupName : display;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String resolveLuckPermsGroupDisplayName(String groupName) {
        if (groupName == null || groupName.trim().isEmpty() || luckPerms == null) return "";

        try {
            Method getGroupManager = luckPerms.getClass().getMethod("getGroupManager");
            Object groupManager = getGroupManager.invoke(luckPerms);
            Method getGroup = groupManager.getClass().getMethod("getGroup", String.class);
            Object group = getGroup.invoke(groupManager, groupName);
            if (group == null) return "";
            Method getDisplayName = group.getClass().getMethod("getDisplayName");
            Object displayName = getDisplayName.invoke(group);
            return displayName == null ? "" : String.valueOf(displayName);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String resolveVaultRank(Player player) {
        if (!vaultHooked || vaultPermission == null) return "";

        try {
            // The Player overload is tried first. If that lookup or call throws, the (world name,
            // player name) String overload is tried, and an empty string is returned if both fail.
            Method getPrimaryGroup = vaultPermission.getClass().getMethod("getPrimaryGroup", Player.class);
            Object rank = getPrimaryGroup.invoke(vaultPermission, player);
            return rank == null ? "" : String.valueOf(rank);
        } catch (Throwable ignored) {
            try {
                Method getPrimaryGroup = vaultPermission.getClass().getMethod("getPrimaryGroup", String.class, String.class);
                Object rank = getPrimaryGroup.invoke(vaultPermission, player.getWorld().getName(), player.getName());
                return rank == null ? "" : String.valueOf(rank);
            } catch (Throwable ignoredAgain) {
                return "";
            }
        }
    }

    private int getPing(Player player) {
        try {
            // getPing is found reflectively. A missing method, an exception or a non-Number result
            // all yield 0.
            Method method = player.getClass().getMethod("getPing");
            Object result = method.invoke(player);
            if (result instanceof Number) return ((Number) result).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
        return 0;
    }

    private double getMaxHealth(Player player) {
        // Prefer the attribute API, fall back to the legacy getter.
        try {
            Class<?> attributeClass = Class.forName("org.bukkit.attribute.Attribute");
            Object genericMaxHealth = null;
            // The constant is matched by its string form, so the lookup needs no compile-time
            // reference to that enum constant.
            for (Object constant : attributeClass.getEnumConstants()) {
                if ("GENERIC_MAX_HEALTH".equals(String.valueOf(constant))) {
                    genericMaxHealth = constant;
                    break;
                }
            }
            if (genericMaxHealth != null) {
                Method getAttribute = player.getClass().getMethod("getAttribute", attributeClass);
                Object attribute = getAttribute.invoke(player, genericMaxHealth);
                if (attribute != null) {
                    Method getValue = attribute.getClass().getMethod("getValue");
                    Object value = getValue.invoke(attribute);
                    if (value instanceof Number) return ((Number) value).doubleValue();
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // This is reached whenever the attribute route throws or gives no Number. It returns
            // 20.0 if the legacy getter also throws.
            return player.getMaxHealth();
        } catch (Throwable ignored) {
            return 20.0D;
        }
    }

    private String pretty(String enumName) {
        // Lowercases the name, turns underscores into spaces and uppercases only the first
        // character, so "SURVIVAL" becomes "Survival" and "FOO_BAR" becomes "Foo bar".
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        if (lower.isEmpty()) return enumName;
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private String formatRank(String rank) {
        if (rank == null) return "";
        String out = rank.trim();
        if (out.isEmpty()) return "";

        // This fixed group name is mapped to "Player" before the underscore and capitalization
        // options apply.
        if ("SNKA_PLAYER".equals(out)) out = "Player";

        if (plugin.getConfigManager().rankReplaceUnderscores()) {
            out = out.replace('_', ' ');
        }
        // Text containing '&' or '§' keeps its case. Otherwise, with both options on, "vip_plus"
        // becomes "vip plus" and then "Vip Plus".
        if (plugin.getConfigManager().rankCapitalizeGroupNames() && out.indexOf('&') < 0 && out.indexOf('§') < 0) {
            out = capitalizeWords(out);
        }
        return out;
    }

    private String capitalizeWords(String input) {
        // Splitting on a single space keeps runs of spaces: "a  b" yields ["a", "", "b"] and
        // rebuilds as "A  B". A leading space is dropped because the builder is still empty at
        // that point.
        String[] parts = input.toLowerCase(Locale.ROOT).split(" ");
        StringBuilder builder = new StringBuilder(input.length());
        for (String part : parts) {
            if (part.isEmpty()) {
                if (builder.length() > 0) builder.append(' ');
                continue;
            }
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    private String getTps() {
        try {
            Object server = Bukkit.getServer();
            Method spigotMethod = server.getClass().getMethod("spigot");
            Object spigot = spigotMethod.invoke(server);
            Method tpsMethod = spigot.getClass().getMethod("getTPS");
            Object value = tpsMethod.invoke(spigot);
            // Only a double[] result is used, and its first element is formatted with one decimal.
            // Any other result or any exception gives "N/A".
            if (value instanceof double[]) {
                double[] data = (double[]) value;
                if (data.length > 0) return ONE_DECIMAL.format(data[0]);
            }
        } catch (Throwable ignored) {
            return "N/A";
        }
        return "N/A";
    }
}
