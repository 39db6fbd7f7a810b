// Stand-in server: the plugin loader, command map, declared permissions, services and event bus.
package com.zallara.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInPlugins implements PluginManager, ServicesManager {
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    /** Each plugin's plugin.yml "softdepend:", the plugins to enable before it when they are there. */
    private final Map<String, List<?>> softDepends = new HashMap<String, List<?>>();
    private final List<PluginLoader> loaders = new ArrayList<PluginLoader>();
    /** In the order they were enabled. */
    private final Set<String> enabled = new LinkedHashSet<String>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<Class<?>, RegisteredServiceProvider<?>>();
    /** Commands by lower-case name and alias. */
    final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    /** The "default:" of each declared permission, by lower-case node. */
    private final Map<String, String> permissions = new HashMap<String, String>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    StandInPlugins(StandInServer server) {
        this.server = server;
    }

    /**
     * A plugin's classes: its own first, then the server's that it may see, then those of the other plugins, so a
     * plugin reaches a plugin it soft-depends on by name.
     */
    private static final class PluginLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final StandInServer server;

        PluginLoader(File source, StandInServer server) throws MalformedURLException {
            super(new URL[] {source.toURI().toURL()}, StandInServer.class.getClassLoader());
            this.server = server;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> found = own(name);
            if (found == null && server.shows(name)) {
                try {
                    found = getParent().loadClass(name);
                } catch (ClassNotFoundException ignored) {
                    // Looked for in the other plugins below.
                }
            }
            for (PluginLoader other : server.plugins.loaders) {
                if (found == null && other != this) {
                    found = other.own(name);
                }
            }
            if (found == null) {
                throw new ClassNotFoundException(name);
            }
            return found;
        }

        /** A class of this plugin's own jar, or null. */
        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : findClass(name);
                } catch (ClassNotFoundException ex) {
                    return null;
                }
            }
        }
    }

    /** Loads a plugin from a jar or classes folder by its plugin.yml. */
    void load(File source) throws Exception {
        PluginLoader loader = new PluginLoader(source, server);
        loaders.add(loader);
        Map<?, ?> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        final String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();

        Map<String, PluginCommand> own = new HashMap<String, PluginCommand>();
        Constructor<PluginCommand> newCommand = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        newCommand.setAccessible(true);
        for (Map.Entry<?, ?> entry : map(yml.get("commands")).entrySet()) {
            PluginCommand command = newCommand.newInstance(String.valueOf(entry.getKey()), plugin);
            List<Object> labels = new ArrayList<Object>(Collections.singletonList(entry.getKey()));
            Object aliases = map(entry.getValue()).get("aliases");
            if (aliases instanceof List) {
                labels.addAll((List<?>) aliases);
            }
            for (Object label : labels) {
                own.put(String.valueOf(label).toLowerCase(Locale.ROOT), command);
            }
        }
        commands.putAll(own);
        for (Map.Entry<?, ?> entry : map(yml.get("permissions")).entrySet()) {
            Object def = map(entry.getValue()).get("default");
            permissions.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), def == null ? "op" : String.valueOf(def));
        }

        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger("StandIn"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")), main);
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class,
                URLClassLoader.class, Logger.class, Map.class);
        init.setAccessible(true);
        init.invoke(plugin, server, description, new File(server.root, "plugins/" + name), loader, logger, own);
        plugins.put(name, plugin);
        softDepends.put(name, yml.get("softdepend") instanceof List ? (List<?>) yml.get("softdepend") : Collections.emptyList());
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    void enableAll() {
        Set<String> started = new HashSet<String>();
        for (String name : plugins.keySet()) {
            enable(name, started);
        }
    }

    /** Enables a loaded plugin once, after the loaded plugins it soft-depends on. */
    private void enable(String name, Set<String> started) {
        JavaPlugin plugin = plugins.get(name);
        if (plugin == null || !started.add(name)) {
            return;
        }
        for (Object dependency : softDepends.get(name)) {
            enable(String.valueOf(dependency), started);
        }
        enabled.add(name);
        plugin.onEnable();
        StandInServer.out("[Server] Enabled " + name + " v" + plugin.getDescription().getVersion());
    }

    /** Disables every plugin, last enabled first. */
    void disableAll() {
        List<String> names = new ArrayList<String>(enabled);
        Collections.reverse(names);
        for (String name : names) {
            enabled.remove(name);
            plugins.get(name).onDisable();
            StandInServer.out("[Server] Disabled " + name);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so listeners stay registered after `disableAll`, while
        // Bukkit drops a plugin's listeners when it disables that plugin.
        listeners.add(listener);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    /** The first provider registered for a service is the one handed out. */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // The priority is stored but never used to choose, unlike Bukkit, which hands out the
        // highest-priority registration.
        services.putIfAbsent(service, new RegisteredServiceProvider<T>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Passes an event to each @EventHandler method whose parameter type takes it. */
    void callEvent(Event event) {
        // Handlers run in registration order, and `EventHandler` priority and `ignoreCancelled`
        // are not consulted, unlike Bukkit, which orders handlers by priority and can skip
        // cancelled events.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException ex) {
                        Logger.getLogger("StandIn").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), ex);
                    }
                }
            }
        }
    }

    /** A permission by its plugin.yml "default:" (true, false, op, not op); undeclared nodes are op-only. */
    boolean hasPermission(String node, boolean op) {
        String def = permissions.get(node.toLowerCase(Locale.ROOT));
        String value = def == null ? "op" : def.toLowerCase(Locale.ROOT).replace(" ", "");
        // Only spaces are stripped here, so `not_op` or `!op` acts as op-only, where Bukkit strips
        // other non-letters and reads both as not-op.
        return value.equals("true") || (value.equals("notop") ? !op : op && !value.equals("false"));
    }
}
