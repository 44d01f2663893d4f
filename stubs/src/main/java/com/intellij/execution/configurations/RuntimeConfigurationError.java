/*
 * Stand-in for the IntelliJ platform's RuntimeConfigurationError: a failed check that keeps the
 * configuration from running at all.
 */
package com.intellij.execution.configurations;

public class RuntimeConfigurationError extends RuntimeConfigurationException {
    public RuntimeConfigurationError(String message) {
        super(message);
    }
}
