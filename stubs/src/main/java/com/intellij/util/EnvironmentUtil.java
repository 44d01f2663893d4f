/*
 * Stand-in for the IntelliJ platform's EnvironmentUtil: the environment the IDE sees, here the
 * process's own.
 */
package com.intellij.util;

public final class EnvironmentUtil {
    private EnvironmentUtil() {
    }

    public static String getValue(String name) {
        return System.getenv(name);
    }
}
