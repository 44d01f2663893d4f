/*
 * Stand-in for the IntelliJ platform's ProcessTerminatedListener: once attached, it adds a last
 * line with the exit code to a process's output when the process ends.
 */
package com.intellij.execution.process;

public final class ProcessTerminatedListener implements ProcessListener {
    private ProcessTerminatedListener() {
    }

    public static void attach(ProcessHandler processHandler) {
        processHandler.addProcessListener(new ProcessTerminatedListener());
    }

    @Override
    public void processTerminated(ProcessHandler handler, int exitCode) {
        handler.notifyTextAvailable("\nProcess finished with exit code " + exitCode + "\n");
    }
}
