package com.zallara.miniboardx.scheduler;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Folia's global region scheduler for server-wide tasks and each player's entity scheduler for
 * player tasks, reached by reflection so the plugin builds and runs without Folia's API. Folia
 * rejects delays below one tick, so shorter ones are raised to one.
 */
final class FoliaSchedulerAdapter implements SchedulerAdapter {
    private static final String PACKAGE = "io.papermc.paper.threadedregions.scheduler.";
    private final Plugin plugin;

    FoliaSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runTask(Runnable task) {
        call("GlobalRegionScheduler", "run", global(), new Class<?>[]{Plugin.class, Consumer.class}, plugin, consumer(task));
    }

    @Override
    public void runTaskLater(Runnable task, long delayTicks) {
        call("GlobalRegionScheduler", "runDelayed", global(), new Class<?>[]{Plugin.class, Consumer.class, long.class},
                plugin, consumer(task), Math.max(1L, delayTicks));
    }

    @Override
    public ScheduledTaskHandle runTaskTimer(Runnable task, long delayTicks, long periodTicks) {
        Object scheduled = call("GlobalRegionScheduler", "runAtFixedRate", global(),
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
                plugin, consumer(task), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        return () -> call("ScheduledTask", "cancel", scheduled, new Class<?>[0]);
    }

    @Override
    public void runPlayerTask(Player player, Runnable task) {
        call("EntityScheduler", "run", entity(player), new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
                plugin, consumer(task), null);
    }

    @Override
    public void runPlayerTaskLater(Player player, Runnable task, long delayTicks) {
        call("EntityScheduler", "runDelayed", entity(player), new Class<?>[]{Plugin.class, Consumer.class, Runnable.class, long.class},
                plugin, consumer(task), null, Math.max(1L, delayTicks));
    }

    @Override
    public boolean isPrimaryThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void cancelAll() {
        call("GlobalRegionScheduler", "cancelTasks", global(), new Class<?>[]{Plugin.class}, plugin);
    }

    @Override
    public String mode() {
        return "folia";
    }

    private Object global() {
        return call(null, "getGlobalRegionScheduler", Bukkit.getServer(), new Class<?>[0]);
    }

    private Object entity(Player player) {
        return call(null, "getScheduler", player, new Class<?>[0]);
    }

    private static Consumer<Object> consumer(Runnable task) {
        return ignored -> task.run();
    }

    /**
     * Looks the method up on the named Folia interface, or on the target's class when none is
     * named.
     */
    private static Object call(String type, String name, Object target, Class<?>[] parameters, Object... args) {
        try {
            Class<?> owner = type == null ? target.getClass() : Class.forName(PACKAGE + type);
            Method method = owner.getMethod(name, parameters);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Folia scheduler call " + name + " failed", ex);
        }
    }
}
