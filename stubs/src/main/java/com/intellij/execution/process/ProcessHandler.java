/*
 * Stand-in for the IntelliJ platform's ProcessHandler: one running process as the console sees it.
 * Whoever drives the process (the host) reports its output with notifyTextAvailable and its end
 * with notifyProcessTerminated; the handler passes both on to its listeners and keeps the exit code.
 */
package com.intellij.execution.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProcessHandler {
    private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Integer exitCode;

    public void addProcessListener(ProcessListener listener) {
        listeners.add(listener);
    }

    public void notifyTextAvailable(String text) {
        for (ProcessListener listener : listeners) {
            listener.onTextAvailable(this, text);
        }
    }

    public void notifyProcessTerminated(int exitCode) {
        this.exitCode = exitCode;
        for (ProcessListener listener : listeners) {
            listener.processTerminated(this, exitCode);
        }
    }

    public boolean isProcessTerminated() {
        return exitCode != null;
    }

    /** Null while the process runs. */
    public Integer getExitCode() {
        return exitCode;
    }
}
