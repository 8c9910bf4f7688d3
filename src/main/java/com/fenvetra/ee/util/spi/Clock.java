/*
 * Supplies a long timestamp; SystemClock's is System.nanoTime() in nanoseconds.
 */
package com.fenvetra.ee.util.spi;

public interface Clock
{
    long currentTime();
}
