// Stand-in for a real server: the scheduler of the stand-in server, run by its main thread.
package com.zallara.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks counted in ticks. Any thread may schedule or cancel; only the main thread runs them,
 * through {@link #tick()}, once per tick.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final Object lock = new Object();
    private final List<Task> tasks = new ArrayList<Task>();
    private final Logger logger;
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    /** One scheduled task. */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            synchronized (lock) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.owner == plugin) {
                    task.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    /** Cancels every task. */
    void cancelAll() {
        synchronized (lock) {
            for (Task task : tasks) {
                task.cancelled = true;
            }
            tasks.clear();
        }
    }

    /** Ticks begun so far. */
    long currentTick() {
        synchronized (lock) {
            return currentTick;
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        synchronized (lock) {
            Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    /** Starts the next tick and runs the tasks due in it, in order of due tick then of scheduling. */
    void tick() {
        List<Task> due = new ArrayList<Task>();
        final long now;
        synchronized (lock) {
            now = ++currentTick;
            for (Task task : tasks) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        Collections.sort(due, new Comparator<Task>() {
            @Override
            public int compare(Task a, Task b) {
                int byTick = Long.compare(a.nextRun, b.nextRun);
                return byTick != 0 ? byTick : Integer.compare(a.id, b.id);
            }
        });
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", ex);
            }
            synchronized (lock) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = now + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
