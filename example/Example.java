/*
 * Runs the library end to end on one single-thread executor: a four-word cache with a 500 ms idle
 * timeout, an AsyncLogger writing through a log4j console appender, and a ResizableArray. One
 * CleanupScheduler adapter serves both the cache's sweep and the logger, so all background work
 * runs on the executor thread until shutdownNow().
 */
import com.fenvetra.ee.agent.util.AbstractCache;
import com.fenvetra.ee.agent.util.AsyncLogger;
import com.fenvetra.ee.util.collections.ResizableArray;
import com.fenvetra.ee.util.spi.CleanupScheduler;
import com.fenvetra.util.org.apache.log4j.ConsoleAppender;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.PatternLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays the library's caller: hands in a scheduler, subclasses AbstractCache and uses each part.
 */
public class Example
{
    static class WordCache extends AbstractCache<String, Integer>
    {
        WordCache(CleanupScheduler scheduler)
        {
            // at most 4 words; over that, down to 50% of 4; idle for 500 ms, a word goes
            super(4, 50, "words", 500, scheduler);
        }

        @Override
        protected CacheKey createKey(String key)
        {
            return new CacheKey(key);
        }
    }

    public static void main(String[] args) throws InterruptedException
    {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Adapts the executor by taking every delay as milliseconds, the only AgentTimeUnit.
        // cancel(false) withdraws a pending run without interrupting one already in progress.
        CleanupScheduler scheduler = (worker, delay, unit) -> {
            ScheduledFuture<?> future = executor.schedule(worker::run, delay, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        };

        WordCache cache = new WordCache(scheduler);
        for(String word : "one two three one four".split(" ")) {
            // putIfAbsent returns null for each new word and 3 for the second "one", whose first
            // value stays.
            Integer previous = cache.putIfAbsent(word, word.length());
            System.out.println("putIfAbsent " + word + " -> " + previous);
        }
        // Reading "one" makes it the most recently used. By the eviction order AbstractCacheTest
        // shows, the put below should leave only "one" and "five".
        cache.get2("one");
        cache.put("five", 4); // the fifth word: the least recently read go
        for(String word : "one two three four five".split(" ")) {
            System.out.println("get2 " + word + " -> " + cache.get2(word));
        }

        Logger log4j = Logger.getLogger("example");
        // %-5p pads the level to five characters, giving lines such as "WARN  words over the limit
        // were evicted".
        log4j.addAppender(new ConsoleAppender(new PatternLayout("%-5p %m%n")));
        AsyncLogger logger = new AsyncLogger(log4j, scheduler);
        logger.info("cache holds " + cache.size() + " words");
        logger.warn("words over the limit were evicted");

        ResizableArray<String> array = new ResizableArray<String>();
        array.set(2, "two");
        array.set(200, "two hundred");
        System.out.println("array size " + array.size() + ", [2] " + array.get(2) + ", [200] " + array.get(200));

        Thread.sleep(1200); // the sweep runs every 300 ms
        System.out.println("after idling, cache holds " + cache.size() + " words");
        // The sweep schedules itself again, so without shutdownNow the executor's non-daemon
        // thread would keep the JVM alive.
        executor.shutdownNow();
    }
}
