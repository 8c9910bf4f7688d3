/*
 * Tests AbstractCache through a String-to-Integer subclass: size-bound eviction by least recent
 * access, an EvictionFilter that protects keys starting with "keep" unless protection would leave
 * the cache over its target, and the idle sweep. ManualScheduler only records each scheduled
 * worker, so a test takes the last one and calls run() itself, which makes the sweep
 * deterministic. The sweep is JVM-wide, so the sweep tests share SCHEDULER and restore the default
 * timeout after changing it.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.Worker;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.CleanupScheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AbstractCacheTest
{
    /**
     * Passes every setting straight to AbstractCache; tests needing no sweep pass a zero timeout
     * and a null scheduler.
     */
    static class Cache extends AbstractCache<String, Integer>
    {
        Cache(int maxSize, int evictPercentage, long idleTimeoutMillis, EvictionFilter<String, Integer> filter, CleanupScheduler scheduler)
        {
            super(maxSize, evictPercentage, "test", idleTimeoutMillis, filter, scheduler);
        }

        @Override
        protected CacheKey createKey(String key)
        {
            return new CacheKey(key);
        }
    }

    /** Records what is scheduled; a test runs it by hand. */
    static class ManualScheduler implements CleanupScheduler
    {
        static class Scheduled implements ScheduledTask
        {
            final Worker worker;
            final long delay;
            boolean cancelled;

            Scheduled(Worker worker, long delay)
            {
                this.worker = worker;
                this.delay = delay;
            }

            public void cancel()
            {
                cancelled = true;
            }
        }

        final List<Scheduled> scheduled = new ArrayList<Scheduled>();

        public synchronized ScheduledTask schedule(Worker worker, long delay, AgentTimeUnit unit)
        {
            Scheduled task = new Scheduled(worker, delay);
            scheduled.add(task);
            return task;
        }

        /**
         * Returns the most recently scheduled task, or throws IndexOutOfBoundsException when
         * nothing has been scheduled yet.
         */
        synchronized Scheduled last()
        {
            return scheduled.get(scheduled.size() - 1);
        }
    }

    // The cleanup task is shared by the whole JVM and runs on the scheduler of the first cache
    // made with an idle timeout: only this class makes such caches, all on this scheduler.
    static final ManualScheduler SCHEDULER = new ManualScheduler();

    /**
     * Refuses eviction for keys that begin with "keep"; any other key may go.
     */
    static final EvictionFilter<String, Integer> KEEP_PREFIXED = new EvictionFilter<String, Integer>()
    {
        public boolean accept(String key, Integer value)
        {
            return !key.startsWith("keep");
        }
    };

    @Test
    public void putGetRemoveAndEvictLeastRecentlyAccessed()
    {
        Cache cache = new Cache(10, 50, 0, null, null);
        assertNull(cache.putIfAbsent("k0", 0));
        // The existing 0 stays and is returned; 99 is dropped.
        assertEquals(Integer.valueOf(0), cache.putIfAbsent("k0", 99));
        for(int i = 1; i < 10; i++) {
            cache.put("k" + i, i);
        }
        cache.remove("k9");
        assertNull(cache.get2("k9"));
        cache.put("k9", 9);
        assertEquals(10, cache.size());
        assertEquals(Integer.valueOf(0), cache.get2("k0"));

        cache.put("k10", 10); // over maxSize: down to 50% of 10, oldest access first
        // Access order was k1 to k8, k9 (re-put), k0 (read), then k10; dropping the oldest until
        // five remain removes k1 to k6.
        assertEquals(5, cache.size());
        assertEquals(Integer.valueOf(0), cache.get2("k0"));
        assertNull(cache.get2("k6"));
        assertEquals(Integer.valueOf(7), cache.get2("k7"));
        assertEquals(Integer.valueOf(10), cache.get2("k10"));
    }

    @Test
    public void filterKeepsEntriesUnlessTheCacheStaysOver()
    {
        Cache enoughOthers = new Cache(4, 50, 0, KEEP_PREFIXED, null);
        enoughOthers.put("keep0", 0);
        for(int i = 1; i <= 4; i++) {
            enoughOthers.put("k" + i, i);
        }
        // Five entries exceed 4, so the target is 2: keep0 is protected, so k1 to k3, the oldest
        // others, go and keep0 and k4 remain.
        assertEquals(2, enoughOthers.size());
        assertEquals(Integer.valueOf(0), enoughOthers.get2("keep0"));
        assertEquals(Integer.valueOf(4), enoughOthers.get2("k4"));

        Cache mostlyKept = new Cache(4, 50, 0, KEEP_PREFIXED, null);
        for(int i = 0; i < 4; i++) {
            mostlyKept.put("keep" + i, i);
        }
        mostlyKept.put("k4", 4); // the filter lets only k4 go, so the oldest kept ones are forced out
        // Evicting k4 leaves four entries, still above the target of 2, so keep0 and keep1, the
        // oldest, are removed.
        assertEquals(2, mostlyKept.size());
        assertNull(mostlyKept.get2("k4"));
        assertNull(mostlyKept.get2("keep1"));
        assertEquals(Integer.valueOf(2), mostlyKept.get2("keep2"));
    }

    @Test
    public void sweepRemovesIdleEntriesAndSchedulesItselfAgain() throws InterruptedException
    {
        Cache cache = new Cache(100, 50, 200, KEEP_PREFIXED, SCHEDULER);
        cache.put("idle", 1);
        cache.put("read", 2);
        cache.put("keep", 3);
        Thread.sleep(300);
        // Reading "read" after 300 ms resets its idle time; "idle" and "keep" stay past the 200 ms
        // timeout.
        cache.get2("read");

        // The pending sweep's delay is the JVM-wide getTimeoutMillis(), not this cache's 200 ms.
        ManualScheduler.Scheduled sweep = SCHEDULER.last();
        assertFalse(sweep.cancelled);
        assertEquals(AbstractCache.getTimeoutMillis(), sweep.delay);
        assertTrue(AbstractCache.countLiveInstances() >= 1);
        // Runs one sweep on this thread; "keep" survives while idle because the filter also
        // governs idle removal.
        sweep.worker.run();

        assertEquals(2, cache.size());
        assertNull(cache.get2("idle"));
        assertEquals(Integer.valueOf(2), cache.get2("read"));
        assertEquals(Integer.valueOf(3), cache.get2("keep"));
        // run() scheduled a fresh task with the same delay, so the sweep re-arms itself.
        assertNotSame(sweep, SCHEDULER.last());
        assertEquals(AbstractCache.getTimeoutMillis(), SCHEDULER.last().delay);
    }

    @Test
    public void setTimeoutMillisReschedulesTheSweep()
    {
        // Ensures SCHEDULER holds a sweep even when this test runs before the others.
        new Cache(100, 50, 1000, null, SCHEDULER);
        ManualScheduler.Scheduled before = SCHEDULER.last();
        AbstractCache.setTimeoutMillis(1000);
        try {
            assertTrue(before.cancelled);
            assertEquals(1000, SCHEDULER.last().delay);
        }
        finally {
            // The timeout is static, so the default is restored for later tests' delay assertions.
            AbstractCache.setTimeoutMillis(AbstractCache.DEFAULT_TIMEOUT_MILLIS);
        }
    }
}
