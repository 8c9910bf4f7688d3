/*
 * Tests ResizableArray growth. Setting past the end enlarges the array: empty to 128 for index 3,
 * then 264 for index 200. Earlier items survive, unset slots read null, and ReflectCounter rises
 * by one only for a growth made while ResizableArray.activity is nonzero. A second test grows an
 * array holding a plain Object with a String item and checks that both stay readable.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.agent.util.reflect.ReflectCounter;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ResizableArrayTest
{
    @Test
    public void setGrowsPastTheEndAndCountsOnlyWhileActive()
    {
        ResizableArray<String> array = new ResizableArray<String>();
        assertEquals(0, array.size());
        int counted = ReflectCounter.counter;

        array.set(3, "three");
        assertEquals(128, array.size());
        ResizableArray.activity = 1;
        try {
            array.set(200, "two hundred");
        }
        finally {
            // activity is static, so it is reset even if set() throws.
            ResizableArray.activity = 0;
        }
        assertEquals(264, array.size());
        assertEquals("three", array.get(3));
        assertEquals("two hundred", array.get(200));
        assertNull(array.get(4));
        assertEquals(counted + 1, ReflectCounter.counter);
    }

    @Test
    public void growKeepsTheArrayTypeForAnItemOfAnotherClass()
    {
        ResizableArray<Object> array = new ResizableArray<Object>();
        Object first = new Object();
        array.set(0, first);
        array.set(300, "text");
        assertEquals(first, array.get(0));
        assertEquals("text", array.get(300));
    }
}
