/*
 * Keeps one PlayerBoard per online player, keyed by UUID, and drives them from a repeating timer.
 * Each run advances a shared animation tick by the update interval and queues an update on each
 * player's own scheduler task. Boards are created lazily after a join delay and removed on quit,
 * when the player or the global setting turns the scoreboard off, or when the player is no longer
 * online. start() must run before the timer updates anything, and stop() destroys every board.
 * Warnings about long lines are rate-limited per player and per raw line text.
 */
package com.zallara.miniboardx.board;

import com.zallara.miniboardx.MiniBoardXPlugin;
import com.zallara.miniboardx.scheduler.ScheduledTaskHandle;
import com.zallara.miniboardx.util.LineUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class BoardManager implements Listener {

    private final MiniBoardXPlugin plugin;
    /**
     * Boards are read and written from scheduled player tasks and from event handlers, which is
     * why this is a concurrent map.
     */
    private final Map<UUID, PlayerBoard> boards = new ConcurrentHashMap<UUID, PlayerBoard>();
    /**
     * Maps "uuid:rawText" to the earliest time in milliseconds at which the same warning may be
     * logged again.
     */
    private final Map<String, Long> warningCooldowns = new ConcurrentHashMap<String, Long>();
    private ScheduledTaskHandle task;
    /**
     * Counts ticks, not timer runs; if it ever overflows to a negative value, the floorMod calls
     * in the layout and line classes still give valid frame indexes.
     */
    private int animationTick;

    public BoardManager(MiniBoardXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Cancels any earlier timer, then repeats every interval ticks; with interval 5, four runs
     * move the tick to 20, so animation timing follows elapsed ticks whatever the update rate.
     * Boards for players already online are scheduled here because no join event will fire for
     * them.
     */
    public void start() {
        stopTaskOnly();
        int interval = this.plugin.getConfigManager().getUpdateIntervalTicks();
        this.task = this.plugin.getSchedulerAdapter().runTaskTimer(() -> {
            this.animationTick += interval;
            tick();
        }, interval, interval);
        for (Player player : Bukkit.getOnlinePlayers()) {
            scheduleCreate(player);
        }
    }

    public void stop(boolean resetPlayerScoreboard) {
        stopTaskOnly();
        for (PlayerBoard board : this.boards.values()) {
            board.destroy(resetPlayerScoreboard);
        }
        this.boards.clear();
    }

    /**
     * The first loop creates and force-updates boards for eligible players; the second
     * force-updates any board the map holds for each online player when its task runs.
     */
    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (shouldHaveBoard(player)) {
                this.plugin.getSchedulerAdapter().runPlayerTask(player, () -> createBoard(player).update(animationTick, true));
            }
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.plugin.getSchedulerAdapter().runPlayerTask(player, () -> {
                PlayerBoard board = this.boards.get(player.getUniqueId());
                if (board != null) {
                    board.update(animationTick, true);
                }
            });
        }
    }

    /**
     * An ineligible player's board is removed and reset right away, not on a player task.
     */
    public void refreshBoard(Player player) {
        if (!shouldHaveBoard(player)) {
            removeBoard(player, true);
            return;
        }
        this.plugin.getSchedulerAdapter().runPlayerTask(player, () -> createBoard(player).update(this.animationTick, true));
    }

    /**
     * computeIfAbsent ensures callers racing on the same UUID share one board.
     */
    public PlayerBoard createBoard(Player player) {
        return this.boards.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerBoard(this.plugin, player));
    }

    public void removeBoard(Player player, boolean resetScoreboard) {
        PlayerBoard board = this.boards.remove(player.getUniqueId());
        if (board != null) {
            board.destroy(resetScoreboard);
        }
    }

    public PlayerBoard getBoard(UUID uuid) {
        return this.boards.get(uuid);
    }

    public int getBoardCount() {
        return this.boards.size();
    }

    public int getAnimationTick() {
        return animationTick;
    }

    /**
     * Returns 0 when no layout is loaded; otherwise it builds a fresh RenderContext from the
     * current tick.
     */
    public int getCurrentTitleFrameIndex() {
        BoardLayout layout = this.plugin.getConfigManager().getLayout();
        if (layout == null) {
            return 0;
        }
        return layout.currentTitleFrameIndex(new RenderContext(this.animationTick, this.plugin.getConfigManager().getAnimationIntervalTicks()));
    }

    /**
     * Logs only when console warnings are enabled; a given player and line warn at most once per
     * 60,000 ms, so a warning at time t suppresses the same one until t + 60000.
     */
    public void warnLongLine(Player player, LineUtil.RenderedLine line) {
        if (!this.plugin.getConfigManager().compactWarnConsole()) {
            return;
        }
        String key = player.getUniqueId() + ":" + line.rawText();
        long now = System.currentTimeMillis();
        long next = this.warningCooldowns.getOrDefault(key, 0L);
        if (now >= next) {
            this.warningCooldowns.put(key, now + 60_000L);
            this.plugin.getLogger().warning("Rendered scoreboard line for " + player.getName() + " is "
                    + line.originalVisibleLength() + " visible characters, above max-line-length "
                    + this.plugin.getConfigManager().getMaxLineLength() + ": " + line.rawText());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.plugin.getDataManager().markSeen(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        scheduleCreate(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A quitting player's scoreboard is not reset.
        removeBoard(event.getPlayer(), false);
    }

    /**
     * Turning the scoreboard off globally makes the timer stop itself here, including its own
     * task. Map entries for UUIDs with no online player are then pruned.
     */
    private void tick() {
        if (!this.plugin.getConfigManager().isScoreboardEnabled()) {
            stop(false);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.plugin.getSchedulerAdapter().runPlayerTask(player, () -> updatePlayer(player, false));
        }
        this.boards.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
    }

    /**
     * The join delay comes from config; online status and eligibility are checked again when the
     * task runs, because the player may have left or opted out during the delay.
     */
    private void scheduleCreate(Player player) {
        int delay = this.plugin.getConfigManager().getJoinDelayTicks();
        this.plugin.getSchedulerAdapter().runPlayerTaskLater(player, () -> {
            if (player.isOnline() && shouldHaveBoard(player)) {
                createBoard(player).update(this.animationTick, true);
            }
        }, delay);
    }

    private boolean shouldHaveBoard(Player player) {
        return this.plugin.getConfigManager().isScoreboardEnabled()
                && this.plugin.getDataManager().isScoreboardEnabled(player.getUniqueId());
    }

    /**
     * Offline players lose their board without a reset; eligible players get an update with the
     * given force flag, and others have their board removed and reset.
     */
    private void updatePlayer(Player player, boolean force) {
        if (!player.isOnline()) {
            removeBoard(player, false);
            return;
        }
        if (shouldHaveBoard(player)) {
            createBoard(player).update(this.animationTick, force);
        } else {
            removeBoard(player, true);
        }
    }

    private void stopTaskOnly() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }
}
