// Stand-in for a real server: the plugin loader, command map, permissions and event bus of the stand-in server.
package com.zallara.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Loads plugins by their plugin.yml, keeps their commands and declared permissions, and passes
 * events to their listeners. Used on the main thread, except the read-only permission checks.
 */
public final class StandInPlugins implements PluginManager {
    private final StandInServer server;
    private final Logger logger;
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
    private final List<URLClassLoader> loaders = new ArrayList<URLClassLoader>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
    private final Map<PluginCommand, Map<?, ?>> commandProperties = new HashMap<PluginCommand, Map<?, ?>>();
    private final Map<String, Permission> permissions = new HashMap<String, Permission>();
    private final List<Handler> handlers = new ArrayList<Handler>();

    /** A permission declared in a plugin.yml. */
    private static final class Permission {
        private final String defaultValue;
        private final Map<String, Boolean> children = new LinkedHashMap<String, Boolean>();

        private Permission(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /** A listener method and the event type it takes. */
    private static final class Handler {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final Class<?> eventType;

        private Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.eventType = eventType;
        }
    }

    StandInPlugins(StandInServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    List<JavaPlugin> plugins() {
        return Collections.unmodifiableList(plugins);
    }

    // ---- loading ----------------------------------------------------------------------------

    /** Loads a plugin from a jar or a classes folder holding plugin.yml; problems are logged. */
    void load(File source) {
        URLClassLoader loader = null;
        try {
            if (!source.exists()) {
                throw new IllegalArgumentException("file not found");
            }
            loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, StandInServer.class.getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            Map<?, ?> yml = readYaml(descriptor);
            String name = text(yml.get("name"));
            String main = text(yml.get("main"));
            String version = text(yml.get("version"));
            if (name == null || main == null) {
                throw new IllegalArgumentException("plugin.yml needs name and main");
            }
            if (getPlugin(name) != null) {
                throw new IllegalArgumentException("a plugin named " + name + " is already loaded");
            }
            PluginDescriptionFile description = new PluginDescriptionFile(name, version == null ? "" : version, main);
            Class<?> mainClass = Class.forName(main, true, loader);
            if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
                throw new IllegalArgumentException("main class " + main + " does not extend JavaPlugin");
            }
            JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class, ClassLoader.class);
            init.setAccessible(true);
            init.invoke(plugin, server, description, new File(new File(server.root(), "plugins"), name), loader);
            readCommands(plugin, yml.get("commands"));
            String defaultPermission = yml.containsKey("default-permission") ? text(yml.get("default-permission")) : "op";
            readPermissions(yml.get("permissions"), defaultPermission);
            plugins.add(plugin);
            loaders.add(loader);
        } catch (Throwable ex) {
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            logger.log(Level.SEVERE, "Could not load plugin from " + source + ": " + cause, cause);
            closeQuietly(loader);
        }
    }

    private static Map<?, ?> readYaml(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        InputStream in = connection.getInputStream();
        try {
            Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            if (!(data instanceof Map)) {
                throw new IllegalArgumentException("plugin.yml is not a map");
            }
            return (Map<?, ?>) data;
        } finally {
            in.close();
        }
    }

