/*
 * Wraps the JavaVersion enum, whose constants each carry a version string prefix such as "1.8".
 */
package com.fenvetra.ee.agent.util;

public class JavaVersionUtil
{
    /**
     * Java versions in ascending order, so that they compare by release.
     */
    public enum JavaVersion
    {
        JAVA_15("1.5"),
        JAVA_16("1.6"),
        JAVA_17("1.7"),
        JAVA_18("1.8"),
        JAVA_19("1.9");

        /**
         * Package-visible and final; release order comes from the constants' ordinal().
         */
        final String prefix;

        JavaVersion(String prefix)
        {
            this.prefix = prefix;
        }
    }
}
