/*
 * Keeps items in an array created on the first set and enlarged when an index passes its end; set
 * holds the lock, get reads without it. A nonzero activity value, read when a set begins, makes
 * that set increment a shared counter.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.reflect.ReflectCounter;

import java.lang.reflect.Array;

public class ResizableArray<T> implements com.fenvetra.ee.util.collections.ArrayContainer<T>
{
    private static final int DEFAULT_CAPACITY = 128;
    private static final int GROWTH_STEP = 64;
    public static int activity;

    private volatile T[] items;

    public T get(int index)
    {
        return items[index];
    }

    public synchronized void set(int index, T item)
    {
        final int activityFlag = activity;
        if (items == null)
        {
            allocate(item);
        }

        if (index >= items.length)
        {
            grow(item, index);
        }
        items[index] = item;

        if (activityFlag != 0)
        {
            ReflectCounter.counter++;
        }
    }

    private void allocate(T item)
    {
        // The element type comes from the first item's runtime class.
        items = (T[])Array.newInstance(item.getClass(), DEFAULT_CAPACITY);
    }

    private void grow(T item, int required)
    {
        // Length 128 and index 200 give padding 136, so the new array has 264 slots.
        final int padding = (required - items.length) + GROWTH_STEP; //Grow past the required index
        final T[] newItems = (T[])Array.newInstance(items.getClass().getComponentType(), items.length + padding);
        System.arraycopy(items, 0, newItems, 0, items.length);
        items = newItems;
    }

    public int size()
    {
        if (items == null)
        {
            return 0;
        }
        // Reports capacity, not how many slots were set.
        return items.length;
    }
}
