/*
 * One no-argument, no-result method; CleanupTask implements it to run the sweep.
 */
package com.fenvetra.ee.util.javaspecific;

/**
 * A piece of work that a TaskScheduler runs.
 */
public interface Worker
{
    void run();
}
