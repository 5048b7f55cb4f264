// Stand-in server (not Paper): main-thread scheduler; due tasks run in StandInServer.tick().
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInScheduler implements BukkitScheduler {
    private final List<StandInTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public StandInTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public StandInTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public StandInTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    synchronized void cancelTasks(Plugin plugin) {
        for (StandInTask task : tasks) {
            if (plugin == null || task.owner == plugin) {
                task.cancel();
            }
        }
        tasks.removeIf(StandInTask::isCancelled);
    }

    private synchronized StandInTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, not IllegalArgumentException.
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        }
        StandInTask task = new StandInTask(nextId++, plugin, runnable, period);
        task.next = currentTick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    void tick() {
        List<StandInTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(StandInTask::isCancelled);
            for (StandInTask task : tasks) {
                if (task.next <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (StandInTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " threw", t);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.next = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
