/*
 * Stand-in for the IntelliJ platform's Executor: the way a run configuration is started (Run,
 * Debug, ...), named by its id. The host creates the ones it offers.
 */
package com.intellij.execution;

public class Executor {
    private final String id;

    public Executor(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
