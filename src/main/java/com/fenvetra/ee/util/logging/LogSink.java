/*
 * Logging target with a plain method and a Throwable-taking method for each of six levels, TRACE
 * through FATAL. Enabled checks exist only for the three lowest levels, so callers can skip
 * building trace, debug or info messages.
 */
package com.fenvetra.ee.util.logging;

public interface LogSink
{
    void trace(String message);

    void trace(String message, Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    void info(String message);

    void info(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void fatal(String message);

    void fatal(String message, Throwable throwable);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
