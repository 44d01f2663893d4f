/*
 * Stand-in for the IntelliJ platform's PersistentStateComponent: a component whose state object the
 * IDE saves and loads.
 */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();
}
