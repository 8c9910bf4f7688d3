/*
 * Reads System.nanoTime(), whose values are meaningful only as differences between readings, not
 * as wall-clock time.
 */
package com.fenvetra.ee.util.javaspecific;

import com.fenvetra.ee.util.spi.Clock;

/**
 * Clock read from the system's high-resolution time source, in nanoseconds.
 */
public class SystemClock implements Clock
{
    public long currentTime()
    {
        return System.nanoTime();
    }
}
