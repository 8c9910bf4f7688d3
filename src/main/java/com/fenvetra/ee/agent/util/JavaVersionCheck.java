/*
 * Finds the running Java version once, when the class loads, by reading a system property and
 * matching its first three characters against the prefixes of JavaVersionUtil.JavaVersion. The
 * remaining methods answer exact-version and at-least questions about that result; the at-least
 * checks use the enum's declaration order through compareTo.
 */
package com.fenvetra.ee.agent.util;

/**
 * This class consist exclusively of static method that checks the java version.
 */
public class JavaVersionCheck
{
    private static final String javaVersionProperty = "".intern();
    private static final JavaVersionUtil.JavaVersion javaVersion = detectJavaVersion();

    /**
     * Returns null when the property is absent or no prefix matches, and the first matching
     * constant in declaration order wins. A string shorter than three characters is compared
     * whole.
     */
    private static JavaVersionUtil.JavaVersion detectJavaVersion()
    {
        String verString = System.getProperty(javaVersionProperty);
        if(verString != null && verString.length() >= 3) {
            // Useful for version strings which are longer like 1.6.0_30 -> 1.6
            verString = verString.substring(0,3);
        }
        for(JavaVersionUtil.JavaVersion jv : JavaVersionUtil.JavaVersion.values()) {
            if(jv.prefix.equalsIgnoreCase(verString)) {
                return jv;
            }
        }
        return null;
    }
    public static boolean isJava15()
    {
        return javaVersion == JavaVersionUtil.JavaVersion.JAVA_15;
    }

    public static boolean isJava17()
    {
        return javaVersion == JavaVersionUtil.JavaVersion.JAVA_17;
    }

    public static boolean isJava18()
    {
        return javaVersion == JavaVersionUtil.JavaVersion.JAVA_18;
    }

    public static boolean isJava18OrLater()
    {
        return javaVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_18)>=0;
    }

    public static boolean isJava19()
    {
        return javaVersion == JavaVersionUtil.JavaVersion.JAVA_19;
    }

    public static boolean isJava17OrLater()
    {
        return javaVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_17)>=0;
    }

    public static boolean isJava19OrLater(){
        return javaVersion.compareTo(JavaVersionUtil.JavaVersion.JAVA_19)>=0;
    }
}
