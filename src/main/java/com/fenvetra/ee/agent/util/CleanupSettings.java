/*
 * Holds a fixed sweep interval in milliseconds; CleanupTask uses it only when a settings object is
 * passed rather than null.
 */
package com.fenvetra.ee.agent.util;

/**
 * Settings of the shared cleanup sweep: its interval in ms, used in place of
 * AbstractCache.getTimeoutMillis().
 */
public class CleanupSettings
{
    private final long intervalMillis;

    public CleanupSettings(long intervalMillis)
    {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis()
    {
        return intervalMillis;
    }
}
