/*
 * Six logging levels, declared TRACE through FATAL, matching LogSink's method pairs.
 */
package com.fenvetra.ee.util.logging;

public enum LogLevel
{
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
}
