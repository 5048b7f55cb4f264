/*
 * Wraps any scheduler task object so it can be cancelled through TaskHandle without the caller
 * knowing its type.
 */
package com.dorledex.scheduler;

import java.lang.reflect.Method;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ReflectiveTaskHandle implements TaskHandle {

    private final Object task;
    private final Logger logger;

    ReflectiveTaskHandle(Object task, Logger logger) {
        this.task = task;
        this.logger = logger;
    }

    @Override
    public void cancel() {
        // A null task makes cancel a no-op.
        if (task == null) {
            return;
        }
        if (task instanceof Future<?> future) {
            // Passing false lets a task that is already running finish rather than interrupting
            // it.
            future.cancel(false);
            return;
        }
        try {
            // Other task types need a public no-argument cancel method; if it is missing or fails,
            // a warning is logged instead of throwing.
            Method cancel = task.getClass().getMethod("cancel");
            cancel.invoke(task);
        } catch (ReflectiveOperationException exception) {
            logger.log(Level.WARNING, "Could not cancel scheduled task of type " + task.getClass().getName(), exception);
        }
    }
}
