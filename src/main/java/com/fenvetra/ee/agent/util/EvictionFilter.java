package com.fenvetra.ee.agent.util;

/**
 * Decides which cache entries may be evicted.
 */
public interface EvictionFilter<K, V>
{
    /**
     * @return true when the entry of that key and value may be evicted
     */
    boolean accept(K key, V value);
}
