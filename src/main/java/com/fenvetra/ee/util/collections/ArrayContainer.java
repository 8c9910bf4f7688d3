/*
 * Index-based get, set and size over a container of T items.
 */
package com.fenvetra.ee.util.collections;

public interface ArrayContainer<T>
{
    T get(int index);

    void set(int index, T item);

    int size();
}
