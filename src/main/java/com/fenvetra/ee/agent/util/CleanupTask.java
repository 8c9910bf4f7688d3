/*
 * Repeats the shared sweep as a chain of one-shot tasks: start() schedules this worker after the
 * settings' interval, or after AbstractCache.getTimeoutMillis() when settings are null, and run()
 * sweeps and then calls start() again. reschedule() swaps the pending task for one using the
 * current interval, and all three methods lock this object.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.Worker;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.TaskScheduler;

/**
 * The sweep shared by all caches: runs AbstractCache.cleanupAll() and schedules itself again.
 */
class CleanupTask implements Worker
{
    private final TaskScheduler scheduler;
    private final CleanupSettings settings;
    private ScheduledTask scheduled;

    CleanupTask(TaskScheduler scheduler, CleanupSettings settings)
    {
        this.scheduler = scheduler;
        this.settings = settings;
    }

    synchronized void start()
    {
        long interval = settings != null ? settings.getIntervalMillis() : AbstractCache.getTimeoutMillis();
        scheduled = scheduler.schedule(this, interval, AgentTimeUnit.MILLISECONDS);
    }

    synchronized void reschedule()
    {
        // scheduled is set only by start(), so reschedule() must come after start() has run once.
        scheduled.cancel();
        start();
    }

    public synchronized void run()
    {
        AbstractCache.cleanupAll();
        start();
    }
}
