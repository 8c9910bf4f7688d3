package com.fenvetra.ee.util.spi;

/**
 * The scheduler a cache's maker hands in for the shared cleanup sweep.
 */
public interface CleanupScheduler extends TaskScheduler
{
}
