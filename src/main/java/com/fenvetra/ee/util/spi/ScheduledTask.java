/*
 * Handle from TaskScheduler.schedule; CleanupTask.reschedule() calls cancel() to drop the pending
 * run.
 */
package com.fenvetra.ee.util.spi;

/**
 * A Worker scheduled by a TaskScheduler.
 */
public interface ScheduledTask
{
    void cancel();
}
