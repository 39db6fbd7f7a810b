// Stand-in for a real server: a small server that loads plugin jars, runs their scheduler on one
// main thread at 20 ticks a second, and takes console lines (join/quit/as/board/tab/stop and plugin commands).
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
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
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * The stand-in server. {@link #start(File...)} loads root/plugins/*.jar (and any extra jar or
 * classes folder) on the main thread and enables them; {@link #console(String)} runs one console
 * line on the main thread and returns what it printed; {@link #stop()} disables the plugins.
 */
public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("StandIn");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final long ANSWER_SECONDS = 60;
    private static boolean loggingReady;

    private final File root;
    private final StandInScheduler scheduler = new StandInScheduler(LOGGER);
    private final StandInPlugins plugins = new StandInPlugins(this, LOGGER);
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<UUID, StandInPlayer>();
    private final LinkedBlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<FutureTask<?>>();
    private final Object tickMonitor = new Object();
    private final CommandSender consoleSender = new ConsoleSender();
    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }
    };
    private final ServicesManager services = new ServicesManager() {
        @Override
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return null;
        }
    };

    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile boolean ended;
    private volatile long completedTicks;
    private boolean started;
    private boolean stopping;
    /** While a console line runs: whose messages are collected, and into which list. */
    private CommandSender captureFor;
    private List<String> captured;

    public StandInServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    // ---- lifecycle --------------------------------------------------------------------------

    /**
     * Sets this server as Bukkit's, starts the main thread, then on it loads and enables
     * root/plugins/*.jar and each extra jar or classes folder; returns once all are enabled.
     */
    public void start(File... extraPlugins) {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("The server was already started");
            }
            started = true;
        }
        setUpLogging();
        Bukkit.setServer(this);
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "Server thread");
        thread.setDaemon(true);
        mainThread = thread;
        thread.start();
        final List<File> sources = new ArrayList<File>();
        File pluginFolder = new File(root, "plugins");
        pluginFolder.mkdirs();
        File[] jars = pluginFolder.listFiles();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                if (jar.isFile() && jar.getName().endsWith(".jar")) {
                    sources.add(jar);
                }
            }
        }
        sources.addAll(Arrays.asList(extraPlugins));
        onMain(new Callable<Void>() {
            @Override
            public Void call() {
                for (File source : sources) {
                    plugins.load(source);
                }
                for (JavaPlugin plugin : plugins.plugins()) {
                    plugins.enable(plugin);
                }
                return null;
            }
        }, TimeUnit.MINUTES.toSeconds(10));
    }

    /** Disables the plugins (last loaded first) on the main thread, then ends it; safe to call twice. */
    public void stop() {
        if (Thread.currentThread() == mainThread) {
            shutDownOnMain();
            return;
        }
        Thread thread = mainThread;
        if (thread == null) {
            return;
        }
        if (running) {
            try {
                onMain(new Callable<Void>() {
                    @Override
                    public Void call() {
                        shutDownOnMain();
                        return null;
                    }
                }, ANSWER_SECONDS);
            } catch (IllegalStateException ignored) {
                // Already stopped meanwhile.
            }
        }
        try {
            thread.join(TimeUnit.SECONDS.toMillis(ANSWER_SECONDS));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void shutDownOnMain() {
        if (stopping) {
            return;
        }
        stopping = true;
        plugins.disableAll();
        scheduler.cancelAll();
        running = false;
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    /** True from start() until stop(). */
    public boolean isRunning() {
        return running;
    }

    /** Blocks the calling thread (not the main thread) until that many more ticks have run. */
    public void waitTicks(int ticks) {
        if (isPrimaryThread()) {
            throw new IllegalStateException("waitTicks would block the server thread");
        }
        long target = completedTicks + ticks;
        synchronized (tickMonitor) {
            while (running && completedTicks < target) {
                try {
                    tickMonitor.wait(1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A loaded plugin by name, or null. */
    public JavaPlugin plugin(String name) {
        return (JavaPlugin) plugins.getPlugin(name);
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        try {
            while (running) {
                long wait = nextTick - System.nanoTime();
                if (wait <= 0) {
                    scheduler.tick();
                    synchronized (tickMonitor) {
                        completedTicks++;
                        tickMonitor.notifyAll();
                    }
                    nextTick += TICK_NANOS;
                    if (System.nanoTime() - nextTick > 20 * TICK_NANOS) {
                        nextTick = System.nanoTime() + TICK_NANOS;
                    }
                    continue;
                }
                FutureTask<?> job;
                try {
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException ex) {
                    continue;
                }
                if (job != null) {
                    job.run();
                }
            }
        } finally {
            running = false;
            ended = true;
            cancelQueuedJobs();
            synchronized (tickMonitor) {
                tickMonitor.notifyAll();
            }
        }
    }

    private void cancelQueuedJobs() {
        FutureTask<?> job;
        while ((job = jobs.poll()) != null) {
            job.cancel(false);
        }
    }

    /** Runs the call on the main thread (directly when already on it) and waits for its result. */
    private <T> T onMain(Callable<T> call, long timeoutSeconds) {
        if (Thread.currentThread() == mainThread) {
            try {
                return call.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<T> job = new FutureTask<T>(call);
        jobs.add(job);
        if (ended) {
            cancelQueuedJobs();
        }
        try {
            return job.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (CancellationException ex) {
            throw new IllegalStateException("The server stopped before running the request");
        } catch (TimeoutException ex) {
            throw new IllegalStateException("The server thread did not answer within " + timeoutSeconds + " seconds");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server thread");
        }
    }

    // ---- console ----------------------------------------------------------------------------

    /**
     * Runs one console line on the main thread and returns the lines it printed (colour codes
     * stripped); they are printed to stdout too. Lines: join NAME [op], quit NAME, as NAME COMMAND,
     * board NAME, tab COMMAND, stop, or a plugin command run as the console.
     */
    public List<String> console(final String line) {
        List<String> printed = onMain(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return runConsoleLine(line);
            }
        }, ANSWER_SECONDS);
        for (String text : printed) {
            out(text);
        }
        if (line != null && line.trim().equalsIgnoreCase("stop")) {
            stop();
        }
        return printed;
    }

    private List<String> runConsoleLine(String raw) {
        CommandSender previousFor = captureFor;
        List<String> previous = captured;
        List<String> result = new ArrayList<String>();
        captureFor = consoleSender;
        captured = result;
        try {
            String line = raw == null ? "" : raw.replace("\r", "").replace("\n", "");
            int start = 0;
            while (start < line.length() && line.charAt(start) == ' ') {
                start++;
            }
            line = line.substring(start);
            int space = line.indexOf(' ');
            String word = (space < 0 ? line : line.substring(0, space)).toLowerCase(java.util.Locale.ROOT);
            String rest = space < 0 ? "" : line.substring(space + 1);
            String[] words = rest.trim().isEmpty() ? new String[0] : rest.trim().split(" +");
            if (word.equals("join")) {
                join(words, result);
            } else if (word.equals("quit")) {
                quit(words, result);
            } else if (word.equals("as")) {
                runAs(rest.trim(), result);
            } else if (word.equals("board")) {
                board(words, result);
            } else if (word.equals("tab")) {
                tab(rest, result);
            } else if (word.equals("stop") && rest.trim().isEmpty()) {
                // console() stops the server once this line is printed.
                result.add("[Server] Stopping the server");
            } else if (!line.trim().isEmpty()) {
                dispatch(consoleSender, line);
            }
        } finally {
            captureFor = previousFor;
            captured = previous;
        }
        return result;
    }

    private void join(String[] words, List<String> result) {
        if (words.length < 1) {
            result.add("Usage: join <name> [op]");
            return;
        }
        String name = words[0];
        if (getPlayerExact(name) != null) {
            result.add(name + " is already online.");
            return;
        }
        boolean op = words.length > 1 && words[1].equalsIgnoreCase("op");
        StandInPlayer player = new StandInPlayer(this, name, op);
        player.setScoreboard(scoreboards.getMainScoreboard());
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        plugins.callEvent(event);
        if (event.getJoinMessage() != null) {
            result.add(stripColors(event.getJoinMessage()));
        }
    }

    private void quit(String[] words, List<String> result) {
        StandInPlayer player = words.length < 1 ? null : (StandInPlayer) getPlayerExact(words[0]);
        if (player == null) {
            result.add(words.length < 1 ? "Usage: quit <name>" : "No player named " + words[0] + " is online.");
            return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        plugins.callEvent(event);
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        player.goOffline();
        if (event.getQuitMessage() != null) {
            result.add(stripColors(event.getQuitMessage()));
        }
    }

    private void runAs(String rest, List<String> result) {
        int space = rest.indexOf(' ');
        if (space < 0) {
            result.add("Usage: as <name> <command...>");
            return;
        }
        Player player = getPlayerExact(rest.substring(0, space));
        if (player == null) {
            result.add("No player named " + rest.substring(0, space) + " is online.");
            return;
        }
        captureFor = player;
        dispatch(player, rest.substring(space + 1).trim());
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = plugins.command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        plugins.execute(command, sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void board(String[] words, List<String> result) {
        Player player = words.length < 1 ? null : getPlayerExact(words[0]);
        if (player == null) {
            result.add(words.length < 1 ? "Usage: board <name>" : "No player named " + words[0] + " is online.");
            return;
        }
        Scoreboard board = player.getScoreboard();
        Objective sidebar = board == null ? null : board.getObjective(DisplaySlot.SIDEBAR);
        if (!(board instanceof StandInScoreboards.Board) || sidebar == null) {
            result.add("(no sidebar)");
            return;
        }
        StandInScoreboards.Board standIn = (StandInScoreboards.Board) board;
        result.add(stripColors(sidebar.getDisplayName()));
        for (String entry : standIn.sidebarEntries(sidebar)) {
            Team team = standIn.getEntryTeam(entry);
            String row = team == null ? entry : team.getPrefix() + entry + team.getSuffix();
            result.add(stripColors(row));
        }
    }

    private void tab(String rest, List<String> result) {
        String line = rest.startsWith("/") ? rest.substring(1) : rest;
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        String[] args = space < 0 ? new String[] {""} : line.substring(space + 1).split(" ", -1);
        PluginCommand command = plugins.command(label);
        if (command == null) {
            result.add("Unknown command.");
            return;
        }
        result.addAll(plugins.complete(command, consoleSender, label, args));
    }

    // ---- output -----------------------------------------------------------------------------

    /** Removes colour and format codes (the section sign and the character after it). */
    public static String stripColors(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }

    void out(String line) {
        System.out.println(line);
    }

    /** A message sent to the console or a player: collected by a running console line, else printed. */
    void deliver(CommandSender to, String message) {
        for (String line : stripColors(message).split("\n", -1)) {
            if (Thread.currentThread() == mainThread && captured != null && captureFor == to) {
                captured.add(line);
            } else if (to == consoleSender) {
                out(line);
            } else {
                out("[to " + to.getName() + "] " + line);
            }
        }
    }

    private static void setUpLogging() {
        synchronized (StandInServer.class) {
            if (loggingReady) {
                return;
            }
            loggingReady = true;
        }
        LOGGER.setUseParentHandlers(false);
        LOGGER.setLevel(Level.INFO);
        LOGGER.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String message = stripColors(formatter.formatMessage(record));
                PrintStream stream = System.out;
                stream.println(String.format("[%tT %s]: %s", new Date(record.getMillis()), record.getLevel().getName(), message));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(stream);
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
                // Nothing to close.
            }
        });
    }

    /** The console: has every permission. */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            if (message != null) {
                deliver(this, message);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    // ---- helpers for the other stand-in classes ---------------------------------------------

    File root() {
        return root;
    }

    World world() {
        return world;
    }

    StandInPlugins plugins() {
        return plugins;
    }

    /** The UUID a name has on a server without logins: the same name always gets the same UUID. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Server -----------------------------------------------------------------------------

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
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<Player>(online.values()));
        }
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (online) {
            for (StandInPlayer player : online.values()) {
                if (player.getName().equalsIgnoreCase(name)) {
                    return player;
                }
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(final String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return offlineUuid(name);
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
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
        return services;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name);
    }

    // ---- command line -----------------------------------------------------------------------

    /** Runs the server in the current folder (or args[0]) and reads console lines from standard input. */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."));
        server.start();
        server.out("[Server] Done. Type join/quit/as/board/tab/stop or a plugin command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                server.console(line);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Console line failed: " + line, ex);
            }
        }
        server.stop();
        server.out("[Server] Stopped.");
        System.exit(0);
    }
}
