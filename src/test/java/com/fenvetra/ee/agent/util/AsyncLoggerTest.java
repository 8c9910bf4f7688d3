/*
 * Checks that AsyncLogger delivers messages of all six levels to a log4j Logger in call order,
 * keeping a Throwable only where one was passed. Recorder is an appender that stores each
 * LoggingEvent, and the scheduler adapts a single-thread ScheduledExecutorService, taking every
 * delay as milliseconds. Delivery happens on the executor thread, so the test polls until six
 * events arrive or about five seconds pass, then shuts the executor down and asserts on the
 * recorded events.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.spi.TaskScheduler;
import com.fenvetra.util.org.apache.log4j.AppenderSkeleton;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class AsyncLoggerTest
{
    static class Recorder extends AppenderSkeleton
    {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

        /**
         * append() and count() lock the same monitor, so the polling test thread reads a current
         * size.
         */
        @Override
        protected synchronized void append(LoggingEvent event)
        {
            events.add(event);
        }

        synchronized int count()
        {
            return events.size();
        }

        public void close()
        {
        }

        public boolean requiresLayout()
        {
            return false;
        }
    }

    @Test
    public void messagesReachTheLoggerInOrderWithTheirLevels() throws InterruptedException
    {
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        TaskScheduler scheduler = (worker, delay, unit) -> {
            ScheduledFuture<?> future = executor.schedule(worker::run, delay, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        };
        Logger log4j = Logger.getLogger(AsyncLoggerTest.class);
        // Level.ALL keeps the level from filtering out TRACE and DEBUG events.
        log4j.setLevel(Level.ALL);
        Recorder recorder = new Recorder();
        log4j.addAppender(recorder);
        Throwable failure = new IllegalStateException();

        AsyncLogger logger = new AsyncLogger(log4j, scheduler);
        logger.trace("t");
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.error("e", failure);
        logger.fatal("f");
        // Up to 500 waits of 10 ms, about five seconds, ending as soon as six events are recorded.
        for(int i = 0; i < 500 && recorder.count() < 6; i++) {
            Thread.sleep(10);
        }
        // The executor's non-daemon thread would otherwise outlive the test.
        executor.shutdownNow();

        List<Level> levels = new ArrayList<Level>();
        List<String> messages = new ArrayList<String>();
        for(LoggingEvent event : recorder.events) {
            levels.add(event.getLevel());
            messages.add((String)event.getMessage());
        }
        assertEquals(Arrays.asList(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR, Level.FATAL), levels);
        assertEquals(Arrays.asList("t", "d", "i", "w", "e", "f"), messages);
        // Index 4 is the error call, the only one given a Throwable; the fatal event at index 5
        // has no throwable information.
        assertSame(failure, recorder.events.get(4).getThrowableInformation().getThrowable());
        assertNull(recorder.events.get(5).getThrowableInformation());
    }
}
