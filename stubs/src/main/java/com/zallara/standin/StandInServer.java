// Stand-in server: loads plugin jars, runs their tasks on one main thread at 20 ticks a second, and takes
// console lines (join/quit/as/board/tab/stop and plugin commands). Its options stand in for other kinds of host:
// --minecraft=VERSION (an older version's scoreboard limits), --paper and --folia (their API types, which
// plugins see only then, and Folia's schedulers).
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

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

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
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("StandIn");

    final File root;
    private final String minecraft;
    private final boolean paper;
    private final boolean folia;
    final World world = () -> "world";
    final StandInPlugins plugins = new StandInPlugins(this);
    final StandInScheduler scheduler;
    private final StandInScoreboards scoreboards;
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

    /** A server on that folder; the options are --minecraft=VERSION (default 1.20.4), --paper and --folia. */
    public StandInServer(File root, String... options) {
        this.root = root.getAbsoluteFile();
        String version = "1.20.4";
        for (String option : options) {
            if (option.startsWith("--minecraft=")) {
                version = option.substring("--minecraft=".length());
            } else if (!option.equals("--paper") && !option.equals("--folia")) {
                throw new IllegalArgumentException("Unknown option " + option + "; the options are --minecraft=VERSION, --paper and --folia");
            }
        }
        this.minecraft = version;
        this.folia = Arrays.asList(options).contains("--folia");
        this.paper = folia || Arrays.asList(options).contains("--paper");
        this.scheduler = new StandInScheduler(folia);
        String[] parts = version.split("\\.");
        boolean legacy = Integer.parseInt(parts[0]) == 1 && parts.length > 1 && Integer.parseInt(parts[1]) < 13;
        this.scoreboards = new StandInScoreboards(legacy ? 16 : Integer.MAX_VALUE);
    }

    /** Whether plugins may load a server class: Paper's types only on Paper or Folia, Folia's only on Folia. */
    boolean shows(String className) {
        if (className.startsWith("io.papermc.paper.threadedregions.")) {
            return folia;
        }
        return paper || !className.startsWith("io.papermc.");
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
                // The answer is this fixed text whatever a listener set the join message to; a
                // real server broadcasts the event's join message, and nothing when it was set to
                // null.
                result.add(words[0] + " joined the game");
            } else if (word.matches("quit|as|board") && player == null) {
                result.add("No player named " + words[0] + " is online.");
            } else if (word.equals("quit")) {
                plugins.callEvent(new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game"));
                online.remove(player);
                ((StandInPlayer) player).online = false;
                // Likewise, a quit message a listener set is ignored here, where a real server
                // broadcasts it.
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
                    // Only getTabCompleter is asked here; Bukkit's PluginCommand, when it has no
                    // completer or the completer gives null, asks the executor if that is a
                    // TabCompleter and otherwise offers online player names.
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
            // The executor's result is ignored and no permission is tested; Bukkit's PluginCommand
            // refuses a sender lacking the command's permission and sends the usage message when
            // onCommand returns false.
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
        return folia ? "Folia" : paper ? "Paper" : "StandIn";
    }

    @Override
    public String getVersion() {
        return getName() + "-1.0.0 (MC: " + minecraft + ")";
    }

    @Override
    public String getBukkitVersion() {
        return minecraft + "-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public int getMaxPlayers() {
        // This is always 20 here; a real server returns the player limit from its settings.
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
        // A player who is not online gets an object made from the name alone, whereas Bukkit's
        // offline player also carries a UUID.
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

    /** Folia's scheduler for server-wide tasks, which the plugin reaches by reflection on a --folia server. */
    public GlobalRegionScheduler getGlobalRegionScheduler() {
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

    /** Runs the server with console lines from standard input: [options] [folder], the current folder by default. */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        List<String> options = new ArrayList<String>();
        String folder = ".";
        for (String arg : args) {
            if (arg.startsWith("--")) {
                options.add(arg);
            } else {
                folder = arg;
            }
        }
        StandInServer server = new StandInServer(new File(folder), options.toArray(new String[0]));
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
