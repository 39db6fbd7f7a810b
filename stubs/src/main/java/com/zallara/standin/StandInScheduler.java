// Stand-in server: the scheduler; any thread may schedule or cancel, the main thread runs tick() once a tick.
// On a --folia server it is also Folia's global region scheduler and each player's entity scheduler, whose
// tasks run on the same ticks, and its Bukkit face refuses work, as Folia's does.
package com.zallara.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler {
    private final List<Task> tasks = new ArrayList<Task>();
    private final boolean folia;
    private long currentTick;

    private final class Task implements BukkitTask, ScheduledTask {
        private final Plugin owner;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(Plugin owner, Consumer<ScheduledTask> body, long nextRun, long period) {
            this.owner = owner;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (StandInScheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    StandInScheduler(boolean folia) {
        this.folia = folia;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkit(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkit(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes one tick here, so the task repeats every tick, whereas Bukkit
        // treats a period below zero as a single run; a period of zero becomes one tick in both.
        return bukkit(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask bukkit(Plugin plugin, Runnable task, long delay, long period) {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler: use the region schedulers");
        }
        return schedule(plugin, scheduled -> task.run(), delay, period);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks));
    }

    /** A player's entity scheduler: a task due after the player left runs its retired callback (if any) instead. */
    EntityScheduler entity(StandInPlayer player) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return schedule(plugin, scheduled -> {
                    if (player.online) {
                        task.accept(scheduled);
                    } else if (retired != null) {
                        retired.run();
                    }
                }, delayTicks, 0);
            }
        };
    }

    private synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        // A delay of zero or less is raised to one tick here for every caller; Folia's region and
        // entity schedulers instead throw IllegalArgumentException for such a delay, and for a
        // period below one.
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<Task>(tasks)) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Starts the next tick and runs the tasks due in it, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<Task>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task task : tasks) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (Throwable ex) {
                Logger.getLogger("StandIn").log(Level.WARNING, "A scheduled task generated an exception", ex);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = now + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
