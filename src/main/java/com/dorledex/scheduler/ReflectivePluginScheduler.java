/*
 * Schedules plugin work on whichever threading model the server runs: on Folia it reaches the
 * global, region and entity schedulers through reflection, and elsewhere it maps the same calls
 * onto the Bukkit scheduler. Each public tick method clamps delays and periods, picks a path from
 * the folia flag and from whether a location or entity was given, then hands off to invokeGlobal,
 * invokeRegion or invokeEntity. Those helpers choose the scheduler overload by the number of tick
 * values passed. Every scheduled body goes through wrap, so failures are logged instead of
 * propagating. Async work uses two private daemon executors, which shutdown stops.
 */
package com.dorledex.scheduler;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Reflection based scheduler so this jar can run on Paper and Folia without linking to Paper-only classes.
 */
public final class ReflectivePluginScheduler implements PluginScheduler {

    /**
     * Owner passed to every scheduler call and the source of the logger used for all failure
     * reports.
     */
    private final Plugin plugin;
    private final Server server;
    /**
     * Set once in the constructor by detectFolia; every location and entity method branches on it,
     * and it is never re-checked afterwards.
     */
    private final boolean folia;
    /**
     * Pool for runAsync, separate from the timer executor, so one-shot work never queues behind a
     * periodic task.
     */
    private final ExecutorService asyncExecutor;
    /**
     * Single thread behind runAsyncTimer, so all async timers run one after another on it and a
     * slow run delays the others.
     */
    private final ScheduledExecutorService asyncTimerExecutor;

