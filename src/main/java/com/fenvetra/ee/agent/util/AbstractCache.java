/*
 * Keeps an in-memory map of values keyed by wrapped caller keys, with optional size-based and
 * idle-time eviction. Subclasses supply createKey, and put, putIfAbsent, get2 and remove go
 * straight to a ConcurrentHashMap. Eviction runs under a single lock taken with tryLock, so one
 * thread trims at a time and the others skip the trim instead of waiting. Each entry records its
 * last access, and both eviction passes walk a sorted snapshot with the oldest access first.
 * Caches built with a positive idle timeout join a static list of weak references that cleanupAll
 * sweeps; the first registration also creates and starts the shared CleanupTask.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.SystemClock;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.CleanupScheduler;
import com.fenvetra.ee.util.spi.TaskScheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractCache<K, V>
{
    protected static Logger logger = Logger.getLogger("".intern());

    static final long DEFAULT_TIMEOUT_MILLIS = 300l;
    /**
     * Shared by every cache; setTimeoutMillis changes it and reschedules the cleanup task once one
     * exists.
     */
    static long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

    /**
     * Keyed by CacheKey wrappers, so every lookup first builds a key with createKey from the
     * caller's key.
     */
    protected final ConcurrentMap<CacheKey, CacheEntry> entries;
    /**
     * Guards only the eviction passes; puts and gets never take it.
     */
    private Lock lock = new ReentrantLock();
    /**
     * A maxSize of zero or less turns off size eviction; evictPercentage sets how far below
     * maxSize a trim goes.
     */
    private int maxSize, evictPercentage;

    private String name;

    /**
     * Read only by toString, to report usage and the hit rate.
     */
    private volatile int putCount, removeCount, getCount, hitCount, evictionCount;

    protected boolean expirationEnabled;
    private long idleTimeoutMillis;

    private EvictionFilter<K,V> evictionFilter;

    /**
     * Stays null until the first cache with an idle timeout registers. Weak references let a cache
     * be collected without unregistering, and cleared references are pruned whenever the list is
     * walked.
     */
    static List<WeakReference<? extends AbstractCache>> instances;
    private static CleanupTask cleanupTask;
    private final Clock clock;
    /**
     * Static, so sequence numbers are unique across all caches, not just within one.
     */
    private static final AtomicLong nextSequence = new AtomicLong();

    protected AbstractCache(int maxSize, int evictPercentage, String name, long idleTimeoutMillis, TaskScheduler taskScheduler)
    {
        this(maxSize, evictPercentage, name, idleTimeoutMillis, null, taskScheduler, null);
    }

    protected AbstractCache(int maxSize, int evictPercentage, String name, long idleTimeoutMillis, CleanupScheduler cleanupScheduler)
    {
        this(maxSize, evictPercentage, name, idleTimeoutMillis, null, cleanupScheduler);
    }
    protected AbstractCache(int maxSize, int evictPercentage, String name, long idleTimeoutMillis, EvictionFilter<K,V> evictionFilter, CleanupScheduler cleanupScheduler)
    {
        this(maxSize, evictPercentage, name, idleTimeoutMillis, evictionFilter, cleanupScheduler, null);
    }
    /**
     * The other constructors end here. With idleTimeoutMillis of zero or less the cache is never
     * registered and expirationEnabled stays false, so no background sweep visits it.
     */
    protected AbstractCache(int maxSize, int evictPercentage, String name, long idleTimeoutMillis, EvictionFilter<K,V> evictionFilter, TaskScheduler cleanupScheduler, CleanupSettings cleanupSettings)
    {
        // Runs before any subclass field is set, so an override of createMap must not depend on
        // its own class's fields.
        this.entries = createMap();

        this.maxSize = maxSize;
        this.evictPercentage = evictPercentage;
        this.name = name;
        this.idleTimeoutMillis = idleTimeoutMillis;
        this.evictionFilter = evictionFilter;
        this.clock = new SystemClock();

        if(idleTimeoutMillis > 0) {
            register(this, cleanupScheduler, cleanupSettings);
            expirationEnabled = true;
        }
    }

    long now()
    {
        return clock.currentTime();
    }

    protected CacheEntry createEntry(K key, V value)
    {
        return new CacheEntry(this, value, createKey(key));
    }

    protected abstract CacheKey createKey(K key);

    protected ConcurrentHashMap<CacheKey, CacheEntry> createMap()
    {
        return new ConcurrentHashMap<CacheKey, CacheEntry>();
    }

    /**
     * Replaces any entry for the key with a new one stamped with the current time. putCount counts
     * every call, replacements included.
     */
    public void put(K key, V value)
    {
        CacheEntry entry = createEntry(key, value);
        this.entries.put(entry.getKey(), entry);
        this.putCount += 1;
        evictIfNeeded();
    }

    /**
     * When the key is already present, the old entry is kept with its access times untouched. Only
     * a real insertion counts as a put and can trigger a trim.
     */
    public V putIfAbsent(K key, V value)
    {
        CacheEntry entry = createEntry(key, value);
        CacheEntry previous = this.entries.putIfAbsent(entry.getKey(), entry);
        V previousValue;
        if(previous != null)
        {
            previousValue = previous.getValue();
        }
        else
        {
            previousValue = null;
            this.putCount += 1;
            evictIfNeeded();
        }

        return previousValue;
    }

    /**
     * removeCount grows even when the key was absent.
     */
    public void remove(K key)
    {
        this.entries.remove(createKey(key));
        this.removeCount += 1;
    }

    /**
     * A hit refreshes both access times, so the entry moves later in future eviction snapshots. A
     * miss and a stored null value both return null.
     */
    public V get2(K key)
    {
        V value = null;
        CacheKey cacheKey = createKey(key);
        CacheEntry entry = this.entries.get(cacheKey);
        this.getCount += 1;
        if (entry != null)
        {
            // accessMillis is wall-clock time and drives idle expiry; accessTime comes from the
            // cache clock and drives the sort order.
            entry.accessMillis = System.currentTimeMillis();
            entry.accessTime = now();
            this.hitCount += 1;
            value = entry.getValue();
        }

        return value;
    }


    protected void evictIfNeeded()
    {
        // The size test is repeated inside the lock because another thread may have finished a
        // trim between this check and acquiring the lock.
        if(maxSize > 0 && entries.size() > maxSize && lock.tryLock()) {
            try {
                if(maxSize > 0 && entries.size() > maxSize) {
                    Set<CacheEntry> sortedEntries = sortedEntries();

                    // Holds the size to shrink to, not a count to remove. With maxSize 100 and
                    // evictPercentage 20 it is (100-20)*100/100 = 80, so removal stops once
                    // remaining falls to 80.
                    int amountToEvict = (100-evictPercentage)*maxSize/100;
                    // Counts down only on successful removals, so it tracks the live size as the
                    // loop runs.
                    int remaining = entries.size();

                    // First walk across the entries and decide which ones to evict. If
                    // remaining entries is not at the target and the filter kept some,
                    // then walk again and force evict entries in sorted order.
                    boolean filtered = false;
                    for(Iterator<CacheEntry> it = sortedEntries.iterator(); it.hasNext(); ) {
                        CacheEntry entry = it.next();
                        boolean evict = true;
                        if(evictionFilter != null) {
                            evict = evictionFilter.accept(entry.getKey().getKey(), entry.getValue());
                        }

                        if(evict) {
                            // Dropping the entry from the snapshot leaves the second pass with
                            // only the entries the filter kept and those not yet reached.
                            it.remove();
                            // A null result means another thread removed the key first, so that
                            // entry is neither counted nor allowed to lower remaining.
                            if(entries.remove(entry.getKey()) != null) {
                                evictionCount += 1;
                                if(--remaining <= amountToEvict ) {
                                    break;
                                }
                            }
                        }
                        else {
                            filtered = true;
                        }
                    }

                    // Runs only when the filter kept something and the target is still unmet. It
                    // then ignores the filter and removes entries oldest first.
                    if(remaining > amountToEvict && filtered) {
                        for(CacheEntry entry : sortedEntries) {
                            if(entries.remove(entry.getKey()) != null) {
                                evictionCount += 1;
                                if(--remaining <= amountToEvict ) {
                                    break;
                                }
                            }
                        }
                    }
                }

            }
            finally {
                lock.unlock();
            }
        }
        if(logger.isTraceEnabled()) {
            logger.debug(toString());
        }
    }

    /**
     * Copies the live values into a TreeSet ordered by CacheEntry.compareTo. Because it is a copy,
     * later gets do not reorder a pass already in progress.
     */
    private Set<CacheEntry> sortedEntries()
    {
        return new TreeSet<CacheEntry>(entries.values());
    }

    /**
     * cleanupAll calls this for each registered cache. It removes entries idle longer than
     * idleTimeoutMillis that the filter accepts, keeping filtered ones, and stops at the first
     * entry within the timeout, relying on the oldest-first order. The sweep is skipped when
     * another thread holds the lock.
     */
    void evictExpired()
    {
        // Runs before the lock test, so the hook fires even when the sweep itself is skipped.
        onEvictionSweep();
        if(idleTimeoutMillis != 0 && entries.size() > 0 && lock.tryLock()) {
            try {
                Set<CacheEntry> entries = sortedEntries();
                long now = System.currentTimeMillis();
                for(CacheEntry entry : entries) {
                    // With now 10000, accessMillis 9500 and a timeout of 300, the idle time is
                    // 500, which exceeds 300, so the entry is a candidate.
                    long idleTime = now - entry.accessMillis;
                    if(idleTime > idleTimeoutMillis) {
                        CacheKey key = entry.getKey();
                        if(evictionFilter == null || evictionFilter.accept(key.getKey(), entry.getValue())) {
                            if(this.entries.remove(key) != null) {
                                evictionCount += 1;
                            }
                        }
                    }
                    else {
                        break;
                    }
                }
            }
            finally {
                lock.unlock();
            }
        }
        if(logger.isTraceEnabled()) {
            logger.debug(toString());
        }
    }

    /**
     * Hook for subclasses to perform additional discard tasks during eviction sweeps.
     * It is called by evictExpired before the sweep.
     *
     */
    protected void onEvictionSweep() {
        // default implementation does nothing
    }

    /**
     * Returns the current size of this cache
     *
     */
    public int size()
    {
        return entries.size();
    }

    /**
     * The first call creates the list and starts CleanupTask with that call's scheduler and
     * settings. Later calls only add themselves, and the scheduler and settings they pass are not
     * used.
     */
    private static synchronized void register(AbstractCache owner, TaskScheduler cleanupScheduler, CleanupSettings cleanupSettings)
    {
        if(instances == null) {
            instances = new ArrayList<WeakReference<? extends AbstractCache>>();
            cleanupTask = new CleanupTask(cleanupScheduler, cleanupSettings);
            cleanupTask.start();
        }
        instances.add(new WeakReference(owner));
    }

    /**
     * Runs evictExpired for each live cache while holding the class monitor. Registration and
     * countLiveInstances therefore wait until the whole sweep ends.
     */
    static synchronized void cleanupAll() {
        if(instances != null) for(Iterator<WeakReference<? extends AbstractCache>> it = instances.iterator(); it.hasNext();) {
            AbstractCache cache = it.next().get();
            if(cache == null) {
                // Cache was disposed, remove from consideration
                it.remove();
                continue;
            }
            cache.evictExpired();
        }
    }

    /**
    * Count the number of currently-active cache instances registered with the shared cleanup task.
    */
    public static synchronized int countLiveInstances()
    {
        int count = 0;
        if(instances != null) for(Iterator<WeakReference<? extends AbstractCache>> it = instances.iterator(); it.hasNext();) {
            AbstractCache cache = it.next().get();
            if(cache == null) {
                // Cache was disposed, remove from consideration
                it.remove();
                continue;
            }
            ++count;
        }
        return count;
    }

    public static long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Does nothing if the value is unchanged. Before any cache registers, it only stores the new
     * value.
     */
    public static void setTimeoutMillis(long timeoutMillis) {
        if(AbstractCache.timeoutMillis != timeoutMillis) {
            AbstractCache.timeoutMillis = timeoutMillis;
            if(cleanupTask != null) {
                cleanupTask.reschedule();
            }
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(super.toString());
        if(name != null) {
            result.append("").append(name);
        }
        result.append("").append(Integer.toString(entries.size()));
        result.append("").append(Integer.toString(putCount));
        result.append("").append(Integer.toString(removeCount));
        result.append("").append(Integer.toString(getCount));
        result.append("").append(Integer.toString(hitCount));
        result.append("").append(Integer.toString(evictionCount));
        // Integer division floors the rate: 20 hits in 50 gets give 100*20/50 = 40, and zero gets
        // give 0 rather than dividing by zero.
        int rate = getCount == 0 ? 0 : (100 * hitCount / getCount);
        result.append("").append(Integer.toString(rate)).append("");

        return result.toString();
    }

    /**
     * The map's key: made by createKey from a caller's key. Two are equal when their keys are equal.
     */
    public class CacheKey
    {
        private final K key;

        public CacheKey(K key)
        {
            this.key = key;
        }

        public K getKey()
        {
            return key;
        }

        @Override
        public boolean equals(Object other)
        {
            // Accepts a CacheKey from any AbstractCache instance, and two null keys are equal
            // through Objects.equals.
            return other instanceof AbstractCache.CacheKey && Objects.equals(key, ((CacheKey)other).key);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(key);
        }
    }

    /**
     * A cached value with the times it was last accessed; sorts oldest access first.
     */
    protected class CacheEntry implements Comparable<CacheEntry>
    {
        private final V value;
        private final CacheKey key;
        // breaks ties between entries accessed at the same time, so that a TreeSet holds them all
        private final long sequence = nextSequence.getAndIncrement();
        /**
         * Both times are written by get2 without the cache lock, so a sweep may read a value just
         * before it is refreshed.
         */
        long accessMillis;
        long accessTime;

        CacheEntry(AbstractCache<K, V> owner, V value, CacheKey key)
        {
            this.value = value;
            this.key = key;
            this.accessMillis = System.currentTimeMillis();
            this.accessTime = owner.now();
        }

        public CacheKey getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }

        public int compareTo(CacheEntry other)
        {
            // Equal accessTime values fall back to creation order: entries stamped 5 with
            // sequences 7 and 9 sort 7 first.
            int byTime = Long.compare(accessTime, other.accessTime);
            return byTime != 0 ? byTime : Long.compare(sequence, other.sequence);
        }
    }
}
