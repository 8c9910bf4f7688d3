/*
 * Holds one JVM-wide static counter, which ResizableArray's test reads around a growth.
 */
package com.fenvetra.ee.agent.util.reflect;

public class ReflectCounter
{
    public static int counter;
}