    private void readCommands(JavaPlugin plugin, Object section) throws Exception {
        if (!(section instanceof Map)) {
            return;
        }
        Constructor<PluginCommand> create = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        create.setAccessible(true);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
            String name = String.valueOf(entry.getKey());
            Map<?, ?> properties = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : new HashMap<Object, Object>();
            PluginCommand command = create.newInstance(name, plugin);
            List<String> aliases = new ArrayList<String>();
            Object rawAliases = properties.get("aliases");
            if (rawAliases instanceof List) {
                for (Object alias : (List<?>) rawAliases) {
                    aliases.add(String.valueOf(alias));
                }
            } else if (rawAliases != null) {
                aliases.add(String.valueOf(rawAliases));
            }
            command.setAliases(aliases);
            commandProperties.put(command, properties);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            List<String> labels = new ArrayList<String>();
            labels.add(name);
            labels.addAll(aliases);
            for (String label : labels) {
                String key = label.toLowerCase(Locale.ROOT);
                if (!commands.containsKey(key)) {
                    commands.put(key, command);
                }
                commands.put(prefix + key, command);
            }
        }
    }

    private void readPermissions(Object section, String defaultValue) {
        if (!(section instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
            String node = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            Map<?, ?> properties = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : new HashMap<Object, Object>();
            Object rawDefault = properties.get("default");
            Permission permission = new Permission(rawDefault == null ? defaultValue : String.valueOf(rawDefault));
            Object children = properties.get("children");
            if (children instanceof Map) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) children).entrySet()) {
                    Object value = child.getValue();
                    permission.children.put(String.valueOf(child.getKey()).toLowerCase(Locale.ROOT),
                            value instanceof Boolean ? (Boolean) value : Boolean.TRUE);
                }
            } else if (children instanceof List) {
                for (Object child : (List<?>) children) {
                    permission.children.put(String.valueOf(child).toLowerCase(Locale.ROOT), Boolean.TRUE);
                }
            }
            permissions.put(node, permission);
        }
    }

    // ---- enabling ---------------------------------------------------------------------------

    /** Enables a loaded plugin; an exception in onEnable is logged and the plugin is disabled again. */
    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        try {
            setEnabled(plugin, true);
            server.out("[Server] Enabled " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion(), ex);
            disable(plugin);
        }
    }

    /** Calls onDisable, then cancels the plugin's tasks and drops its listeners. */
    void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            try {
                setEnabled(plugin, false);
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
            }
            server.out("[Server] Disabled " + plugin.getName());
        }
        server.getScheduler().cancelTasks(plugin);
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i).plugin == plugin) {
                handlers.remove(i);
            }
        }
    }

    private static void setEnabled(JavaPlugin plugin, boolean enabled) throws Throwable {
        Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        method.setAccessible(true);
        try {
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /** Disables every plugin, last loaded first, and closes their class loaders. */
    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disable(plugins.get(i));
        }
        for (URLClassLoader loader : loaders) {
            closeQuietly(loader);
        }
        loaders.clear();
    }

    private static void closeQuietly(URLClassLoader loader) {
        if (loader != null) {
            try {
                loader.close();
            } catch (Exception ignored) {
                // Nothing to do.
            }
        }
    }

    // ---- PluginManager ----------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null || plugin == null) {
            throw new IllegalArgumentException("Listener and plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Method method : listener.getClass().getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getAnnotation(EventHandler.class) == null || parameters.length != 1
                    || !Event.class.isAssignableFrom(parameters[0])) {
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // Public method of a public class: reachable anyway.
            }
            handlers.add(new Handler(plugin, listener, method, parameters[0]));
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** Passes an event to every listener method whose parameter type accepts it, in registration order. */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<Handler>(handlers)) {
            if (!handler.eventType.isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException ex) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName(), ex);
            }
        }
    }

    // ---- commands ---------------------------------------------------------------------------

    /** A command by name or alias (any case), also as "plugin:name"; null when unknown. */
    PluginCommand command(String label) {
        return label == null ? null : commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs a command the way a server does: plugin enabled, command permission, executor, usage on false. */
    void execute(PluginCommand command, CommandSender sender, String label, String[] args) {
        Plugin owner = command.getPlugin();
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return;
        }
        Map<?, ?> properties = commandProperties.get(command);
        String permission = text(properties.get("permission"));
        if (permission != null && !sender.hasPermission(permission)) {
            String message = text(properties.get("permission-message"));
            sender.sendMessage(message != null ? message.replace("<permission>", permission)
                    : "\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return;
        }
        CommandExecutor executor = command.getExecutor();
        boolean handled;
        try {
            handled = executor != null && executor.onCommand(sender, command, label, args);
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), ex);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return;
        }
        String usage = text(properties.get("usage"));
        if (!handled && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
    }

    /** Completions from the command's TabCompleter (or TabCompleter executor); null from it means player names. */
    List<String> complete(PluginCommand command, CommandSender sender, String alias, String[] args) {
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter) {
            completer = (TabCompleter) command.getExecutor();
        }
        List<String> result = null;
        if (completer != null && command.getPlugin().isEnabled()) {
            try {
                result = completer.onTabComplete(sender, command, alias, args);
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + alias + "' in plugin "
                        + command.getPlugin().getName(), ex);
                return new ArrayList<String>();
            }
        }
        if (result == null) {
            result = new ArrayList<String>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            for (Player player : server.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }

    // ---- permissions ------------------------------------------------------------------------

    /**
     * A player's permission, from the plugin.yml declarations: the nodes every declared permission
     * grants by default (with its children), then the node's own default; undeclared nodes are op-only.
     */
    boolean hasPermission(String node, boolean op) {
        if (node == null) {
            throw new IllegalArgumentException("Permission name cannot be null");
        }
        String name = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new HashMap<String, Boolean>();
        for (Map.Entry<String, Permission> entry : permissions.entrySet()) {
            if (grants(entry.getValue().defaultValue, op)) {
                granted.put(entry.getKey(), Boolean.TRUE);
                addChildren(entry.getValue(), false, granted, new HashSet<String>());
            }
        }
        Boolean value = granted.get(name);
        if (value != null) {
            return value;
        }
        Permission declared = permissions.get(name);
        return declared != null ? grants(declared.defaultValue, op) : op;
    }

    private void addChildren(Permission parent, boolean invert, Map<String, Boolean> granted, Set<String> seen) {
        for (Map.Entry<String, Boolean> child : parent.children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            granted.put(child.getKey(), value);
            Permission declared = permissions.get(child.getKey());
            if (declared != null && seen.add(child.getKey())) {
                addChildren(declared, !value, granted, seen);
            }
        }
    }

    /** Whether a "default:" value (true, false, op, not op) gives the permission to an op or non-op. */
    private static boolean grants(String defaultValue, boolean op) {
        String value = defaultValue.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        if (value.equals("notop") || value.equals("!op") || value.equals("notoperator") || value.equals("!operator")
                || value.equals("notadmin") || value.equals("!admin")) {
            return !op;
        }
        return op;
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
