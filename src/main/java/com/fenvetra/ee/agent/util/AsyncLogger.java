/*
 * Sends log calls to a delegate Logger on a scheduled task instead of the calling thread. Each
 * call wraps its message in a QueuedLogMessage, adds it to an unbounded queue, and asks
 * startWorker to schedule run if none is pending. run drains the queue in batches and dispatches
 * each message until it finds the queue empty. It then clears worker and rechecks the queue under
 * the same monitor, so a message added in that window still gets a worker. The is*Enabled checks
 * read the delegate directly and are not queued.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.Worker;
import com.fenvetra.ee.util.logging.LogLevel;
import com.fenvetra.ee.util.logging.LogSink;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.TaskScheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An asynchronous proxy to an existing logger. Log calls are dispatched to the
 * executor and executed as quickly as possible. AsyncLogger doesn't guarantee timeliness
 * but does it's best to do it quickly.
 *
 */
public class AsyncLogger implements LogSink, Worker
{
    final Logger delegate;
    private final BlockingQueue<QueuedLogMessage> queue;
    private final TaskScheduler executor;

    /**
     * Non-null while a run is scheduled or executing; it is set and cleared only inside
     * synchronized code.
     */
    private volatile ScheduledTask worker;

    public AsyncLogger(Logger delegate, TaskScheduler executor)
    {
        this.delegate = delegate;
        this.executor = executor;
        // Created without a capacity bound, so offer in enqueue does not drop messages short of
        // Integer.MAX_VALUE entries.
        queue = new LinkedBlockingQueue();
    }

    public void debug(String message)
    {
        logWithLevel(message, LogLevel.DEBUG);
    }

    public void debug(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.DEBUG, throwable);
    }

    public void error(String message)
    {
        logWithLevel(message, LogLevel.ERROR);
    }

    public void error(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.ERROR, throwable);
    }

    public void fatal(String message)
    {
        logWithLevel(message, LogLevel.FATAL);
    }

    public void fatal(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.FATAL, throwable);
    }

    public void info(String message)
    {
        logWithLevel(message, LogLevel.INFO);
    }

    public void info(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.INFO, throwable);
    }

    public void trace(String message)
    {
        logWithLevel(message, LogLevel.TRACE);
    }

    public void trace(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.TRACE, throwable);
    }

    public void warn(String message)
    {
        logWithLevel(message, LogLevel.WARN);
    }

    public void warn(String message, Throwable throwable)
    {
        enqueue(message, LogLevel.WARN, throwable);
    }

    public boolean isDebugEnabled()
    {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return delegate.isInfoEnabled();
    }

    public boolean isTraceEnabled()
    {
        return delegate.isTraceEnabled();
    }

    private void logWithLevel(String message, LogLevel logLevel)
    {
        enqueue(message, logLevel, null);
    }

    private void enqueue(String message, LogLevel logLevel, Throwable throwable)
    {
        // The message is queued before startWorker checks the queue size, so that check always
        // sees it.
        queue.offer(new QueuedLogMessage(this, message, logLevel, throwable));
        startWorker();
    }

    private synchronized void startWorker()
    {
        // At most one run is scheduled at a time; a caller that finds worker already set returns
        // without scheduling. A delay of zero asks the executor to start as soon as it can.
        if(worker == null && queue.size() > 0) {
            worker = executor.schedule(this, 0, AgentTimeUnit.MILLISECONDS);
        }
    }

    public void run()
    {
        List<QueuedLogMessage> dispatched = new ArrayList(queue.size());
        do {
            // Takes everything queued at this moment, in arrival order, so messages reach the
            // delegate in the order they were logged.
            queue.drainTo(dispatched);
            if(dispatched.size() == 0) {
                break;
            }

            for(QueuedLogMessage message : dispatched) {
                message.dispatch();
            }
            dispatched.clear();
        }
        while(true);

        // Outside of the main loop, clear the worker - if a new message came in meanwhile,
        // a new worker is started.
        synchronized(this) {
            worker = null;
            // The monitor is already held here, and calling the synchronized startWorker works
            // because Java monitors are reentrant.
            startWorker();
        }
    }
}
