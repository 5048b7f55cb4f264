// Stand-in server (not Paper): one task of the StandInScheduler.
package standin.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class StandInTask implements BukkitTask {
    private final int id;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long next;
    private volatile boolean cancelled;

    StandInTask(int id, Plugin owner, Runnable runnable, long period) {
        this.id = id;
        this.owner = owner;
        this.runnable = runnable;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
