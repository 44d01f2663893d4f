/*
 * Stand-in for the IntelliJ platform's ProcessListener: told of a process's output text and of its
 * end with the exit code.
 */
package com.intellij.execution.process;

public interface ProcessListener {
    default void onTextAvailable(ProcessHandler handler, String text) {
    }

    default void processTerminated(ProcessHandler handler, int exitCode) {
    }
}
