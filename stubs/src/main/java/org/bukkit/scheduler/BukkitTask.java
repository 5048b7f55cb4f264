// Stand-in for the Paper API (not the real server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
