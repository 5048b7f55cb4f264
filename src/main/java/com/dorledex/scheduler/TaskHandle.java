/*
 * Single-method handle for cancelling a scheduled task; NOOP cancels nothing.
 */
package com.dorledex.scheduler;

public interface TaskHandle {

    void cancel();

    TaskHandle NOOP = () -> {
    };
}
