/*
 * Routes the plugin's root command and its tab completion: the first argument picks a subcommand,
 * and the remaining arguments are passed to that subcommand's handler. Each handler checks the
 * sender's permission through the shared has helper and, where it needs one, that the sender is a
 * player. It then calls the plugin's managers (messages, data, boards, config, database, web
 * server) and replies in chat. Static word lists feed onTabComplete, and filter narrows them to
 * what the user has typed.
 */
package com.zallara.miniboardx.command;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.util.DebugUtil;
import com.zallara.miniboardx.util.JavaCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Holds no state of its own apart from the plugin reference, so one instance can be registered as
 * both executor and completer.
 */
public final class MiniBoardXCommand implements CommandExecutor, TabCompleter {
    private final MiniBoardXPlugin plugin;
    /**
     * Tab suggestions follow the order of this list, because filter keeps the order of its input.
     */
    private static final List<String> ROOT = JavaCompat.list("help", "reload", "toggle", "on", "off", "preview", "debug", "status", "web", "version", "database", "backup");
    /**
     * Second-word suggestions for the web, database and backup subcommands.
     */
    private static final List<String> WEB = JavaCompat.list("url", "start", "stop", "restart");
    private static final List<String> DATABASE = JavaCompat.list("status");
    private static final List<String> BACKUP = JavaCompat.list("create");

