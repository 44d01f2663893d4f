/*
 * Stand-in for the IntelliJ platform's ThrowableComputable: a computation that may throw E.
 */
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
    T compute() throws E;
}
