/*
 * Declares the scheduling operations callers use, grouped by where a task runs: on the global
 * scheduler, at a location, on an entity, or asynchronously. Each scheduling method except
 * runAsync returns a TaskHandle for later cancellation; runAsync returns a CompletableFuture
 * instead.
 */
package com.dorledex.scheduler;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Small scheduler adapter that keeps DorleDex source compatible with Paper and Folia.
 */
public interface PluginScheduler {

    boolean isFolia();

    TaskHandle runGlobal(Runnable runnable);

    TaskHandle runGlobalLater(Runnable runnable, long delayTicks);

    TaskHandle runGlobalTimer(Runnable runnable, long delayTicks, long periodTicks);

    TaskHandle runAtLocation(Location location, Runnable runnable);

    TaskHandle runAtLocationLater(Location location, Runnable runnable, long delayTicks);

    TaskHandle runAtLocationTimer(Location location, Runnable runnable, long delayTicks, long periodTicks);

    TaskHandle runEntity(Entity entity, Runnable runnable);

    TaskHandle runEntityLater(Entity entity, Runnable runnable, long delayTicks);

    TaskHandle runEntityTimer(Entity entity, Runnable runnable, long delayTicks, long periodTicks);

    CompletableFuture<Void> runAsync(Runnable runnable);

    /**
     * Its delay and period are in milliseconds, while the other delayed and timer methods take
     * ticks.
     */
    TaskHandle runAsyncTimer(Runnable runnable, long initialDelayMillis, long periodMillis);

    void shutdown();
}
