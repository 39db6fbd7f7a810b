// Stand-in server: loads plugin jars, runs their tasks on one main thread at 20 ticks a second, and takes
// console lines (join/quit/as/board/tab/stop and plugin commands).
package com.zallara.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("StandIn");

    final File root;
    final World world = () -> "world";
    final StandInPlugins plugins = new StandInPlugins(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<StandInPlayer>();
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        mainThread = new Thread(task, "Server thread");
        mainThread.setDaemon(true);
        return mainThread;
    });
    private long ticks;
    /** While a console line runs: whose messages it collects, and where. */
    private CommandSender captureFor;
    private List<String> captured;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            deliver(this, message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    /** Loads and enables root/plugins/*.jar and the given jars or classes folders, then starts ticking. */
    public void start(File... extraPlugins) {
        setUpLogging();
        Bukkit.setServer(this);
        final List<File> sources = new ArrayList<File>();
        File[] jars = new File(root, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            sources.addAll(Arrays.asList(jars));
        }
        sources.addAll(Arrays.asList(extraPlugins));
        onMain(() -> {
            for (File source : sources) {
                plugins.load(source);
            }
            plugins.enableAll();
            return null;
        });
        main.scheduleAtFixedRate(() -> {
            scheduler.tick();
            synchronized (this) {
                ticks++;
                notifyAll();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    /** Disables the plugins on the main thread and ends it; a second call does nothing. */
    public void stop() {
        if (!main.isShutdown()) {
            onMain(() -> {
                plugins.disableAll();
                main.shutdown();
                return null;
            });
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /** Blocks until that many more ticks have run (or the server stopped). */
    public synchronized void waitTicks(int count) {
        long target = ticks + count;
        while (ticks < target && !main.isShutdown()) {
            try {
                wait();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** A loaded plugin by name, or null. */
    public JavaPlugin plugin(String name) {
        return plugins.plugin(name);
    }

    private <T> T onMain(Callable<T> call) {
        try {
            return main.submit(call).get();
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs a console line on the main thread; prints and returns its answer, colour codes stripped. */
    public List<String> console(String line) {
        List<String> printed = onMain(() -> runConsoleLine(line.replaceFirst("^\\s+", "")));
        for (String text : printed) {
            out(text);
        }
        if (line.trim().equalsIgnoreCase("stop")) {
            stop();
        }
        return printed;
    }

    /** join NAME [op], quit NAME, as NAME COMMAND, board NAME, tab COMMAND, stop, or a plugin command. */
    private List<String> runConsoleLine(String line) {
        List<String> result = new ArrayList<String>();
        captured = result;
        captureFor = console;
        try {
            String[] split = line.split(" ", 2);
            String word = split[0].toLowerCase(Locale.ROOT);
            String rest = split.length > 1 ? split[1] : "";
            String[] words = rest.trim().split(" +");
            Player player = getPlayerExact(words[0]);
            if (word.equals("join")) {
                StandInPlayer joined = new StandInPlayer(this, words[0], words.length > 1 && words[1].equalsIgnoreCase("op"));
                joined.setScoreboard(scoreboards.getMainScoreboard());
                online.add(joined);
                plugins.callEvent(new PlayerJoinEvent(joined, "\u00a7e" + words[0] + " joined the game"));
                result.add(words[0] + " joined the game");
            } else if (word.matches("quit|as|board") && player == null) {
                result.add("No player named " + words[0] + " is online.");
            } else if (word.equals("quit")) {
                plugins.callEvent(new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game"));
                online.remove(player);
                ((StandInPlayer) player).online = false;
                result.add(player.getName() + " left the game");
            } else if (word.equals("as")) {
                captureFor = player;
                dispatch(player, rest.trim().split(" ", 2)[1].trim());
            } else if (word.equals("board")) {
                List<String> rows = ((StandInScoreboards.Board) player.getScoreboard()).sidebar();
                for (String row : rows == null ? Collections.singletonList("(no sidebar)") : rows) {
                    result.add(stripColors(row));
                }
            } else if (word.equals("tab")) {
                String[] parts = (rest.startsWith("/") ? rest.substring(1) : rest).split(" ", 2);
                String[] args = parts.length > 1 ? parts[1].split(" ", -1) : new String[] {""};
                PluginCommand command = plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
                if (command == null) {
                    result.add("Unknown command.");
                } else {
                    result.addAll(command.getTabCompleter().onTabComplete(console, command, parts[0], args));
                }
            } else if (line.trim().equalsIgnoreCase("stop")) {
                result.add("[Server] Stopping the server");
            } else if (!line.trim().isEmpty()) {
                dispatch(console, line);
            }
        } finally {
            captured = null;
        }
        return result;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        PluginCommand command = plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    static String stripColors(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    static void out(String line) {
        System.out.println(line);
    }

    /** A message to the console or a player: collected by the running console line if it is for its sender, else printed. */
    void deliver(CommandSender to, String message) {
        for (String line : stripColors(message).split("\n", -1)) {
            if (captured != null && captureFor == to && Thread.currentThread() == mainThread) {
                captured.add(line);
            } else {
                out(to instanceof Player ? "[to " + ((Player) to).getName() + "] " + line : line);
            }
        }
    }

    /** Log lines go to stdout as "[HH:mm:ss LEVEL]: message". */
    private static void setUpLogging() {
        synchronized (LOGGER) {
            if (LOGGER.getHandlers().length > 0) {
                return;
            }
            LOGGER.setUseParentHandlers(false);
            LOGGER.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    String message = stripColors(new SimpleFormatter().formatMessage(record));
                    System.out.println(String.format("[%tT %s]: %s", new Date(record.getMillis()), record.getLevel().getName(), message));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "StandIn-1.0.0 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : () -> name;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    /** Runs the server in the current folder (or args[0]) with console lines from standard input. */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."));
        server.start();
        out("[Server] Done. Type join/quit/as/board/tab/stop or a plugin command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.main.isShutdown() && (line = in.readLine()) != null) {
            try {
                if (!line.trim().isEmpty()) {
                    server.console(line);
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Console line failed: " + line, ex);
            }
        }
        server.stop();
        out("[Server] Stopped.");
        System.exit(0);
    }
}