    public ReflectivePluginScheduler(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.server = plugin.getServer();
        this.folia = detectFolia(server);
        // Pool size is half the available processors with a floor of two: 8 processors give 4
        // threads, while 2 processors give max(2, 1) = 2.
        this.asyncExecutor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), runnable -> {
            Thread thread = new Thread(runnable, "DorleDex-Async");
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        });
        this.asyncTimerExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DorleDex-Async-Timer");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public boolean isFolia() {
        return folia;
    }

    @Override
    public TaskHandle runGlobal(Runnable runnable) {
        return invokeGlobal("run", runnable);
    }

    @Override
    public TaskHandle runGlobalLater(Runnable runnable, long delayTicks) {
        // The delay is clamped to at least one tick, so 0 or a negative delay becomes 1.
        return invokeGlobal("runDelayed", runnable, Math.max(1L, delayTicks));
    }

    @Override
    public TaskHandle runGlobalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        // Both values are raised to at least 1, so a request of (0, 0) is scheduled as (1, 1).
        return invokeGlobal("runAtFixedRate", runnable, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    @Override
    public TaskHandle runAtLocation(Location location, Runnable runnable) {
        // Without Folia, or with no location to pin the task to, the work falls back to the global
        // path, which on Bukkit means the main-thread scheduler.
        if (location == null || !folia) {
            return runGlobal(runnable);
        }
        return invokeRegion(location, "run", runnable);
    }

    @Override
    public TaskHandle runAtLocationLater(Location location, Runnable runnable, long delayTicks) {
        if (location == null || !folia) {
            return runGlobalLater(runnable, delayTicks);
        }
        return invokeRegion(location, "runDelayed", runnable, Math.max(1L, delayTicks));
    }

    @Override
    public TaskHandle runAtLocationTimer(Location location, Runnable runnable, long delayTicks, long periodTicks) {
        if (location == null || !folia) {
            return runGlobalTimer(runnable, delayTicks, periodTicks);
        }
        return invokeRegion(location, "runAtFixedRate", runnable, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    @Override
    public TaskHandle runEntity(Entity entity, Runnable runnable) {
        // Same fallback as the location methods: a null entity or a non-Folia server schedules
        // globally, so the entity's own scheduler is used only on Folia.
        if (entity == null || !folia) {
            return runGlobal(runnable);
        }
        return invokeEntity(entity, "run", runnable);
    }

    @Override
    public TaskHandle runEntityLater(Entity entity, Runnable runnable, long delayTicks) {
        if (entity == null || !folia) {
            return runGlobalLater(runnable, delayTicks);
        }
        return invokeEntity(entity, "runDelayed", runnable, Math.max(1L, delayTicks));
    }

    @Override
    public TaskHandle runEntityTimer(Entity entity, Runnable runnable, long delayTicks, long periodTicks) {
        if (entity == null || !folia) {
            return runGlobalTimer(runnable, delayTicks, periodTicks);
        }
        return invokeEntity(entity, "runAtFixedRate", runnable, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    @Override
    public CompletableFuture<Void> runAsync(Runnable runnable) {
        // whenComplete only logs; the returned future still completes exceptionally, so callers
        // that join it also see the failure.
        return CompletableFuture.runAsync(runnable, asyncExecutor).whenComplete((ignored, throwable) -> {
            if (throwable != null) plugin.getLogger().log(Level.SEVERE, "Unhandled exception in scheduled DorleDex task.", throwable);
        });
    }

    @Override
    public TaskHandle runAsyncTimer(Runnable runnable, long initialDelayMillis, long periodMillis) {
        // The body is wrapped because a ScheduledExecutorService stops repeating a task once a run
        // throws; catching inside keeps the timer alive. The delay is floored at 0 and the period
        // at 1 ms, since a non-positive period is rejected with IllegalArgumentException.
        ScheduledFuture<?> task = asyncTimerExecutor.scheduleAtFixedRate(
                wrap(runnable),
                Math.max(0L, initialDelayMillis),
                Math.max(1L, periodMillis),
                TimeUnit.MILLISECONDS
        );
        return new ReflectiveTaskHandle(task, plugin.getLogger());
    }

    @Override
    public void shutdown() {
        // Timers are stopped at once, interrupting any running one, while one-shot async work gets
        // up to five seconds to finish before it too is interrupted.
        asyncTimerExecutor.shutdownNow();
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see it, then forces the pool
            // down because waiting is no longer possible.
            Thread.currentThread().interrupt();
            asyncExecutor.shutdownNow();
        }
    }

    private TaskHandle invokeGlobal(String methodName, Runnable runnable, long... ticks) {
        // Only an immediate run takes this path; delayed and timer requests made while disabled
        // still go to a scheduler. The body runs synchronously on the caller's thread, and the
        // returned handle cannot cancel it.
        if (ticks.length == 0 && !plugin.isEnabled()) {
            // during onDisable Bukkit and Folia refuse new tasks, so the clean-up runs at once
            wrap(runnable).run();
            return TaskHandle.NOOP;
        }
        if (folia) {
            try {
                // The global scheduler is looked up on every call rather than cached.
                Method accessor = server.getClass().getMethod("getGlobalRegionScheduler");
                Object scheduler = accessor.invoke(server);
                Object task = invokeScheduler(scheduler, methodName, runnable, ticks);
                return new ReflectiveTaskHandle(task, plugin.getLogger());
            } catch (ReflectiveOperationException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not use Folia global scheduler.", exception);
                return TaskHandle.NOOP;
            }
        }
        // On non-Folia servers the Folia-style method name is translated to its Bukkit counterpart
        // there.
        return invokeBukkitScheduler(methodName, runnable, ticks);
    }

    private TaskHandle invokeRegion(Location location, String methodName, Runnable runnable, long... ticks) {
        try {
            Method accessor = server.getClass().getMethod("getRegionScheduler");
            Object scheduler = accessor.invoke(server);
            // The region scheduler hands a task object to the consumer; that object is ignored and
            // the wrapped body runs.
            Consumer<Object> consumer = ignored -> wrap(runnable).run();
            Method method;
            // The overload is chosen by how many tick values were passed: none for run, one delay
            // for runDelayed, and two for runAtFixedRate. Any values beyond the first two are
            // ignored.
            switch (ticks.length) {
                case 0 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Location.class, Consumer.class);
                case 1 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Location.class, Consumer.class, long.class);
                default -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Location.class, Consumer.class, long.class, long.class);
            }
            Object task = switch (ticks.length) {
                case 0 -> method.invoke(scheduler, plugin, location, consumer);
                case 1 -> method.invoke(scheduler, plugin, location, consumer, ticks[0]);
                default -> method.invoke(scheduler, plugin, location, consumer, ticks[0], ticks[1]);
            };
            return new ReflectiveTaskHandle(task, plugin.getLogger());
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not use Folia region scheduler.", exception);
            return TaskHandle.NOOP;
        }
    }

    private TaskHandle invokeEntity(Entity entity, String methodName, Runnable runnable, long... ticks) {
        try {
            Method accessor = entity.getClass().getMethod("getScheduler");
            Object scheduler = accessor.invoke(entity);
            Consumer<Object> consumer = ignored -> wrap(runnable).run();
            // Passed in the entity scheduler's Runnable slot; it does nothing, so when that
            // callback fires nothing runs in place of the task.
            Runnable retired = () -> {
            };
            Method method;
            switch (ticks.length) {
                case 0 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class, Runnable.class);
                case 1 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class, Runnable.class, long.class);
                default -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
            }
            Object task = switch (ticks.length) {
                case 0 -> method.invoke(scheduler, plugin, consumer, retired);
                case 1 -> method.invoke(scheduler, plugin, consumer, retired, ticks[0]);
                default -> method.invoke(scheduler, plugin, consumer, retired, ticks[0], ticks[1]);
            };
            // A null result is mapped to NOOP instead of being wrapped in a handle.
            return task == null ? TaskHandle.NOOP : new ReflectiveTaskHandle(task, plugin.getLogger());
        } catch (ReflectiveOperationException exception) {
            // This failure is logged at WARNING rather than SEVERE, with the entity type included
            // to show which entity was involved.
            plugin.getLogger().log(Level.WARNING, "Could not use Folia entity scheduler for " + entity.getType(), exception);
            return TaskHandle.NOOP;
        }
    }

    /**
     * Used by the global path. Unlike the region and entity helpers, it lets reflective failures
     * propagate to invokeGlobal, which logs them.
     */
    private Object invokeScheduler(Object scheduler, String methodName, Runnable runnable, long... ticks) throws ReflectiveOperationException {
        Consumer<Object> consumer = ignored -> wrap(runnable).run();
        Method method;
        switch (ticks.length) {
            case 0 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class);
            case 1 -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class, long.class);
            default -> method = scheduler.getClass().getMethod(methodName, Plugin.class, Consumer.class, long.class, long.class);
        }
        return switch (ticks.length) {
            case 0 -> method.invoke(scheduler, plugin, consumer);
            case 1 -> method.invoke(scheduler, plugin, consumer, ticks[0]);
            default -> method.invoke(scheduler, plugin, consumer, ticks[0], ticks[1]);
        };
    }

    private TaskHandle invokeBukkitScheduler(String methodName, Runnable runnable, long... ticks) {
        try {
            Object scheduler = server.getScheduler();
            // Maps the Folia-style names used by callers to Bukkit's, so runDelayed becomes
            // runTaskLater. An unknown name is looked up unchanged, fails with
            // NoSuchMethodException and is logged below.
            String bukkitMethod = switch (methodName) {
                case "run" -> "runTask";
                case "runDelayed" -> "runTaskLater";
                case "runAtFixedRate" -> "runTaskTimer";
                default -> methodName;
            };
            Method method;
            switch (ticks.length) {
                // Bukkit takes a plain Runnable, so the wrapped body is passed directly with no
                // consumer adapter.
                case 0 -> method = scheduler.getClass().getMethod(bukkitMethod, Plugin.class, Runnable.class);
                case 1 -> method = scheduler.getClass().getMethod(bukkitMethod, Plugin.class, Runnable.class, long.class);
                default -> method = scheduler.getClass().getMethod(bukkitMethod, Plugin.class, Runnable.class, long.class, long.class);
            }
            Object task = switch (ticks.length) {
                case 0 -> method.invoke(scheduler, plugin, wrap(runnable));
                case 1 -> method.invoke(scheduler, plugin, wrap(runnable), ticks[0]);
                default -> method.invoke(scheduler, plugin, wrap(runnable), ticks[0], ticks[1]);
            };
            return new ReflectiveTaskHandle(task, plugin.getLogger());
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not use Bukkit scheduler.", exception);
            return TaskHandle.NOOP;
        }
    }

    private Runnable wrap(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Unhandled exception in scheduled DorleDex task.", throwable);
            }
        };
    }

    private boolean detectFolia(Server server) {
        String name = server.getName();
        // A server that reports the name Folia, in any letter case, is accepted without further
        // checks.
        if (name != null && name.equalsIgnoreCase("Folia")) {
            return true;
        }
        try {
            // The accessor alone is not taken as proof; the regionised server class must also
            // load. Passing false to Class.forName loads the class without running its static
            // initialiser.
            server.getClass().getMethod("getGlobalRegionScheduler");
            return Class.forName("io.papermc.paper.threadedregions.RegionizedServer", false, server.getClass().getClassLoader()) != null;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }
}
