/*
 * Stand-in for the IntelliJ platform's ExecutionException: the checked failure of starting a run
 * or a language server, carrying the message shown to the user.
 */
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message) {
        super(message);
    }
}
