package com.zallara.miniboardx.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** On Folia, server tasks go through the global region scheduler and player tasks through the player's own. */
class FoliaSchedulerAdapterTest {
    public interface FoliaServer extends Server {
        GlobalRegionScheduler getGlobalRegionScheduler();
    }

    public interface FoliaPlayer extends Player {
        EntityScheduler getScheduler();
    }

    private final List<String> calls = new ArrayList<String>();
    private final ScheduledTask handle = () -> calls.add("cancelled");

    private <T> T answering(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, called, args) -> called.getName().equals(method) ? value : null));
    }

    private ScheduledTask run(String name, Consumer<ScheduledTask> task, long... ticks) {
        calls.add(name + Arrays.toString(ticks));
        task.accept(handle);
        return handle;
    }

    @Test
    void tasksGoThroughFoliasSchedulers() {
        GlobalRegionScheduler global = new GlobalRegionScheduler() {
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return FoliaSchedulerAdapterTest.this.run("run", task); }
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return FoliaSchedulerAdapterTest.this.run("runDelayed", task, delay); }
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) { return FoliaSchedulerAdapterTest.this.run("runAtFixedRate", task, delay, period); }
            public void cancelTasks(Plugin plugin) { calls.add("cancelTasks"); }
        };
        EntityScheduler entity = new EntityScheduler() {
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return FoliaSchedulerAdapterTest.this.run("entity.run", task); }
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) { return FoliaSchedulerAdapterTest.this.run("entity.runDelayed", task, delay); }
        };
        Server previous = Bukkit.getServer();
        Bukkit.setServer(answering(FoliaServer.class, "getGlobalRegionScheduler", global));
        try {
            SchedulerAdapter adapter = new FoliaSchedulerAdapter(null);
            Player player = answering(FoliaPlayer.class, "getScheduler", entity);
            Runnable task = () -> calls.add("ran");
            adapter.runTask(task);
            adapter.runTaskLater(task, 0);
            adapter.runTaskTimer(task, 5, 20).cancel();
            adapter.runPlayerTask(player, task);
            adapter.runPlayerTaskLater(player, task, 10);
            adapter.cancelAll();
            assertEquals(Arrays.asList("run[]", "ran", "runDelayed[1]", "ran", "runAtFixedRate[5, 20]", "ran", "cancelled",
                    "entity.run[]", "ran", "entity.runDelayed[10]", "ran", "cancelTasks"), calls);
            assertEquals("folia", adapter.mode());
        } finally {
            Bukkit.setServer(previous);
        }
    }
}
