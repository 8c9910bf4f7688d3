/*
 * schedule() returns a cancellable handle; repeating work, as in CleanupTask, must schedule itself
 * again.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.Worker;

/**
 * Runs workers once after a delay. The library's caller hands it in.
 */
public interface TaskScheduler
{
    ScheduledTask schedule(Worker worker, long delay, AgentTimeUnit unit);
}