    public MiniBoardXCommand(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help page is shown; otherwise the first word is matched
        // case-insensitively, so "/x RELOAD" resolves to "reload".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help": help(sender, label); break;
            case "reload": reload(sender); break;
            case "toggle": toggle(sender); break;
            case "on": setEnabled(sender, true); break;
            case "off": setEnabled(sender, false); break;
            case "preview": preview(sender); break;
            // Debug gets the full argument array rather than a sliced copy, so an optional player
            // name sits at args[1].
            case "debug": debug(sender, args); break;
            case "status": status(sender); break;
            // Strips the subcommand word, so ["web","start"] becomes ["start"]; with only ["web"]
            // the copy is an empty array, because copyOfRange allows from == length.
            case "web": web(sender, Arrays.copyOfRange(args, 1, args.length)); break;
            case "version": version(sender); break;
            case "database": database(sender, Arrays.copyOfRange(args, 1, args.length)); break;
            case "backup": backup(sender, Arrays.copyOfRange(args, 1, args.length)); break;
            // Unknown subcommands fall back to the help page instead of an error.
            default: help(sender, label); break;
        }
        // Always returns true, so Bukkit never prints the usage text from the plugin descriptor;
        // every handler sends its own feedback.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // While the first word is typed, for example "re", filter returns ["reload"].
        if (args.length == 1) return filter(ROOT, args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("web")) return filter(WEB, args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("database")) return filter(DATABASE, args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("backup")) return filter(BACKUP, args[1]);
        // The second word after debug is completed from the names of the players online at this
        // moment.
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            List<String> names = new ArrayList<String>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return filter(names, args[1]);
        }
        // Any other position gets no suggestions.
        return JavaCompat.list();
    }

    private void help(CommandSender sender, String label) {
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X &8&m----------"));
        // Each usage line uses the label or alias the sender actually typed.
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " reload &7- Reload config, messages, boards, and web."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " toggle &7- Toggle your scoreboard."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " preview &7- Refresh your scoreboard now."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " debug &7- Show diagnostics."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " web &7- Show the web editor URL."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " version &7- Show version and compatibility."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " database status &7- Show database status."));
        sender.sendMessage(plugin.getMessageManager().color("&a/" + label + " backup create &7- Create a config backup."));
    }

    private void reload(CommandSender sender) {
        // The reload-start message is sent before the reload runs, so the sender sees it even if
        // the reload takes a while or fails.
        if (!has(sender, "miniboardx.reload")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        plugin.getMessageManager().send(sender, "reload-start");
        // The reload's boolean result decides between the success and failure messages; true is
        // passed through without interpretation here.
        if (plugin.reloadMiniBoardX(true)) plugin.getMessageManager().send(sender, "reload-success");
        else plugin.getMessageManager().send(sender, "reload-failed");
    }

    private void toggle(CommandSender sender) {
        if (!(sender instanceof Player)) { plugin.getMessageManager().send(sender, "player-only"); return; }
        Player player = (Player) sender;
        // Toggle uses the same permission node as on and off; setEnabled checks it again after the
        // flip is decided.
        if (!has(sender, "miniboardx.toggle")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        boolean enabled = plugin.getDataManager().isScoreboardEnabled(player.getUniqueId());
        // Flips the stored preference: a player whose board is currently on gets
        // setEnabled(false).
        setEnabled(player, !enabled);
    }

    private void setEnabled(CommandSender sender, boolean enabled) {
        if (!(sender instanceof Player)) { plugin.getMessageManager().send(sender, "player-only"); return; }
        Player player = (Player) sender;
        if (!has(sender, "miniboardx.toggle")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        boolean current = plugin.getDataManager().isScoreboardEnabled(player.getUniqueId());
        // A request that matches the stored state changes nothing and only reports already-on or
        // already-off.
        if (current == enabled) {
            plugin.getMessageManager().send(player, enabled ? "already-on" : "already-off");
            return;
        }
        // The preference is saved before the board is shown or removed, so the board manager
        // already sees the new value.
        plugin.getDataManager().setScoreboardEnabled(player.getUniqueId(), player.getName(), enabled);
        if (enabled) {
            plugin.getBoardManager().refreshBoard(player);
            plugin.getMessageManager().send(player, "toggle-on");
        } else {
            plugin.getBoardManager().removeBoard(player, true);
            plugin.getMessageManager().send(player, "toggle-off");
        }
    }

    private void preview(CommandSender sender) {
        if (!(sender instanceof Player)) { plugin.getMessageManager().send(sender, "player-only"); return; }
        Player player = (Player) sender;
        // Preview needs a player, because the board that is refreshed belongs to the sender.
        if (!has(sender, "miniboardx.preview")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        plugin.getBoardManager().refreshBoard(player);
        plugin.getMessageManager().send(player, "preview");
    }

    private void debug(CommandSender sender) {
        debug(sender, new String[0]);
    }

    private void debug(CommandSender sender, String[] args) {
        if (!has(sender, "miniboardx.debug")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        Player target = null;
        if (args.length > 1) {
            target = Bukkit.getPlayerExact(args[1]);
            // A name that matches no online player stops the command before the debug header is
            // sent.
            if (target == null) { sender.sendMessage(plugin.getMessageManager().color("&cThat player is not online.")); return; }
        }
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X Debug &8&m----------"));
        // Each diagnostic line from DebugUtil is colour-translated and sent one by one; a null
        // target means no player was named.
        for (String line : DebugUtil.collect(plugin, sender, target)) {
            sender.sendMessage(plugin.getMessageManager().color(line));
        }
    }

    private void status(CommandSender sender) {
        if (!has(sender, "miniboardx.status")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X Status &8&m----------"));
        sender.sendMessage(plugin.getMessageManager().color("&7Plugin: &f" + plugin.getDescription().getVersion()));
        sender.sendMessage(plugin.getMessageManager().color("&7Platform: &f" + plugin.getCompatibilityManager().platform()));
        sender.sendMessage(plugin.getMessageManager().color("&7Java: &f" + System.getProperty("java.version")));
        sender.sendMessage(plugin.getMessageManager().color("&7Scoreboard enabled: &f" + plugin.getConfigManager().isScoreboardEnabled()));
        sender.sendMessage(plugin.getMessageManager().color("&7Active preset: &f" + plugin.getConfigManager().activePreset()));
        sender.sendMessage(plugin.getMessageManager().color("&7Online players: &f" + Bukkit.getOnlinePlayers().size() + "&7/&f" + Bukkit.getMaxPlayers()));
        sender.sendMessage(plugin.getMessageManager().color("&7Active boards: &f" + plugin.getBoardManager().getBoardCount()));
        sender.sendMessage(plugin.getMessageManager().color("&7PlaceholderAPI: &f" + plugin.getPlaceholderManager().isPlaceholderApiHooked()));
        sender.sendMessage(plugin.getMessageManager().color("&7LuckPerms: &f" + plugin.getPlaceholderManager().isLuckPermsHooked()));
        sender.sendMessage(plugin.getMessageManager().color("&7Vault: &f" + plugin.getPlaceholderManager().isVaultHooked()));
        sender.sendMessage(plugin.getMessageManager().color("&7Scheduler: &f" + plugin.getSchedulerAdapter().mode()));
        // Database type and connection status are combined on one line.
        sender.sendMessage(plugin.getMessageManager().color("&7Database: &f" + plugin.getDatabaseManager().type() + " &8(" + plugin.getDatabaseManager().status() + "&8)"));
        sender.sendMessage(plugin.getMessageManager().color("&7Web: &f" + plugin.getWebServerManager().statusText()));
        // The URL line appears only when the web editor is enabled in config, and it always uses
        // localhost with the configured port, not the bind address.
        if (plugin.getConfigManager().webEnabled()) {
            sender.sendMessage(plugin.getMessageManager().color("&7Web URL: &fhttp://localhost:" + plugin.getConfigManager().webPort()));
        }
    }

    private void version(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X Version &8&m----------"));
        sender.sendMessage(plugin.getMessageManager().color("&7Plugin: &f" + plugin.getDescription().getVersion()));
        sender.sendMessage(plugin.getMessageManager().color("&7Platform: &f" + plugin.getCompatibilityManager().platform()));
        // Lists the detected Minecraft version along with the plugin, platform and Java versions.
        sender.sendMessage(plugin.getMessageManager().color("&7Minecraft: &f" + plugin.getCompatibilityManager().serverVersion().display()));
        sender.sendMessage(plugin.getMessageManager().color("&7Java: &f" + System.getProperty("java.version")));
    }

    private void database(CommandSender sender, String[] args) {
        // The args parameter is not read here; every database subcommand prints the same summary.
        if (!has(sender, "miniboardx.database")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X Database &8&m----------"));
        sender.sendMessage(plugin.getMessageManager().color("&7Type: &f" + plugin.getDatabaseManager().type()));
        sender.sendMessage(plugin.getMessageManager().color("&7Connected: &f" + plugin.getDatabaseManager().connected()));
        sender.sendMessage(plugin.getMessageManager().color("&7Status: &f" + plugin.getDatabaseManager().status()));
    }

    private void backup(CommandSender sender, String[] args) {
        if (!has(sender, "miniboardx.backup")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        // A bare "backup" counts as "backup create".
        String action = args.length == 0 ? "create" : args[0].toLowerCase(Locale.ROOT);
        // Any other action shows the help page.
        if (!"create".equals(action)) { help(sender, "mbx"); return; }
        try {
            plugin.getConfigManager().backupConfig();
            plugin.getMessageManager().send(sender, "backup-created");
        } catch (Exception ex) {
            sender.sendMessage(plugin.getMessageManager().color("&cBackup failed: &f" + ex.getMessage()));
        }
    }

    private void web(CommandSender sender, String[] args) {
        if (!has(sender, "miniboardx.web")) { plugin.getMessageManager().send(sender, "no-permission"); return; }
        // With no action word, web shows the connection info, just like "web url" or an unknown
        // action.
        String action = args.length == 0 ? "url" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "url":
                webInfo(sender);
                break;
            case "start":
                // Start is refused while the web editor is disabled in config, before any attempt
                // to start the server.
                if (!plugin.getConfigManager().webEnabled()) { plugin.getMessageManager().send(sender, "web-disabled"); return; }
                if (plugin.getWebServerManager().start()) {
                    // LinkedHashMap keeps the placeholders in insertion order; the keys are the
                    // names used in the web-started message template.
                    Map<String, String> placeholders = new LinkedHashMap<String, String>();
                    placeholders.put("address", plugin.getConfigManager().webBindAddress());
                    placeholders.put("port", String.valueOf(plugin.getConfigManager().webPort()));
                    plugin.getMessageManager().send(sender, "web-started", placeholders);
                }
                else plugin.getMessageManager().send(sender, "web-start-failed");
                break;
            case "stop":
                // Stop and restart do not check whether the web editor is enabled; stop always
                // replies web-stopped.
                plugin.getWebServerManager().stop();
                plugin.getMessageManager().send(sender, "web-stopped");
                break;
            case "restart":
                plugin.getWebServerManager().restart();
                // After a restart the info page is sent, so the sender sees the new server status.
                webInfo(sender);
                break;
            default:
                webInfo(sender);
                break;
        }
    }

    private void webInfo(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().color("&8&m----------&r &aMini&eBoard&6X Web &8&m----------"));
        // When the web editor is disabled, only the header and the web-disabled message are shown.
        if (!plugin.getConfigManager().webEnabled()) {
            plugin.getMessageManager().send(sender, "web-disabled");
            return;
        }
        sender.sendMessage(plugin.getMessageManager().color("&7Status: &f" + plugin.getWebServerManager().statusText()));
        sender.sendMessage(plugin.getMessageManager().color("&7URL: &fhttp://localhost:" + plugin.getConfigManager().webPort()));
        sender.sendMessage(plugin.getMessageManager().color("&7Port: &f" + plugin.getConfigManager().webPort()));
        sender.sendMessage(plugin.getMessageManager().color("&7Bind: &f" + plugin.getConfigManager().webBindAddress() + ":" + plugin.getConfigManager().webPort()));
        sender.sendMessage(plugin.getMessageManager().color("&7Username: &f" + plugin.getConfigManager().webUsername()));
        // The login hint appears if the password is still the default or if config asks for the
        // hint; the warning to change it is added only in the default-password case.
        if (plugin.getConfigManager().isDefaultPassword() || plugin.getConfigManager().webShowDefaultLoginHint()) {
            sender.sendMessage(plugin.getMessageManager().color("&eDefault login hint: &fadmin / 123456"));
            if (plugin.getConfigManager().isDefaultPassword()) {
                sender.sendMessage(plugin.getMessageManager().color("&6Change the default password after first login."));
            }
        } else {
            sender.sendMessage(plugin.getMessageManager().color("&8Password is never shown in chat."));
        }
    }

    private boolean has(CommandSender sender, String permission) {
        // miniboardx.admin grants every subcommand guarded by has, in addition to each command's
        // own node.
        return sender.hasPermission(permission) || sender.hasPermission("miniboardx.admin");
    }

    private List<String> filter(List<String> values, String prefix) {
        // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the server's
        // locale; an empty prefix matches every value.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<String>();
        for (String value : values) {
            // Matching values keep their original case in the returned list, for example "Steve"
            // for prefix "st".
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }
}
