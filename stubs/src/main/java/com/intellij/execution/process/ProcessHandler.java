/*
 * Stand-in for the IntelliJ platform's ProcessHandler: one running process as the console sees it.
 * Whoever drives the process reports its output with notifyTextAvailable and its end with
 * notifyProcessTerminated; the handler passes both on to its listeners and keeps the exit code.
 * startNotify begins that reporting (here a no-op; OSProcessHandler reads a real process), and
 * waitFor waits for the end.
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

    public void startNotify() {
    }

    /** Waits until the process has ended and its end has been reported. */
    public boolean waitFor() {
        synchronized (this) {
            while (exitCode == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    public void notifyTextAvailable(String text) {
        for (ProcessListener listener : listeners) {
            listener.onTextAvailable(this, text);
        }
    }

    public void notifyProcessTerminated(int exitCode) {
        for (ProcessListener listener : listeners) {
            listener.processTerminated(this, exitCode);
        }
        synchronized (this) {
            this.exitCode = exitCode;
            notifyAll();
        }
    }

    /** Null while the process runs. */
    public Integer getExitCode() {
        return exitCode;
    }
}
